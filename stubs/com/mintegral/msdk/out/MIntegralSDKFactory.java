/* Stand-in for the Mintegral SDK's factory of its one SDK object (see MIntegralSDK). */
package com.mintegral.msdk.out;

import com.mintegral.msdk.MIntegralSDK;

public class MIntegralSDKFactory {
    private static final MIntegralSDK s_sdk = new MIntegralSDK();

    public static MIntegralSDK getMIntegralSDK() {
        return s_sdk;
    }
}
