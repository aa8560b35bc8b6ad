/*
 * Tests the sound player that the engine builds, SimpleSoundPlayerN, against Robolectric's
 * SoundPool and MediaPlayer shadows. Setup creates it through its non-public constructor with 3
 * and the array {201}, then loads 101 and 102 into the pool. In these tests 101 and 102 play
 * through the pool, checked by its recorded playbacks per path, and 201 plays through MediaPlayer,
 * checked by the state of every player shadow the create listener collects. The pool is reached by
 * reflection through private fields, so the helpers depend on those field names.
 */
package jp.brivibex.msf_lib.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.brivibex.msf_lib.io.AssetFileManagerN;
import jp.brivibex.rpg.AppActivity;
import jp.brivibex.rpg.Engine;

/**
 * The sound player that the engine creates. Robolectric's SoundPool and MediaPlayer play the
 * device: the test reports pool loads as finished and gives every media file three seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private AppActivity m_activity;
    private SimpleSoundPlayer m_player;
    /**
     * Copy-on-write because MediaPlayers are also created on the sound's own thread while the test
     * thread iterates this list.
     */
    private final List<ShadowMediaPlayer> m_media = new CopyOnWriteArrayList<ShadowMediaPlayer>();

    @Before
    public void startApp() throws Exception {
        m_activity = Engine.start("101.wav", "a", "102.wav", "b", "201.wav", "c").get();
        // Every media source reports 3000 ms and a preparation delay of 0, so a stream can be
        // prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> m_media.add(shadow));
        Constructor<SimpleSoundPlayerN> engineCreates =
                SimpleSoundPlayerN.class.getDeclaredConstructor(Context.class, int.class, int[].class);
        // The constructor is not public, so the test opens it by reflection.
        engineCreates.setAccessible(true);
        m_player = engineCreates.newInstance(m_activity, 3, new int[] {201});
        loadPooled(101);
        loadPooled(102);
    }

    private static String path(int resId) {
        // This must match the path the player passed to SoundPool.load exactly, or the shadow
        // rejects notifyPathLoaded.
        return AssetFileManagerN.getExpansionFilePath() + "/" + resId + ".wav";
    }

    /** The device's SoundPool that the player loads into, once it exists. */
    private SoundPool pool() throws Exception {
        SoundContainer container = Engine.field(m_player, SimpleSoundPlayer.class, "m_soundContainer");
        SoundMemoryPool memoryPool = Engine.field(container, SoundContainer.class, "m_poolSound");
        return memoryPool == null ? null : Engine.<SoundPool>field(memoryPool, SoundMemoryPool.class, "m_pool");
    }

    /** The engine loads on its own thread and waits; the device reports the load as done. */
    private void loadPooled(int resId) throws Exception {
        Thread engine = new Thread(() -> {
            try {
                m_player.load(resId);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        engine.start();
        // load blocks until the pool reports the load finished, so the test keeps reporting it.
        // Until the pool exists, or while the shadow has not yet been asked for this path, the
        // report is skipped or throws, and the loop retries every 5 ms.
        while (engine.isAlive()) {
            SoundPool pool = pool();
            try {
                if (pool != null) shadowOf(pool).notifyPathLoaded(path(resId), true);
            } catch (IllegalArgumentException notAskedForYet) {
            }
            engine.join(5);
        }
    }

    private ShadowSoundPool.Playback lastPlayback(int resId) throws Exception {
        List<ShadowSoundPool.Playback> plays = shadowOf(pool()).getPathPlaybacks(path(resId));
        // null when the sound has not played since the last clearPlayed.
        return plays.isEmpty() ? null : plays.get(plays.size() - 1);
    }

    @Test
    public void pooledSoundsPlayOnTheirPortsLoopingOrNotAndOnlyLoopsResume() throws Exception {
        m_player.playSound(0, 101, true, 0, 0);
        m_player.playSound(1, 102, false, 0, 0);
        // -1 is SoundPool's loop-forever count and 0 plays once.
        assertEquals(-1, lastPlayback(101).loop);
        assertEquals(0, lastPlayback(102).loop);

        shadowOf(pool()).clearPlayed();
        m_player.changePlayingSound(0, 101, true, 0, 0);
        // Changing port 0 to the sound and settings it already plays starts no new playback.
        assertNull(lastPlayback(101));

        m_player.suspendSound();
        m_player.resumeSound();
        // Resume replays only what loops: 101 starts again with loop -1, while 102, played once,
        // does not.
        assertEquals(-1, lastPlayback(101).loop);
        assertNull(lastPlayback(102));

        shadowOf(pool()).clearPlayed();
        m_player.stopSound(0);
        // A stopped port is not resumed, even though its sound looped.
        m_player.resumeSound();
        assertNull(lastPlayback(101));
    }

    @Test
    public void volumeIsClampedAndSilentRingerMutesAndRestores() throws Exception {
        // Volume is clamped to 0..1: 1.5 plays at 1.0 and -2 at 0.
        m_player.setSoundVolume(0, 1.5f);
        m_player.playSound(0, 101, false, 0, 0);
        assertEquals(1.0f, lastPlayback(101).leftVolume, 0f);
        m_player.setSoundVolume(0, -2f);
        m_player.playSound(0, 101, false, 0, 0);
        assertEquals(0f, lastPlayback(101).leftVolume, 0f);

        AudioManager audio = (AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE);
        m_player.setSoundVolume(1, 0.5f);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // The ringer mode is read here, so it takes effect only after this call; silent plays the
        // port at 0 and normal restores its 0.5.
        m_player.updateFrameSilentVolume();
        m_player.playSound(1, 102, false, 0, 0);
        assertEquals(0f, lastPlayback(102).leftVolume, 0f);

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        m_player.updateFrameSilentVolume();
        m_player.playSound(1, 102, false, 0, 0);
        assertEquals(0.5f, lastPlayback(102).leftVolume, 0f);
    }

    private boolean streamPlaying() {
        for (ShadowMediaPlayer media : m_media) {
            if (media.getState() == ShadowMediaPlayer.State.STARTED) return true;
        }
        return false;
    }

    @Test
    public void streamedSoundPlaysThroughMediaPlayersAndReleaseFreesAll() throws Exception {
        m_player.setSoundVolume(2, 0.25f);
        m_player.playSound(2, 201, true, 0, 0);
        // Waits up to 5 seconds (500 × 10 ms) for a player made on the sound's own thread to reach
        // STARTED.
        for (int i = 0; i < 500 && !streamPlaying(); i++) Thread.sleep(10);
        assertTrue(streamPlaying());
        for (ShadowMediaPlayer media : m_media) {
            // Players already released are in END, so only live ones have their volume checked.
            if (media.getState() != ShadowMediaPlayer.State.END) assertEquals(0.25f, media.getLeftVolume(), 0f);
        }

        m_player.stopSound(2);
        assertTrue(!streamPlaying());

        m_player.playSound(2, 201, false, 0, 0);
        m_player.releaseSound();
        // releaseSound must end every player ever created, including the one for the second play,
        // and drop the pool, so pool() gives null.
        for (ShadowMediaPlayer media : m_media) assertEquals(ShadowMediaPlayer.State.END, media.getState());
        assertNull(pool());
    }

    @Test
    public void streamStoppedWhileItsPlayerIsBeingMadeStaysStopped() throws Exception {
        // The listener slows only players made off the test thread, so the stop below lands while
        // the sound's own thread is still making one.
        Thread engine = Thread.currentThread();
        CountDownLatch making = new CountDownLatch(1);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            m_media.add(shadow);
            if (Thread.currentThread() == engine) return;
            making.countDown(); // the sound's own thread is making a player: slow it down
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        });
        m_player.playSound(2, 201, false, 0, 0);
        assertTrue(making.await(5, TimeUnit.SECONDS));

        m_player.stopSound(2);
        // After the 200 ms delay the new player exists, yet the earlier stop must keep it from
        // starting.
        Thread.sleep(500);
        assertFalse(streamPlaying());
    }
}
