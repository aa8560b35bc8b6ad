/*
 * Holds one process-wide SoundCreator, chosen at class load by the ASSETS constant; as set, it is
 * an AssetsSoundCreator with the ".wav" suffix.
 */
package jp.brivibex.msf_lib.audio;

final class SoundCreateFactory {
    private static final boolean ASSETS = true;
    private static SoundCreator  m_creator;

    static {
        m_creator = ASSETS ? new AssetsSoundCreator() : new ResSoundCreator();
    }

    public final static SoundCreator getCreator() {
        return m_creator;
    }
}
