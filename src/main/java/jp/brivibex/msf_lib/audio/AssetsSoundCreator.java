/*
 * Opens sounds named by resource id plus a suffix, so id 42 with ".wav" gives "42.wav". The file
 * comes from the expansion directory that AssetFileManagerN reports, or else from the app's
 * assets. createMediaPlayer returns a prepared player for streaming, and loadPoolSound queues the
 * same file into a SoundPool. Both check isExpansionFile on every call, so the source can change
 * between calls.
 */
package jp.brivibex.msf_lib.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import jp.brivibex.msf_lib.io.AssetFileManagerN;

public class AssetsSoundCreator implements SoundCreator {
    private String m_suffix;

    public static final String DEFAULT_SUFFIX = ".wav";

    public AssetsSoundCreator() {
        this(DEFAULT_SUFFIX);
    }

    public AssetsSoundCreator(String suffix) {
        m_suffix = suffix;
    }

    @Override
    public MediaPlayer createMediaPlayer(Context c, int resId) {
        // This stays null on any failure, and a player created before the failure is released in
        // the catch, so callers get either a prepared player or null.
        MediaPlayer ret = null;
        try {
            if(AssetFileManagerN.isExpansionFile()) {
                File file = new File(AssetFileManagerN.getExpansionFilePath() + "/" + Integer.toString(resId) + m_suffix);                
                Log.w("", "createMediaPlayer : "+AssetFileManagerN.getExpansionFilePath() + "/" + Integer.toString(resId) + m_suffix);
                FileInputStream input = new FileInputStream(file);
                ret = new MediaPlayer();
                ret.reset();
                // The player keeps its own copy of the descriptor, so the stream is closed here.
                try {
                    ret.setDataSource(input.getFD());
                } finally {
                    input.close();
                }
                ret.prepare();
            } else {
                // Asset entries can sit inside the APK at an offset, so the start offset and
                // length from the descriptor go to setDataSource along with the descriptor.
                AssetFileDescriptor afd = c.getAssets().openFd(Integer.toString(resId) + m_suffix);
                ret = new MediaPlayer();
                ret.reset();
                try {
                    ret.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
                ret.prepare();
            }
        } catch (Throwable e) {
            if (ret != null) {
                ret.release();
                ret = null;
            }
        }
        return ret;
    }

    @Override
    public int loadPoolSound(SoundPool pool, Context c, int resId) {
        try {
            if(AssetFileManagerN.isExpansionFile()) {
                String path = AssetFileManagerN.getExpansionFilePath() + "/" + Integer.toString(resId) + m_suffix;
                Log.w("", "loadPoolSound : " + path);
                // Returns the SoundPool sample id; the pool's load listener reports completion
                // later.
                return pool.load(path, 0);
            } else {
                return pool.load(c.getAssets().openFd(Integer.toString(resId) + m_suffix), 0);
            }
            
        } catch (Throwable e) {
            throw new RuntimeException();
        }
    }
}
