// Stand-in for the Adjust tracking SDK's event (the SDK is not served here).
package com.adjust.sdk;

public class AdjustEvent {
    String m_eventToken;
    Double m_revenue;
    String m_currency;

    public AdjustEvent(String eventToken) {
        // No token check, unlike the real SDK, which marks a bad token's event invalid.
        m_eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        m_revenue = revenue;
        m_currency = currency;
    }
}
