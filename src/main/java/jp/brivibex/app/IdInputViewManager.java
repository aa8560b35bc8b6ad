/*
 * Shows a numeric text entry overlay on top of the activity and hands the entered string back to
 * native code. openView and closeView only flip m_isOpen and post the real view work to the shared
 * handler, so building and teardown run in post order on that handler's thread. initialize must be
 * called first, and until then openView does nothing. A confirm comes from tapping the transparent
 * backdrop or pressing the keyboard's done action; it passes the text to closedIdInputView and
 * also closes the overlay when autoClose was requested at open.
 */
package jp.brivibex.app;

import android.app.Activity;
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
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

/**
 * One instance serves one native caller, identified by the pointer given to its constructor; the
 * activity, handler and font are static and shared by every instance.
 */
public class IdInputViewManager
{
    //--------------------------------------------------------------------------------------------------------------
    // 定数
    //--------------------------------------------------------------------------------------------------------------
    private         int             m_nativePtr = 0;

    private final   int             WINDOW_WIDTH =                  619;
    private final   int             WINDOW_HEIGHT =                 406;
    /**
     * Edit box placement in design units of a 640-pixel-wide screen; openView multiplies each
     * value by the width scale factor before use.
     */
    private final   int             EDIT_TEXT_POS_X =               160;
    private final   int             EDIT_TEXT_POS_Y =               10;
    private final   int             EDIT_TEXT_WIDTH =               320;
    private final   int             EDIT_TEXT_HEIGHT =              30;
    private final   int             OK_BUTTON_POS_X =               206;
    private final   int             OK_BUTTON_POS_Y =               250;
    private final   int             OK_BUTTON_WIDTH =               228;
    private final   int             OK_BUTTON_HEIGHT =              90;
    /**
     * Design base size; the display width divided by DEFAULT_WINDOW_WIDTH gives the scale factor
     * applied to every coordinate.
     */
    private final   int             DEFAULT_WINDOW_WIDTH =          640;
    private final   int             DEFAULT_WINDOW_HEIGHT =         960;

    //--------------------------------------------------------------------------------------------------------------
    // 変数
    //--------------------------------------------------------------------------------------------------------------

    private static Activity         s_activity;
    /**
     * Created in initialize and bound to the looper of the thread that called it; all view
     * building and removal is posted here.
     */
    private static Handler          s_handler;
    private static Typeface         s_font;

    /**
     * Root overlay, set by the build runnable and cleared by closeView, so null means either not
     * built yet or being closed.
     */
    private RelativeLayout          m_view;
    private EditText                m_editText;

    /**
     * Requested state, changed at once on the calling thread, ahead of the posted view work.
     */
    private boolean                 m_isOpen;
    /**
     * When true, a confirm also closes the overlay; otherwise the view stays up until closeView is
     * called.
     */
    private boolean                 m_autoClose;

    //--------------------------------------------------------------------------------------------------------------

    public IdInputViewManager( int nativePtr )
    {
        // Kept only to be passed back to the native callbacks so they can find their own object.
        m_nativePtr = nativePtr;
        this.m_view = null;
        this.m_isOpen = false;
        this.m_autoClose = false;
    }

    //--------------------------------------------------------------------------------------------------------------

    public static void initialize( Activity activity, Typeface font )
    {
        s_activity = activity;
        // The no-argument Handler needs a looper on the current thread, so initialize must be
        // called from a thread that has one.
        s_handler = new Handler();
        s_font = font;
    }

    //--------------------------------------------------------------------------------------------------------------

