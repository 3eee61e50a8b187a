// Stand-in for Google Play Billing (com.android.billingclient:billing, served only by Google's Maven repository):
// the listener of an acknowledgement.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
