/*
 * Checks under Robolectric that creating an AppCenterProxy, calling its static initAppcenter,
 * setting a user id and signalling logs ready leave the process's default uncaught-exception
 * handler untouched and yield no minidump path.
 */
package com.zf3.crashes.appcenter;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import services.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class AppCenterProxyTest {
    @Test
    public void setupLeavesCrashReportingOff() {
        ServiceLocator.getInstance().setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // Captured before any proxy call, so the assertSame below fails if any of those calls
        // installs a different default handler.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        AppCenterProxy proxy = new AppCenterProxy();
        AppCenterProxy.initAppcenter();
        proxy.setUserId("player-1");
        proxy.notifyLogsReady();

        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
        assertNull(proxy.minidumpPath());
    }
}
