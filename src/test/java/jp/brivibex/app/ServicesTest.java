/*
 * Robolectric tests for the small services the engine calls into. They cover tracking events, URL
 * downloads with success and failure callbacks, browser and review-page jumps, the keep-screen-on
 * switch, device info and memory figures, and the asset manager that AppLib hands out. Results are
 * read from ShadowLog, Engine.log, the window flags and the intents the activity started.
 */
package jp.brivibex.app;

import static jp.brivibex.rpg.Engine.idle;
import static jp.brivibex.rpg.Engine.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import jp.brivibex.AppLib;
import jp.brivibex.msf_lib.BaseController;
import jp.brivibex.msf_lib.frame.ActivityInterface;
import jp.brivibex.net.URLConnectionAsync;
import jp.brivibex.network.WagcliJni;
import jp.brivibex.rpg.AppActivity;
import jp.brivibex.rpg.Engine;

/** Tracking, downloads and the utilities that the engine calls. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private AppActivity m_activity;

    @Before
    public void startApp() throws Exception {
        m_activity = Engine.start().get();
    }

    @Test
    public void trackingSendsTokenAndPaymentInYen() {
        AdjustManager.trackEvent("tok-login", 3);
        AdjustManager.paymentEvent("tok-pay", 480, 3);

        assertEquals("trackEvent token=tok-login revenue=null currency=null", ShadowLog.getLogsForTag("Adjust").get(0).msg);
        // Without an amount, revenue and currency stay null. paymentEvent turns 480 into revenue
        // 480.0 with currency JPY; the last argument does not appear in the log.
        assertEquals("trackEvent token=tok-pay revenue=480.0 currency=JPY", ShadowLog.getLogsForTag("Adjust").get(1).msg);
    }

    /**
     * Starts the task, waits at most 10 seconds for it, then idles so the result callback queued
     * for the looper reaches the log.
     */
    private static void download(int ptr, String url) throws Exception {
        URLConnectionAsync task = new URLConnectionAsync(ptr, url);
        task.start();
        task.get(10, TimeUnit.SECONDS);
        idle();
    }

    @Test
    public void downloadGivesTheBodyOrTheFailure() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/news.txt", exchange -> {
            byte[] body = "hello world".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/cut.txt", exchange -> {
            // A length of 0 makes the server send a body of unknown length. Throwing after three
            // bytes cuts the connection partway through the body.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("hel".getBytes("UTF-8"));
            exchange.getResponseBody().flush();
            throw new IOException("connection lost while sending the body");
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Engine.clearLog();
        try {
            download(5, base + "/news.txt");
            download(6, base + "/missing.txt");
            download(7, "not a url");
            download(8, base + "/cut.txt");
        } finally {
            // Stopping in finally frees the port even when a download throws.
            server.stop(0);
        }

        // The 11-byte body succeeds with its text. The missing path gives 404. Both the malformed
        // URL and the cut body are reported as 400.
        assertEquals("[nativeSucceeded(5, 11 bytes: hello world), nativeFailed(6, 404), nativeFailed(7, 400), nativeFailed(8, 400)]", log().toString());
    }

    @Test
    public void jumpUrlAndReviewPageOpenTheBrowserAndReviewIgnoresFailure() throws Exception {
        AppUtilAccessor.jumpUrl("https://example.com/help");
        Intent jump = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, jump.getAction());
        assertEquals("https://example.com/help", jump.getDataString());

        ActivityInterface activityInterface = Engine.field(m_activity, AppActivity.class, "m_activityInterface");
        activityInterface.openReviewPage("market://details?id=jp.brivibex.bravekapoku");
        assertEquals("market://details?id=jp.brivibex.bravekapoku", shadowOf(m_activity).getNextStartedActivity().getDataString());

        // From here startActivity fails when no activity can take the intent; openReviewPage must
        // swallow that and start nothing.
        shadowOf(m_activity.getApplication()).checkActivities(true);
        activityInterface.openReviewPage("market://details?id=jp.brivibex.bravekapoku");
        assertNull(shadowOf(m_activity).getNextStartedActivity());
    }

    @Test
    public void timerDisabledKeepsTheScreenOn() {
        BaseController controller = new BaseController(m_activity);
        controller.setTimerDisabled(true);
        idle();
        // setTimerDisabled(true) sets FLAG_KEEP_SCREEN_ON on the window after idle, and false
        // clears it again.
        assertTrue((m_activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        controller.setTimerDisabled(false);
        idle();
        assertFalse((m_activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void deviceInfoMemoryFiguresAndAssetManagerAreHandedOut() {
        Settings.Secure.putString(m_activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Setup runs after ANDROID_ID is set, so get_seri returns that id. get_manu returns
        // Build.MODEL and get_model the SDK level as text.
        WagcliJni.gsrv_setup();
        assertNotNull(WagcliJni.get_mymac());
        assertEquals("a1b2c3", WagcliJni.get_seri());
        assertEquals(Build.MODEL, WagcliJni.get_manu());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), WagcliJni.get_model());

        // The memory figures must keep max ≥ total ≥ free and report no negative native-heap size.
        assertTrue(DebugMemoryAccessor.getDalvikMaxMemory() >= DebugMemoryAccessor.getDalvikTotalMemory());
        assertTrue(DebugMemoryAccessor.getDalvikTotalMemory() >= DebugMemoryAccessor.getDalvikFreeMemory());
        assertTrue(DebugMemoryAccessor.getNativeheapFreeSize() >= 0 && DebugMemoryAccessor.getNativeHeapAllocatedSize() >= 0);

        assertSame(m_activity.getAssets(), AppLib.getAssetManager());
        // The asset manager handed out is the activity's own, and its initialization was logged
        // with that same instance.
        assertTrue(log().contains("initializeAssetManager(" + m_activity.getAssets() + ")"));
    }
}
