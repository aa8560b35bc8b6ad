/*
 * Keeps the application Context and device identifiers in public static fields for other code to
 * read. initialize must store the Context before gsrv_setup, which calls getmymac to read the
 * Wi-Fi MAC address; getmymac then calls gethwinfo to fill seri, manu and model. The get_
 * accessors only return these fields, so they give null until setup has run.
 */
package jp.brivibex.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class WagcliJni {
	public static Context mContext;
	public static String seri;
	public static String manu;
	public static String model;
	public static String mymac;
	public static boolean libok;

	private WagcliJni() {
	}

	static public void initialize(Context context) {
			mContext = context;
	}

	static public void gsrv_setup(){
		getmymac();
	}

	static public String get_seri(){
		return seri;
	}
	static public String get_manu(){
		return manu;
	}
	static public String get_model(){
		return model;
	}
	static public String get_mymac(){
		return mymac;
	}
	static public void getmymac(){
		// Everything below, gethwinfo included, runs only while the MAC is still unknown, so once
		// a MAC has been found, later calls do nothing.
		if (mymac == null){
			WifiManager wifiMg = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiIf =wifiMg.getConnectionInfo();
			mymac = wifiIf.getMacAddress();
			// With Wi-Fi off the MAC can be null, so Wi-Fi is switched on, polled every 200 ms
			// until enabled and the MAC appears, then switched off. Where the system refuses to
			// switch Wi-Fi on, nothing is waited for and the MAC stays null. Both loops have no
			// timeout and block the calling thread.
			if (mymac ==null && wifiMg.setWifiEnabled(true)) {
				while(true) { // WIFIが有効になるのを待つ
					try { Thread.sleep(200); }
					catch (Exception e) { };
					if (wifiMg.getWifiState() == WifiManager.WIFI_STATE_ENABLED) break;
				}
				while(true) { // MACアドレスが通知されるのを待つ
					wifiIf =wifiMg.getConnectionInfo();
					mymac = wifiIf.getMacAddress();
					if (mymac != null) break;
					try { Thread.sleep(200); }
					catch (Exception e) { };
				}
				wifiMg.setWifiEnabled(false);
			}
			gethwinfo();
		}
	}

	static public void gethwinfo(){
		try {
			seri = System.getProperty("ro.serialno");
		} catch (Exception e1) {
			e1.getStackTrace();
		}
		try {
			// When this reflective lookup succeeds, it overwrites whatever the first read
			// produced.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			seri = (String) (get.invoke(c, "ro.serialno"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Falls back in order to the telephony device ID, the SIM serial and the line number, each
		// tried only when the one before is empty; a null result makes length() throw, the catch
		// absorbs it, and seri stays null for the next step.
		if(seri == null || seri.length() == 0) {
			try {
				TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				seri = tm.getDeviceId();
				if (seri.length() == 0) {
					seri = tm.getSimSerialNumber();
					if (seri.length() == 0) {
						seri = tm.getLine1Number();
					}
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
		// The secure ANDROID_ID setting is the last fallback.
		if(seri == null || seri.length() == 0) {
			try {
				seri = Settings.Secure.getString(mContext.getContentResolver(),
												 Settings.Secure.ANDROID_ID );
			} catch (Exception e2) {
				e2.getStackTrace();
			}
		}
		try {
			// manu takes the Build MODEL field and model takes the SDK level as text, so API level
			// 19 gives "19".
			manu = Build.class.getDeclaredField("MODEL").get(null).toString();
		} catch (Exception e2) {
			e2.getStackTrace();
		}
		try {
			model = String.valueOf(Build.VERSION.SDK_INT);
		} catch (Exception e2) {
			e2.getStackTrace();
		}
	}
}
