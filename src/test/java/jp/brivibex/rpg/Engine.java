package jp.brivibex.rpg;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper: the expansion file, a started AppActivity and what reached the engine stand-in. */
public final class Engine {
    private Engine() {}

    /**
     * Where AppActivity looks for its expansion file: tests write, corrupt or delete it here.
     */
    public static File obb() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/obb/jp.brivibex.bravekapoku/main.1.jp.brivibex.bravekapoku.obb");
    }

    /** Writes the expansion zip; entries are name, content, name, content... */
    public static void writeObb(String... entries) throws Exception {
        File f = obb();
        f.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            // Names and contents alternate; an odd count throws on the last name.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
    }

    /** AppActivity as Android starts it, with an expansion file holding data.bin and the given entries. */
    public static ActivityController<AppActivity> start(String... entries) throws Exception {
        // data.bin with "hello" always comes first; the file tests read it back.
        String[] all = new String[entries.length + 2];
        all[0] = "data.bin";
        all[1] = "hello";
        System.arraycopy(entries, 0, all, 2, entries.length);
        writeObb(all);
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    /**
     * The lines that the engine stand-in logged, oldest first, but onDestruct: the garbage
     * collector finalizes earlier tests' ActivityInterfaces at any time.
     */
    public static List<String> log() {
        List<String> lines = new ArrayList<String>();
        // Only tag "rpg" counts; other tags, as "Adjust", are left out.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("rpg")) {
            if (!item.msg.startsWith("onDestruct(")) lines.add(item.msg);
        }
        return lines;
    }

    public static void clearLog() {
        ShadowLog.clear();
    }

    /** A private field, read as the engine reads it. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Unchecked: a wrong T fails only where the caller uses the value.
        return (T) field.get(owner);
    }

    /** Runs what the main looper holds, as Android would between two events. */
    public static void idle() {
        // Runs only tasks already due on the main looper.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view added last on top of the activity's content. */
    public static ViewGroup top(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    /** Every view of the given type under root, in drawing order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // The root itself comes first, then each child's subtree in child order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
        }
        return found;
    }
}
