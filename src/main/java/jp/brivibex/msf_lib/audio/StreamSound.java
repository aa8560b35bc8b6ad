/*
 * Plays one audio resource through two MediaPlayer instances, with a background worker thread that
 * loops between a begin and an end position. start stores the clamped loop range and raises
 * m_start. The worker then restarts playback from 0, and on each later pass advances an estimated
 * position from wall-clock time and sleeps until the end point. When that point passes, the worker
 * either exits or switches to the other player seeked into the loop. The player array, target
 * index, times and flags are shared between caller and worker under m_lock.
 */
package jp.brivibex.msf_lib.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class StreamSound implements Sound
{
	// 音源
	private interface Source
	{
		public MediaPlayer create();
	}

	private static class SourceId implements Source
	{
		public Context m_context;
		public int     m_resId;

		public SourceId(Context c, int resId)
		{
			m_context = c;
			m_resId = resId;
		}

		public MediaPlayer create()
		{
			return SoundCreateFactory.getCreator().createMediaPlayer(m_context, m_resId);
		}
	}

	// データ
	private       float        m_volume;
	/**
	 * Wall-clock time in ms of the worker's last position update; the gap from it to now is added
	 * to m_mpTime.
	 */
	private       long         m_thisTime;
	/**
	 * Playback position in ms, estimated from elapsed wall-clock time rather than read from the
	 * player.
	 */
	private       long         m_mpTime;
	private       Thread       m_thread;
	private       Source       m_source;
	private       LoopInfo     m_loopInfo;
	private final int          MEDIA_PLAYER_NUM = 2;
	private       int          m_targetPlayer;
	/**
	 * Two player slots: m_targetPlayer indexes the one playing, and the other is rebuilt ready for
	 * the next loop jump.
	 */
	private       MediaPlayer [] m_player;
	/**
	 * Set by start to ask the worker to restart playback from position 0 on its next pass.
	 */
	private       boolean      m_start;
	private       Object       m_lock;

	// 初期化
	public StreamSound(Context c, int resId) throws Exception
	{
		m_volume   = 1.0f;
		m_thread = null;
		m_thisTime = 0;
		m_mpTime   = 0;
		m_source   = new SourceId(c, resId);
		m_loopInfo = new LoopInfo();

		m_targetPlayer = 0;
		m_player   = new MediaPlayer[MEDIA_PLAYER_NUM];

		m_start = true;
		m_lock     = new Object();

		// m_player was just allocated, so this only fills each slot with a prepared player; a slot
		// still null afterwards makes the constructor throw.
		createMediaPlayer();

		if (null == m_player)
		{
			throw new Exception("StreamSound#initialize:MediaPlayer creation failed");
		}

		for(int i = 0; i < MEDIA_PLAYER_NUM; i++)
		{
			if (null == m_player[i])
			{
				throw new Exception("StreamSound#initialize:MediaPlayer creation failed");
			}
		}
	}

	// 破棄
	public void dispose()
	{
		stop();
		m_source = null;
		m_lock     = null;
	}

	// [override]
	// 再生。 loopInfo に合わせて自動的にループする。
	public void start(final LoopInfo loopInfo)
	{
		// stop releases and nulls every slot, so a start after stop rebuilds both players here.
		if(m_player==null || m_player[m_targetPlayer]==null)
		{
			createMediaPlayer();
		}

		synchronized(m_lock)
		{
			// An end at or before the begin means play to the end, and any end is then clamped to
			// the duration; e.g. begin 1000, end 0, duration 8000 gives 8000.
			int loopEnd = loopInfo.m_endMsec;
			if(loopEnd<=loopInfo.m_begMsec)
			{
				loopEnd = m_player[m_targetPlayer].getDuration();
			}
			if(m_player[m_targetPlayer].getDuration() < loopEnd)
			{
				loopEnd = m_player[m_targetPlayer].getDuration();
			}

			m_loopInfo.set(
					loopInfo.m_isLoop,
					loopInfo.m_begMsec,
					loopEnd
					);
			// Players made by createMediaPlayer have no volume applied yet, so the stored volume
			// is pushed to them here.
			resetVolume();
			m_start = true;
		}

		// An existing worker is reused; it picks up m_start when its current sleep ends.
		if(null==m_thread)
		{
			m_thread = (new Thread()
			{
				@Override
				public void run()
				{
					long sleepTime = 0;
					while(true)
					{
						// Checked here and again inside the lock because stop can clear the thread
						// or the players while the worker sleeps.
						if(m_thread==null || m_player==null || m_player[m_targetPlayer]==null)
						{
							// スレッド破棄された
							break;
						}
						synchronized(m_lock)
						{
							if(m_thread==null || m_player==null || m_player[m_targetPlayer]==null)
							{
								break;
							}

							if(!m_start)
							{
								long thatTime = System.currentTimeMillis();
								// A negative gap, from the clock being set back, counts as zero so
								// the estimated position never moves backwards.
								long thisTime = thatTime - m_thisTime;
									 if(thisTime < 0) { thisTime = 0; }
								m_thisTime = thatTime;

								m_mpTime = m_mpTime + thisTime;

								if(m_player[m_targetPlayer].isPlaying())
								{
									sleepTime = m_loopInfo.m_endMsec - m_mpTime;
								}
								else
								{
									// A player that is no longer playing counts as having reached
									// the end, so the jump or exit happens at once.
									sleepTime = 0;
								}

								if(0 >= sleepTime)
								{
									if(!m_loopInfo.m_isLoop)
									{
										// The worker is gone, so the next start makes a new one.
										m_thread = null;
										break;
									}
									int oldTarget = m_targetPlayer;
									changeTargetplayer();
									int nextTarget = getNextTargetPlayer();
									// The overshoot past the end carries into the loop: begin
									// 1000, end 5000 and estimated position 5020 seek to 1020.
									int seekMsec = (int)(m_loopInfo.m_begMsec + (m_mpTime - m_loopInfo.m_endMsec));
									m_player[m_targetPlayer].seekTo(seekMsec);
									m_mpTime = seekMsec;
									m_thisTime = System.currentTimeMillis();
									m_player[m_targetPlayer].start();
									sleepTime = m_loopInfo.m_endMsec - m_mpTime;
									// With two slots the slot after the new target is the old
									// target, so this releases and replaces the player that was
									// just playing.
									setPlayerLoopPoint(nextTarget);

									if(m_player[oldTarget].isPlaying())
									{
										//止める
										m_player[oldTarget].stop();
										//元のPlayerを最初に戻しておく
										try
										{
											m_player[oldTarget].prepare();
										}
										catch (IllegalStateException e)
										{
											e.printStackTrace();
										}
										catch (IOException e)
										{
											e.printStackTrace();
										}
									}
								}
							}
							else
							{
								// On restart the position resets to 0 and the current slot is
								// rebuilt before seeking, so playback begins from a freshly
								// prepared player.
								m_start = false;
								int nextTarget = getNextTargetPlayer();

								m_mpTime = 0;
								m_thisTime = System.currentTimeMillis();
								setPlayerLoopPoint(m_targetPlayer);
								m_player[m_targetPlayer].seekTo(0);
								m_player[m_targetPlayer].start();
								// The position is 0, so the time until the loop end equals the end
								// value itself.
								sleepTime = m_loopInfo.m_endMsec;

								setPlayerLoopPoint(nextTarget);
							}
						}
						try
						{
							// An interrupt from stop ends the sleep and with it the thread.
							Thread.sleep(sleepTime);
						}
						catch (InterruptedException e)
						{
							break;
						}
					}
				}
			});
			m_thread.start();
		}
	}

	// [override]
	// 停止。
	public void stop()
	{
		// A running worker empties a player slot while it rebuilds it, so a worker alone is reason
		// enough to take the lock and stop it.
		if(m_thread!=null || ((m_player!=null) && (m_player[m_targetPlayer]!=null)))
		{
			synchronized(m_lock)
			{
				if(m_thread!=null)
				{
					// Interrupting wakes the worker from its sleep, and clearing the field makes
					// its checks exit and lets the next start create a new worker.
					m_thread.interrupt();
					m_thread = null;
				}
				if((m_player!=null) && (m_player[m_targetPlayer]!=null) && m_player[m_targetPlayer].isPlaying())
				{
					m_player[m_targetPlayer].stop();
				}

				for(int i = 0; i < MEDIA_PLAYER_NUM; i++)
				{
					if(m_player[i] != null)
					{
						m_player[i].release();
						m_player[i] = null;
					}
				}
			}
		}
		// Done outside the lock so the position resets even when nothing was running.
		m_thisTime = 0;
		m_mpTime   = 0;
	}

	// 音量設定
	public void setVolume(float vol)
	{
		m_volume = vol;
		resetVolume();
	}

	/**
	 * Replaces every slot with a new player. Calling stop and then prepare leaves each player in
	 * the prepared state that MediaPlayer needs before seekTo and start. Prepare failures are only
	 * printed.
	 */
	private void createMediaPlayer()
	{
		//既存のものがある場合は破棄
		if(m_player != null)
		{
			for(int i = 0; i < MEDIA_PLAYER_NUM; i++)
			{
				if(m_player[i] != null)
				{
					m_player[i].release();
					m_player[i] = null;
				}
			}
		}
		else
		{
			m_player = new MediaPlayer[MEDIA_PLAYER_NUM];
		}

		//作成
		for(int i = 0; i < MEDIA_PLAYER_NUM; i++)
		{
			m_player[i] = m_source.create();
			m_player[i].setAudioStreamType(AudioManager.STREAM_MUSIC);
			m_player[i].stop();
			try
			{
				m_player[i].prepare();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	private final void resetVolume()
	{
		if(m_player != null)
		{
			for(int i = 0; i < MEDIA_PLAYER_NUM; i++)
			{
				if(m_player[i] != null)
					m_player[i].setVolume(m_volume, m_volume);
			}
		}
		else
		{
			//音源が初期化されていないのでスルー
		}
	}

	/**
	 * Advances the playing slot cyclically, from 0 to 1 and back to 0.
	 */
	private void changeTargetplayer()
	{
		m_targetPlayer++;
		if(m_targetPlayer >= MEDIA_PLAYER_NUM)
		{
			m_targetPlayer = 0;
		}
	}

	/**
	 * Releases the player in the slot and puts a new prepared one there at the stored volume,
	 * which returns that slot to the start of the sound.
	 */
	private void setPlayerLoopPoint(int target)
	{
		if(m_player[target].isPlaying())
		{
			m_player[target].stop();
		}
		m_player[target].release();
		m_player[target] = null;
		m_player[target] = m_source.create();
		m_player[target].setAudioStreamType(AudioManager.STREAM_MUSIC);
		m_player[target].stop();
		try
		{
			m_player[target].prepare();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		m_player[target].setVolume(m_volume, m_volume);
	}

	/**
	 * Index of the slot after the current one, wrapping at MEDIA_PLAYER_NUM, without changing
	 * m_targetPlayer.
	 */
	private int getNextTargetPlayer()
	{
		int ret = m_targetPlayer;
		ret++;
		if(ret >= MEDIA_PLAYER_NUM)
		{
			ret = 0;
		}

		return ret;
	}
}