    public void openView( String text, final int maxLength, boolean autoClose )
    {
        // Without initialize there is no activity or handler, so the request is dropped silently.
        if( s_activity == null ) return;
        // A second open while already open is ignored, so one instance never adds two overlays;
        // the new text and length are then lost.
        if( this.m_isOpen ) return;
        this.m_isOpen = true;
        this.m_autoClose = autoClose;

        // The arguments are copied into final locals so the posted runnable can read them after
        // this method returns.
        final String initialText = text;
        final int initialMaxLength = maxLength;
        // Everything below touches views, so it runs later on the handler's thread; isOpen already
        // reports true before it runs.
        s_handler.post( new Runnable() 
        {
            @Override
            public void run() 
            {
                //----- 画面を初回だけ筐体的に作成する
                if( IdInputViewManager.this.m_view == null )
                {
                    // Built only when no view exists; since closeView clears m_view, each open
                    // after a close builds a fresh layout and edit box.
                    IdInputViewManager.this.m_view = new RelativeLayout( s_activity );

                    // 画面幅から拡大率を算出
                    WindowManager wm = (WindowManager) s_activity.getSystemService(Context.WINDOW_SERVICE);
                    Display disp = wm.getDefaultDisplay();
                    // Scale factor from the real display width; for a 1080-pixel-wide display,
                    // rate is 1080 / 640 = 1.6875.
                    float rate = (float)disp.getWidth() / (float)DEFAULT_WINDOW_WIDTH;

                    //----- 背景
                    float left;
                    float top;
                    float width;
                    float height;

                    // 透明な背景ボタン（タップでOK扱い）
                    ImageButton bgButton = new ImageButton(s_activity);
                    left = (float)0;
                    top = (float)0;
                    // Full-screen transparent button of 640x960 design units, scaled; it lies
                    // under the edit box and turns a tap anywhere else into a confirm.
                    width = (float)DEFAULT_WINDOW_WIDTH * rate;
                    height = (float)DEFAULT_WINDOW_HEIGHT * rate;
                    bgButton.setAdjustViewBounds(true);
                    bgButton.setImageResource(0);
                    bgButton.setBackgroundResource(0);
                    bgButton.setBackgroundColor(Color.TRANSPARENT);
                    bgButton.setScaleType( ScaleType.CENTER_CROP );
                    RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams( (int)width, (int)height );
                    bgParams.setMargins( (int)left, (int)top, 0, 0 );
                    IdInputViewManager.this.m_view.addView( bgButton, bgParams );

                    bgButton.setOnClickListener( new OnClickListener(){ @Override public void onClick( View view ){
                        IdInputViewManager.this.clickedOk();
                    }});
                
                    //----- 入力
                    IdInputViewManager.this.m_editText = new EditText( s_activity );

                    // 入力欄の座標・サイズ
                    left = (float)EDIT_TEXT_POS_X * rate;
                    // With rate 1.6875 the box sits at 270,16 and is sized 540x50 pixels, because
                    // the int casts below truncate 16.875 and 50.625.
                    top = (float)EDIT_TEXT_POS_Y * rate;
                    width = (float)EDIT_TEXT_WIDTH * rate;
                    height = (float)EDIT_TEXT_HEIGHT * rate;

                    // ＩＤ入力をＥＤＩＴベースに設定
                    IdInputViewManager.this.m_editText.setGravity(Gravity.TOP | Gravity.LEFT);
                    IdInputViewManager.this.m_editText.setEms(10);
                    // Number input class, so the soft keyboard offers digits.
                    IdInputViewManager.this.m_editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    IdInputViewManager.this.m_editText.setTextSize(18.0f);
                    IdInputViewManager.this.m_editText.setBackgroundResource(0);
                    IdInputViewManager.this.m_editText.setPadding(0, 0, 0, 0);
                    // This pixel size replaces the 18-unit size set above; with rate 1.6875 it is
                    // (int)37.125 = 37 pixels.
                    IdInputViewManager.this.m_editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(rate*22.0f));
                    IdInputViewManager.this.m_editText.setTypeface( s_font );
                    IdInputViewManager.this.m_editText.setTextColor( Color.BLACK );
                    IdInputViewManager.this.m_editText.setBackgroundColor(Color.WHITE);

                    // 20ms後にソフトキーボードを表示する
                    IdInputViewManager.this.m_editText.postDelayed(new Runnable() 
                    {
                        @Override
                        public void run() 
                        {
                            // The delayed call runs after this build runnable has added and
                            // focused the view, so the keyboard request targets an attached,
                            // focused field.
                            InputMethodManager inputMethodManager = (InputMethodManager)s_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput( IdInputViewManager.this.m_editText, 0);
                        }
                    }, 20);

                    // ボタンを押した時の動作を登録
                    IdInputViewManager.this.m_editText.setOnEditorActionListener( new OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean handled = false;
                            // Only the done action confirms; returning false for other actions
                            // leaves them to the editor's default handling.
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                IdInputViewManager.this.clickedOk();
                                handled = true;
                            }
                            return handled;
                        }
                    });

                    // 入力監視（処理なし）
                    TextWatcher watch = new TextWatcher() 
                    {
                        @Override
                        public void beforeTextChanged( CharSequence s, int start, int count, int after ){ }
                        @Override
                        public void onTextChanged( CharSequence s, int start, int before, int count ){   }
                        @Override
                        public void afterTextChanged( Editable s ){
                        }
                    };
                    // All three watcher callbacks are empty, so registering it changes no
                    // behavior.
                    IdInputViewManager.this.m_editText.addTextChangedListener(watch);

                    // パラメタを設定してViewを追加
                    RelativeLayout.LayoutParams editParams = new RelativeLayout.LayoutParams( (int)width, (int)height );
                    // Margins from the layout's top-left corner give absolute placement in scaled
                    // pixels.
                    editParams.setMargins( (int)left, (int)top, 0, 0 );
                    IdInputViewManager.this.m_view.addView( IdInputViewManager.this.m_editText, editParams );
                }

