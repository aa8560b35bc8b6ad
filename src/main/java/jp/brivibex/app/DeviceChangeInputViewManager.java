/*
 * Shows a full-screen overlay with a window image, a numeric user-ID field, a text password field
 * and OK and Cancel image buttons, and reports the entry or a cancel to native code through the
 * handle given at construction. initialize must run first, because it sets the activity and the
 * handler that all view work is posted to. openView and closeView change the open flag at once and
 * leave building and removal to posted runnables, which run in posting order. OK sends data only
 * for a positive user ID with a non-empty password, and either button closes the overlay when
 * autoClose was passed.
 */
package jp.brivibex.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.brivibex.bravekapoku.R;

public class DeviceChangeInputViewManager {
	private static Activity s_activity;
	private static Handler s_handler;

	/**
	 * Native-side handle, passed back unchanged with each native callback.
	 */
	private int m_nativePtr = 0;
	private RelativeLayout m_view;
	private EditText m_userIdEditText;
	private EditText m_passwordEditText;
	/**
	 * Set by openView and cleared by closeView on the calling thread, before their posted work
	 * runs, so a second openView is ignored while the first is still open.
	 */
	private boolean m_isOpen;
	private boolean m_autoClose;

	/**
	 * Positions and sizes in units of a 640x960 design screen, multiplied by the display rate when
	 * the overlay is built.
	 */
	private final int WINDOW_POS_X = 38;
	private final int WINDOW_POS_Y = 96;
	private final int WINDOW_WIDTH = 564;
	private final int WINDOW_HEIGHT = 800;
	private final int EDIT_USERID_POS_X = 147;
	private final int EDIT_USERID_POS_Y = 250;
	private final int EDIT_USERID_WIDTH = 346;
	private final int EDIT_USERID_HEIGHT = 80;
	private final int EDIT_PASS_POS_X = 147;
	private final int EDIT_PASS_POS_Y = 386;
	private final int EDIT_PASS_WIDTH = 346;
	private final int EDIT_PASS_HEIGHT = 80;
	private final int OK_BUTTON_POS_X = 91;
	private final int OK_BUTTON_POS_Y = 784;
	private final int OK_BUTTON_WIDTH = 226;
	private final int OK_BUTTON_HEIGHT = 76;
	private final int CANCEL_BUTTON_POS_X = 325;
	private final int CANCEL_BUTTON_POS_Y = 784;
	private final int CANCEL_BUTTON_WIDTH = 226;
	private final int CANCEL_BUTTON_HEIGHT = 76;
	private final int DEFAULT_WINDOW_WIDTH = 640;
	private final int DEFAULT_WINDOW_HEIGHT = 960;

	static {
		if (!nativeClassInit()) {
			throw new RuntimeException("DeviceChangeInputViewManager#nativeClassInit failed");
		}
	}

	public DeviceChangeInputViewManager(int nativePtr) {
		m_nativePtr = nativePtr;
		m_view = null;
		m_isOpen = false;
		m_autoClose = false;
	}

	/**
	 * new Handler() binds to the looper of the thread that calls this, so every posted build and
	 * removal runs on that thread.
	 */
	public static void initialize(Activity activity) {
		s_activity = activity;
		s_handler = new Handler();
	}

