/*
 * Passes the data URI of each resumed activity's intent to the link router, with false as the
 * router's second argument. Every other lifecycle callback does nothing.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Hands the link an activity was opened with to the link router. */
final class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private final LinkRouter linkRouter;

    ActivityLifecycleHandler(LinkRouter linkRouter) {
        this.linkRouter = linkRouter;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only the intent is checked for null. getData may still return null, and that value is
        // passed to the router unchanged, every time any activity resumes.
        if (activity.getIntent() != null) {
            linkRouter.route(activity.getIntent().getData(), false);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
