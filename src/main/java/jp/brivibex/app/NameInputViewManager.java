/*
 * Shows a name-entry box over the activity for a native caller and passes the typed name back
 * through one JNI callback. initialize stores the activity and a Handler, and each instance keeps
 * one native pointer. openView marks the instance open right away and posts the building of a box
 * image, a centered text field and an OK image button to that Handler. closeView clears state at
 * once and posts hiding the keyboard and removing the view. Positions are given in a 640-wide
 * design and multiplied by display width / 640; only the OK button submits, and only non-empty
 * text.
 */
package jp.brivibex.app;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.brivibex.bravekapoku.R;

/**
 *	名前入力ビューマネージャ
 */
public class NameInputViewManager
{
	//	Native Method Define
	private native void closedNameInputView(int nativePtr, String name);
	
	/**
	 *	native側クラス初期化
	 */
	private static native boolean nativeClassInit();
	/**
	 * Runs at class load and throws if native initialization reports failure, so the native
	 * library must be loaded before this class is first used.
	 */
	static
	{
    	//	native側クラス初期化
    	if (!nativeClassInit())
    	{
    		throw new RuntimeException("NameInputViewManager#nativeClassInit failed");
    	}
	}
	/**
	 *	static初期化
	 */
	private static Activity	s_activity;
	/**
	 * Created in initialize on the calling thread; all view building and removal run on that
	 * thread's looper, so initialize must precede openView.
	 */
	private static Handler	s_handler;
	/**
	 *	インスタンス初期化
	 */
	private int				m_nativePtr = 0;
	/**
	 *	Viewメンバ定義
	 */
    private final int WINDOW_WIDTH = 604;
    private final int WINDOW_HEIGHT = 397;
    private final int EDIT_TEXT_POS_X = 80;
    private final int EDIT_TEXT_POS_Y = 140;
    private final int EDIT_TEXT_WIDTH = 480;
    private final int EDIT_TEXT_HEIGHT = 80;
    private final int OK_BUTTON_POS_X = 208;
    private final int OK_BUTTON_POS_Y = 300;
    private final int OK_BUTTON_WIDTH = 226;
    private final int OK_BUTTON_HEIGHT = 76;
    private final int DEFAULT_WINDOW_WIDTH = 640;
    private final int DEFAULT_WINDOW_HEIGHT = 960;
    
    private EditText			m_editText;
    private RelativeLayout		m_view;
    /**
     * Updated on the caller's thread before the posted work runs; while true, further openView
     * calls are ignored.
     */
    private boolean				m_isOpen;
    /**
     * Per-open choice; when false, OK only reports the name and the box stays until closeView.
     */
    private boolean				m_autoClose;
    /**
     *	static初期化
     */
	public static void initialize(Activity activity)
	{
		//	静的データ初期化
		s_activity = activity;
		// Handler() binds to the looper of the thread that calls initialize.
		s_handler = new Handler();
	}
	/**
	 *	コンストラクタ
	 */
	public NameInputViewManager(int nativePtr)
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
        // Does nothing until initialize has set s_activity.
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
            	    	
                		WindowManager wm = (WindowManager)s_activity.getSystemService(Context.WINDOW_SERVICE);
                		Display disp = wm.getDefaultDisplay();
                		int dispWidth = disp.getWidth();
                		// Scale from width alone; on a 720-pixel-wide display it is 720 / 640 =
                		// 1.125.
                		float WINDOW_RATE = (float)dispWidth / DEFAULT_WINDOW_WIDTH;	//	アプリ定義_実機解像度　の倍率
                		
