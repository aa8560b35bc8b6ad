/*
 * Loads samples synchronously into one SoundPool. loadSound starts an asynchronous load and polls
 * a flag that onLoadComplete sets, then returns a PoolSound holding the pool and the sample id.
 */
package jp.brivibex.msf_lib.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundMemoryPool implements SoundPool.OnLoadCompleteListener {
    /**
     * Maximum number of simultaneous streams in the pool.
     */
    public static final int MAX_PORT = 3;
    private SoundPool       m_pool;
    // Written by the load callback's thread and read by the waiting one.
    private volatile boolean m_loaded;
    private volatile int     m_loadStatus;
    private Context         m_context;
    static class PoolSound implements Sound {
        public SoundPool m_pool;
        public int       m_soundId;
        @Override
        public void dispose() {
            // Only drops the pool reference; the sample stays in the SoundPool until
            // SoundMemoryPool.dispose releases it.
            m_pool = null;
        }
    }
    public SoundMemoryPool(Context c) {
        m_context = c;
        m_pool = new SoundPool(MAX_PORT, AudioManager.STREAM_MUSIC, 0);
        m_pool.setOnLoadCompleteListener(this);
    }
    public Sound loadSound(int resId) {
        // Locking on the pool stops concurrent loads from resetting each other's flags mid-wait.
        synchronized (m_pool) {
            m_loaded = false;
            m_loadStatus = 0;
            int id = SoundCreateFactory.getCreator().loadPoolSound(m_pool, m_context, resId);
            PoolSound ret = new PoolSound();
            ret.m_pool = m_pool;
            ret.m_soundId = id;
            // ロード完了まで待機
            while (!m_loaded) {
                try {
                    Thread.sleep(1);
                } catch (Throwable e) {
                }
            }
            // SoundPool reports 0 for success, so any other status fails the load.
            if (m_loadStatus != 0)
                throw new RuntimeException("SoundMemoryPool#loadSound:failed");
            return ret;
        }
    }
    public void dispose() {
        if (m_pool != null) {
            m_pool.release();
        }
        m_pool = null;
        m_context = null;
    }
    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // The status is written before the flag, so the waiter sees it once m_loaded turns true.
        m_loadStatus = status;
        m_loaded = true;
    }
}
