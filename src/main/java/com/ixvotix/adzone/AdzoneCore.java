/*
 * Starts the AdZone SDK and records in a static flag whether the SDK reported success.
 * AdzoneVideoProvider.request reads that flag through isReady and fails any request made before
 * onSuccess has run. Start is asynchronous, so isReady can still be false right after init
 * returns. An onFailure callback sets the flag back to false.
 */
package com.ixvotix.adzone;

import com.fractionalmedia.sdk.AdZone;
import com.fractionalmedia.sdk.AdZoneError;
import com.fractionalmedia.sdk.InitializationListener;
import services.ServiceLocator;
import com.zf3.core.ZLog;

public class AdzoneCore
{
    private static final String TAG = "Adzone";

    //================================================================================
    // Lifecycle
    //================================================================================
    public static void init()
    {
        // The start is handed to the activity's runOnUiThread, which runs it at once when already
        // on the UI thread and otherwise queues it.
        ServiceLocator.getInstance().getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        AdZone.Start(
                                ServiceLocator.getInstance().getActivity().getApplication(),
                                new InitializationListener() {
                                    @Override
                                    public void onSuccess() {
                                        ZLog.taggedInfo(AdzoneCore.TAG, "Initialization succeeded.");
                                        m_initalized = true;
                                    }
                                    @Override
                                    public void onFailure(AdZoneError error) {
                                        ZLog.taggedWarn(AdzoneCore.TAG, "Initialization failed: "+error);
                                        m_initalized = false;
                                    }
                                },
                                null);
                    }
                });
    }

    public static boolean isReady() {
        return m_initalized;
    }

    /**
     * Written only from the SDK's start callbacks and read by isReady; it stays false until
     * onSuccess runs, so earlier requests fail.
     */
    private static boolean m_initalized = false;
}
