/*
 * Plays one Sound at a time and dispatches by type: a StreamSound is driven directly, while a pool
 * sample is started through its SoundPool and tracked by the returned stream id. The requested
 * volume is kept apart from the silent flag, so silencing outputs zero and unsilencing restores
 * the stored level.
 */
package jp.brivibex.msf_lib.audio;

public class SoundPlayer {
    private float m_volume     = 1.0f;
    /**
     * Zero means no pool stream is tracked, and stop and setVolume then skip the pool.
     */
    private int   m_poolStreamId;
    private Sound m_sound;
    private boolean m_isSilent = false;
    public void setSound(Sound sound) {
        // The previous sound is stopped while m_sound still refers to it, and the stored volume is
        // then reapplied to the new one.
        stop();
        m_sound = sound;
        setVolume(m_volume);
    }
    public void play(LoopInfo loopInfo) {
        if (m_sound != null) {
            float volume = m_volume;
            if(m_isSilent) {
                volume = 0;
            }
            setVolume(m_volume);
            if (m_sound instanceof StreamSound) {
                ((StreamSound)m_sound).start(loopInfo);
            } else if (m_sound instanceof SoundMemoryPool.PoolSound) {
                SoundMemoryPool.PoolSound p = (SoundMemoryPool.PoolSound)m_sound;
                // A loop count of -1 loops forever, and the returned stream id is what stop and
                // setVolume use later, so a stream still playing on this port is stopped first.
                stop();
                m_poolStreamId = p.m_pool.play(p.m_soundId, volume, volume, 0, loopInfo.m_isLoop ? -1 : 0, 1.0f);
            }
        }
    }
    public void stop() {
        if (m_sound != null) {
            if (m_sound instanceof StreamSound) {
                ((StreamSound)m_sound).stop();
            } else if (m_sound instanceof SoundMemoryPool.PoolSound) {
                if (m_poolStreamId != 0) {
                    ((SoundMemoryPool.PoolSound)m_sound).m_pool.stop(m_poolStreamId);
                    m_poolStreamId = 0;
                }
            }
        }
    }
    public void setVolume(float volume) {
        // Clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.
        if (volume < 0) {
            volume = 0;
        } else if (1.0f < volume) {
            volume = 1.0f;
        }
        m_volume = volume;
        float vol = m_volume;
        if(m_isSilent) {
            vol = 0;
        }
        if (m_sound != null) {
            if (m_sound instanceof StreamSound) {
                ((StreamSound)m_sound).setVolume(vol);
            } else if (m_sound instanceof SoundMemoryPool.PoolSound) {
                if (m_poolStreamId != 0) {
                    ((SoundMemoryPool.PoolSound)m_sound).m_pool.setVolume(m_poolStreamId, vol, vol);
                }
            }
        }
    }
    public float getVolume() {
        return m_volume;
    }

    public void setSilent(boolean isSilent) {
        boolean oldSilent = m_isSilent;
        m_isSilent = isSilent;
        // Volume is reapplied only on a change, through setVolume, which zeroes the output while
        // silent.
        if(oldSilent != isSilent) {
            setVolume(m_volume);
        }
    }
}
