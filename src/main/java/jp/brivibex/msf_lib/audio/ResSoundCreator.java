/*
 * Loads sounds from packaged raw resources by id, through MediaPlayer.create for streaming and
 * SoundPool.load for pooled samples.
 */
package jp.brivibex.msf_lib.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;

class ResSoundCreator implements SoundCreator {
    @Override
    public MediaPlayer createMediaPlayer(Context c, int resId) {
        return MediaPlayer.create(c, resId);
    }

    @Override
    public int loadPoolSound(SoundPool pool, Context c, int resId) {
        return pool.load(c, resId, 0);
    }
}
