/*
 * Checks under Robolectric that AssetFileManagerN reads files unpacked from the expansion zip or,
 * once the expansion is switched off, from the packed assets, and that TTGLFontContext draws
 * glyphs into a pixel buffer sized by Paint's font metrics. Each test first starts AppActivity
 * through Engine.start, which writes a zip holding data.bin and any extra entries, so the unpacked
 * files exist before a reader opens them.
 */
package jp.brivibex.msf_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.Typeface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.ByteBuffer;

import jp.brivibex.msf_lib.draw.ttgl.TTGLFontContext;
import jp.brivibex.msf_lib.io.AssetFileManagerN;
import jp.brivibex.msf_lib.io.ByteBufferInputStream;
import jp.brivibex.rpg.AppActivity;
import jp.brivibex.rpg.Engine;

/** Files from the unpacked expansion or the assets, and glyphs drawn for the engine. */
@RunWith(RobolectricTestRunner.class)
public class FilesAndGlyphsTest {
    private AppActivity m_activity;

    @Before
    public void startApp() throws Exception {
        // town.dat holds the ten bytes 0 to 9, which the stream test reads back in pieces.
        m_activity = Engine.start("town.dat", "0123456789").get();
    }

    private static String text(ByteBuffer buffer) {
        // Only bytes before the position count, and each read advances it, so this is everything
        // read so far.
        return new String(buffer.array(), 0, buffer.position());
    }

    @Test
    public void filesAreReadFromTheUnpackedExpansion() throws Exception {
        AssetFileManagerN files = new AssetFileManagerN(m_activity);
        try (InputStream in = files.openInputStream("data.bin")) {
            assertEquals("hello", new String(in.readAllBytes(), "UTF-8"));
        }

        ByteBufferInputStream stream = files.openByteBufferInputStream("town.dat");
        assertEquals(10, stream.length());
        ByteBuffer buffer = ByteBuffer.allocate(64);
        // Trace: read 3 takes "012", skip 2 passes "34", then a request for 60 gets only the 5
        // bytes left, "56789", because the file's length is 10.
        assertEquals(3, stream.read(buffer, 3));
        assertEquals(2, stream.skip(2));
        assertFalse(stream.eof());
        assertEquals(5, stream.read(buffer, 60));
        assertEquals("01256789", text(buffer));
        assertTrue(stream.eof());
        // Past the end of a file whose length is known, skip and read give 0 rather than -1.
        assertEquals(0, stream.skip(4));
        assertEquals(0, stream.read(buffer, 4));
        stream.close();
    }

    @Test
    public void withoutExpansionFilesComeFromTheAssetsAndReadEndsWithMinusOne() throws Exception {
        AssetFileManagerN.setExpansionFile(m_activity, false, "unused.obb");
        AssetFileManagerN files = new AssetFileManagerN(m_activity);
        byte[] expected;
        try (InputStream in = m_activity.getAssets().open("FOT-ROCKNROLLSTD-DB.ttf")) {
            expected = in.readAllBytes();
        }

        // The packed asset has no file descriptor, so its size is unknown and the end gives -1.
        ByteBufferInputStream stream = files.openByteBufferInputStream("FOT-ROCKNROLLSTD-DB.ttf");
        ByteBuffer buffer = ByteBuffer.allocate(expected.length + 10);
        int total = 0;
        int n;
        while ((n = stream.read(buffer, 70000)) > 0) total += n;
        assertEquals(expected.length, total);
        // flip limits the buffer to the bytes written, so the whole file is compared and the 10
        // spare bytes are not.
        assertEquals(ByteBuffer.wrap(expected), buffer.flip());
        assertTrue(stream.eof());
        assertEquals(-1, stream.length());
        // clear leaves room in the buffer, so the -1 comes from the end of the asset and not from
        // a full buffer.
        assertEquals(-1, stream.read(buffer.clear(), 1));
        stream.close();
    }

    private static boolean inked(TTGLFontContext font) {
        ByteBuffer pixels = font.getBuffer();
        // Absolute get leaves the buffer's position alone; any non-zero byte among the first width
        // times height bytes counts as ink.
        for (int i = 0; i < font.getBufferW() * font.getBufferH(); i++) {
            if (pixels.get(i) != 0) return true;
        }
        return false;
    }

    @Test
    public void glyphsAreDrawnIntoTheBufferWithThePaintsMetrics() {
        TTGLFontContext font = new TTGLFontContext(24, false, "FOT-ROCKNROLLSTD-DB.ttf");
        Paint paint = new Paint();
        paint.setTextSize(24);
        paint.setTypeface(Typeface.createFromAsset(m_activity.getAssets(), "FOT-ROCKNROLLSTD-DB.ttf"));
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Paint gives top as a negative offset above the baseline, so the ascent is its negation
        // and the height is bottom minus top.
        assertEquals(-metrics.top, font.getAscent());
        assertEquals(metrics.bottom, font.getDescent());
        assertEquals(metrics.bottom - metrics.top, font.getBufferH());
        assertTrue(font.getBufferW() >= font.getBufferH());

        font.writeChar('勇');
        assertEquals('勇', font.getCurrentChar());
        assertEquals(font.charWidth('勇'), font.getCurrentCharW());
        assertTrue(font.getCurrentCharW() > 0);
        assertTrue(inked(font));

        font.writeChar(' ');
        // A space has no ink, so writing it must also clear the previous glyph's pixels.
        assertFalse(inked(font));

        // With an empty font name the test asks only that bold draws and is at least as wide as
        // regular for the same letter.
        TTGLFontContext bold = new TTGLFontContext(24, true, "");
        bold.writeChar('W');
        assertTrue(inked(bold));
        assertTrue(bold.charWidth('W') >= new TTGLFontContext(24, false, "").charWidth('W'));
    }
}
