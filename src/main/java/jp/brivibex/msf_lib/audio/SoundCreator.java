/*
 * Opens a sound by id, either as a MediaPlayer or as a SoundPool sample.
 */
package jp.brivibex.msf_lib.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.SoundPool;

interface SoundCreator {
    public MediaPlayer createMediaPlayer(Context c, int resId);

    public int loadPoolSound(SoundPool pool, Context c, int resId);
}
