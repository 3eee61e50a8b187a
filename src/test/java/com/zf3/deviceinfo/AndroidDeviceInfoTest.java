/*
 * Seeds Robolectric's shadows for secure settings, battery, telephony, activity and notification
 * managers, registers the activity with the ServiceLocator, and checks that each static
 * AndroidDeviceInfo getter reports the seeded value. A second test swaps screen qualifiers to put
 * a 6.58 inch screen on the phone side of the phone/tablet split and a 7.08 inch screen on the
 * tablet side.
 */
package com.zf3.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import services.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class AndroidDeviceInfoTest {
    @Test
    public void gettersAnswerFromTheDevice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceLocator.getInstance().setActivity(activity);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf(activity.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperatorName("Carrier");
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // The long shift gives 4 GiB, 4294967296 bytes; the same shift on an int would wrap to 0.
        memoryInfo.totalMem = 4L << 30;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memoryInfo);

        assertEquals("a1b2c3", AndroidDeviceInfo.androidId());
        assertEquals("1.0", AndroidDeviceInfo.appVersion());
        assertEquals(0.57f, AndroidDeviceInfo.batteryLevel(), 1e-6f);
        assertEquals("Carrier", AndroidDeviceInfo.carrier());
        assertEquals(4L << 30, AndroidDeviceInfo.totalMemory());
        assertEquals("phone", AndroidDeviceInfo.type());
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        // The importance is set first, so the later switch to disabled is the only reason the
        // second check reads false.
        notifications.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        assertTrue(AndroidDeviceInfo.areNotificationsEnabled());
        notifications.setNotificationsEnabled(false);
        assertFalse(AndroidDeviceInfo.areNotificationsEnabled());
    }

    @Test
    public void aLargePhoneIsAPhoneAndASevenInchScreenIsATablet() {
        RuntimeEnvironment.setQualifiers("w432dp-h960dp-400dpi"); // 1080x2400 px, 6.58 in
        // A new activity is registered after each qualifier change, so the type is read from a
        // context created under the new configuration.
        ServiceLocator.getInstance().setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals("phone", AndroidDeviceInfo.type());

        RuntimeEnvironment.setQualifiers("w600dp-h960dp-xhdpi"); // 1200x1920 px, 7.08 in
        ServiceLocator.getInstance().setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals("tablet", AndroidDeviceInfo.type());
    }
}
