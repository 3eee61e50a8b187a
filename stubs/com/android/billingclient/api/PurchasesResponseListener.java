// Stand-in for Google Play Billing (com.android.billingclient:billing, served only by Google's Maven repository):
// the listener of an owned purchases query.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
