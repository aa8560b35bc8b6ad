/*
 * Shows a framed web page overlay on top of the activity, scaled from a 640x960 design, with a
 * close button that reports back to native code. openView and closeView change m_isOpen at once
 * and post the view work to the shared handler, so building and removal run in post order on that
 * handler's thread. The layout stacks, from bottom to top, a backdrop image, the WebView, a front
 * frame image and the close button. Tapping close notifies closedInfomationView, then removes the
 * overlay and destroys its WebView.
 */
package jp.brivibex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import jp.brivibex.bravekapoku.R;

/**
 * One instance per native caller; the activity and handler are static and shared by all instances.
 */
public class InfomationViewManager
{
    //--------------------------------------------------------------------------------------------------------------
    // 定数
    //--------------------------------------------------------------------------------------------------------------
    private         int             m_nativePtr = 0;

    private final   int             BG_WIDTH =                      640;
    private final   int             BG_HEIGHT =                     960;

    private final   int             WINDOW_WIDTH =                  640;
    private final   int             WINDOW_HEIGHT =                 960;
    /**
     * Vertical shift of the web area from the screen centre in design units; a negative value
     * moves it up.
     */
    private final   int             WEB_OFFSET_Y =                  -55;
    private final   int             WEB_WIDTH =                     616;
    private final   int             WEB_HEIGHT =                    808;
    /**
     * Downward shift of the close button from the screen centre in design units.
     */
    private final   int             CLOSE_BUTTON_OFFSET_Y =         410;
    private final   int             CLOSE_BUTTON_WIDTH =            230;
    private final   int             CLOSE_BUTTON_HEIGHT =           100;
    
    /**
     * Design base; the display width divided by this gives the scale factor.
     */
    private final   int             DEFAULT_WINDOW_WIDTH =          640;
    private final   int             DEFAULT_WINDOW_HEIGHT =         960;

    //--------------------------------------------------------------------------------------------------------------
    // 変数
    //--------------------------------------------------------------------------------------------------------------

    private static Activity         s_activity;
    private static Handler          s_handler;

    /**
     * Root overlay; null before the build runnable has run and again once closeView is called.
     */
    private RelativeLayout          m_view;
    /**
     * Kept so closeView can destroy the page of the most recently built overlay.
     */
    private WebView                 m_webview;

    /**
     * Requested state, changed at once on the calling thread, ahead of the posted view work.
     */
    private boolean                 m_isOpen;

    //--------------------------------------------------------------------------------------------------------------

    public InfomationViewManager( int nativePtr )
    {
        m_nativePtr = nativePtr;
        this.m_view = null;
        this.m_isOpen = false;
    }

    //--------------------------------------------------------------------------------------------------------------

    public static void initialize( Activity activity )
    {
        s_activity = activity;
        // The no-argument Handler binds to the calling thread's looper, so initialize must be
        // called from a thread that has one.
        s_handler = new Handler();
    }

    //--------------------------------------------------------------------------------------------------------------

