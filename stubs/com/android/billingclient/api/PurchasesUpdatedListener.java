// Stand-in for Google Play Billing (com.android.billingclient:billing, served only by Google's Maven repository):
// the listener of purchase flow results.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
