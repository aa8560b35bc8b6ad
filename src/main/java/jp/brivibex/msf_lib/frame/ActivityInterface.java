/*
 * Bridges an Android Activity to native code by forwarding each lifecycle, key, frame and surface
 * callback to a native method together with the m_nativeInstance handle. The class's static
 * initializer calls nativeClassInit when the class loads and throws if it fails. The constructor
 * runs native onConstruct and then hands the activity to TTGLFontContext.initialaize, whose stored
 * context TTGLFontContext constructors need. Touch events go to a Java TouchControllerAndroid
 * rather than to native code.
 */
package jp.brivibex.msf_lib.frame;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

import jp.brivibex.msf_lib.device.TouchController;
import jp.brivibex.msf_lib.device.TouchControllerAndroid;
import jp.brivibex.msf_lib.draw.ttgl.TTGLFontContext;

public class ActivityInterface
{
	/// @brief コンストラクタ
	/// activityにActivityのインスタンスを渡すこと
	public ActivityInterface(Activity activity)
	{
		if (activity == null) {
			throw new NullPointerException("ActivityInterface");
		}
		m_activity = activity;
		onConstruct();

		// Sets the shared context that TTGLFontContext uses to load asset fonts.
		TTGLFontContext.initialaize(m_activity);
	}

	/// @brief 終了命令発行
	public void finish()
	{
		m_activity.finish();
	}

	/// @brief ガーベジコレクタに呼ばれる
	protected void finalize() throws Throwable
	{
		// Native teardown receives the handle first; the field is zeroed only afterwards.
		onDestruct(m_nativeInstance);
		m_nativeInstance = 0;
		super.finalize();
	}

	///
	/// 以下 Activityのライフサイクルメソッド
	///
	/// @brief Activityのインスタンスを取得する
	public Activity getActivity()
	{
		return m_activity;
	}
	/// @brief Activity#onCreateから呼ぶこと
	public void onCreate()
	{
		onCreateActivity(m_nativeInstance);
	}
	/// @brief キーイベントを渡す
	/// @return 消費したらtrue
	public static final int KEYACTION_DOWN = 1;
	public static final int KEYACTION_UP = 2;
	public static final int KEYCODE_MENU = 1;
	public static final int KEYCODE_BACK = 2;

	static {
		if (!nativeClassInit()) {
			throw new RuntimeException("ActivityInterface#nativeClassInit failed");
		}
	}

	/**
	 * Parallel to APP_KEYCODE_LIST: the Android key at index i is reported to native code as the
	 * library code at the same index.
	 */
	static private final int[] ORG_KEYCODE_LIST = {
		KeyEvent.KEYCODE_MENU,
		KeyEvent.KEYCODE_BACK,
	};
	static private final int[] APP_KEYCODE_LIST = {
		KEYCODE_MENU,
		KEYCODE_BACK,
	};

	public boolean dispatchKeyEvent(KeyEvent keyEvent)
	{
		int keyCode = keyEvent.getKeyCode();
		// The search key is consumed and not forwarded.
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			return true;
		}
		int keyAction = 0;
		// Actions other than down and up, such as ACTION_MULTIPLE, are left unconsumed.
		if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
			keyAction = KEYACTION_DOWN;
		else if (keyEvent.getAction() == KeyEvent.ACTION_UP)
			keyAction = KEYACTION_UP;
		else
			return false;

		// Example: BACK pressed down matches index 1, so native code gets key 2 with action 1 and
		// the event is consumed; keys not in the list return false.
		for (int i=0; i < ORG_KEYCODE_LIST.length; ++i)
		{
			if (ORG_KEYCODE_LIST[i] == keyCode)
			{
				dispatchKeyEventActivity(m_nativeInstance, APP_KEYCODE_LIST[i], keyAction);
				return true;
			}
		}

		return false;
	}

	/// @brief タッチイベント処理
	public boolean onTouchEvent(MotionEvent event)
	{
		m_touchController.onTouchEvent(event);
		// Touch events are always reported as consumed.
		return true;
	}
	/// @brief Activityの各種状態変化通知
	/// Activity#onDestroy,onPauseなどから呼ぶこと
	public void onDestroy()
	{
		onDestroyActivity(m_nativeInstance);
	}
	public void onPause()
	{
		onPauseActivity(m_nativeInstance);
	}
	public void onRestart()
	{
		onRestartActivity(m_nativeInstance);
	}
	public void onResume()
	{
		onResumeActivity(m_nativeInstance);
	}
	public void onStart()
	{
		onStartActivity(m_nativeInstance);
	}
	public void onStop()
	{
		onStopActivity(m_nativeInstance);
	}
	public void onWindowFocusChanged(boolean hasFocus)
	{
		onWindowFocusChangedActivity(m_nativeInstance, hasFocus);
	}

	/// @brief OpenGL描画処理の開始通知
	public void onDrawFrame(GL10 gl)
	{
		// The GL10 argument is not passed on; native code receives only the handle.
		onDrawFrameActivity(m_nativeInstance);
	}
	/// @brief OpenGL関係資源を確保する関数
	/// GLSurfaceView.Rendererのメソッドから呼ぶ
	public void onSurfaceCreated(int width, int height)
	{
		onSurfaceCreatedActivity(m_nativeInstance, m_activity, width, height);
	}

	/// @brief ブラウザを起動
	public void openReviewPage(String url)
	{
		// Opens the URL in whichever app handles ACTION_VIEW; any exception, for instance when no
		// app can handle it, is swallowed.
		try {
			Intent intent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse(url));
			m_activity.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/// @brief TouchController取得
	public TouchController getTouchController()
	{
		return m_touchController;
	}

	// ------------------ private ------------------
	private static native boolean nativeClassInit();
	private native void onConstruct();
	private native void onDestruct(int nativeAddr);
	private native void onCreateActivity(int nativeAddr);
	private native void dispatchKeyEventActivity(int nativeAddr, int keyCode, int keyAction);
	private native void onDestroyActivity(int nativeAddr);
	private native void onPauseActivity(int nativeAddr);
	private native void onRestartActivity(int nativeAddr);
	private native void onResumeActivity(int nativeAddr);
	private native void onStartActivity(int nativeAddr);
	private native void onStopActivity(int nativeAddr);
	private native void onWindowFocusChangedActivity(int nativeAddr, boolean hasFocus);
	private native void onDrawFrameActivity(int nativeAddr);
	private native void onSurfaceCreatedActivity(int nativeAddr, Activity activity, int width, int height);

	/**
	 * Handle given to the native lifecycle calls; finalize sets it to 0 after native teardown.
	 */
	private int m_nativeInstance;

	/// @brief touch controller
	private TouchControllerAndroid m_touchController = new TouchControllerAndroid();

	/// @brief JavaAndroidの Activity
	private Activity m_activity;
}
