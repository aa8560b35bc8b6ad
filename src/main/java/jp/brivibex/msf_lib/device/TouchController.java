package jp.brivibex.msf_lib.device;

/**
 * タッチの監視を開始させる
 *
 */
public interface TouchController
{

	// [abstract]
	// タッチリスナーを追加する。
	void addListener(TouchListener listener);

	// [abstract]
	// タッチリスナーを削除する。
	void removeListener(TouchListener listener);
}
