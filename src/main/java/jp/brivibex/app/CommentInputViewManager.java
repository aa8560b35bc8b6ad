/*
 * Shows a full-screen overlay on the activity with a multi-line field for typing a comment, and
 * reports the text to native code through the handle given at construction. initialize must run
 * first, because it sets the activity, handler and font that every instance shares.
 * setEditProperty sets the field width that is used whenever the overlay is built. openView and
 * closeView change the open flag at once and post the view work to the handler, where it runs
 * later in posting order. OK comes from the keyboard's done action or a tap on the transparent
 * backdrop; it sends non-empty text to native code and, if autoClose is set, closes the overlay.
 */
package jp.brivibex.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

public class CommentInputViewManager{
	private static Activity s_activity;
	private static Handler s_handler;
	private static Typeface s_font;

	/**
	 * Native-side handle, passed back unchanged with each native callback.
	 */
	private int m_nativePtr = 0;
	private RelativeLayout m_view;
	private EditText m_editText;
	/**
	 * Set by openView and cleared by closeView on the calling thread, before their posted work
	 * runs, so a second openView is ignored while the first is still open.
	 */
	private boolean m_isOpen;
	private boolean m_autoClose;

	/**
	 * Width in design units, multiplied by the display rate each time the overlay is built; it
	 * stays 0 until setEditProperty is called.
	 */
	private int m_editWidth = 0;
	private int m_editMaxLine = 0;


	/**
	 * Layout values in units of a 640x960 design screen, scaled to the display width when the
	 * overlay is built.
	 */
	private final int WINDOW_WIDTH = 619;
	private final int WINDOW_HEIGHT = 406;
	private final int EDIT_TEXT_POS_X = 160;
	private final int EDIT_TEXT_POS_Y = 10;
	private final int EDIT_TEXT_WIDTH = 480;
	private final int EDIT_TEXT_HEIGHT = 80;
	private final int OK_BUTTON_POS_X = 79;
	private final int OK_BUTTON_POS_Y = 250;
	private final int OK_BUTTON_WIDTH = 228;
	private final int OK_BUTTON_HEIGHT = 90;
	private final int CANCEL_BUTTON_POS_X = 313;
	private final int CANCEL_BUTTON_POS_Y = 250;
	private final int CANCEL_BUTTON_WIDTH = 228;
	private final int CANCEL_BUTTON_HEIGHT = 90;
	private final int DEFAULT_WINDOW_WIDTH = 640;
	private final int DEFAULT_WINDOW_HEIGHT = 960;

	static {
		if (!nativeClassInit()) {
			throw new RuntimeException("CommentInputViewManager#nativeClassInit failed");
		}
	}

	public CommentInputViewManager(int nativePtr) {
		m_nativePtr = nativePtr;
		m_view = null;
		m_isOpen = false;
		m_autoClose = false;
		m_editText = null;
	}

	/**
	 * new Handler() binds to the looper of the thread that calls this, so all posted view work
	 * runs on that thread.
	 */
	public static void initialize(Activity activity, Typeface font) {
		s_activity = activity;
		s_handler = new Handler();
		s_font = font;
	}
	
	public void setEditProperty(int width,int maxLine) {
		m_editWidth = width;
		m_editMaxLine = maxLine;
	}

