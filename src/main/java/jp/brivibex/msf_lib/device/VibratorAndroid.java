/*
 * Wraps the platform vibrator service; each call does nothing when the service lookup returned
 * null, and enabled reports only whether that lookup succeeded. Class loading fails if native
 * initialization reports failure.
 */
package jp.brivibex.msf_lib.device;

import android.content.Context;

public class VibratorAndroid implements Vibrator {

	/**
	 * 静的初期化子
	 */
	static
	{
		if(!nativeClassInit())
		{
			throw new RuntimeException("VibratorAndroid#nativeClassInit failed");
		}
	}

	private android.os.Vibrator m_device = null;

	public VibratorAndroid(Context c)
	{
		m_device = (android.os.Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public void start(int time) {
		if(m_device != null)
		{
			// time is passed as the vibration length in milliseconds.
			m_device.vibrate(time);
		}
	}

	@Override
	public void stop() {
		if(m_device != null)
		{
			m_device.cancel();
		}
	}

	@Override
	public boolean enabled() {
		if(m_device != null) return true;

		return false;
	}

	// -------------------------------
	// native側でのクラス初期化
	// -------------------------------
	private static native boolean nativeClassInit();
}
