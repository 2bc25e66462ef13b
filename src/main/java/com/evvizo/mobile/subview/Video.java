package com.evvizo.mobile.subview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.model.engagement.EvvizoEngagement;
import com.evvizo.jingitcore.model.engagement.VideoMetadata;
import com.evvizo.jingitcore.model.engagement.VideoStep;
import com.evvizo.mobile.R;

import java.io.IOException;
import java.util.List;
import java.util.Timer;

/**
 * Plays the video of an engagement's video step. Playing it to the end returns RESULT_OK, which
 * moves the engagement on; leaving it (back, or a video that cannot be loaded) returns
 * RESULT_CANCELED, which ends the engagement.
 */
public class Video extends Activity {

	private static final String LOGTAG = Video.class.getSimpleName();

	/** Milliseconds the controls stay up after the last touch while the video plays. */
	private static final long CONTROLS_HIDE_DELAY = 3000;

	MediaPlayer vidPlayer;
	ProgressBar progress;
	ControlsManager controlsManager;

	/** Set by the user's pause, so buffering does not start the video again. */
	boolean isPaused = false;
	/** Set once by CompletionListener, so the result is set and the screen finished once. */
	boolean completionCalled = false;
	/** Cleared while a seek is in flight, so the bar is not set back to the old position. */
	boolean allowSeekBarUpdates = true;
	float currentPlayBackTime = 0;

	final Handler handler = new Handler();
	final Runnable runnable = new ProgressUpdateRunnable(this);

