/*
 * Play/pause button: pauses a playing player and starts it otherwise, both through Video's own
 * methods.
 */
package com.evvizo.mobile.subview;

import android.view.View;

final class PlayPauseClickListener implements View.OnClickListener {
	final Video video;

	PlayPauseClickListener(Video video) {
		this.video = video;
	}

	@Override
	public void onClick(View v) {
		if (video.vidPlayer.isPlaying()) {
			video.pausePlayer();
		} else {
			video.startPlayer();
		}
	}
}
