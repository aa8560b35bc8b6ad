/*
 * Bridges Google Play in-app billing through IabHelper to native code: the native side calls
 * startSetup, queryInventoryAsync, launchPurchaseFlow and consumeAsync, and results go back
 * through the private native methods. Each entry point first rejects the call when nativeClassInit
 * failed, when setup has not completed (except startSetup itself) or while another request is
 * running, tracked by m_isInit and m_isExecute. The IabHelper listeners clear the busy flag, map
 * results to error codes and push purchases and SKU details to native code before the final
 * success call. The developer payload is kept in a CryptoString and compared against each
 * completed purchase.
 */
package jp.brivibex.msf_lib.sk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;

import java.util.ArrayList;

import org.json.JSONException;

public class MSFGooglePlaySKHelper {

	private static final String TAG = "MSFGooglePlaySKHelper(J)";
	private static final String DEFAULT_ERROR_MESSAGE = "購入を行えませんでした。";

	// エラーIDの補足
	private static final int ERRORCODE_RUNTIME = 1; // 購入を行えませんでした。
	private static final int ERRORCODE_NOT_INIT = 2; // 購入を行えませんでした。
	private static final int ERRORCODE_BUSY = 3; // 購入を行えませんでした。
	private static final int ERRORCODE_IAB_HELPER = 4; // 購入を行えませんでした。
	private static final int ERRORCODE_VERIFY = 5; // 購入を行えませんでした。
	private static final int ERRORCODE_DISABLE_NATIVE = 6; // 購入を行えませんでした。
	private static final int ERRORCODE_USER_CANCELLED = 7; // ユーザキャンセル

	// For Constructor
	private Activity m_activity;
	private IabHelper m_helper;
	/**
	 * Kept as a CryptoString so each read checks its two copies. A mismatch makes a purchase
	 * launch fail with ERRORCODE_RUNTIME and makes payload verification fail.
	 */
	private CryptoString m_developerPayload;
	/**
	 * Result of nativeClassInit. While it is false, every public operation fails at once with
	 * ERRORCODE_DISABLE_NATIVE.
	 */
	private boolean m_enableNative;
	private boolean m_isDebug;

	/**
	 * Filled by queryInventoryAsync and read again by the inventory listener. The busy flag keeps
	 * this class from refilling it before that listener runs.
	 */
	private ArrayList<String> m_skuList;
	/**
	 * Rebuilt for each consume request and read later by the posted runnable.
	 */
	private Purchase m_consumePurchase;

	/**
	 * Set only by a successful setup listener and cleared by dispose. It is required by every
	 * operation except startSetup.
	 */
	private boolean m_isInit;
	/**
	 * Busy flag: set when an asynchronous request is issued and cleared first in each listener, so
	 * only one request runs at a time and overlapping calls get ERRORCODE_BUSY.
	 */
	private boolean m_isExecute;

	private Handler m_handler;
	
	public MSFGooglePlaySKHelper(Activity activity, String base64PublicKey,
			boolean isDebug) {
		// コンストラクタ
		m_isDebug = isDebug;
		logDebug("constructor");
		m_activity = activity;
		m_helper = new IabHelper(activity, base64PublicKey);

		// Logをプリントするフラグです。
		m_helper.enableDebugLogging(isDebug);

		// 問い合わせする商品のリスト
		m_skuList = new ArrayList<String>();

		m_developerPayload = new CryptoString("");

		// Created without a Looper argument, so it binds to the constructing thread's Looper. The
		// constructor must run on a thread that has one, and the posted query and consume calls
		// run on that thread.
		m_handler = new Handler();

		// 各フラグを初期化
		m_isExecute = false;
		m_isInit = false;

		// ネイティブ側の初期化結果
		m_enableNative = nativeClassInit();
		logDebug("m_enableNative:"+m_enableNative);
	}

	public void dispose() {
		logDebug("dispose");
		// Once the flag is cleared, later operations fail with ERRORCODE_NOT_INIT. Listeners that
		// run afterwards find m_helper null and report ERRORCODE_RUNTIME, except a failed setup
		// result, which is checked first.
		m_isInit = false;

		if (m_helper != null) {
			m_helper.dispose();
			m_helper = null;
		}
	}