	/**
	 * Returns at once if initialize has not run or the overlay is already open.
	 */
	public void openView(boolean autoClose) {
		if(s_activity == null || m_isOpen == true) {
			return;
		}
		m_isOpen = true;
		m_autoClose = autoClose;
		s_handler.post(new Runnable() {
			public void run() {
				// A build happens only when no layout exists; closeView clears m_view, so each
				// open after a close builds fresh fields that start empty.
				if(m_view == null) {
					m_view = new RelativeLayout(s_activity);
					
					m_view.setBackgroundColor(0x80000000);
			
					WindowManager wm = (WindowManager)s_activity.getSystemService(Context.WINDOW_SERVICE);
					Display disp = wm.getDefaultDisplay();
		            // On a 720-pixel-wide display rate = 720/640 = 1.125, so the window image
		            // lands at (42,108) pixels and is 634x900, each value truncated by the int
		            // casts.
		            float rate = (float)disp.getWidth()/(float)DEFAULT_WINDOW_WIDTH;

					ImageView window = new ImageView(s_activity);
		            float l = rate * WINDOW_POS_X;
		            float t = rate * WINDOW_POS_Y;
		            float w = rate * WINDOW_WIDTH;
		            float h = rate * WINDOW_HEIGHT;
		            window.setImageResource(R.drawable.takeover_window);
		            window.setAdjustViewBounds(true);
		            window.setClickable(false);
		            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)w, (int)h);
		            params.setMargins((int)l, (int)t, 0, 0);
		            m_view.addView(window,params);

		            m_userIdEditText = new EditText(s_activity);
		            l = rate * EDIT_USERID_POS_X;
		            t = rate * EDIT_USERID_POS_Y;
		            w = rate * EDIT_USERID_WIDTH;
		            h = rate * EDIT_USERID_HEIGHT;
		            m_userIdEditText.setGravity(Gravity.LEFT);
		            m_userIdEditText.setEms(10);
		            // Numeric keyboard only; clickedOk parses the text as an int.
		            m_userIdEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		            // The one-argument setTextSize uses scaled pixels, so the text is not
		            // multiplied by rate the way the layout is.
		            m_userIdEditText.setTextSize(18);
		            m_userIdEditText.setBackgroundResource(0);
		            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((int)w, (int)h);
		            params1.setMargins((int)l, (int)t, 0, 0);
		            m_view.addView(m_userIdEditText,params1);

		            m_passwordEditText = new EditText(s_activity);
		            l = rate * EDIT_PASS_POS_X;
		            t = rate * EDIT_PASS_POS_Y;
		            w = rate * EDIT_PASS_WIDTH;
		            h = rate * EDIT_PASS_HEIGHT;
		            m_passwordEditText.setGravity(Gravity.LEFT);
		            m_passwordEditText.setEms(10);
		            m_passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		            m_passwordEditText.setTextSize(18);
		            m_passwordEditText.setBackgroundResource(0);
		            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((int)w, (int)h);
		            params2.setMargins((int)l, (int)t, 0, 0);
		            m_view.addView(m_passwordEditText,params2);

		            // At rate 1.125 the OK button is placed at (102,882) pixels.
		            ImageButton btnOk = new ImageButton(s_activity);
		            l = rate * OK_BUTTON_POS_X;
		            t = rate * OK_BUTTON_POS_Y;
		            w = rate * OK_BUTTON_WIDTH;
		            h = rate * OK_BUTTON_HEIGHT;
		            btnOk.setAdjustViewBounds(true);
		            btnOk.setImageResource(R.drawable.takover_ok);
		            btnOk.setBackgroundResource(0);
		            btnOk.setScaleType(ImageView.ScaleType.CENTER_CROP);
		            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams((int)w, (int)h);
		            params3.setMargins((int)l, (int)t, 0, 0);
		            m_view.addView(btnOk,params3);
		            
		            btnOk.setOnClickListener(new OnClickListener() {	
		            	@Override
		            	public void onClick(View v) {
		            		clickedOk();
		            	}
		            });

		            ImageButton btnCancel = new ImageButton(s_activity);
		            l = rate * CANCEL_BUTTON_POS_X;
		            t = rate * CANCEL_BUTTON_POS_Y;
		            w = rate * CANCEL_BUTTON_WIDTH;
		            h = rate * CANCEL_BUTTON_HEIGHT;
		            btnCancel.setAdjustViewBounds(true);
		            btnCancel.setImageResource(R.drawable.takeover_btn_cancel);
		            btnCancel.setBackgroundResource(0);
		            btnCancel.setScaleType(ImageView.ScaleType.CENTER_CROP);
		            RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams((int)w, (int)h);
		            params4.setMargins((int)l, (int)t, 0, 0);
		            m_view.addView(btnCancel,params4);
		            
		            btnCancel.setOnClickListener(new OnClickListener() {	
		            	@Override
		            	public void onClick(View v) {
		            		clickedCancel();
		            	}
		            });
				}
				// Added on every open, whether the layout is new or not; closeView removes it
				// again.
				s_activity.addContentView(m_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
		});
	}

	/**
	 * Returns at once when not open; otherwise the layout is removed later, on the handler thread.
	 */
	public void closeView() {
		if(m_isOpen == false) {
			return;
		}
		// Captured before m_view is cleared, so the posted removal still knows which layout to
		// take off the screen.
		final RelativeLayout closing = m_view;
		m_view = null;
		m_isOpen = false;
		s_handler.post(new Runnable() { 
			public void run() {
				// A build posted before this close may have run only after it; its view is then
				// taken here.
				final RelativeLayout view = (closing != null) ? closing : m_view;
				// Cleared so the next openView builds a new layout instead of reusing the one
				// being removed.
				m_view = null;
				if(view != null) {
		            // Only the user-ID field's token is used; both fields sit in the same window,
		            // so either one serves to hide the keyboard.
		            if( m_userIdEditText != null ){            
		                InputMethodManager inputMethodManager = (InputMethodManager)s_activity.getSystemService(Context.INPUT_METHOD_SERVICE); 
		                inputMethodManager.hideSoftInputFromWindow(m_userIdEditText.getWindowToken(), 0); 
		            }
					// A layout that was never added has no parent, so nothing is removed.
					ViewGroup parent = (ViewGroup)view.getParent();
					if(parent != null) {
						parent.removeView(view);
					}
				}
			}
		});
	}

	public boolean isOpen() {
		return m_isOpen;
	}

	/**
	 * Called from the button listeners on the handler thread; a null m_view means a close is
	 * pending, so late taps do nothing.
	 */
	private void clickedOk() {
		if(m_view != null) {
			SpannableStringBuilder sb = (SpannableStringBuilder)m_userIdEditText.getText();
			SpannableStringBuilder sbPassword = (SpannableStringBuilder)m_passwordEditText.getText();
			
			// With an empty field or a value beyond the int range, userId stays 0, and OK is then
			// rejected by the check below.
			int userId = 0;
			if (sb.length() > 0) {
				try {
					userId = Integer.parseInt(sb.toString());
				} catch (NumberFormatException e) {
				}
			}
			
			String password = sbPassword.toString();
			
			// For example "00123" parses to 123 and passes, while "0", "-5" or an empty password
			// sends nothing and leaves the overlay open.
			if (userId > 0 && password.length() > 0) {
				closedDeviceChangeInputView(m_nativePtr, userId, password);
				if(m_autoClose) {
					closeView();
				}
			}
		}
	}

	/**
	 * Reports a cancel without the field values, and closes the overlay only when autoClose is
	 * set.
	 */
	private void clickedCancel() {
		if(m_view != null) {
			closedDeviceChangeInputViewCancel(m_nativePtr);
			if(m_autoClose) {
				closeView();
			}
		}
	}

	/**
	 * Both closed* callbacks receive the handle given to the constructor.
	 */
	private static native boolean nativeClassInit();
	private native void closedDeviceChangeInputView(int nativePtr, int userId, String password);
	private native void closedDeviceChangeInputViewCancel(int nativePtr);
}
