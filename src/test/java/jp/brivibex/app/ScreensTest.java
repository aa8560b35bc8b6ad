/*
 * Robolectric tests for the non-input views the engine opens: the information overlay, the placed
 * web view, the top banner, the system dialog and the video player. Each test builds the view
 * through its manager, idles the main looper, and finds it with top() or findViewById. It then
 * drives it through Robolectric shadows and checks Engine.log entries or the intents the activity
 * started. The log is cleared after start so only the test's own entries are compared.
 */
package jp.brivibex.app;

import static jp.brivibex.rpg.Engine.idle;
import static jp.brivibex.rpg.Engine.log;
import static jp.brivibex.rpg.Engine.top;
import static jp.brivibex.rpg.Engine.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.List;

import jp.brivibex.bravekapoku.R;
import jp.brivibex.rpg.AppActivity;
import jp.brivibex.rpg.Engine;

/** The engine opens information, web, banner, dialog and video views; the user answers on them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private AppActivity m_activity;

    @Before
    public void startApp() throws Exception {
        m_activity = Engine.start().get();
        Engine.clearLog();
    }

    private static int drawableOf(ImageView view) {
        // Resource id the drawable was created from, used to tell the two frame images apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private Intent started() {
        // Robolectric hands out each started intent once, so a later call returns the next one, or
        // null if none.
        return shadowOf(m_activity).getNextStartedActivity();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void informationShowsTheUrlBetweenFramesAndCloseReports() {
        new InfomationViewManager(71).openView("https://example.com/news");
        idle();
        ViewGroup view = top(m_activity);
        List<ImageView> images = views(view, ImageView.class);
        WebView web = views(view, WebView.class).get(0);

        // Order inside the overlay: frame image webview_parts_02, the WebView as child 1, then
        // frame image webview_parts_01.
        assertEquals(R.drawable.webview_parts_02, drawableOf(images.get(0)));
        assertEquals(web, view.getChildAt(1));
        assertEquals(R.drawable.webview_parts_01, drawableOf(images.get(1)));
        assertEquals("https://example.com/news", shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame is laid out
        View frame = images.get(1), content = m_activity.findViewById(android.R.id.content);
        int[] at = new int[2], in = new int[2];
        frame.getLocationInWindow(at);
        content.getLocationInWindow(in);
        assertEquals(frame.getLayoutParams().height, frame.getHeight());
        // The frame gets its requested height, and the gap above it equals the gap below inside
        // the content view. For example, content 1280 high with a 1000-high frame leaves 140 on
        // each side.
        assertEquals(at[1] - in[1], in[1] + content.getHeight() - at[1] - frame.getHeight());

        // The third image acts as the close button and reports closedInfomationView with the
        // view's number.
        images.get(2).performClick();
        idle();
        assertEquals("[closedInfomationView(71)]", log().toString());
        assertNull(view.getParent());
    }

    @Test
    public void informationSendsMailtoLinksOutAndKeepsOthers() {
        new InfomationViewManager(72).openView("https://example.com/news");
        idle();
        WebView web = views(top(m_activity), WebView.class).get(0);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A mailto link is taken away from the WebView (true) and sent out as an ACTION_SENDTO
        // intent with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:support@example.com"));
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());

        // Other links return false, so the WebView loads them itself and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/page2"));
        assertNull(started());

        shadowOf(m_activity.getApplication()).checkActivities(true); // no mail app on the device
        // With no activity to take the intent, the link is still consumed, nothing is started and
        // no exception reaches the test.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:support@example.com"));
        assertNull(started());
    }

    @Test
    public void webViewIsPlacedLoadsAndIsReleased() throws Exception {
        // Reads the activity's own manager, so the test drives the same instance the activity
        // holds.
        WebViewManager manager = Engine.field(m_activity, AppActivity.class, "m_webviewManager");

        manager.addWebView(10, 20, 200, 100, "https://example.com/a");
        idle();
        WebView web = views(top(m_activity), WebView.class).get(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) web.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(200, params.width);
        // The four numbers are left, top, width and height, and become margins and size of the
        // WebView.
        assertEquals(100, params.height);
        assertEquals("https://example.com/a", shadowOf(web).getLastLoadedUrl());

        manager.releaseWebView();
        idle();
        assertNull(web.getParent());

        manager.addWebView(0, 0, 50, 50, "https://example.com/b");
        idle();
        // A new web view can be added after release and loads its own URL.
        assertEquals("https://example.com/b", shadowOf(views(top(m_activity), WebView.class).get(0)).getLastLoadedUrl());
    }

    @Test
    public void bannerSpansTheTopOpensLinksOutsideSwallowsDragsAndCloses() {
        BannerViewManager banner = new BannerViewManager(m_activity);
        banner.open("https://example.com/banner");
        idle();
        ViewGroup layer = top(m_activity);
        WebView web = views(layer, WebView.class).get(0);
        Point size = new Point();
        m_activity.getWindowManager().getDefaultDisplay().getSize(size);
        assertEquals(size.x, web.getLayoutParams().width);
        // The banner is as wide as the display and 18% of that tall: on a display 1080 wide, (int)
        // (1080 * 0.18f) = 194.
        assertEquals((int) (size.x * 0.18f), web.getLayoutParams().height);
        assertEquals("https://example.com/banner", shadowOf(web).getLastLoadedUrl());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/shop"));
        Intent link = started();
        // Links in the banner open outside through ACTION_VIEW instead of inside the banner.
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/shop", link.getDataString());

        View.OnTouchListener touch = shadowOf(web).getOnTouchListener();
        long now = SystemClock.uptimeMillis();
        // MOVE events are consumed so the banner is not dragged; DOWN returns false and passes on
        // to the WebView.
        assertTrue(touch.onTouch(web, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, 5, 0)));
        assertFalse(touch.onTouch(web, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0)));

        banner.close();
        idle();
        assertNull(layer.getParent());
    }

    @Test
    public void systemDialogShowsTitleAndMessageAndOkReports() {
        new SystemDialogView(81).addSystemDialog("お知らせ", "メンテナンス中です");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("お知らせ", shadowOf(dialog).getTitle().toString());
        assertEquals("メンテナンス中です", shadowOf(dialog).getMessage().toString());

        // Only the positive button is pressed; it reports okButtonPushed with the dialog's number.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[okButtonPushed(81)]", log().toString());
    }

    private VideoView video() {
        // Returns null once the player's view has been removed.
        return (VideoView) m_activity.findViewById(R.id.video_play_view);
    }

    @Test
    public void videoIsPlacedPlaysReportsItsEndAndIsRemoved() {
        SimpleVideoPlayerView player = new SimpleVideoPlayerView(91);
        player.addView(30, 40, 160, 90, "opening");
        idle();
        LinearLayout layer = (LinearLayout) m_activity.findViewById(R.id.video_layer);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layer.getLayoutParams();
        assertEquals(30, params.leftMargin);
        assertEquals(40, params.topMargin);
        assertEquals(160, params.width);
        assertEquals(90, params.height);
        VideoView video = video();
        // The name given to addView becomes a raw resource URI in the app's package.
        assertEquals("android.resource://jp.brivibex.bravekapoku/raw/opening", shadowOf(video).getVideoURIString());

        player.play(false);
        idle();
        assertTrue(video.isPlaying());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // Without looping, completion reports nativeEndedPlay at once.
        assertEquals("[nativeEndedPlay(91)]", log().toString());

        player.removeView();
        idle();
        assertNull(m_activity.findViewById(R.id.video_play_view));
        // Removing the view reports nativeClosedView after the earlier end entry.
        assertEquals("[nativeEndedPlay(91), nativeClosedView(91)]", log().toString());
    }

    @Test
    public void loopedVideoRestartsSilentlyAndBackRemovesIt() {
        SimpleVideoPlayerView player = new SimpleVideoPlayerView(92);
        player.addView(0, 0, 100, 100, "loop");
        idle();
        player.play(true);
        idle();
        ShadowVideoView video = shadowOf(video());
        // A nonzero position makes the rewind on completion visible.
        video().seekTo(5000);

        // With looping on, completion seeks to 0 and starts again without logging an end.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(0, video().getCurrentPosition());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertTrue(log().isEmpty());

        // Back is consumed while a video is shown and removes it; once nothing is shown, onBack
        // returns false.
        assertTrue(player.onBack());
        idle();
        assertNull(video());
        assertEquals("[nativeClosedView(92)]", log().toString());
        assertFalse(player.onBack());
    }

    @Test
    public void videoPausedWhilePlayingResumesWhereItWas() {
        SimpleVideoPlayerView player = new SimpleVideoPlayerView(93);
        player.addView(0, 0, 100, 100, "movie");
        idle();
        player.play(false);
        idle();
        video().seekTo(1234);

        player.onPause();
        // The test pauses and rewinds the VideoView itself, so only onResume can bring back
        // position 1234 and playing.
        video().pause();
        video().seekTo(0);
        player.onResume();

        assertEquals(1234, video().getCurrentPosition());
        assertTrue(video().isPlaying());
    }
}
