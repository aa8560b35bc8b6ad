/*
 * Mutable touch record that TouchControllerAndroid reuses across events; a null action marks the
 * record as free for a new pointer.
 */
package jp.brivibex.msf_lib.device;

import jp.brivibex.msf_lib.device.TouchListener.TouchAction;
import jp.brivibex.msf_lib.device.TouchListener.TouchArg;

class TouchArgImpl implements TouchArg
{
	// struct
	private int         m_identifier; // ID
	private TouchAction m_action;     // 状況。null なら無効
	private int         m_x;          // 座標(ピクセル)
	private int         m_y;

	// [override]
	public int         getIdentifier() { return m_identifier; }
	// [override]
	public TouchAction getAction()     { return m_action; }
	// [override]
	public int         getX()          { return m_x; }
	// [override]
	public int         getY()          { return m_y; }

	// [force]
	void setIdentifier(int identifier) { m_identifier = identifier; }

	// 中の値を変更。
	void set(TouchAction action, int x, int y)
	{
		// The identifier is set separately, so a record keeps its pointer id while only its state
		// and position change.
		m_action = action;
		m_x = x;
		m_y = y;
	}

}
