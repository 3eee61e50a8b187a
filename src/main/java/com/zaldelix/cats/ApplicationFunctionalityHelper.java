/*
 * Reports the device's supported ABIs as one string in Arrays.toString form, such as "[arm64-v8a,
 * armeabi-v7a]".
 */
package com.zaldelix.cats;

import android.os.Build;

import java.util.Arrays;

public class ApplicationFunctionalityHelper {

    public static String getDeviceArchitectire() {
        return Arrays.toString(Build.SUPPORTED_ABIS);
    }
}