	/**
	 * Returns at once if initialize has not run or the overlay is already open.
	 */
	public void openView(String initialText,int strLength, boolean autoClose) {
		if(s_activity == null || m_isOpen == true) {
			return;
		}
		m_isOpen = true;
		m_autoClose = autoClose;
		// Copied into a final local so the anonymous Runnable can capture it.
		final String initialText_ = initialText;
		s_handler.post(new Runnable() {
			public void run() {
				// A build happens only when no layout exists; closeView clears m_view, so each
				// open after a close builds a fresh layout.
				if(m_view == null) {
					m_view = new RelativeLayout(s_activity);
					m_view.setBackgroundColor(0x80000000);
		            
					WindowManager wm = (WindowManager)s_activity.getSystemService(Context.WINDOW_SERVICE);
					Display disp = wm.getDefaultDisplay();
					// Scale from the 640-unit design width to the screen width; on a
					// 1080-pixel-wide display rate = 1080/640 = 1.6875, so the 960-unit height
					// becomes 1620 pixels.
					float rate = (float)disp.getWidth()/(float)DEFAULT_WINDOW_WIDTH ;
					
					//オーバーレイボタン領域
					ImageButton bgButton = new ImageButton(s_activity);
					// A transparent button covering the whole design area from the top-left
					// corner; a tap anywhere on it outside the field acts as OK.
					float l = 0;
		            float t = 0;
		            float w = rate * DEFAULT_WINDOW_WIDTH;
		            float h = rate * DEFAULT_WINDOW_HEIGHT;
		            bgButton.setAdjustViewBounds(true);
		            bgButton.setImageResource(0);
		            bgButton.setBackgroundResource(0);
		            bgButton.setBackgroundColor(Color.TRANSPARENT);
		            bgButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
		            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)w, (int)h);
		            params.setMargins((int)l, (int)t, 0, 0);
		            m_view.addView(bgButton,params);
		            
		            bgButton.setOnClickListener(new OnClickListener() {	
		            	@Override
		            	public void onClick(View v) {
		            		clickedOk();
		            	}
		            });
		            
		            //コメントエディット
		            m_editText = new EditText(s_activity);
		            // The field sits at (160,10) design units, which is (270,16) pixels at rate
		            // 1.6875; its width comes from setEditProperty.
		            l = rate * EDIT_TEXT_POS_X;
		            t = rate * EDIT_TEXT_POS_Y;
		            w = rate * m_editWidth;
		            h = rate * EDIT_TEXT_HEIGHT;
		            m_editText.setGravity(Gravity.LEFT | Gravity.TOP);
		            m_editText.setPadding(0, 0, 2, 0);
		            m_editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

		            m_editText.setBackgroundResource(0);
		            // The size is set in raw pixels scaled by rate, e.g. 22 * 1.6875 = 37.125,
		            // truncated to 37.
		            m_editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(22 * rate));
		            m_editText.setTypeface(s_font);
		            // Lines wrap instead of scrolling sideways, and the field is capped at the
		            // scaled width.
		            m_editText.setHorizontallyScrolling(false);
		            m_editText.setMaxWidth((int)w);
		            m_editText.setTextColor(0xFF000000);
		            m_editText.setBackgroundColor(0xFFFFFFFF);

		            
		            //エディットフィールドにフォーカスを強制的にあてる
		            m_editText.postDelayed(new Runnable() {
		                public void run() {
		                    InputMethodManager inputMethodManager = (InputMethodManager)s_activity.getSystemService(Context.INPUT_METHOD_SERVICE); 
		                    inputMethodManager.showSoftInput(m_editText, 0);
		                }
		            }, 20);

		            // Only the done action is handled here; returning false for other actions
		            // leaves them to the default handling.
		            m_editText.setOnEditorActionListener(new OnEditorActionListener(){

		                @Override
		                public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
		                    boolean done = false;
		                    switch(actionId) {
		                        case EditorInfo.IME_ACTION_DONE:
		                            clickedOk();
		                            done = true;
		                            break;
		                    }

		                    return done;
		                }
		            });
		            
		            TextWatcher watcher = new TextWatcher() {
		            	@Override
		    					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    					}

		    					@Override
		    					public void onTextChanged(CharSequence s, int start, int before, int count) {
		    					}

		    					@Override
		    					public void afterTextChanged(Editable s) {
		    					}
		    				};
		    				
		    		m_editText.addTextChangedListener(watcher);

		    		// w and h now hold the scaled field size, e.g. height 80 at rate 1.6875 gives
		    		// 135 pixels.
		    		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((int)w, (int)h);
		    		params1.setMargins((int)l, (int)t, 0, 0);
		    		m_view.addView(m_editText,params1);
				}
				
				// Text and focus are reset on every open, and the layout is added to the activity
				// each time; closeView takes it off again.
				m_editText.setText(initialText_);
				m_editText.requestFocus();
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
		            // Hides the keyboard through the field's window token before removal, since a
		            // detached view has no window token.
		            if( m_editText != null ){            
		                InputMethodManager inputMethodManager = (InputMethodManager)s_activity.getSystemService(Context.INPUT_METHOD_SERVICE); 
		                inputMethodManager.hideSoftInputFromWindow(m_editText.getWindowToken(), 0); 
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
	 * Called from the listeners on the handler thread; a null m_view means a close is pending, so
	 * late taps do nothing. Empty text is not sent and leaves the overlay open.
	 */
	private void clickedOk() {
		if(m_view != null) {
			SpannableStringBuilder sb = (SpannableStringBuilder)m_editText.getText();
			String comment = sb.toString();
			if(comment.length() > 0) {
				closedCommentInputViewOK(m_nativePtr, comment);
				if(m_autoClose) {
					closeView();
				}
			}
		}
	}

	/**
	 * Reports a cancel to native code without any text, and closes the overlay only when autoClose
	 * is set.
	 */
	private void clickedCancel() {
		if(m_view != null) {
			closedCommentInputViewCancel(m_nativePtr);
			if(m_autoClose) {
				closeView();
			}
		}
	}

	public void onTextInputViewRes(String comment) {
		  if(m_view == null || m_editText != null) {
		      return;
		  }
	}

	/**
	 * The closed* callbacks receive the handle given to the constructor.
	 */
	private static native boolean nativeClassInit();
	private native void closedCommentInputViewOK(int nativePtr, String comment);
	private native void closedCommentInputViewCancel(int nativePtr);
	private native void onTextInputView(int nativePtr, String comment);
}
