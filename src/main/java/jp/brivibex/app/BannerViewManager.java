/*
 * Shows a web page as a banner strip overlaid on the activity's content, as wide as the display
 * and 18% of that width tall. open and close do their view work in Runnables posted to a Handler
 * made in the constructor, so they run on the thread that built the manager. The RelativeLayout
 * container is created once and reused. The WebView is built lazily and destroyed on close, so the
 * next open builds a fresh one. Links tapped inside the banner are handed to an ACTION_VIEW intent
 * instead of loading in place. Loading the class runs native initialization and fails if that
 * reports false.
 */
package jp.brivibex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class BannerViewManager {

    private Activity m_activity;
    private Handler m_handler;
    private WebView m_webview;
    private RelativeLayout m_relativeLayout;

    /**
     * Fraction of the display width, not its height: a 1080 px wide display gives a banner 194 px
     * tall, because 1080 × 0.18 = 194.4 is truncated.
     */
    private final float WINDOW_H_RATE = 0.18f;

    public BannerViewManager(Activity activity) {
        if (activity == null) {
            throw new NullPointerException("BannerViewManager");
        }

        m_activity = activity;
        // A Handler made with no arguments is bound to the looper of the thread running the
        // constructor, so every posted Runnable runs on that thread.
        m_handler = new Handler();
        setListener();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void open(String url) {
        final String bannerUrl = url;

        m_handler.post(new Runnable() {
            @Override
            public void run() {
                if (m_relativeLayout == null) {
                    m_relativeLayout = new RelativeLayout(m_activity);
                }

                ViewGroup parent = (ViewGroup) m_relativeLayout.getParent();
                // The container is attached only while it has no parent, because adding a view
                // that already has a parent throws an IllegalStateException.
                if (parent == null) {

                    m_activity.addContentView(m_relativeLayout,
                            new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));

                }
                if (m_webview == null) {
                    m_webview = new WebView(m_activity);

                    m_webview.setWebViewClient(new WebViewClient() {

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // リンク先は外部ブラウザで開き、WebView内では遷移させない
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            // The tapped link is passed to whatever activity handles ACTION_VIEW
                            // for that URI, usually the browser.
                            m_activity.startActivity(intent);
                            // Returning true tells the WebView the load has been handled, so the
                            // banner keeps showing its original page.
                            return (true);
                        }

                    });
                    // ドラッグ(MOVE)イベントを消費してスクロールさせない
                    m_webview.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            // Only drag moves are consumed. DOWN and UP return false, so taps
                            // still reach the WebView and can follow links.
                            return event.getAction() == MotionEvent.ACTION_MOVE;
                        }
                    });

                }
                // Detaching first lets a second open without a close reuse the same WebView, since
                // addView at the end would throw if it still had a parent.
                if (m_webview != null) {
                    ViewGroup webParent = (ViewGroup) m_webview.getParent();
                    if (webParent != null) {
                        webParent.removeView(m_webview);
                    }
                }

                Display display = m_activity.getWindow().getWindowManager().getDefaultDisplay();

                Point outSize = new Point();

                display.getSize(outSize);

                int w = outSize.x;
                // The height is derived from the width, so the banner keeps the same aspect ratio
                // in portrait and landscape.
                int h = (int) (outSize.x * WINDOW_H_RATE);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
                // The params set no RelativeLayout rules, so the banner sits at the container's
                // top-left corner.
                params.setMargins(0, 0, 0, 0);

                m_webview.setBackgroundColor(Color.TRANSPARENT);
                m_webview.setVerticalScrollbarOverlay(true);
                m_webview.setHorizontalScrollBarEnabled(false);
                m_webview.setVerticalScrollBarEnabled(false);
                m_webview.getSettings().setJavaScriptEnabled(true);
                m_webview.loadUrl(bannerUrl);

                m_relativeLayout.addView(m_webview, params);
            }
        });
    }

    /**
     * Detaches the container, then removes and destroys the WebView. m_relativeLayout stays
     * non-null, so the next open reuses it and reattaches it to the content.
     */
    public void close() {
        m_handler.post(new Runnable() {

            @Override
            public void run() {
                if (m_relativeLayout != null) {
                    ViewGroup parent = (ViewGroup) m_relativeLayout.getParent();

                    if (parent != null) {
                        parent.removeView(m_relativeLayout);
                    }
                }

                if (m_webview != null) {
                    ViewGroup parent = (ViewGroup) m_webview.getParent();

                    if (parent != null) {
                        parent.removeView(m_webview);
                    }
                    m_webview.destroy();
                    // Clearing the field makes the next open build a new WebView instead of
                    // touching the destroyed one.
                    m_webview = null;
                }
            }
        });
    }

    private native void setListener();

    private static native boolean nativeClassInit();

    // クラスロード時にネイティブ側を初期化する
    static {
        // A false result aborts class loading. The RuntimeException reaches the caller wrapped in
        // an ExceptionInInitializerError, and the class cannot be used afterwards.
        if (!nativeClassInit()) {
            throw new RuntimeException(
                    "WebViewManager#nativeClassInit failed");
        }
    }
}
