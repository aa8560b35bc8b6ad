// Stand-in for the in-app billing helper's Purchase (Google Play billing cannot be reached
// here): a purchase read from its JSON.
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses only orderId, productId and developerPayload, unlike the billing helper's Purchase, which
 * also reads the token, purchase time and state.
 */
public class Purchase {
    String m_itemType;
    String m_orderId;
    String m_sku;
    String m_developerPayload;
    String m_originalJson;
    String m_signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        m_itemType = itemType;
        m_originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(m_originalJson);
        m_orderId = o.optString("orderId");
        m_sku = o.getString("productId");
        m_developerPayload = o.optString("developerPayload");
        m_signature = signature;
    }

    public String getItemType() { return m_itemType; }
    public String getOrderId() { return m_orderId; }
    public String getSku() { return m_sku; }
    public String getDeveloperPayload() { return m_developerPayload; }
    public String getOriginalJson() { return m_originalJson; }
    public String getSignature() { return m_signature; }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + m_itemType + "):" + m_originalJson;
    }
}
