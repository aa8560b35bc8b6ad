package jp.brivibex.msf_lib.device;

import android.view.MotionEvent;

/**
 * タッチを受け取るコントローラ。Android選択時に利用する。
 *
 */
public interface AndroidTouchEventController
{
	// [override]
	void onTouchEvent(MotionEvent evt);
}
