// Stand-in for the in-app billing helper's SkuDetails (Google Play billing cannot be reached
// here): an item's details read from its JSON.
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String m_sku;
    String m_type;
    String m_price;
    String m_title;
    String m_description;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        // Throws without productId, unlike the real helper's optString.
        m_sku = o.getString("productId");
        m_type = o.optString("type", IabHelper.ITEM_TYPE_INAPP);
        m_price = o.optString("price");
        m_title = o.optString("title");
        m_description = o.optString("description");
    }

    public String getSku() { return m_sku; }
    public String getType() { return m_type; }
    public String getPrice() { return m_price; }
    public String getTitle() { return m_title; }
    public String getDescription() { return m_description; }
}
