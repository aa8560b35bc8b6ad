package jp.brivibex.msf_lib.device;

/**
 * タッチに関するリスナー。
 *
 */
public interface TouchListener
{
	// [nest] タッチの種類
	public enum TouchAction
	{
		/**
		 * These names are mapped one to one onto the int codes in TouchListenerN.
		 */
		TOUCH_ACTION_BEGAN, // 開始したタッチ
		TOUCH_ACTION_MOVED, // 移動したタッチ
		TOUCH_ACTION_ENDED,  // 終了したタッチ
		TOUCH_ACTION_CANCELED, // なんらかの理由でイベントがキャンセルされた
	}

	// [nest] タッチ構造体
	public interface TouchArg
	{
		// タッチはイベント間をまたいで同じIDが割り当てられる。
		int         getIdentifier();

		// 状況。getActionがnullのときは無効なタッチで、getX,getYの値は利用しないほうがよい。
		TouchAction getAction();

		// 座標。ピクセル。左上から横右縦下。
		int         getX();

		// 座標。ピクセル。左上から横右縦下。
		int         getY();
	}

	// [abstract]
	// タッチ情報の受け取り。
	public abstract void onTouchEvent(final TouchArg arg);
};
