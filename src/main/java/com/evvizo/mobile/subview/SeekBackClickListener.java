/*
 * Moves playback back 5000 ms (5 s) from the current position and restarts the controls' auto-hide
 * timer so they stay visible.
 */
package com.evvizo.mobile.subview;

import android.view.View;

final class SeekBackClickListener implements View.OnClickListener {
	final Video video;

	SeekBackClickListener(Video video) {
		this.video = video;
	}

	@Override
	public void onClick(View v) {
		video.seekTo(video.vidPlayer.getCurrentPosition() - 5000);
		video.controlsManager.rescheduleHideTimer();
	}
}
