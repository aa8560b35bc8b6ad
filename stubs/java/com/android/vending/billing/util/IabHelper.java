// Stand-in for the in-app billing helper (Google Play billing cannot be reached here). It opens
// no purchase screen and answers unpaid: nothing is owned and no item has details until a test
// itself registers a paid purchase or an item's details. A registered purchase is owned: the
// inventory lists it, a purchase flow for its sku reports it, and consuming it removes it.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final String ITEM_TYPE_INAPP = "inapp";

    private static final Map<String, Purchase> s_owned = new HashMap<String, Purchase>();
    private static final Map<String, SkuDetails> s_skuDetails = new HashMap<String, SkuDetails>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** A paid purchase, as the store would hold it after the user paid. */
    public static void registerPurchase(String json, String signature) throws JSONException {
        Purchase p = new Purchase(ITEM_TYPE_INAPP, json, signature);
        s_owned.put(p.getSku(), p);
    }

    /** An item's details, as the store would list them. */
    public static void registerSkuDetails(String json) throws JSONException {
        SkuDetails d = new SkuDetails(json);
        s_skuDetails.put(d.getSku(), d);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Succeeds at once; the real helper binds to the billing service first and may report
        // failure.
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void dispose() {
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        // Answers at once on the caller's thread; the real helper queries on a worker thread and
        // throws if setup has not finished.
        Inventory inv = new Inventory();
        inv.m_purchaseMap.putAll(s_owned);
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                SkuDetails d = s_skuDetails.get(sku);
                if (d != null) inv.m_skuMap.put(sku, d);
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        Purchase p = s_owned.get(sku);
        if (p == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Unable to buy item: not paid"), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), p);
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        if (s_owned.remove(purchase.getSku()) == null) {
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku()));
        } else {
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
        }
    }

    /** The stand-in opens no purchase screen, so no result is ever its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
