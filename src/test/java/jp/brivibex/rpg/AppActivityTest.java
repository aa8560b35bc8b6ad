/*
 * Tests AppActivity's startup and lifecycle as the engine sees them: the expansion zip unpacked
 * into the app's zipData folder, the dialogs shown when the zip is missing, not a zip or holds an
 * entry leading out of that folder, the order of lifecycle calls, the loading spinner around
 * surface creation, and query parameters from VIEW intents. Most tests start through Engine.start,
 * which writes the zip first, and read what reached the engine from Engine.log.
 */
package jp.brivibex.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startUnpacksTheExpansionFileAndStartsTheEngine() throws Exception {
        // An entry in a subfolder checks that folders are created while unpacking.
        Activity activity = Engine.start("maps/town.dat", "map").get();

        File unpacked = new File(activity.getDir("zipData", 0), "data.bin");
        assertEquals("hello", new String(Files.readAllBytes(unpacked.toPath()), "UTF-8"));
        File inFolder = new File(activity.getDir("zipData", 0), "maps/town.dat");
        assertEquals("map", new String(Files.readAllBytes(inFolder.toPath()), "UTF-8"));
        List<String> log = Engine.log();
        // The engine is started with the activity before it hears onCreateActivity.
        assertTrue(log.indexOf("start(" + activity + ")") < log.indexOf("onCreateActivity(0)"));
        assertTrue(log.contains("onConstruct()"));
        assertTrue(log.contains("setListener()"));
    }

    private Activity m_activity;

    /** Starts AppActivity where the expansion setup fails: the engine hears nothing. */
    private AlertDialog startWithBrokenSetup() {
        // Each caller sets the zip up first; idle runs posted work so the failure's dialog has
        // appeared, and an empty log shows the engine got no calls.
        m_activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Engine.idle();
        assertTrue(Engine.log().isEmpty());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void noExpansionFileShowsNotInstalledAndOkFinishes() {
        Engine.obb().delete();
        AlertDialog dialog = startWithBrokenSetup();

        // The message starts with "not installed properly".
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("正常にインストールされていません。"));
        // Keys do not end the activity while the dialog is up; only its OK button does, once the
        // looper runs.
        m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertFalse(m_activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Engine.idle();
        assertTrue(m_activity.isFinishing());
    }

    @Test
    public void corruptExpansionFileShowsBrokenDialog() throws Exception {
        Engine.obb().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(Engine.obb())) {
            out.write("not a zip".getBytes("UTF-8"));
        }
        AlertDialog dialog = startWithBrokenSetup();

        // The message starts with "the file is broken".
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("ファイルが壊れています。"));
    }

    @Test
    public void entryLeadingOutOfTheFolderIsNotWritten() throws Exception {
        // Written without data.bin; this entry would resolve to a file beside zipData rather than
        // inside it.
        Engine.writeObb("../escaped.txt", "x");
        AlertDialog dialog = startWithBrokenSetup();

        File zipData = org.robolectric.RuntimeEnvironment.getApplication().getDir("zipData", 0);
        assertFalse(new File(zipData.getParentFile(), "escaped.txt").exists());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("ファイルが壊れています。"));
    }

    @Test
    public void lifecycleReachesTheEngine() throws Exception {
        ActivityController<AppActivity> controller = Engine.start();
        Engine.clearLog();

        // Every lifecycle step reaches the engine in order, with restart followed by start and
        // resume.
        controller.pause().stop().restart().resume().windowFocusChanged(false).pause().stop().destroy();

        assertEquals(Arrays.asList("onPauseActivity(0)", "onStopActivity(0)", "onRestartActivity(0)",
                "onStartActivity(0)", "onResumeActivity(0)", "onWindowFocusChangedActivity(0, false)",
                "onPauseActivity(0)", "onStopActivity(0)", "onDestroyActivity(0)"), Engine.log());
    }

    @Test
    public void focusAfterPauseShowsSpinnerUntilSurfaceIsCreated() throws Exception {
        ActivityController<AppActivity> controller = Engine.start();
        AppActivity activity = controller.get();
        // The GL surface is the first child of the content view.
        View surface = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(surface instanceof GLSurfaceView);

        controller.windowFocusChanged(true);
        Engine.idle();
        // Focus without a pause before it shows no spinner.
        assertFalse(activity.m_progressDialog.isShowing());

        controller.pause().windowFocusChanged(true);
        Engine.idle();
        assertTrue(activity.m_progressDialog.isShowing());

        // Creating the surface hides the spinner and logs the surface's width and height.
        activity.onSurfaceCreated(null, null);
        Engine.idle();
        assertFalse(activity.m_progressDialog.isShowing());
        assertTrue(Engine.log().contains("onSurfaceCreatedActivity(0, " + activity + ", "
                + surface.getWidth() + ", " + surface.getHeight() + ")"));
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void queryParametersReachTheEngineBeforeOnCreate() throws Exception {
        // Written here because building with an intent does not go through Engine.start.
        Engine.writeObb("data.bin", "hello");
        ActivityController<AppActivity> controller =
                Robolectric.buildActivity(AppActivity.class, view("bravekapoku://open?a=1&b=&c=2")).setup();
        List<String> log = Engine.log();
        // The parameters are pushed just before onCreateActivity; b has an empty value and is
        // dropped, so "a=1&b=&c=2" gives [a, 1, c, 2].
        assertEquals(log.indexOf("onCreateActivity(0)") - 1, log.indexOf("pushQueryParamReceiver([a, 1, c, 2])"));

        Engine.clearLog();
        controller.newIntent(view("bravekapoku://open?d=4"));
        // A new intent pushes its parameters again.
        assertTrue(Engine.log().contains("pushQueryParamReceiver([d, 4])"));

        Engine.clearLog();
        controller.newIntent(view("bravekapoku://open?b=&=5&e"));
        // An empty value, an empty name and a name without a value are all dropped, and with
        // nothing left no push is made at all.
        assertFalse(Engine.log().toString().contains("pushQueryParamReceiver"));
    }
}
