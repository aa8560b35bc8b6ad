/*
 * Static helpers: initialize stores the activity that jumpUrl uses to open a URL through an
 * ACTION_VIEW intent, so initialize has to run first, and gc asks the runtime for a garbage
 * collection.
 */
package jp.brivibex.app;

import android.content.Intent;
import android.net.Uri;

import jp.brivibex.rpg.AppActivity;

public class AppUtilAccessor {
	private static AppActivity s_mainActivity;

	public static void initialize(AppActivity activity) {
		s_mainActivity = activity;
	}

	public static void gc() {
		System.gc();
	}

	public static void jumpUrl(String url) {
		Uri uri = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		// If initialize has not been called, s_mainActivity is null and this throws
		// NullPointerException.
		s_mainActivity.startActivity(i);
	}

	public native static String getPK(int[] signature);

}