                //----- 初期値を設定
                if( initialMaxLength > 0 )
                {
                    // A length of zero or less installs no filter, leaving input length unlimited
                    // on the freshly built box.
                    InputFilter[] filterArray = new InputFilter[ 1 ];
                    filterArray[ 0 ] = new InputFilter.LengthFilter( initialMaxLength );
                    IdInputViewManager.this.m_editText.setFilters( filterArray );
                }
                
                // Set after the filter, so initial text longer than maxLength is cut by the filter
                // as it is set.
                IdInputViewManager.this.m_editText.setText( initialText );

                // Focus is taken here, before the delayed keyboard request fires.
                IdInputViewManager.this.m_editText.requestFocus();

                //----- 画面を追加
                s_activity.addContentView( IdInputViewManager.this.m_view, new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ));
            }
        });
    }

    //--------------------------------------------------------------------------------------------------------------

    public void closeView()
    {
        // Closing when not open posts nothing, so repeated calls have no effect.
        if( ! this.m_isOpen ) return;
        // Taken and cleared on the calling thread; clearing m_view makes clickedOk ignore further
        // confirms even before the removal runs.
        final RelativeLayout closing = this.m_view;
        this.m_view = null;
        this.m_isOpen = false;

        s_handler.post( new Runnable() 
        {
            @Override
            public void run() 
            {
                // A build posted before this close may have run only after it; its view is then
                // taken here.
                final RelativeLayout view = ( closing != null ) ? closing : IdInputViewManager.this.m_view;
                // Cleared again on the handler thread so a build that ran after the close request
                // leaves no view behind for the next open.
                IdInputViewManager.this.m_view = null;
                if( view != null )
                {
                    if( IdInputViewManager.this.m_editText != null )
                    {
                        //　入力モードの非表示
                        InputMethodManager inputMethodManager = (InputMethodManager)s_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden through the edit box's window token before the
                        // overlay is detached, while that token still refers to the attached
                        // window.
                        inputMethodManager.hideSoftInputFromWindow(IdInputViewManager.this.m_editText.getWindowToken(), 0);
                    }

                    // addContentView made the activity's content frame the parent; a null parent
                    // means the view was never added, and nothing is removed.
                    ViewGroup parent = (ViewGroup)view.getParent();
                    if( parent != null )
                    {
                        parent.removeView( view );
                    }
                }
            }
        });
    }
    
    //--------------------------------------------------------------------------------------------------------------

    public boolean isOpen()
    {
        // Reflects the last open or close request, not whether the posted view work has run yet.
        return this.m_isOpen;
    }
    
    //--------------------------------------------------------------------------------------------------------------

    private void clickedOk()
    {
        // Ignores confirms that arrive after closeView has cleared m_view but before the view is
        // actually removed.
        if( this.m_view == null) return;

        // The cast assumes the editor's text is a SpannableStringBuilder; only its plain string is
        // passed on.
        SpannableStringBuilder builder = (SpannableStringBuilder) this.m_editText.getText();
        String text = builder.toString();

        // Native code receives the text first; closeView follows only when autoClose was set at
        // open.
        closedIdInputView( this.m_nativePtr, text );
        if( this.m_autoClose ) closeView();
    }

    //--------------------------------------------------------------------------------------------------------------
    // ネイティブメソッド
    //--------------------------------------------------------------------------------------------------------------
    private native          void        closedIdInputView( int nativePtr, String text );
    private native          void        onTextInputView( int nativePtr, String text );

    //--------------------------------------------------------------------------------------------------------------
    // スタティック
    //--------------------------------------------------------------------------------------------------------------
    private static native   boolean     nativeClassInit();

    static
    {
        // Runs when the class loads; a failing native init throws, so the class cannot be used and
        // no instance can be made.
        if( !nativeClassInit() ) 
        {
            throw new RuntimeException( "IdInputViewManager#nativeClassInit failed" );
        }
    }

    //--------------------------------------------------------------------------------------------------------------
}
