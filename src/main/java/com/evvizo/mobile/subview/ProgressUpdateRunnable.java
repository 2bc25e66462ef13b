/*
 * While playing, with seek-bar updates allowed, records the position and sets the bar to
 * elapsed/duration as a percentage.
 */
package com.evvizo.mobile.subview;

final class ProgressUpdateRunnable implements Runnable {
	final Video video;

	ProgressUpdateRunnable(Video video) {
		this.video = video;
	}

	@Override
	public void run() {
		if (video.vidPlayer.isPlaying() && video.allowSeekBarUpdates) {
			float elapsed = (float) video.vidPlayer.getCurrentPosition();
			video.currentPlayBackTime = elapsed;

			float duration = (float) video.vidPlayer.getDuration();
			float percentage = elapsed / duration;
			// For example, 30000 of 120000 ms gives 0.25, shown as 25.
			video.progress.setProgress((int) (percentage * 100));
		}
		// Reposts itself every 300 ms even when paused, so polling goes on.
		video.handler.postDelayed(video.runnable, 300);
	}
}
