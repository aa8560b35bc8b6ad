// Stand-in for the Adjust tracking SDK (the SDK and its server are not served here): each
// tracked event is logged (tag "Adjust") with its token, revenue and currency.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "trackEvent token=" + event.m_eventToken
                + " revenue=" + event.m_revenue + " currency=" + event.m_currency);
    }
}
