/*
 * Places one raw-resource video in the activity at a pixel rectangle and reports its end and its
 * removal to native code. addView and removeView change m_isOpen on the calling thread but post
 * the view work to the shared handler. m_isStart becomes true only when a posted add has run and
 * false only when a posted removal has run. addView refuses while either flag is set, and
 * removeView needs both, so a new add is accepted only after the previous removal has finished.
 * play and pause are posted, while isPlaying, onPause and onResume use the VideoView directly on
 * the calling thread.
 */
package jp.brivibex.app;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import jp.brivibex.bravekapoku.R;

// VideoViewの表示を行うクラス
// 重複して表示しないように
public class SimpleVideoPlayerView {

	private int m_nativePtr = 0;
	private View m_view;
	private boolean m_isOpen;
	private boolean m_isLoop;
	private boolean m_isStart;
	private boolean m_isPausePlaying;
	/**
	 * Playback position saved by onPause, in milliseconds.
	 */
	private int m_pausePosition;

    private static Activity s_activity;
    private static android.os.Handler s_handler;

	public SimpleVideoPlayerView(int nativePtr) {
		m_nativePtr = nativePtr;
		m_view = null;
		m_isOpen = false;
		m_isLoop = false;
		m_isStart = false;
		m_isPausePlaying = false;
	}

    public static void initialize(Activity activity) {
    	s_activity = activity;
    	s_handler = new android.os.Handler();
    }

	// VideoViewを張り付ける
    public void addView(final int x, final int y, final int w, final int h, final String filename) {
    	// Also refuses after removeView while its removal runnable is still pending, because
    	// m_isStart is still true then.
    	if (s_activity == null || m_isOpen || m_isStart) {
    		return;
    	}
    	m_isOpen = true;

		s_handler.post(new Runnable() {
			@Override
			public void run() {
				// removeView nulls m_view, so each add inflates a fresh layout.
				if (m_view == null) {
					m_view = s_activity.getLayoutInflater().inflate(R.layout.video_view, null);
				}
		        // VideoViewの位置変更
		        LinearLayout ll = (LinearLayout)m_view.findViewById(R.id.video_layer);
		        // Size and margins are raw pixels and assume the layer's parent in the layout is a
		        // RelativeLayout.
		        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)ll.getLayoutParams();
		        rp.width = w;
		        rp.height = h;
		        rp.leftMargin = x;
		        rp.topMargin = y;
				VideoView view = (VideoView)m_view.findViewById(R.id.video_play_view);
	            String fileName = "android.resource://" + s_activity.getPackageName() + "/raw/" + filename; 
	            view.setVideoURI(Uri.parse(fileName));
	            view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer arg0) {
						endedPlay();
					}
				});
	            view.setZOrderOnTop(true);
				s_activity.addContentView(m_view, new ViewGroup.LayoutParams(
		                LayoutParams.MATCH_PARENT,
		                LayoutParams.MATCH_PARENT));

				// Set only after the view is attached, so a removeView called before this runs
				// returns without removing.
				m_isStart = true;
			}
		});
    }

    private void endedPlay() {
    	VideoView view = getVideoView();
    	if (view != null) {
			// With looping, playback restarts from zero; otherwise native code is told once for
			// each completion.
			if (isLoop()) {
				view.seekTo(0);
				view.start();
			} else {
				nativeEndedPlay(m_nativePtr);
			}
    	}
    }

	// VideoViewを削除する
	public void removeView() {
		if (!m_isOpen || !m_isStart) {
			return;
		}

		// The view is captured and the fields are cleared at once, so later calls on this thread
		// already see the player as closed.
		final View view = m_view;
		m_view = null;
		m_isOpen = false;

		s_handler.post(new Runnable() {
			@Override
			public void run() {
				// Viewのクローズ処理
				if (view != null) {
					ViewGroup parent = (ViewGroup)(view.getParent());
					if (parent != null) {
						parent.removeView(view);
					}
				}

				m_isStart = false;
				// Native code is told only after the view is detached and m_isStart is cleared.
				nativeClosedView(m_nativePtr);
			}
		});
	}

	/**
	 * The loop flag is read when playback completes, so a change takes effect at the next end.
	 * Returns true even when no view exists.
	 */
	public boolean play(boolean isLoop) {
		m_isLoop = isLoop;

		s_handler.post(new Runnable() {
			@Override
			public void run() {
				VideoView view = getVideoView();
				if (view != null) {
					view.start();
				}
			}
		});

		return true;
	}

	public boolean pause() {
		s_handler.post(new Runnable() {
			@Override
			public void run() {
				VideoView view = getVideoView();
				if (view != null) {
					view.pause();
				}
			}
		});

		return true;
	}

	public boolean isPlaying() {
    	boolean ret = false;

		// Returns false when m_view is null, both before the posted add runs and right after
		// removeView.
		VideoView view = getVideoView();
		if (view != null) {
			ret = view.isPlaying();
		}

		return ret;
	}

	private boolean isLoop() {
		return m_isLoop;
	}

	public boolean isOpen() {
		return m_isOpen;
	}

	public boolean isStart() {
		return m_isStart;
	}

	/**
	 * Physical Back Button
	 */
    public boolean onBack() {
        boolean ret = false;
		// Returns true when open, meaning the back press was handled by closing the video.
		if (m_isOpen) {
			removeView();
            ret = true;
		}

		return ret;
    }

	public void onPause() {
		m_isPausePlaying = false;
		VideoView view = getVideoView();
		// The position is saved only while playing, so a video that was already paused stays
		// paused on resume.
		if (view != null && view.isPlaying()) {
			m_isPausePlaying = true;
			m_pausePosition = view.getCurrentPosition();
		}
	}

	public void onResume() {
		if (m_isPausePlaying) {
			m_isPausePlaying = false;
			VideoView view = getVideoView();
			if (view != null) {
				view.seekTo(m_pausePosition);
				view.start();
			}
		}
	}

	private VideoView getVideoView() {
		VideoView ret = null;
		if (m_view != null) {
			ret = (VideoView)m_view.findViewById(R.id.video_play_view);
		}
		return ret;
	}

	private static native boolean nativeClassInit();
	private native void nativeClosedView(int nativePtr);
	private native void nativeEndedPlay(int nativePtr);

	static {
		if (!nativeClassInit()) {
			throw new RuntimeException("SimpleVideoPlayerView#nativeClassInit failed");
		}
	}
}
