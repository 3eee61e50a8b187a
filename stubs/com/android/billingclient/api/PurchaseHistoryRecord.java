// Stand-in for Google Play Billing (com.android.billingclient:billing, served only by Google's Maven repository):
// a record of the purchase history (the stand-in store has none).
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
}
