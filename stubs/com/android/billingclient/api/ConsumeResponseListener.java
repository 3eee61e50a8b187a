// Stand-in for Google Play Billing (com.android.billingclient:billing, served only by Google's Maven repository):
// the listener of a consumption.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
