/*
 * Keeps one AssetManager in a static field, hands it to native code on each onCreateAssetManager
 * call, and gives it back to Java callers through getAssetManager.
 */
package jp.brivibex;

import android.content.res.AssetManager;
import android.util.Log;

public class AppLib {
	private static AssetManager m_assetMgr;

	private AppLib() {
	}

	public static void onCreateAssetManager(AssetManager asset) {
		Log.v("AppLib", "onCreateAssetManager:" + asset);
		m_assetMgr = asset;
		initializeAssetManager(m_assetMgr);
	}
	
	public static AssetManager getAssetManager() {
		return m_assetMgr;
	}

	private static native void initializeAssetManager(AssetManager asset);
}
