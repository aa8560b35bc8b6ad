/*
 * Plays sounds on numbered ports, each port being one SoundPlayer from the SoundManager, and
 * fetches or loads sounds on demand through the SoundContainer. For each port it records the id,
 * loop flag and millisecond range of the last request, using -1 as the id of an idle port.
 * stopSound clears that record, suspendSound stops the players but keeps it, and resumeSound
 * replays only the looping entries. The ringer mode drives a silent flag that every player applies
 * as zero volume, and updateFrameSilentVolume rechecks it whenever it is called.
 */
package jp.brivibex.msf_lib.audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * シンプルなサウンドプレーヤ
 *
 */
public class SimpleSoundPlayer {
    private SoundManager   m_soundManager;
    private SoundContainer m_soundContainer;
    /**
     * Indexed by port, so all four lists have countPlayers entries, and a port outside 0..count-1
     * throws ArrayIndexOutOfBoundsException in every method that takes a port.
     */
    private int[]          m_playedSoundIdList;
    private boolean[]      m_playedSoundLoopList;
    private int[]          m_playedSoundBegMsecList;
    private int[]          m_playedSoundEndMsecList;
    /**
     * Last ringer-derived silent state, which updateFrameSilentVolume compares against to detect
     * changes.
     */
    private boolean        m_isSilent = false;
    public SimpleSoundPlayer(SoundManager soundManager, SoundContainer container) {
        m_soundManager = soundManager;
        m_soundContainer = container;

        m_playedSoundIdList = new int[m_soundManager.countPlayers()];
        m_playedSoundLoopList = new boolean[m_soundManager.countPlayers()];
        m_playedSoundBegMsecList = new int[m_soundManager.countPlayers()];
        m_playedSoundEndMsecList = new int[m_soundManager.countPlayers()];

        for (int i = 0; i < m_playedSoundIdList.length; i++) {
            m_playedSoundIdList[i] = -1;
        }
        for (int i = 0; i < m_playedSoundBegMsecList.length; i++) {
            m_playedSoundBegMsecList[i] = 0;
        }
        for (int i = 0; i < m_playedSoundEndMsecList.length; i++) {
            m_playedSoundEndMsecList[i] = 0;
        }

        m_isSilent = isSilentMode();
        setSilent(m_isSilent);
    }

    final public Sound getSound(int resId) {
        return m_soundContainer.getSound(resId);
    }

    final public void playSound(int port, int resId, boolean isLoop, int begMsec, int endMsec) {
        // Stopping first halts the port's old sound and clears its record before the new one is
        // recorded and started. getSound loads the sound if needed and wraps a load failure in a
        // RuntimeException.
        stopSound(port);
        m_playedSoundIdList[port] = resId;
        m_playedSoundLoopList[port] = isLoop;
        m_playedSoundBegMsecList[port] = begMsec;
        m_playedSoundEndMsecList[port] = endMsec;

        SoundPlayer player = m_soundManager.getPlayer(port);
        Sound soundIns = getSound(resId);
        player.setSound(soundIns);
        LoopInfo loopInfo = new LoopInfo();
        loopInfo.set(isLoop, begMsec, endMsec);
        player.play(loopInfo);
    }

    final public void changePlayingSound(int port, int resId, boolean isLoop, int begMsec, int endMsec) {
        // 同じループサウンドが再生中の場合のみ再生し直さない
        if (m_playedSoundIdList[port] != resId || !m_playedSoundLoopList[port] || m_playedSoundBegMsecList[port] != begMsec || m_playedSoundEndMsecList[port] != endMsec || !isLoop) {
            playSound(port, resId, isLoop, begMsec, endMsec);
        }
    }

    final public void stopSound(int port) {
        m_soundManager.getPlayer(port).stop();
        m_playedSoundIdList[port] = -1;
        m_playedSoundLoopList[port] = false;
        m_playedSoundBegMsecList[port] = 0;
        m_playedSoundEndMsecList[port] = 0;
    }

    final public void stopSound() {
        final int nPort = m_soundManager.countPlayers();
        for (int i = 0; i < nPort; i++) {
            stopSound(i);
        }
    }

    final public void suspendSound() {
        SoundManager mng = m_soundManager;
        final int nPort = mng.countPlayers();
        for (int i = 0; i < nPort; i++) {
            mng.getPlayer(i).stop();
        }
    }
    final public void resumeSound() {
        SoundManager mng = m_soundManager;
        final int nPort = mng.countPlayers();
        for (int i = 0; i < nPort; i++) {
            // Only looping entries are replayed; a one-shot record stays set, but its sound is not
            // restarted.
            if (m_playedSoundIdList[i] != -1 && m_playedSoundLoopList[i]) {
                playSound(i, m_playedSoundIdList[i], m_playedSoundLoopList[i], m_playedSoundBegMsecList[i], m_playedSoundEndMsecList[i]);
            }
        }
    }
    final public void setSoundVolume(float vol) {
        SoundManager mng = m_soundManager;
        final int nPort = mng.countPlayers();
        for (int i = 0; i < nPort; i++) {
            setSoundVolume(i, vol);
        }
    }
    final public void setSoundVolume(int port, float vol) {
        m_soundManager.getPlayer(port).setVolume(vol);
    }
    final public void releaseSound() {
        m_soundContainer.releaseAllSounds();
    }
    final public void load(int resId) throws Exception {
        m_soundContainer.load(resId);
    }

    // 全ロード済みのサウンドを解放
    final public void unloadAllSound() {
        releaseSound();
    }
    public void setSilent(boolean isSilent) {
        SoundManager mng = m_soundManager;
        final int nPort = mng.countPlayers();
        for (int i = 0; i < nPort; i++) {
            mng.getPlayer(i).setSilent(isSilent);
        }
    }
    final public boolean isSilentMode() {
        AudioManager audioManager = (AudioManager)m_soundContainer.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Any mode other than normal, such as silent or vibrate, counts as silent, and a null
        // service counts as not silent.
        return audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }
    /**
     * Players are touched only when the ringer-derived state differs from the last recorded one,
     * so frequent calls cost little.
     */
    final public void updateFrameSilentVolume() {
        boolean isSilent = isSilentMode();
        if (m_isSilent != isSilent) {
            setSilent(isSilent);
        }
        m_isSilent = isSilent;
    }
}
