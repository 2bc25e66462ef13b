/*
 * Shows how much of the stream has buffered as the bar's secondary progress, and starts playback
 * once enough has buffered.
 */
package com.evvizo.mobile.subview;

import android.media.MediaPlayer;

final class BufferingUpdateListener implements MediaPlayer.OnBufferingUpdateListener {
	final Video video;
	final MediaPlayer mediaPlayer;

	BufferingUpdateListener(Video video, MediaPlayer mediaPlayer) {
		this.video = video;
		this.mediaPlayer = mediaPlayer;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		getClass().getName();
		video.progress.setSecondaryProgress(percent);
		// Auto-start needs more than 5% and less than 100% buffered, a stopped player and no user
		// pause.
		if (percent > 5 && !mediaPlayer.isPlaying() && percent < 100 && !video.isPaused) {
			video.startPlayer();
		}
		// A fully buffered clip whose bar is still at 0 starts whatever the pause flag says.
		if (percent == 100 && !mediaPlayer.isPlaying() && video.progress.getProgress() == 0) {
			video.startPlayer();
		}
	}
}
