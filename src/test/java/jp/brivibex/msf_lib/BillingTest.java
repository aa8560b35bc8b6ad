/*
 * Robolectric tests that drive the billing helper held by AppActivity the way the engine does.
 * Purchases and SKU details are first registered on IabHelper, then setup, inventory query,
 * purchase and consume are called. The tests compare the ordered success, failure and receive
 * callbacks in Engine.log. Failure entries carry a numeric code and a message, so a refused call
 * can be told from one that failed on a given purchase.
 */
package jp.brivibex.msf_lib;

import static jp.brivibex.rpg.Engine.idle;
import static jp.brivibex.rpg.Engine.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import jp.brivibex.msf_lib.sk.MSFGooglePlaySKHelper;
import jp.brivibex.rpg.AppActivity;
import jp.brivibex.rpg.Engine;

/** The billing helper that AppActivity creates, driven as the engine drives it. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The message reported for calls the helper refuses, such as calls before setup, while busy,
     * with a broken purchase or with a foreign payload.
     */
    private static final String FAILED = "購入を行えませんでした。";
    private AppActivity m_activity;
    private MSFGooglePlaySKHelper m_billing;

    @Before
    public void startApp() throws Exception {
        m_activity = Engine.start().get();
        m_billing = Engine.field(m_activity, AppActivity.class, "m_googlePlaySKHelper");
        Engine.clearLog();
    }

    private static String purchase(String sku, String orderId, String payload) {
        // Builds purchase JSON with orderId, productId and developerPayload. The payload must
        // equal the one given to startSetup, or the purchase is refused with code 5.
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"developerPayload\":\"" + payload + "\"}";
    }

    @Test
    public void setupQueryPurchaseAndConsumeReachTheEngine() throws Exception {
        String json = purchase("gem_100", "GPA.100", "player-7");
        IabHelper.registerPurchase(json, "sig-100");
        IabHelper.registerSkuDetails("{\"productId\":\"gem_100\",\"type\":\"inapp\",\"price\":\"¥120\",\"title\":\"Gems\",\"description\":\"100 gems\"}");

        m_billing.startSetup("player-7");
        m_billing.queryInventoryAsync("gem_100,gem_500");
        idle();
        m_billing.launchPurchaseFlow("gem_100");
        m_billing.consumeAsync("inapp", json, "sig-100");
        idle();

        // The owned purchase is reported twice: by the inventory query before the SKU details, and
        // again by the purchase flow before succeedLaunchPurchaseFlow, which carries the order id,
        // as does succeedConsume.
        String info = "receivePurchaseInfo(gem_100, GPA.100, inapp, " + json + ", sig-100)";
        assertEquals("[succeedStartSetup(), " + info
                + ", receiveSkuDetailsInfo(gem_100, inapp, ¥120, Gems, 100 gems), succeedQueryInventory(), "
                + info + ", succeedLaunchPurchaseFlow(GPA.100), succeedConsume(GPA.100)]", log().toString());
    }

    @Test
    public void unpaidItemAndForeignPayloadFailThePurchase() throws Exception {
        IabHelper.registerPurchase(purchase("gem_200", "GPA.200", "someone-else"), "sig-200");
        m_billing.startSetup("player-8");
        Engine.clearLog();

        m_billing.launchPurchaseFlow("gem_unpaid");
        m_billing.launchPurchaseFlow("gem_200");

        // A SKU with no purchase fails with code 4 and its own message. A purchase with another
        // player's payload fails with code 5.
        assertEquals("[failedLaunchPurchaseFlow(4, Unable to buy item: not paid), failedLaunchPurchaseFlow(5, " + FAILED + ")]",
                log().toString());
    }

    @Test
    public void callsBeforeSetupWhileBusyOrWithBrokenJsonFail() {
        // Before startSetup, query, purchase and consume each fail with code 2.
        m_billing.queryInventoryAsync("gem_300");
        m_billing.launchPurchaseFlow("gem_300");
        m_billing.consumeAsync("inapp", "{}", "sig");
        m_billing.startSetup("player-9");
        m_billing.queryInventoryAsync("gem_300");
        // A purchase started before idling, while the query is still running, is refused with code
        // 3; the query still succeeds.
        m_billing.launchPurchaseFlow("gem_300");
        idle();
        // Unparsable purchase JSON fails with code 1. A purchase of an unknown SKU fails with code
        // 4 and names the SKU.
        m_billing.consumeAsync("inapp", "{broken", "sig");
        m_billing.consumeAsync("inapp", purchase("gem_none", "GPA.0", "player-9"), "sig");
        idle();

        assertEquals("[failedQueryInventory(2, " + FAILED + "), failedLaunchPurchaseFlow(2, " + FAILED + "), "
                + "failedConsume(2, " + FAILED + "), succeedStartSetup(), failedLaunchPurchaseFlow(3, " + FAILED + "), "
                + "succeedQueryInventory(), failedConsume(1, " + FAILED + "), failedConsume(4, Error consuming sku gem_none)]",
                log().toString());
    }

    @Test
    public void activityResultThatBillingDoesNotHandleGoesOnToActivity() {
        Intent request = new Intent("jp.brivibex.SOMETHING");
        m_activity.startActivityForResult(request, 7);
        // A result for request code 7, which billing did not start, goes on to the activity and
        // logs nothing.
        shadowOf(m_activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertTrue(log().isEmpty());
    }
}
