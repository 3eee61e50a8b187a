package com.zaldelix.cats;

import java.security.Permission;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Surefire listener: while tests run, System.exit throws a SecurityException instead of ending the
 * test JVM. The game exits in ZActivity.onDestroy, and the ANR watchdog that CatsApplication starts
 * exits when the main looper does not answer within 4.5 s, which Robolectric's paused main looper
 * does not while a test runs on it.
 */
public class ExitGuard extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
                if (permission.getName().startsWith("exitVM"))
                    throw new SecurityException("System.exit called during the tests");
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
                checkPermission(permission);
            }
        });
    }

    @Override
    public void testRunFinished(Result result) {
        System.setSecurityManager(null);
    }
}
