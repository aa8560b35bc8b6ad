/*
 * Forwards touch records to a native object, identified by an int pointer, converting each
 * TouchAction to the integer codes 0 to 3 declared here. The private constructor passes the
 * pointer to native code, and records with a null action are dropped.
 */
package jp.brivibex.msf_lib.device;

/**
 * 受け取ったイベントをnativeのリスナーに渡すタッチリスナー。
 *
 */
public class TouchListenerN implements TouchListener
{
	// 各ターゲット(C++)を直接表すポインタ
	private int m_nativePtr;

	static
	{
		if(!nativeClassInit())
		{
			throw new RuntimeException("TouchListenerN#nativeClassInit failed");
		}
	}

	// [class] データ
	// 状況
	public static final int TOUCH_ACTION_BEGAN    = 0; // 開始したタッチ
	public static final int TOUCH_ACTION_MOVED    = 1; // 移動したタッチ
	public static final int TOUCH_ACTION_ENDED    = 2; // 終了したタッチ
	public static final int TOUCH_ACTION_CANCELED = 3; // キャンセルされたタッチ

	// [configure]
	private TouchListenerN(int nativePtr)
	{
		m_nativePtr = nativePtr;
		onConstruct(m_nativePtr);
	}

	// [override]
	public void onTouchEvent(final TouchArg arg)
	{
		// nullならスルー
		TouchAction a = arg.getAction();
		if(a!=null)
		{
			int action;
			switch(a)
			{
			case TOUCH_ACTION_BEGAN:    action = TouchListenerN.TOUCH_ACTION_BEGAN;    break;
			case TOUCH_ACTION_MOVED:    action = TouchListenerN.TOUCH_ACTION_MOVED;    break;
			case TOUCH_ACTION_ENDED:    action = TouchListenerN.TOUCH_ACTION_ENDED;    break;
			case TOUCH_ACTION_CANCELED: action = TouchListenerN.TOUCH_ACTION_CANCELED; break;
			default:
				// Required by Java's definite-assignment rule; none of the four declared actions
				// reaches this branch.
				return; // 以下通らず終わる
			}
			onTouchEvent(m_nativePtr, arg.getIdentifier(), action, arg.getX(), arg.getY());
		}
	}

	// -------------------------------
	// native側でのクラス初期化
	// -------------------------------
	private static native boolean nativeClassInit();

	// -------------------------------
	private native void onConstruct(int nativePtr);
	private native void onTouchEvent(int nativePtr, int id, int action, int x, int y);
}