        				ImageView window = new ImageView(s_activity);
        	    		// At rate 1.125 the box sits 20 px from the left and is (int)679.5 = 679
        	    		// by (int)446.625 = 446 px; 18 + 604 = 622 keeps it inside the 640-wide
        	    		// design.
        	    		float l = 18 * WINDOW_RATE;
        	    		float t = 0 * WINDOW_RATE;
        	    		float w =  WINDOW_WIDTH * WINDOW_RATE;
        	    		float h = WINDOW_HEIGHT * WINDOW_RATE;
        	    		window.setImageResource(R.drawable.w_namebox_00);
        	    		window.setAdjustViewBounds(true);
        	    		// The image does not handle taps itself; only the OK button reacts.
        	    		window.setClickable(false);
        	    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)w, (int)h);
        	    		params.setMargins((int)l, (int)t, 0, 0);
        	    		m_view.addView(window, params);
        				
            			//	エディットテキストの作成
            	        m_editText = new EditText(s_activity);
            			l = EDIT_TEXT_POS_X * WINDOW_RATE;
            			t = EDIT_TEXT_POS_Y * WINDOW_RATE;
            			w = EDIT_TEXT_WIDTH * WINDOW_RATE;
            			h = EDIT_TEXT_HEIGHT * WINDOW_RATE;
            	        // Text is centered; no typeface, focus request or keyboard display is set
            	        // for this field.
            	        m_editText.setGravity(Gravity.CENTER);
            	        m_editText.setEms(10);
            	        m_editText.setInputType(InputType.TYPE_CLASS_TEXT);
            	        m_editText.setTextSize(18);
            	        // Clearing the background leaves the field drawn over the box image
            	        // without its own frame.
            	        m_editText.setBackgroundResource(0);
        	    		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams((int)w, (int)h);
        	    		params2.setMargins((int)l, (int)t, 0, 0);
        	    		m_view.addView(m_editText, params2);

        				ImageButton btnOk = new ImageButton(s_activity);
        				l = OK_BUTTON_POS_X * WINDOW_RATE;
        				t = OK_BUTTON_POS_Y * WINDOW_RATE;
        				w = OK_BUTTON_WIDTH * WINDOW_RATE;
        				// At rate 1.125: left 234, top 337.5 truncated to 337, size 254.25 by 85.5
        				// truncated to 254 by 85.
        				h = OK_BUTTON_HEIGHT * WINDOW_RATE;
        				btnOk.setAdjustViewBounds(true);
        				btnOk.setImageResource(R.drawable.b_namebox_00);
        				btnOk.setBackgroundResource(0);
        				btnOk.setScaleType(ImageView.ScaleType.CENTER_CROP);
        	    		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams((int)w, (int)h);
        	    		params3.setMargins((int)l, (int)t, 0, 0);
        	    		m_view.addView(btnOk, params3);
        				
        				btnOk.setOnClickListener(new OnClickListener()
    					{
        	            	@Override
        	                public void onClick(View v)
        					{
        	            		clickedOk();
        					}
    					});
            	    }

	            	//	maxLengthの設定
					if(0 < maxLength){
	                	// Only a positive length installs a filter; setFilters replaces the array,
	                	// and the preset text set next is cut to that length as well.
	                	InputFilter[] filters = new InputFilter[1];
	                	filters[0] = new InputFilter.LengthFilter(maxLength);
	                	m_editText.setFilters(filters);
					}
                	//	テキストの入力
                	m_editText.setText(text);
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
	        // Captured and cleared on the caller's thread, so isOpen turns false and a new
	        // openView is accepted before the removal runs.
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
            	    // Cleared again on the handler thread, because the fallback above may have
            	    // taken a view built after closeView returned.
            	    m_view = null;
            	    if (view != null)
            	    {
            	    	if(m_editText!=null){
            	            InputMethodManager inputMethodManager = (InputMethodManager)s_activity.getSystemService( Service.INPUT_METHOD_SERVICE );
            	            // The keyboard is hidden through the field's window token while the
            	            // view is still attached.
            	            inputMethodManager.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
            	    	}

            	        //	viewの削除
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
		// Ignores taps arriving after closeView cleared m_view.
		if(m_view != null){
		    //	エディットテキストから入力文字を取得
		    SpannableStringBuilder sb = (SpannableStringBuilder)m_editText.getText();
		    // Empty text is ignored: no callback, and the box stays open.
		    String str = sb.toString();
		    //	文字列が存在するなら
		    if(str.length() > 0)
		    {
		    	//	コールバック
		    	closedNameInputView(m_nativePtr, str);
		    	//	自動で閉じるなら閉じる
		    	if (m_autoClose)
		    	{
		    		// Runs after the native callback, so the native side receives the name while
		    		// the instance still counts as open.
		    		closeView();
		    	}
		    }
			
		}
	}
	
}
