/*
 * Shows a modal numeric code-entry overlay over the activity and passes the typed string to native
 * code. openView and closeView change m_isOpen at once on the calling thread. They post all view
 * work to the shared static handler, so that work runs in call order on the handler's thread. The
 * overlay is a translucent RelativeLayout holding a transparent backdrop button and an EditText,
 * both laid out on a 640-wide grid scaled to the display width. A backdrop tap or the keyboard's
 * Done action sends the text to closedPresentCodeInputView and closes the overlay when autoClose
 * was set.
 */
package jp.brivibex.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PresentCodeInputViewManager {

	/**
	 * Handle passed back unchanged on every native callback.
	 */
	private int m_nativePtr;

	/**
	 * Changed synchronously by openView and closeView, so it can be ahead of the view state, which
	 * only changes when the posted runnables run.
	 */
	private boolean m_isOpen;
	private boolean m_autoClose;

	private RelativeLayout m_view;
	private EditText m_editText;

	// サイズ定義(640*960に対するサイズ)
	private final int WINDOW_WIDTH = 619;
	private final int WINDOW_HEIGHT = 406;
	private final int EDIT_TEXT_POS_X = 160;
	private final int EDIT_TEXT_POS_Y = 10;
	private final int EDIT_TEXT_WIDTH  = 320;
	private final int EDIT_TEXT_HEIGHT  = 30;
	private final int OK_BUTTON_POS_X = 206;
	private final int OK_BUTTON_POS_Y = 250;
	private final int OK_BUTTON_WIDTH = 228;
	private final int OK_BUTTON_HEIGHT = 90;

	private final int DEFAULT_WINDOW_WIDTH = 640;
	private final int DEFAULT_WINDOW_HEIGHT = 960;

	/**
	 * Shared by all instances and set by initialize; until then s_activity is null and openView
	 * does nothing. The handler is bound to the looper of the thread that calls initialize.
	 */
	private static Activity s_activity;
	private static android.os.Handler s_handler;
	private static Typeface s_font;

	public PresentCodeInputViewManager(int nativePtr) {
		m_nativePtr = nativePtr;
		m_view = null;
		m_isOpen = false;
		m_autoClose = false;
	}

	public static void initialize(Activity activity, Typeface font) {
		s_activity = activity;
		s_handler = new android.os.Handler();
		s_font = font;
	}

	public void openView(final String str, final int strLength, boolean autoClose) {
		// A second open while already open is ignored, so its text, length and autoClose are
		// dropped.
		if (s_activity == null || m_isOpen) {
			return;
		}
		m_isOpen = true;
		m_autoClose = autoClose;

		final String text = str;
		final int maxLength = strLength;

		s_handler.post(new Runnable(){
			@Override
			public void run() {
				// closeView nulls m_view, so this branch runs on the first open and again after
				// every close, each time building new widgets and a new m_editText.
				if (m_view == null) {
					// EditTextとImageButtonを配置した独自ViewGroupを作成
					m_view = new RelativeLayout(s_activity);
					m_view.setBackgroundColor(0x80000000);

					WindowManager wm = (WindowManager)s_activity.getSystemService(Context.WINDOW_SERVICE);
					Display disp = wm.getDefaultDisplay();
					// Scale factor is display width over 640; for example, a 1080-wide display
					// gives 1.6875, so the 320-wide edit box becomes 540 pixels.
					float rate = (float)(disp.getWidth()) / (float)(DEFAULT_WINDOW_WIDTH);

					ImageButton bgButton = new ImageButton(s_activity);
					RelativeLayout.LayoutParams buttonParams;
					float l, t, w, h;
					l = 0;
					t = 0;
					w = (float)DEFAULT_WINDOW_WIDTH * rate;
					// Height is scaled by the width factor too, so at rate 1.6875 the backdrop is
					// 1080 by 1620 pixels whatever the display height.
					h = (float)DEFAULT_WINDOW_HEIGHT * rate;

					bgButton.setAdjustViewBounds(true);
					bgButton.setImageResource(0);
					bgButton.setBackgroundResource(0);
					bgButton.setBackgroundColor(Color.TRANSPARENT);
					bgButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
					buttonParams = new RelativeLayout.LayoutParams((int)w, (int)h);
					buttonParams.setMargins((int)l, (int)t, 0, 0);
					m_view.addView(bgButton, buttonParams);

					// Any tap on the backdrop submits the current text, the same as Done.
					bgButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							clickedOk();
						}
					});

					m_editText = new EditText(s_activity);
					l = (float)EDIT_TEXT_POS_X * rate;
					t = (float)EDIT_TEXT_POS_Y * rate;
					w = (float)EDIT_TEXT_WIDTH * rate;
					h = (float)EDIT_TEXT_HEIGHT * rate;
					m_editText.setGravity(Gravity.LEFT | Gravity.TOP);
					m_editText.setEms(10);
					m_editText.setInputType(InputType.TYPE_CLASS_NUMBER);
					m_editText.setTextSize(18);
					m_editText.setBackgroundResource(0);
					m_editText.setPadding(0, 0, 0, 0);	// 余白削除
					// Size is in raw pixels and scales with the layout; 22 * 1.6875 = 37.125,
					// truncated to 37.
					m_editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(22 * rate));
					m_editText.setTypeface(s_font);
					m_editText.setTextColor(Color.BLACK);
					m_editText.setBackgroundColor(Color.WHITE);

					// わずかに呼び出しを遅らせてソフトウェアキーボードを表示する
					m_editText.postDelayed(
						new Runnable() {
							// Runs 20 ms later, after this build runnable has finished and the
							// view has been added to the activity.
							public void run() {
								InputMethodManager inputMethodManager =
									(InputMethodManager)s_activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
								inputMethodManager.showSoftInput(m_editText, 0);
						    }
						},20);

					// エディタアクションリスナー設定
					m_editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					    @Override
					    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					    	boolean ret = false;
							// Only Done is consumed; other actions return false and keep their
							// default handling.
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								clickedOk();
								ret = true;
							}
					    	return ret;
					    }
					});

					TextWatcher textWatcher = new TextWatcher() {
						public void beforeTextChanged(CharSequence s, int start, int count, int after){

						}
						public void onTextChanged(CharSequence s, int start, int before, int count){

						}
						public void afterTextChanged(Editable s){

						}
					};
					m_editText.addTextChangedListener(textWatcher);

					buttonParams = new RelativeLayout.LayoutParams((int)w, (int)h);
					buttonParams.setMargins((int)l, (int)t, 0, 0);
					m_view.addView(m_editText, buttonParams);
				}

				// A maxLength of zero or less sets no filter, so input is unlimited.
				if (maxLength > 0) {
					// 文字長さ制限
					InputFilter filter[] = new InputFilter[1];
					filter[0] = new InputFilter.LengthFilter(maxLength);
					m_editText.setFilters(filter);
				}

				// The length filter also applies to setText, so preset text longer than maxLength
				// is cut to maxLength.
				m_editText.setText(text);

				m_editText.requestFocus();

				s_activity.addContentView(m_view, new ViewGroup.LayoutParams(
		                LayoutParams.MATCH_PARENT,
		                LayoutParams.MATCH_PARENT));
			}
		});
	}

	public void closeView() {
		if (!m_isOpen) {
			return;
		}

		// State is cleared at once so a following openView builds a new view. If the build
		// runnable from openView has not run yet, closing is null here.
		final RelativeLayout closing = m_view;
		m_view = null;
		m_isOpen = false;

		s_handler.post(new Runnable() {
			@Override
			public void run() {
				// A build posted before this close may have run only after it; its view is then
				// taken here.
				final RelativeLayout view = (closing != null) ? closing : m_view;
				m_view = null;
				// Viewのクローズ処理
				if (view == null) {
					return;
				}

				// ソフトキーボードが出ているなら隠す
				if (m_editText != null) {
					InputMethodManager inputMethodManager =
						(InputMethodManager)s_activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					// m_editText is not cleared on close, so it still refers to the last edit box
					// that was built.
					inputMethodManager.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);					
				}

				ViewGroup parent = (ViewGroup)(view.getParent());
				if (parent != null) {
					parent.removeView(view);
				}
			}
		});
	}

	public boolean isOpen() {
		return m_isOpen;
	}

	/**
	 * After closeView nulls m_view, a tap on the still-attached overlay before its queued removal
	 * runs is ignored. The cast assumes the EditText's text is a SpannableStringBuilder.
	 */
	private void clickedOk() {
		if (m_view != null) {
			SpannableStringBuilder sb = (SpannableStringBuilder)m_editText.getText();
			String str = sb.toString();
			// Native code receives the text before any close. Without autoClose the overlay stays
			// up until closeView is called.
			closedPresentCodeInputView(m_nativePtr, str);
			if (m_autoClose) {
				closeView();
			}
		}
	}

	private static native boolean nativeClassInit();
	private native void onTextInputView(int nativePtr, String str);
	private native void closedPresentCodeInputView(int nativePtr, String str);

	static {
		// A failed native init throws during class initialization, so the class cannot be used.
		if (!nativeClassInit()) {
			throw new RuntimeException("PresentCodeInputViewManager#nativeClassInit failed");
		}
	}
}
