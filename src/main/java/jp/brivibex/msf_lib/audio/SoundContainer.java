/*
 * Caches Sound objects in a growable array indexed by the low 16 bits of the resource id, loading
 * each on its first request. Ids listed as streaming at construction become StreamSound instances.
 * All other ids become samples in one lazily created SoundMemoryPool shared across the container.
 * releaseAllSounds drops everything including the pool, releasePoolSounds drops only pool samples
 * and the pool, and releaseSound(resId) acts only on streaming entries.
 */
package jp.brivibex.msf_lib.audio;

import android.content.Context;

public final class SoundContainer {
    private Context         m_context;
    private Sound[]         m_sounds = new Sound[16];
    private SoundMemoryPool m_poolSound;
    private int[]           m_streamSoundIdList;

    public SoundContainer(Context c, int[] streamSoundIdList) {
        m_context = c;
        if (streamSoundIdList != null) {
            // Copied so that later changes to the caller's array do not alter which ids stream.
            m_streamSoundIdList = new int[streamSoundIdList.length];
            System.arraycopy(streamSoundIdList, 0, m_streamSoundIdList, 0, streamSoundIdList.length);
        }
    }
    public Context getContext() {
        return m_context;
    }

    public Sound getSound(int resId) {
        try {
            load(resId);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }

        return m_sounds[getIndex(resId)];
    }

    public void load(int resId) throws Exception {
        int idx = getIndex(resId);

        // Already-loaded ids return at once, so repeated load calls cost little.
        if (idx >= m_sounds.length || m_sounds[idx] == null) {
            Sound sound;
            if(!isStreaming(resId)) {
                if(m_poolSound == null) m_poolSound = new SoundMemoryPool(m_context);
                sound = m_poolSound.loadSound(resId);
            } else {
                sound = new StreamSound(m_context, resId);
            }
            if (sound == null) {
                throw new Exception("load:" + resId);
            }
            if (m_sounds.length <= idx) {
                Sound[] temp;
                // Grows to double size, or to exactly idx + 1 if doubling is not enough: from 16
                // slots, idx 20 gives 32 and idx 40 gives 41.
                if (m_sounds.length * 2 < idx + 1) {
                    temp = new Sound[idx + 1];
                } else {
                    temp = new Sound[m_sounds.length * 2];
                }
                System.arraycopy(m_sounds, 0, temp, 0, m_sounds.length);
                m_sounds = temp;
            }
            m_sounds[idx] = sound;
        }
    }
    public boolean isCreated(int resId) {
        boolean ret;
        int idx = getIndex(resId);
        if (idx < m_sounds.length) {
            ret = m_sounds[idx] != null;
        } else {
            ret = false;
        }
        return ret;
    }

    public void releaseSound(int resId) {
        // Pool samples are left cached here and are freed only together with the whole pool.
        if (isCreated(resId)) {
            if(isStreaming(resId)) {
                int idx = getIndex(resId);
                m_sounds[idx].dispose();
                m_sounds[idx] = null;
            }
        }
    }

    public void releaseAllSounds() {
        for (int i = 0; i < m_sounds.length; i++) {
            if (m_sounds[i] != null) {
                m_sounds[i].dispose();
                m_sounds[i] = null;
            }
        }
        if(m_poolSound != null) {
            m_poolSound.dispose();
            m_poolSound = null;
        }
    }

    public void releasePoolSounds() {
        if(m_poolSound == null) return;
        for (int i = 0; i < m_sounds.length; i++) {
            if (m_sounds[i] != null && m_sounds[i] instanceof SoundMemoryPool.PoolSound) {
                m_sounds[i].dispose();
                m_sounds[i] = null;
            }
        }
        m_poolSound.dispose();
        m_poolSound = null;
    }

    private final static int getIndex(int resId) {
        // For example, 0x7f050012 maps to slot 0x12 = 18, and ids that share their low 16 bits
        // share a slot.
        return resId & 0xFFFF;
    }

    private boolean isStreaming(int resId) {
        boolean ret = false;
        if(m_streamSoundIdList != null) {
            for(int i=0; i<m_streamSoundIdList.length; i++) {
                // Linear scan that compares the full id, not the masked index.
                if(m_streamSoundIdList[i] == resId) return true;
            }
        }
        return ret;
    }
}
