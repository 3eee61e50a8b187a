// Stand-in for Google Play Billing (com.android.billingclient:billing, served only by Google's Maven repository):
// the listener of a purchase history query.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records);
}
