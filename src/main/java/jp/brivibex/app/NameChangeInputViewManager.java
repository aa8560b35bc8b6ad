/*
 * Shows a modal text-entry overlay on the activity for a native caller and reports the entered
 * name back through JNI callbacks. initialize stores the activity, typeface and a Handler once,
 * and each instance keeps one native pointer. openView sets m_isOpen at once and posts the view
 * building to that Handler, so all view work runs on the thread that called initialize; closeView
 * likewise clears state immediately and posts the removal. Positions are given for a 640×960
 * design and scaled by display width / 640. A tap on the dim backdrop or the Done key sends
 * non-empty text to native and, with autoClose, closes the overlay.
 */
package jp.brivibex.app;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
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
import android.view.View.OnClickListener;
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
import android.widget.TextView.OnEditorActionListener;

/**
 *	名前変更入力ビューマネージャ
 */
public class NameChangeInputViewManager
{
	//	Native Method Define
	private native void closedNameChangeInputViewOK(int nativePtr, String name);
	private native void closedNameChangeInputViewCancel(int nativePtr);
	private native void onTextInputView(int nativePtr, String text);
	
	/**
	 *	native側クラス初期化
	 */
	private static native boolean nativeClassInit();
	/**
	 * Runs once at class load and throws if the native side reports failure; the native library
	 * must be loaded before this class is first touched, or the native call itself fails.
	 */
	static
	{
    	//	native側クラス初期化
    	if (!nativeClassInit())
    	{
    		throw new RuntimeException("NameChangeInputViewManager#nativeClassInit failed");
    	}
	}
	/**
	 *	static 初期化
	 */
	private static Activity	s_activity;
	/**
	 * Created in initialize on the calling thread, so every posted build and removal runs on that
	 * thread's looper; openView and closeView rely on initialize having run first.
	 */
	private static Handler	s_handler;
	/**
	 * Applied to the edit text each time the overlay is built.
	 */
	private static Typeface	s_font;
	/**
	 *	インスタンス初期化
	 */
	private int				m_nativePtr = 0;
	/**
	 *	Viewメンバ定義
	 */
    private final int WINDOW_WIDTH = 619;
    private final int WINDOW_HEIGHT = 406;
    private final int EDIT_TEXT_POS_X = 160;
    private final int EDIT_TEXT_POS_Y = 10;
    private final int EDIT_TEXT_WIDTH = 320;
    private final int EDIT_TEXT_HEIGHT = 30;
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
    
    /**
     * Recreated on each build, since closeView clears m_view and the next openView builds a fresh
     * tree.
     */
    private EditText			m_editText;
    private RelativeLayout		m_view;
    /**
     * Set on the caller's thread before the posted work runs, so isOpen gives the requested state
     * even while building or removal is still queued; an openView while this is true is ignored.
     */
    private boolean				m_isOpen;
    /**
     * Chosen per openView call; when false, confirming only reports to native and the overlay
     * stays until closeView is called.
     */
    private boolean				m_autoClose;
    /**
     *	static 初期化
     */
	public static void initialize(Activity activity, Typeface font)
	{
		//	静的データ初期化
		s_activity = activity;
		// Handler() binds to the looper of the thread that calls initialize.
		s_handler = new Handler();
		s_font = font;
	}
	/**
	 *	コンストラクタ
	 */
	public NameChangeInputViewManager(int nativePtr)
	{
		m_nativePtr = nativePtr;
		m_view = null;
		m_isOpen = false;
		m_autoClose = false;
	}
	
