/*
 * Initializes IronSource ad quality with the activity from b_2.g().c() and a fixed app key.
 */
package com.ixvotix.supersonic;

import android.app.Activity;

import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;

import e8.b_2;

public class SupersonicAdQuality {

    public static void init(){
        Activity activity = b_2.g().c();
        IronSourceAdQuality.getInstance().initialize(activity, "YOUR_IRONSOURCE_APP_KEY");
    }
}