	// // 各リスナーからネイティブへ
	public void startSetup(String developerPayload) {
		logDebug("startSetup developerPayload:"+developerPayload);
		if (m_enableNative == false) {
			failedStartSetup(ERRORCODE_DISABLE_NATIVE, DEFAULT_ERROR_MESSAGE);
			return;
		}

		// A repeated setup after success reports success again without touching the payload or
		// IabHelper.
		if (m_isInit) {
			succeedStartSetup();
			return;
		}

		// 既に初期化処理を実行中の場合は抜ける
		if (m_isExecute) {
			failedStartSetup(ERRORCODE_BUSY, DEFAULT_ERROR_MESSAGE);
			return;
		}
		
		// The payload is stored before the asynchronous setup so later purchases carry it. Once
		// setup has succeeded, later startSetup calls return early and never replace it.
		setDeveloperPayload(developerPayload);
		
		// 実行中フラグを立てる
		m_isExecute = true;

		m_helper.startSetup(m_onIabSetupFinishedListener);
	}

	public void queryInventoryAsync(String commaSeparatedSku) {
		logDebug("queryInventoryAsync commaSeparatedSku:"+commaSeparatedSku);
		if (m_enableNative == false) {
			failedQueryInventory(ERRORCODE_DISABLE_NATIVE, DEFAULT_ERROR_MESSAGE);
			return;
		}

		if (m_isInit == false) {
			failedQueryInventory(ERRORCODE_NOT_INIT, DEFAULT_ERROR_MESSAGE);
			return;
		}
		
		if (m_isExecute == true) {
			failedQueryInventory(ERRORCODE_BUSY, DEFAULT_ERROR_MESSAGE);
			return;
		}
		
		m_isExecute = true;

		// 商品スタックリストの生成
		String[] skuArray = commaSeparatedSku.split(",");
		int skuArraySize = skuArray.length;
		m_skuList.clear();
		for (int i = 0; i < skuArraySize; i++) {
			m_skuList.add(skuArray[i]);
		}

		// The query runs on the handler's thread rather than the caller's, and m_skuList is read
		// only when the runnable runs.
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				m_helper.queryInventoryAsync(true, m_skuList,
						m_onQueryInventoryFinishedListener);
			}
		});
	}

	public void launchPurchaseFlow(String sku) {
		logDebug("launchPurchaseFlow sku:"+sku+" m_developerPayload:"+m_developerPayload);
		if (m_enableNative == false) {
			failedLaunchPurchaseFlow(ERRORCODE_DISABLE_NATIVE,
					DEFAULT_ERROR_MESSAGE);
			return;
		}

		if (m_isInit == false) {
			failedLaunchPurchaseFlow(ERRORCODE_NOT_INIT, DEFAULT_ERROR_MESSAGE);
			return;
		}
		
		if (m_isExecute == true) {
			failedLaunchPurchaseFlow(ERRORCODE_BUSY, DEFAULT_ERROR_MESSAGE);
			return;
		}

		String developerPayload = null;
		try {
			// Reading the payload runs the CryptoString check. On a mismatch the purchase is
			// refused before the busy flag is set, so the helper stays free.
			developerPayload = m_developerPayload.getString();
		} catch (MemoryCheatException e) {
			failedLaunchPurchaseFlow(ERRORCODE_RUNTIME,DEFAULT_ERROR_MESSAGE);
			return;
		}
		
		m_isExecute = true;

		// Unlike query and consume, this call is not posted to the handler. The purchase result
		// comes back only after onActivityResult forwards the RC_REQUEST result.
		m_helper.launchPurchaseFlow(m_activity, sku, RC_REQUEST,
				m_purchaseFinishedListener,developerPayload);

	}

	/** Verifies the developer payload of a purchase. */
	private boolean verifyDeveloperPayload(Purchase p) {
		// Succeeds only when the purchase's payload exactly equals the stored one. A failed
		// CryptoString check also counts as a mismatch.
		boolean ret = false;
		logDebug("verifyDeveloperPayload");
		
		String payload = p.getDeveloperPayload();
		logDebug("payload:"+payload);
		String ownPayload = null;
		try {
			ownPayload = m_developerPayload.getString();
		} catch (MemoryCheatException e) {
			logDebug("failed:memory cheat");
			return ret;
		}
		logDebug("ownPayload:"+ownPayload);
		
		if (payload.compareTo(ownPayload) == 0) {
			ret = true;
			logDebug("succeed");
		} else {
			logDebug("failed:compare");
		}

		return ret;
	}

	public void consumeAsync(String purchaseItemType, String purchaseInfo,
			String purchaseSig) {
		logDebug("consumeAsync itemType:"+purchaseItemType+" info:"+purchaseInfo);
		logDebug("sig:"+purchaseSig);
		if (m_enableNative == false) {
			failedConsume(ERRORCODE_DISABLE_NATIVE, DEFAULT_ERROR_MESSAGE);
			return;
		}

		if (m_isInit == false) {
			failedConsume(ERRORCODE_NOT_INIT, DEFAULT_ERROR_MESSAGE);
			return;
		}
		
		if (m_isExecute == true) {
			failedConsume(ERRORCODE_BUSY, DEFAULT_ERROR_MESSAGE);
			return;
		}

		// 再生成
		try {
			// Rebuilds the Purchase from the item type, original JSON and signature that
			// receivePurchaseInfo gave native code. Unparsable JSON fails with ERRORCODE_RUNTIME
			// before the busy flag is set.
			m_consumePurchase = new Purchase(purchaseItemType, purchaseInfo,
					purchaseSig);
		} catch (JSONException e) {
			failedConsume(ERRORCODE_RUNTIME, DEFAULT_ERROR_MESSAGE);
			return;
		}

		m_isExecute = true;

		m_handler.post(new Runnable() {
			@Override
			public void run() {
				m_helper.consumeAsync(m_consumePurchase,
						m_consumeFinishedListener);
			}
		});
	}

	// 以下までネイティブへ

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener m_purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			logDebug("Purchase finished: "+result+", purchase: "+purchase);

			// Cleared before any check, so every exit path, including failures, leaves the helper
			// ready for the next request.
			m_isExecute = false;

			if (m_helper == null) {
				failedLaunchPurchaseFlow(ERRORCODE_RUNTIME,
						DEFAULT_ERROR_MESSAGE);
				return;
			}

			if (result.isFailure()) {
				logDebug("Error purchasing: "+result);
				
				// Only ERRORCODE_IAB_HELPER passes the library message through; the other codes
				// get the default text. For example, response -1005 is reported as code 7 with
				// DEFAULT_ERROR_MESSAGE.
				int errorCode = getErrorCode(result);
				if (errorCode != ERRORCODE_IAB_HELPER) {
					failedLaunchPurchaseFlow(errorCode,DEFAULT_ERROR_MESSAGE);
				} else {
					failedLaunchPurchaseFlow(ERRORCODE_IAB_HELPER,result.getMessage());
				}
				
				return;
			}

			// A purchase the store reports as successful still fails with ERRORCODE_VERIFY when
			// its payload differs from the stored one.
			if (!verifyDeveloperPayload(purchase)) {
				logDebug("Error purchasing. Authenticity verification failed.");
				failedLaunchPurchaseFlow(ERRORCODE_VERIFY,DEFAULT_ERROR_MESSAGE);
				return;
			}

			logDebug("purchase:"+purchase);
			logDebug("sig:"+purchase.getSignature());
			// The purchase details go to native code before the success call, which carries only
			// the order ID.
			receivePurchaseInfo(purchase.getSku(), purchase.getOrderId(),
					purchase.getItemType(), purchase.getOriginalJson(),
					purchase.getSignature());
			succeedLaunchPurchaseFlow(purchase.getOrderId());
		}
	};

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener m_onQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			logDebug("Query inventory finished.");

			m_isExecute = false;

			if (m_helper == null) {
				failedQueryInventory(ERRORCODE_RUNTIME, DEFAULT_ERROR_MESSAGE);
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				logDebug("Failed to query inventory: "+result);

				int errorCode = getErrorCode(result);
				if (errorCode != ERRORCODE_IAB_HELPER) {
					failedQueryInventory(errorCode,DEFAULT_ERROR_MESSAGE);
				} else {
					failedQueryInventory(ERRORCODE_IAB_HELPER,result.getMessage());
				}

				return;
			}
			
			int i = 0;
			int size = 0;

			logDebug("Purchase skuList:"+m_skuList.size());
			size = m_skuList.size();
			// The first pass sends owned purchases for the queried SKUs, skipping unowned ones.
			// The second pass sends store details, skipping SKUs the inventory lacks. The success
			// call follows both passes.
			for (i = 0; i < size; i++) {
				logDebug("purchase getList i:"+i+" sku:"+m_skuList.get(i));
				Purchase purchase = inv.getPurchase(m_skuList.get(i));
				if (purchase == null) {
					logDebug("purchase:null");
					continue;
				}
				
				logDebug("purchase:"+purchase);
				logDebug("sig:"+purchase.getSignature());
				
				receivePurchaseInfo(purchase.getSku(), purchase.getOrderId(),
						purchase.getItemType(), purchase.getOriginalJson(),
						purchase.getSignature());
			}

			logDebug("SkuDetails skuList:"+m_skuList.size());
			size = m_skuList.size();
			for (i = 0; i < size; i++) {
				logDebug("SkuDetails getList i:"+i+" sku:"+m_skuList.get(i));
				SkuDetails detail = inv.getSkuDetails(m_skuList.get(i));
	
				if (detail == null) {
					logDebug("SkuDetails:null");
					continue;
				}
				
				logDebug("sku:"+detail.getSku());
				logDebug("type:"+detail.getType());
				logDebug("price:"+detail.getPrice());
				logDebug("title:"+detail.getTitle());
				logDebug("description:"+detail.getDescription());
				
				receiveSkuDetailsInfo(detail.getSku(), detail.getType(),
						detail.getPrice(), detail.getTitle(),
						detail.getDescription());
			}

			succeedQueryInventory();
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener m_consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			logDebug("Consumption finished. Purchase: " + purchase+ ", result: " + result);
			logDebug("sig:"+purchase.getSignature());

			m_isExecute = false;

			if (m_helper == null) {
				failedConsume(ERRORCODE_RUNTIME, DEFAULT_ERROR_MESSAGE);
				return;
			}

			if (result.isSuccess()) {
				logDebug("End consumption flow.");
				succeedConsume(purchase.getOrderId());
			} else {
				// Consume failures always report ERRORCODE_IAB_HELPER with the library message,
				// without the response mapping the other listeners apply.
				failedConsume(ERRORCODE_IAB_HELPER, result.getMessage());
			}
		}
	};

	// Called when setup is complete
	IabHelper.OnIabSetupFinishedListener m_onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {
			logDebug("OnIabSetupFinishedListener");

			m_isExecute = false;

			// The result is checked before m_helper, so a failed setup reports the library message
			// even after dispose.
			if (!result.isSuccess()) {
				// Oh noes, there was a problem.
				logDebug("Problem setting up in-app billing: " + result);
				failedStartSetup(ERRORCODE_IAB_HELPER, result.getMessage());
				return;
			}

			if (m_helper == null) {
				failedStartSetup(ERRORCODE_RUNTIME, DEFAULT_ERROR_MESSAGE);
				return;
			}

			// IAB is fully set up.
			logDebug("Setup successful. Querying inventory.");

			// Only this path sets m_isInit, which unlocks query, purchase and consume.
			m_isInit = true;

			succeedStartSetup();
		}
	};

	
	/**
	 * Must be called from the activity's onActivityResult so IabHelper can finish the purchase
	 * flow and invoke m_purchaseFinishedListener. Returns whether the helper handled the request
	 * code.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		return m_helper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Replaces both encoded copies. startSetup calls it, and a direct call changes the payload
	 * that later purchases carry and are verified against.
	 */
	public void setDeveloperPayload(String v) {
		m_developerPayload.setString(v);
	}
	
	/**
	 * Maps the library response to the codes reported to native code. Any response other than the
	 * two listed yields ERRORCODE_IAB_HELPER, for which callers pass the library message through.
	 */
	private int getErrorCode(IabResult result) {
		int ret = ERRORCODE_IAB_HELPER;
		int response = result.getResponse();
		if (-1003 == response) {
			// verification failed
			ret = ERRORCODE_VERIFY;
		} else if (-1005 == response) {
			// user cancelled
			ret = ERRORCODE_USER_CANCELLED;
		}
		
		return ret;
	}
	
	private void logDebug(String msg) {
		if(m_isDebug) {
			Log.d(TAG, "MSFGooglePlaySKHelper#"+msg);
		}
	}

	/**
	 * Called once by the constructor, and its result gates every public operation.
	 */
	private native boolean nativeClassInit();

	/**
	 * The remaining native methods carry results back: each rejected or completed request gets one
	 * succeed or failed call, and receive calls always come before the success call.
	 */
	private native void succeedQueryInventory();

	private native void failedQueryInventory(int errorCode, String message);

	private native void receivePurchaseInfo(String sku, String orderId,
			String itemType, String originalJson, String signature);

	private native void receiveSkuDetailsInfo(String sku, String itemType,
			String price, String title, String description);

	private native void succeedLaunchPurchaseFlow(String orderId);

	private native void failedLaunchPurchaseFlow(int errorCode, String message);

	private native void succeedConsume(String orderId);

	private native void failedConsume(int errorCode, String message);

	private native void succeedStartSetup();

	private native void failedStartSetup(int errorCode, String message);

	/**
	 * Tags the purchase flow's activity result so that handleActivityResult can recognise it.
	 */
	private static final int RC_REQUEST = 10001; // arbitrary request code for the
											// purchase
}
