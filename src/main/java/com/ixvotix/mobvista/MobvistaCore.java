/*
 * Starts the Mintegral SDK once and keeps its GDPR consent in step with the app's settings.
 * initialize() builds the single instance. Its constructor registers on the shared event bus, sets
 * consent to denied and only then starts the SDK with the service locator's context. Each later
 * GdprConsentStatusChanged event rereads the consent flag from AndroidAdSettings and pushes it to
 * the SDK.
 */
package com.ixvotix.mobvista;

import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.ixvotix.core.AndroidAdSettings;
import com.ixvotix.core.GdprConsentStatusChanged;
import services.ServiceLocator;
import com.zf3.core.ZLog;

import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MobvistaCore {
    private static final String TAG = "MobvistaCore";
    private static MobvistaCore s_instance;

    public static void initialize() {
        s_instance = new MobvistaCore();
    }

    private MobvistaCore() {
        ServiceLocator.getInstance().getEventBus().register(this);
        MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
        Map<String, String> map = sdk.getMTGConfigurationMap("YOUR_MINTEGRAL_APP_ID", "YOUR_MINTEGRAL_APP_KEY");
        // Consent is written before init, so the SDK starts with both private-info types at 0
        // until an event reports otherwise.
        setConsent(false); // set default to false
        sdk.init(map, ServiceLocator.getInstance().getContext());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGdprConsentStatusChanged(GdprConsentStatusChanged consentStatusChanged) {
        AndroidAdSettings settings = ServiceLocator.getInstance().getService(AndroidAdSettings.class);
        if (settings == null) {
            ZLog.taggedError(TAG, "Couldn't set GDPR consent status: missing AndroidAdSettings.");
            return;
        }
        setConsent(settings.nativeIsConsentGiven());
    }

    /**
     * Writes one value to both private-info types: true gives 1 and false gives 0.
     */
    private static void setConsent(boolean consent) {
        ZLog.taggedTrace(TAG, "Set GDPR consent status to " + consent);
        MIntegralSDK sdk = MIntegralSDKFactory.getMIntegralSDK();
        sdk.setUserPrivateInfoType(ServiceLocator.getInstance().getActivity(),
                "authority_all_info", consent ? 1 : 0);
        sdk.setUserPrivateInfoType(ServiceLocator.getInstance().getActivity(),
                "authority_app_download", consent ? 1 : 0);
    }
}
