package jp.brivibex.rpg;

import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper: the expansion file, a started AppActivity and what reached the engine stand-in. */
public final class Engine {
    private Engine() {}

    public static File obb() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/obb/jp.brivibex.bravekapoku/main.1.jp.brivibex.bravekapoku.obb");
    }

    /** Writes the expansion zip; entries are name, content, name, content... */
    public static void writeObb(String... entries) throws Exception {
        File f = obb();
        f.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
    }

    /** AppActivity as Android starts it, with an expansion file holding data.bin. */
    public static ActivityController<AppActivity> start() throws Exception {
        writeObb("data.bin", "hello");
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** The lines that the engine stand-in logged, oldest first. */
    public static List<String> log() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("rpg")) {
            lines.add(item.msg);
        }
        return lines;
    }

    public static void clearLog() {
        ShadowLog.clear();
    }
}
