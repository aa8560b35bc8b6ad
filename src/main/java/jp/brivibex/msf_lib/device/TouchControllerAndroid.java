/*
 * Turns Android MotionEvents into per-pointer TouchArg records and hands each one to every
 * registered listener. onTouchEvent maps the event kind to a TouchAction and a pointer index, then
 * updates or reuses a record in m_argList for that pointer. It calls the listeners and then frees
 * the records that ended. The listener list also serves as the lock for dispatch and registration,
 * and the calling thread sleeps for a configurable time after each event.
 */
package jp.brivibex.msf_lib.device;

import android.view.MotionEvent;

import java.util.ArrayList;

import jp.brivibex.msf_lib.device.TouchListener.TouchAction;

/**
 * タッチを受け取るコントローラ。各タッチのイベントを記録しておく。
 *
 */
public class TouchControllerAndroid implements TouchController, AndroidTouchEventController
{
	// データ
	private ArrayList<TouchListener> m_listenerList; // [mem] タッチを受け取るリスナーのリスト
	/**
	 * Grows to the largest number of simultaneous touches seen; records are never removed, only
	 * marked free.
	 */
	private ArrayList<TouchArgImpl>  m_argList;      // [mem] 現在のタッチデータ
	private int m_sleepTimeOnTouchEvent;

	// [impl]
	// 初期化子。
	public TouchControllerAndroid()
	{
		m_listenerList = new ArrayList<TouchListener>(1);
		m_argList      = new ArrayList<TouchArgImpl>(1);
		// Milliseconds the event thread sleeps after each touch event; zero or less turns the
		// pause off.
		m_sleepTimeOnTouchEvent = 50;
	}

	// [override]
	// タッチリスナーを追加する。既にある場合は無視される。
	public void addListener(TouchListener listener)
	{
		synchronized(m_listenerList)
		{
			if(listener != null)
			{
				if(!m_listenerList.contains(listener))
				{
					m_listenerList.add(listener);
				}
			}
		}
	}

	// [override]
	// タッチリスナーを削除する。
	public void removeListener(TouchListener listener)
	{
		synchronized(m_listenerList)
		{
			if(listener != null)
			{
				m_listenerList.remove(listener);
			}
		}
	}

	// [override]
	public void onTouchEvent(MotionEvent evt)
	{
		synchronized(m_listenerList)
		{
			TouchAction action = null;
			int actionFlg = evt.getAction();
			// -1 means every pointer in the event, so move and cancel report all pointers while
			// down and up report only the first.
			int index = -1;
			switch(actionFlg & MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_DOWN:
				index = 0;
				action = TouchAction.TOUCH_ACTION_BEGAN;
				break;
			case MotionEvent.ACTION_MOVE:
				action = TouchAction.TOUCH_ACTION_MOVED;
				break;
			case MotionEvent.ACTION_UP:
				index = 0;
				action = TouchAction.TOUCH_ACTION_ENDED;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// The pointer index is taken from the action's upper bits: action 0x0105 is
				// pointer-down with index 1.
				index = (actionFlg & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				action = TouchAction.TOUCH_ACTION_BEGAN;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				index = (actionFlg & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				action = TouchAction.TOUCH_ACTION_ENDED;
				break;
			case MotionEvent.ACTION_CANCEL:
				action = TouchAction.TOUCH_ACTION_CANCELED;
				break;
			default:
				action = null;
				break;
			}
			if(action!=null)
			{
				processTouches(evt, action, index);
			}
		}

		// Runs after the listeners so they see the ended or canceled state once before the record
		// is freed.
		disableEndedTouches();
		if(m_sleepTimeOnTouchEvent>0)
		{
			try { Thread.sleep(m_sleepTimeOnTouchEvent); }
			catch(Throwable t) {}
		}
	}

	// [force]
	// 取得したタッチ情報を処理する。
	private final void processTouches(MotionEvent evt, TouchAction action, int index)
	{
		if(index<0)
		{
			int num = evt.getPointerCount();
			for(int i=0;i<num;i++)
			{
				processTouch(evt, action, i);
			}
		}
		else
		{
			processTouch(evt, action, index);
		}
	}

	// [force]
	// 取得したタッチ情報を処理する。
	private final void processTouch(MotionEvent evt, TouchAction action, int index)
	{
		int id = evt.getPointerId(index);
		int x  = (int)evt.getX(index);
		int y  = (int)evt.getY(index);

		// An active record with this pointer id is updated; otherwise a free record is reused, and
		// only when none is free is a new one appended.
		int touchArgIndex = indexOfTouchArg(id);

		if(touchArgIndex<0)
		{
			touchArgIndex = getBlankTouchArg();
		}
		TouchArgImpl t;
		if(touchArgIndex>=0)
		{
			t = m_argList.get(touchArgIndex);
		}
		else
		{
			t = new TouchArgImpl();
			m_argList.add(t);
		}

		// found. set;
		t.setIdentifier(id);
		t.set(action, x, y);

		// call listeners
		callListener(t);
	}

	// [force]
	// 終わったイベントは無かったタッチにする
	private void disableEndedTouches()
	{
		for(int i=0;i<m_argList.size();i++)
		{
			TouchArgImpl t = m_argList.get(i);
			TouchAction a = t.getAction();
			if(a==TouchAction.TOUCH_ACTION_ENDED ||
			   a==TouchAction.TOUCH_ACTION_CANCELED)
			{
				t.set( null, 0, 0 );
			}
		}
	}

	// [force]
	// 引数のidと一致するm_argListのindexを返す。無ければ -1
	private int indexOfTouchArg(int identifier)
	{
		int ret = -1;
		for(int i=0;i<m_argList.size();i++)
		{
			TouchArgImpl t = m_argList.get(i);
			// Only active records match, so a freed record whose old id equals a new pointer's id
			// is not mistaken for it.
			if(t.getAction()!=null)
			{
				if(t.getIdentifier()==identifier)
				{
					ret = i;
					break;
				}
			}
		}
		return ret;
	}

	// [force]
	// m_argListで空いているindexを1つ返す
	private int getBlankTouchArg()
	{
		int ret = -1;
		for(int i=0;i<m_argList.size();i++)
		{
			TouchArgImpl t = m_argList.get(i);
			if(t.getAction()==null)
			{
				ret = i;
				break;
			}
		}
		return ret;
	}

	// [force]
	// リスナーを呼び出す。
	private void callListener(TouchArgImpl t)
	{
		// Called with m_listenerList held, so other threads cannot add or remove listeners in the
		// middle of a dispatch.
		for(int i=0;i<m_listenerList.size();i++)
		{
			TouchListener lis = m_listenerList.get(i);
			lis.onTouchEvent(t);
		}
	}

	public void setSleepTimeOnTouchEvent(int v) { m_sleepTimeOnTouchEvent = v; }
}
