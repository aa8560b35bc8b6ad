/*
 * Shows one WebView inside a full-screen RelativeLayout overlay at a pixel rectangle and removes
 * it on request. The constructor requires an activity, creates a handler on the calling thread's
 * looper and registers with native code through setListener. Both public methods only post work to
 * that handler, so they run in call order. addWebView reuses the container and the WebView, moving
 * it to the new bounds and loading the new URL. releaseWebView detaches the container and destroys
 * the WebView.
 */
package jp.brivibex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class WebViewManager {

	private RelativeLayout m_relativeLayout; 
	private Activity m_activity;
	private WebView m_webview;
	private Handler m_handler;

	public WebViewManager(Activity activity) {
		if (activity == null) {
			throw new NullPointerException("WebViewManager");
		}

		m_activity = activity;
		m_handler = new Handler();
		setListener();
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void addWebView(final int x, final int y, final int w, final int h, final String url) {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				if (m_relativeLayout == null) {
					m_relativeLayout = new RelativeLayout(m_activity);
				}
				{
					// The parent check attaches the container only once, and attaches it again
					// after releaseWebView has detached it.
					ViewGroup bg = (ViewGroup)(m_relativeLayout.getParent());
					if (bg == null) {
						m_activity.addContentView(m_relativeLayout, new ViewGroup.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT));
					}
				}

				if (m_webview == null) {
					m_webview = new WebView(m_activity);
					m_webview.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// Returning false makes the WebView load navigated links itself.
							return false;
						}
					});
				}
				// Removing and re-adding the WebView applies the new size and margins on every
				// call.
				if (m_webview != null) {
					// remove from the previous parent
					ViewGroup parent = (ViewGroup)(m_webview.getParent());
					if (parent != null) {
						parent.removeView(m_webview);
					}
				}

				RelativeLayout.LayoutParams webViewParam = new RelativeLayout.LayoutParams(w, h);
				webViewParam.setMargins(x, y, 0, 0);

				m_webview.setBackgroundColor(Color.TRANSPARENT);
				m_webview.setVerticalScrollbarOverlay(true);
        		m_webview.setHorizontalScrollBarEnabled(false);
        		m_webview.setVerticalScrollBarEnabled(false);
				m_webview.loadUrl(url);
				m_relativeLayout.addView(m_webview, webViewParam);
			}
		});
	}

	public void releaseWebView() {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				if (m_relativeLayout != null) {
					ViewGroup bg = (ViewGroup)(m_relativeLayout.getParent());
					if (bg != null) {
						bg.removeView(m_relativeLayout);
					}
				}
				if (m_webview != null) {
					ViewGroup wvg = (ViewGroup)(m_webview.getParent());
					if (wvg != null) {
						wvg.removeView(m_webview);
					}
					// The WebView is destroyed and dropped here, but the container is kept and
					// re-attached on the next add.
					m_webview.destroy();
					m_webview = null;
				}
			}
		});
	}

	private static native boolean nativeClassInit();
	/**
	 * Native registration, called from the constructor once the handler exists.
	 */
	private native void setListener();

	static {
		if (!nativeClassInit()) {
			// A failed native init throws during class initialization, so no instance can be
			// created.
			throw new RuntimeException("WebViewManager#nativeClassInit failed");
		}
	}
}
