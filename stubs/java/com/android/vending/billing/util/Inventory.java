// Stand-in for the in-app billing helper's Inventory (Google Play billing cannot be reached
// here): the purchases owned and the item details found by a query.
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    Map<String, Purchase> m_purchaseMap = new HashMap<String, Purchase>();
    Map<String, SkuDetails> m_skuMap = new HashMap<String, SkuDetails>();

    public Purchase getPurchase(String sku) { return m_purchaseMap.get(sku); }
    public SkuDetails getSkuDetails(String sku) { return m_skuMap.get(sku); }
}
