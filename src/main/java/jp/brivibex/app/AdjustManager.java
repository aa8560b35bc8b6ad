/*
 * Reports analytics events through the Adjust SDK, one event per call built from the given token.
 * trackEvent sends the bare event, while paymentEvent also attaches a revenue amount in Japanese
 * yen.
 */
package jp.brivibex.app;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import jp.brivibex.rpg.AppActivity;

public class AdjustManager {

    private static AppActivity s_mainActivity;

    public static void initialize(AppActivity mainActivity) {
        s_mainActivity = mainActivity;
    }

    public static void trackEvent(String eventToken, int eeatCp) {
        AdjustEvent event = new AdjustEvent(eventToken);
        Adjust.trackEvent(event);
    }

    public static void paymentEvent(String eventToken, int price, int eeatCp) {
        AdjustEvent event = new AdjustEvent(eventToken);
        // The price is passed as the revenue amount with currency code JPY, so 480 becomes a
        // revenue of 480 yen.
        event.setRevenue(price, "JPY");
        Adjust.trackEvent(event);
    }
}
