// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): called members only.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class GraphRequestBatch {
    private final GraphRequest[] requests;

    public GraphRequestBatch(GraphRequest... requests) {
        this.requests = requests;
    }

    /** The callbacks run on the main thread, as the SDK's do. */
    public void executeAsync() {
        new Thread(new Runnable() {
            public void run() {
                for (final GraphRequest request : requests) {
                    final GraphResponse response = request.execute();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            if (request.callback != null)
                                request.callback.onCompleted(response);
                        }
                    });
                }
            }
        }).start();
    }
}
