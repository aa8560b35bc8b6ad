/*
 * Subclass whose static initializer runs native nativeClassInit and fails class loading with a
 * RuntimeException if that returns false. Its private constructor builds a SoundManager with
 * numPorts players and a SoundContainer.
 */
package jp.brivibex.msf_lib.audio;

import android.content.Context;

/**
 * SimpleSoundPlayer のC++実装
 *
 */
public class SimpleSoundPlayerN extends SimpleSoundPlayer {
    static {
        if (!nativeClassInit())
            throw new RuntimeException("SimpleSoundPlayerN#nativeClassInit failed");
    }

    private static native boolean nativeClassInit();

    private SimpleSoundPlayerN(Context context, int numPorts, int[] streamSoundIdList) {
        super(new SoundManager(numPorts), new SoundContainer(context, streamSoundIdList));
    }
}