    public void openView( String textUrl )
    {
        if( s_activity == null ) return;
        // Opening while already open is ignored, so the new URL is not loaded.
        if( this.m_isOpen ) return;
        this.m_isOpen = true;

        // Copied to a final local so the posted runnable can read it later.
        final String url = textUrl;
        s_handler.post( new Runnable() 
        {
            @Override
            public void run() 
            {
                //----- 画面を初回だけ筐体的に作成する
                if( InfomationViewManager.this.m_view == null )
                {
                    // A new layout is built whenever m_view is null, and closeView always clears
                    // it, so each open loads its URL into a fresh WebView.
                    InfomationViewManager.this.m_view = new RelativeLayout( s_activity );
                    
                    float left;
                    float top;
                    float width;
                    float height;

                    // 画面幅から拡大率を算出
                    WindowManager wm = (WindowManager) s_activity.getSystemService(Context.WINDOW_SERVICE);
                    Display disp = wm.getDefaultDisplay();
                    // For a 1080-pixel-wide display, rate is 1080 / 640 = 1.6875.
                    float rate = (float)disp.getWidth() / (float)DEFAULT_WINDOW_WIDTH;

                    //----- 背景
                    // 背景画像を設定
                    ImageView frameBack = new ImageView(s_activity);
                    width = (float)DEFAULT_WINDOW_WIDTH * rate;
                    height = (float)DEFAULT_WINDOW_HEIGHT * rate;
                    // Centred as half the display minus half the scaled size, with disp.getWidth()
                    // / 2 done in integer math first; on a 1080x1920 display this gives 1080x1620
                    // pixels at left 0, top 960 - 810 = 150.
                    left = disp.getWidth() / 2 - width / 2;
                    top = disp.getHeight() / 2 - height / 2;
                    frameBack.setImageResource(R.drawable.webview_parts_02);
                    frameBack.setAdjustViewBounds(true);
                    frameBack.setClickable(false);
                    RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams( (int)width, (int)height );
                    backParams.setMargins( (int)left, (int)top, 0, 0 );
                    InfomationViewManager.this.m_view.addView( frameBack, backParams );

                    //----- ＷＥＢ

                    // WebViewを追加
                    InfomationViewManager.this.m_webview = new WebView( s_activity );
                    width = (float)WEB_WIDTH * rate;
                    height = (float)WEB_HEIGHT * rate;

                    left = disp.getWidth() / 2 - width / 2;
                    // Same centring plus the scaled offset; with rate 1.6875 the page is 1039x1363
                    // pixels at left (int)20.25 = 20 and top 278.25 - 92.81, truncated to 185.
                    top = ( disp.getHeight() / 2 - height / 2 ) + (float)WEB_OFFSET_Y * rate;

                    InfomationViewManager.this.m_webview.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url)   {
                            boolean ret = false;        
                            // mail to: のときはメーラーが起動するようにするが、
                            // その他はWebView内で表示する。
                            // Without a mail app the link is consumed and nothing opens.
                            if (url.startsWith("mailto:"))    {
                                // A mailto link is handed to an external sender through
                                // ACTION_SENDTO.
                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                                try {
                                    s_activity.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                }
    
                                // Returning true keeps the WebView from loading the mailto URL;
                                // the false returned for every other URL lets the WebView load it
                                // itself.
                                ret = true;
                            }
                            return(ret);    }
                    });

                    
                    // 座標・サイズを設定
                    RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams( (int)width, (int)height );
                    webParams.setMargins( (int)left, (int)top, 0, 0 );

                    // 透過＆サイズを適用
                    InfomationViewManager.this.m_webview.setBackgroundColor(Color.TRANSPARENT);
                    InfomationViewManager.this.m_webview.setVerticalScrollbarOverlay ( true );
                    InfomationViewManager.this.m_webview.setHorizontalScrollBarEnabled(false);
                    InfomationViewManager.this.m_webview.setVerticalScrollBarEnabled(false);
                    // The URL is loaded only here, while the overlay is built, and loading starts
                    // before the WebView is attached.
                    InfomationViewManager.this.m_webview.loadUrl( url );
                    InfomationViewManager.this.m_view.addView( InfomationViewManager.this.m_webview, webParams );

                    //----- 前面
                    // 枠画像を設定
                    ImageView frameFront = new ImageView(s_activity);
                    width = (float)DEFAULT_WINDOW_WIDTH * rate;
                    height = (float)DEFAULT_WINDOW_HEIGHT * rate;
                    left = disp.getWidth() / 2 - width / 2;
                    top = disp.getHeight() / 2 - height / 2;
                    frameFront.setImageResource(R.drawable.webview_parts_01);
                    frameFront.setAdjustViewBounds(true);
                    // Drawn over the WebView but not clickable, so touches pass through it to the
                    // page below.
                    frameFront.setClickable(false);
                    RelativeLayout.LayoutParams frontParams = new RelativeLayout.LayoutParams( (int)width, (int)height );
                    frontParams.setMargins( (int)left, (int)top, 0, 0 );
                    InfomationViewManager.this.m_view.addView( frameFront, frontParams );

                    //----- 閉じるボタン
                    // ボタン画像を設定
                    ImageButton btnClose = new ImageButton(s_activity);
                    width = (float)CLOSE_BUTTON_WIDTH * rate;
                    height = (float)CLOSE_BUTTON_HEIGHT * rate;

                    // 座標を再設定
                    left = disp.getWidth() / 2 - width / 2;
                    // With rate 1.6875 the button is 388x168 pixels at left 345 and top 875.625 +
                    // 691.875, truncated to 1567.
                    top = ( disp.getHeight() / 2 - height / 2 ) + (float)CLOSE_BUTTON_OFFSET_Y * rate;
                    btnClose.setAdjustViewBounds(true);
                    btnClose.setImageResource(R.drawable.webview_parts_05);
                    btnClose.setBackgroundResource(0);
                    btnClose.setScaleType( ScaleType.CENTER_CROP );
                    RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams( (int)width, (int)height );
                    closeParams.setMargins( (int)left, (int)top, 0, 0 );
                    // Added last, so it is drawn on top and receives taps first.
                    InfomationViewManager.this.m_view.addView( btnClose, closeParams );

                    btnClose.setOnClickListener( new OnClickListener(){ @Override public void onClick( View view ){
                        InfomationViewManager.this.clickedClose();
                    }});
                }
                //----- Viewを追加
                s_activity.addContentView( InfomationViewManager.this.m_view, new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ));
            }
         });
     }

    //--------------------------------------------------------------------------------------------------------------

    public void closeView()
    {
        // Closing when not open posts nothing, so repeated calls have no effect.
        if( ! this.m_isOpen ) return;
        // Taken and cleared on the calling thread; clearing m_view makes clickedClose ignore
        // further taps even before the removal runs.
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
                final RelativeLayout view = ( closing != null ) ? closing : InfomationViewManager.this.m_view;
                // Cleared again on the handler thread so a build that ran after the close request
                // leaves no view behind for the next open.
                InfomationViewManager.this.m_view = null;
                if( view != null )
                {
                    // addContentView made the activity's content frame the parent; a null parent
                    // means the view was never added, and nothing is removed.
                    ViewGroup parent = (ViewGroup)view.getParent();
                    if( parent != null )
                    {
                        parent.removeView( view );
                    }
                    // The detached WebView is destroyed, so its page stops running.
                    InfomationViewManager.this.m_webview.destroy();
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

    private void clickedClose()
    {
        // Ignores taps that arrive after closeView has cleared m_view but before the view is
        // actually removed.
        if( this.m_view == null) return;
        // Native code is notified first, then the overlay is closed on every accepted tap.
        closedInfomationView( this.m_nativePtr );
        closeView();
    }

    //--------------------------------------------------------------------------------------------------------------
    // ネイティブメソッド
    //--------------------------------------------------------------------------------------------------------------
    private native          void        closedInfomationView( int nativePtr );
    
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
            throw new RuntimeException( "InfomationViewManager#nativeClassInit failed" );
        }
    }
    //--------------------------------------------------------------------------------------------------------------
    
}
