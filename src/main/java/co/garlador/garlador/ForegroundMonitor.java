/*
 * Counts started activities minus stopped ones. start registers it with the Application, so the
 * context has to belong to an Application. The listener hears of each step of the count from 0 to
 * 1, and ApiClient asks isForeground before each sync.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Tells when the app comes to the foreground: when its first activity starts after none was. Until
 * an activity stops, the app counts as in front (it may have started one before this monitor).
 */
final class ForegroundMonitor implements Application.ActivityLifecycleCallbacks {
    interface Listener {
        void onForeground();
    }

    private final Context context;
    private final Listener listener;
    private int startedActivities;
    private boolean inBackground;

    ForegroundMonitor(Context context, Listener listener) {
        // Keeps the application context, which start casts to Application.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    void start() {
        ((Application) context).registerActivityLifecycleCallbacks(this);
    }

    synchronized boolean isForeground() {
        return !inBackground;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean cameToFront;
        // The count and the flag change under the lock. The listener is called after the lock is
        // released, so it runs without holding it.
        synchronized (this) {
            cameToFront = startedActivities++ == 0;
            inBackground = false;
        }
        if (cameToFront) {
            listener.onForeground();
        }
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        // Clamped at zero because activities started before start() can stop without ever having
        // been counted. Example: with the count at 0, a stop leaves it at 0 and sets inBackground
        // to true.
        startedActivities = Math.max(0, startedActivities - 1);
        inBackground = startedActivities == 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
