package com.zf3.deviceinfo;

import services.ServiceLocator;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationManagerCompat;

import com.zf3.core.ZLog;

import java.io.File;
import java.util.Locale;
import java.util.Optional;

@SuppressWarnings("unused")
public class AndroidDeviceInfo {
    private static final double TABLET_MIN_DIAGONAL_INCHES = 7.0;

    /**
     * Returns "UNDEFINED" when the system gives null. Requires a current activity.
     */
    public static String androidId() {
        return Optional.ofNullable(
                Settings.Secure.getString(ServiceLocator.getInstance().getActivity().getContentResolver(), Settings.Secure.ANDROID_ID)
        ).orElse("UNDEFINED");
    }

    public static String appVersion() {
        try {
            Context context = ServiceLocator.getInstance().getActivity();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // A failed package lookup gives "UNDEFINED" rather than an exception.
            return "UNDEFINED";
        }
    }

    /**
     * Check if notifications are enabled for the app.
     *
     * @return true if notifications are enabled for the app, else, false.
     */
    public static boolean areNotificationsEnabled() {
        // Both checks must pass: notifications enabled and an importance other than IMPORTANCE_NONE (0).
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ServiceLocator.getInstance().getContext());

        if (!notificationManager.areNotificationsEnabled()) {
            return false;
        }

        return notificationManager.getImportance() != NotificationManagerCompat.IMPORTANCE_NONE;
    }

    public static boolean areNotificationsWithEmojiSupported() {
        return true;
    }

    /**
     * Get battery level.
     *
     * @return battery level as a fraction from 0 to 1.
     */
    public static float batteryLevel() {
        Context context = ServiceLocator.getInstance().getContext();

        if (context == null) {
            ZLog.error(
                    "AndroidDeviceInfo",
                    "Valid application context is required for the \"batteryLevel\" method to work."
            );
            // Returns 0 on a missing context, which cannot be told apart from an empty battery.
            return 0.0f;
        }

        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

        // Capacity is a percentage from 0 to 100; for example, 57 becomes 0.57.
        return batteryLevel / 100.0f;
    }

    /**
     * Get device brand.
     *
     * @return device brand.
     */
    public static String brand() {
        return Build.BRAND;
    }

    /**
     * Get carrier network SIM operator name.
     *
     * @return user carrier network SIM operator name if available else "Unknown".
     */
    public static String carrier() {
        Context context = ServiceLocator.getInstance().getContext();

        if (context == null) {
            ZLog.error(
                    "AndroidDeviceInfo",
                    "Valid application context is required for the \"carrier\" method to work."
            );
            return "Unknown";
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            return "Unknown";
        }

        // "Unknown" covers a missing context, a missing telephony service and a null name. An
        // empty name is returned as is.
        return Optional.ofNullable(telephonyManager.getSimOperatorName()).orElse("Unknown");
    }

    /**
     * Get device country code.
     *
     * @return device country code.
     */
    public static String countryCode() {
        // Empty when the default locale has no country.
        return Locale.getDefault().getCountry();
    }

    /**
     * Get current OS version, e.g. "4.1.2".
     *
     * @return current OS version.
     */
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Check if the device is rooted or not.
     *
     * @return true if the device is rooted else, false.
     */
    public static boolean isRooted() {
        // Finding an su file in any of these directories counts as rooted. Only existence is
        // tested, not whether the file can be executed.
        String[] paths = {
                "/sbin/",
                "/system/bin/",
                "/system/xbin/",
                "/data/local/xbin/",
                "/data/local/bin/",
                "/system/sd/xbin/",
                "/system/bin/failsafe/",
                "/data/local/"
        };

        for (String path : paths) {
            if (new File(path + "su").exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if the device is a tablet or not.
     *
     * @return true if the device is a tablet else, false.
     */
    public static boolean isTablet() {
        Activity activity = ServiceLocator.getInstance().getActivity();

        if (activity == null) {
            ZLog.error(
                    "AndroidDeviceInfo",
                    "Valid Activity instance is required for the \"isTablet\" method to work."
            );
            // Without an activity, the device is reported as not a tablet, so type() gives
            // "phone".
            return false;
        }

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        // Converts the whole screen's pixels to inches along each axis. For example, 1080x2400 px
        // at 400 dpi gives 2.7 x 6.0 in, a diagonal of about 6.58 in: a phone, below the 7 in of
        // the smallest tablets.
        double x = dm.widthPixels / dm.xdpi;
        double y = dm.heightPixels / dm.ydpi;
        double diagonalInches = Math.sqrt((x * x) + (y * y));

        return diagonalInches >= TABLET_MIN_DIAGONAL_INCHES;
    }

    /**
     * Get device language.
     *
     * @return device language.
     */
    public static String languageCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Get device manufacturer.
     *
     * @return device manufacturer.
     */
    public static String manufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Get the end user-visible model name of the device.
     *
     * @return device model name.
     */
    public static String model() {
        return Build.MODEL;
    }

    /**
     * Get total memory available on the device, in bytes.
     *
     * @return total memory available on the device.
     */
    public static long totalMemory() {
        Context context = ServiceLocator.getInstance().getContext();

        if (context == null) {
            ZLog.error(
                    "AndroidDeviceInfo",
                    "Valid application context is required for the \"totalMemory\" method to work."
            );
            // -1 marks a missing context, since a real total is never negative.
            return -1;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        activityManager.getMemoryInfo(memoryInfo);

        return memoryInfo.totalMem;
    }

    /**
     * Get device type.
     *
     * @return device type, "phone" or "tablet".
     */
    public static String type() {
        return isTablet() ? "tablet" : "phone";
    }
}
