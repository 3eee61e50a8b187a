// Stand-in for Google Play services' PendingResult: the stand-in's calls answer at once, so the
// result is there when it is handed out, and a callback gets it on the caller's thread.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