	/**
	 * The surface comes and goes with the window; the player keeps its place meanwhile. It is
	 * removed before the player is released, so no surface event reaches a released player.
	 */
	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			vidPlayer.setDisplay(holder);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			vidPlayer.setDisplay(null);
		}
	};

	/** The player can start, pause and seek only once it is prepared. */
	private boolean prepared = false;
	private Button playPauseButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.video);

		EvvizoEngagement engagement = (EvvizoEngagement) getIntent().getSerializableExtra("engagement");
		VideoStep step = (VideoStep) getIntent().getSerializableExtra("step");

		SurfaceView surface = (SurfaceView) findViewById(R.id.video_surface);
		View controls = findViewById(R.id.video_controls);
		progress = (ProgressBar) findViewById(R.id.video_progress);
		playPauseButton = (Button) findViewById(R.id.video_play_pause);
		if (engagement != null) {
			((TextView) findViewById(R.id.video_title)).setText(engagement.getBrand());
		}

		controlsManager = new ControlsManager(this, controls);
		surface.setOnClickListener(new PlayerScreenTouchListener(this));
		controls.setOnClickListener(new ControlsScreenTouchListener(this));
		playPauseButton.setOnClickListener(new PlayPauseClickListener(this));
		findViewById(R.id.video_seek_back).setOnClickListener(new SeekBackClickListener(this));
		findViewById(R.id.video_seek_forward).setOnClickListener(new SeekForwardClickListener(this));

		vidPlayer = new MediaPlayer();
		vidPlayer.setOnBufferingUpdateListener(new BufferingUpdateListener(this, vidPlayer));
		vidPlayer.setOnCompletionListener(new CompletionListener(this));
		vidPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				if (!isPaused) {
					startPlayer();
				}
			}
		});
		// Without this listener an error would reach CompletionListener and count as watched.
		vidPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				CrashlyticsHelper.log(Log.ERROR, LOGTAG, "The video failed to play: " + what + ", " + extra);
				setResult(RESULT_CANCELED);
				finish();
				return true;
			}
		});
		vidPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				allowSeekBarUpdates = true;
			}
		});
		surface.getHolder().addCallback(surfaceCallback);

		String url = (step != null) ? videoUrl(step, getResources().getDisplayMetrics().widthPixels) : null;
		try {
			if (url == null) {
				throw new IOException("The video step has no video file");
			}
			CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Playing " + url);
			vidPlayer.setDataSource(url);
			vidPlayer.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			CrashlyticsHelper.log(Log.ERROR, LOGTAG, "The video could not be loaded.", e);
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * The step's host URL followed by the path of the file whose width best fits the screen: the
	 * narrowest one at least as wide as the screen, else the widest one. Null without files.
	 */
	private static String videoUrl(VideoStep step, int screenWidth) {
		List<VideoMetadata> files = step.getVideoFileInfos();
		if (files == null || files.isEmpty()) {
			return null;
		}
		VideoMetadata best = null;
		for (VideoMetadata file : files) {
			if (best == null) {
				best = file;
			} else if (best.getWidth() < screenWidth) {
				if (file.getWidth() > best.getWidth()) {
					best = file;
				}
			} else if (file.getWidth() >= screenWidth && file.getWidth() < best.getWidth()) {
				best = file;
			}
		}
		String host = step.getHostUrl();
		return (host != null ? host : "") + best.getUrl();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A video that was not prepared when the screen paused starts once it is prepared.
		if (!prepared) {
			isPaused = false;
		}
		handler.post(runnable);
	}

	@Override
	protected void onPause() {
		// Leaving the screen pauses the video; the user starts it again from the controls.
		if (!prepared || vidPlayer.isPlaying()) {
			pausePlayer();
		}
		handler.removeCallbacks(runnable);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(runnable);
		controlsManager.timer.cancel();
		((SurfaceView) findViewById(R.id.video_surface)).getHolder().removeCallback(surfaceCallback);
		vidPlayer.release();
		super.onDestroy();
	}

	final void startPlayer() {
		isPaused = false;
		if (prepared) {
			vidPlayer.start();
			playPauseButton.setText(R.string.video_pause);
			controlsManager.rescheduleHideTimer();
		}
	}

	final void pausePlayer() {
		isPaused = true;
		if (prepared) {
			vidPlayer.pause();
			playPauseButton.setText(R.string.video_play);
			// The controls stay up while the video is paused.
			controlsManager.showControls();
		}
	}

	final void seekTo(int positionMs) {
		if (prepared) {
			allowSeekBarUpdates = false;
			vidPlayer.seekTo(positionMs);
			progress.setProgress((int) (100f * positionMs / vidPlayer.getDuration()));
		}
	}

	/**
	 * A tap hides the controls when they show, and shows them otherwise.
	 */
	final void playerScreenTouched() {
		if (controlsManager.controls.getVisibility() == View.VISIBLE) {
			controlsManager.hideControls();
		} else {
			controlsManager.showControls();
		}
	}

	/**
	 * Supplies the "engagement" and "step" extras that onCreate reads back.
	 */
	public static Intent newIntent(Context context, EvvizoEngagement engagement, VideoStep step) {
		Intent intent = new Intent(context, Video.class);
		intent.putExtra("engagement", engagement);
		intent.putExtra("step", step);
		return intent;
	}

	/**
	 * Shows the controls overlay and hides it again after CONTROLS_HIDE_DELAY of playing without a
	 * touch. The timer runs ControlsHideTask, which hands the hiding to the UI thread.
	 */
	static final class ControlsManager {
		final Video video;
		final View controls;
		final Timer timer = new Timer(true);
		private ControlsHideTask hideTask;

		ControlsManager(Video video, View controls) {
			this.video = video;
			this.controls = controls;
		}

		void showControls() {
			controls.setVisibility(View.VISIBLE);
			rescheduleHideTimer();
		}

		void hideControls() {
			cancelHideTimer();
			controls.setVisibility(View.GONE);
		}

		/**
		 * Starts the hide delay again; while the video is paused the controls stay up.
		 */
		synchronized void rescheduleHideTimer() {
			cancelHideTimer();
			if (video.vidPlayer.isPlaying()) {
				hideTask = new ControlsHideTask(this);
				timer.schedule(hideTask, CONTROLS_HIDE_DELAY);
			}
		}

		synchronized void cancelHideTimer() {
			if (hideTask != null) {
				hideTask.cancel();
				hideTask = null;
			}
		}
	}
}