	/**
	 *	入力View表示
	*/
    public void openView(String str, int strLength, boolean autoClose)
    {
        // Without initialize, s_activity is null and the call does nothing, leaving m_isOpen
        // false.
        if (s_activity != null && !m_isOpen)
        {
        	m_isOpen = true;
        	m_autoClose = autoClose;

            final String text = str;
            final int maxLength = strLength;
            
            s_handler.post(new Runnable()
            {
            	@Override
            	public void run()
            	{
            	    // closeView nulls m_view, so each new open normally builds a fresh tree with
            	    // new widgets.
            	    if (m_view == null)
            	    {
            	    	//	viewの作成
            			m_view = new RelativeLayout(s_activity);
            			// ARGB value: half-opaque black dims the screen behind the field.
            			m_view.setBackgroundColor(0x80000000);
            			
                		WindowManager wm = (WindowManager)s_activity.getSystemService(Context.WINDOW_SERVICE);
                		Display disp = wm.getDefaultDisplay();
                		int dispwidth = disp.getWidth();
                		// Scale from width alone; on a 1080-pixel-wide display it is 1080 / 640 =
                		// 1.6875, and heights use the same factor.
                		float WINDOW_RATE = (float) dispwidth  / DEFAULT_WINDOW_WIDTH;	//	アプリ定義_実機解像度　の倍率
                		
        				ImageButton bgButton = new ImageButton(s_activity);
    					float l = 0 * WINDOW_RATE;
    					float t = 0 * WINDOW_RATE;
    					float w = DEFAULT_WINDOW_WIDTH * WINDOW_RATE;
    					// Covers the whole 640×960 design area, e.g. 1080×1620 pixels at rate
    					// 1.6875, so any tap outside the field lands on this button.
    					float h = DEFAULT_WINDOW_HEIGHT * WINDOW_RATE;
    					bgButton.setAdjustViewBounds(true);
    					bgButton.setImageResource(0);
    					bgButton.setBackgroundResource(0);
    					// Image and background are cleared so the button draws nothing and only
    					// catches taps.
    					bgButton.setBackgroundColor(Color.TRANSPARENT);
    					bgButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	    	    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)w, (int)h);
    	    	    	params.setMargins((int)l, (int)t, 0, 0);
    	    			m_view.addView(bgButton, params);
        				
    	    			bgButton.setOnClickListener(new OnClickListener()
    					{
        	            	@Override
        	                public void onClick(View v)
        					{
        	            		// A tap outside the field counts as confirming the input.
        	            		clickedOk();
        					}
    					});
            			
            			//	エディットテキストの作成
            			m_editText = new EditText(s_activity);
            			l = EDIT_TEXT_POS_X * WINDOW_RATE;
            			t = EDIT_TEXT_POS_Y * WINDOW_RATE;
            			w = EDIT_TEXT_WIDTH * WINDOW_RATE;
            			// At rate 1.6875: left 270, top 16.875 truncated to 16, width 540, height
            			// 50.625 truncated to 50.
            			h = EDIT_TEXT_HEIGHT * WINDOW_RATE;
            			m_editText.setGravity(Gravity.LEFT | Gravity.TOP);
            			m_editText.setEms(10);
            			m_editText.setInputType(InputType.TYPE_CLASS_TEXT);
            			m_editText.setTextSize(18);
            			m_editText.setBackgroundResource(0);
            			m_editText.setPadding(0, 0, 0, 0);
            			// This pixel size replaces the 18 set above; at rate 1.6875 it is
            			// (int)37.125 = 37 px.
            			m_editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(22  * WINDOW_RATE));
            			m_editText.setTypeface(s_font);
            			m_editText.setTextColor(0xff000000);
            			m_editText.setBackgroundColor(0xffffffff);
            			//	少し遅らせてソフトキーボードを表示
            			m_editText.postDelayed(new Runnable()
        				{
        	                @Override
        	                public void run()
        	                {
        	    	            InputMethodManager inputMethodManager = (InputMethodManager)s_activity.getSystemService( Service.INPUT_METHOD_SERVICE );
        	    	            inputMethodManager.showSoftInput(m_editText, 0);
        	                }
        				}, 20);

            			m_editText.setOnEditorActionListener(new OnEditorActionListener() {
        					
        					@Override
        					public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        					{
        						boolean ret = false;
        				        // Done submits like a backdrop tap; returning true consumes the
        				        // action, while any other action returns false and gets default
        				        // handling.
        				        if (actionId == EditorInfo.IME_ACTION_DONE)
        				        {
        				        	// 改行を避けたいときにactionIDで判断してリターン
        				        	ret = true;
        				        	clickedOk();
        				        }
        				        return ret;
        					}
        				});
            			
        				TextWatcher watcher = new TextWatcher() {
        					
        					@Override
        					public void onTextChanged(CharSequence s, int start, int before, int count) {
        						// テキストが変更された時に呼ばれる
        					}
        					
        					@Override
        					public void beforeTextChanged(CharSequence s, int start, int count,int after) {
        						// テキストが変更される前に呼ばれる
        						
        					}
        					
        					@Override
        					public void afterTextChanged(Editable s) {
        						// テキストが変更された後に呼ばれる

        					}
        				};
        				m_editText.addTextChangedListener(watcher);

            			
    	    	    	RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((int)w, (int)h);
    	    	    	params2.setMargins((int)l, (int)t, 0, 0);
    	    	    	m_view.addView(m_editText,params2);
            	    }

            	    //	maxLengthの設定
					if(0 < maxLength){
                    	// Only a positive length installs a filter; setFilters replaces the whole
                    	// array, and the setText below passes through it, so preset "ABCDEFGHIJ"
                    	// with maxLength 8 shows as "ABCDEFGH".
                    	InputFilter[] filters = new InputFilter[1];
                    	filters[0] = new InputFilter.LengthFilter(maxLength);
                    	m_editText.setFilters(filters);
					}
                	//	テキストの入力
                	m_editText.setText(text);
            	    // フォーカスを設定
            		m_editText.requestFocus();
            	    //	viewを表示
                	s_activity.addContentView(m_view, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            	}
			});
        }
    }
    /**
     *	入力View非表示
     */
    public void closeView()
    {
        if (m_isOpen)
        {
	        // View captured and fields cleared on the caller's thread, so isOpen turns false and a
	        // new openView is accepted before the removal runs.
	        final RelativeLayout closing = m_view;
	        m_view = null;
	        m_isOpen = false;
	        
            s_handler.post(new Runnable()
            {
            	@Override
            	public void run()
            	{
            	    // A build posted before this close may have run only after it; its view is then
            	    // taken here.
            	    final RelativeLayout view = (closing != null) ? closing : m_view;
            	    // Cleared again on the handler thread, since the fallback above may have taken
            	    // a view that was built after closeView returned.
            	    m_view = null;
            	    if (view != null)
            	    {
            	    	if(m_editText != null){
            	            InputMethodManager inputMethodManager = (InputMethodManager)s_activity.getSystemService( Service.INPUT_METHOD_SERVICE );
            	            // The keyboard is hidden through the field's window token while the
            	            // view is still attached.
            	            inputMethodManager.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
            	    	}
            	    	
            	        // viewの削除
            	        ViewGroup parent = (ViewGroup)view.getParent();
            	        if(parent != null)
            	        {
            		        parent.removeView(view);
            	        }
            	    }
            	}
			});
        }
    }
    public boolean isOpen()
    {
    	// Requested state, which can run ahead of what is on screen while posted work is pending.
    	return m_isOpen;
    }
    /**
     *	入力Viewタッチイベント
     */
	private void clickedOk()
	{
		// Ignores taps that arrive after closeView has cleared m_view.
		if(null != m_view){
		    //	エディットテキストから入力文字を取得
		    SpannableStringBuilder sb = (SpannableStringBuilder)m_editText.getText();
		    // Empty text does nothing: no callback, and the overlay stays open.
		    String str = sb.toString();
		    //	文字列が存在するなら
		    if(str.length() > 0)
		    {
		    	//	コールバック
		    	closedNameChangeInputViewOK(m_nativePtr, str);
		    	//	自動で閉じるなら閉じる
		    	if (m_autoClose)
		    	{
		    		// Called after the native callback, so the native side receives the name while
		    		// the instance still counts as open.
		    		closeView();
		    	}
		    }
			
		}
	}
	/**
     *	入力Viewタッチイベント
     */
	private void clickedCancel()
	{
		// Reports cancel to native without text and closes only when autoClose was requested; once
		// m_view is cleared it does nothing.
		if(null != m_view){
		    //	cancelコールバック
		    closedNameChangeInputViewCancel(m_nativePtr);
	    	//	自動で閉じるなら閉じる
	    	if (m_autoClose)
	    	{
	    		closeView();
	    	}
		}
	}
	
}
