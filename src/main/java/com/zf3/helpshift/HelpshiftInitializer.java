/*
 * Installs the Helpshift SDK. It uses the Application from ServiceLocator and falls back to the
 * context when that context is itself an Application. With neither available, or on an unsupported
 * OS version, it logs an error and returns without installing. The options turn SDK logging off,
 * turn in-app notifications on, and take both notification icons from DrawableRefs.
 */
package com.zf3.helpshift;

import services.ServiceLocator;

import android.app.Application;
import android.util.Log;

import app.config.DrawableRefs;

import com.helpshift.Helpshift;
import com.helpshift.UnsupportedOSVersionException;

import java.util.HashMap;
import java.util.Map;

public class HelpshiftInitializer {
    private static final String TAG = "Helpshift";

    public static void initialize() {
        if (!HelpshiftHelpers.isSupported()) {
            return;
        }

        Application application = ServiceLocator.getInstance().getApplication();

        if (application == null) {
            // The context is used only when it is an Application instance, because
            // Helpshift.install needs one.
            if (ServiceLocator.getInstance().getContext() instanceof Application) {
                application = (Application) ServiceLocator.getInstance().getContext();
            }
        }

        if (application == null) {
            Log.e(TAG, "Initialisation failed: no application.");
            return;
        }

        // Provide app credentials and optional configuration.
        Map<String, Object> config = new HashMap<>();
        config.put(
                "isForChina",
                false
        );
        config.put(
                "enableLogging",
                false
        );
        config.put("enableInAppNotification", true);
        config.put("notificationIcon", DrawableRefs.DRAWABLE_ALPHA_NOTIFICATION_ICON);
        config.put("notificationLargeIcon", DrawableRefs.DRAWABLE_PRIMARY_ICON);

        try {
            Helpshift.install(
                    application,
                    "YOUR_HELPSHIFT_PLATFORM_ID",
                    "app-support.example",
                    config
            );
        } catch (UnsupportedOSVersionException e) {
            // The exception is logged and swallowed, so callers carry on with Helpshift not
            // installed.
            Log.e(TAG, "Initialisation failed: ", e);
        }
    }
}
