/*
 * Initializes IronSource ad quality with the activity from ServiceLocator.getInstance().getActivity() and a fixed app key.
 */
package com.ixvotix.supersonic;

import android.app.Activity;

import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;

import services.ServiceLocator;

public class SupersonicAdQuality {

    public static void init(){
        Activity activity = ServiceLocator.getInstance().getActivity();
        IronSourceAdQuality.getInstance().initialize(activity, "YOUR_IRONSOURCE_APP_KEY");
    }
}
