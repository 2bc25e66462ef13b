/*
 * Sends a click on the controls overlay to Video.playerScreenTouched, the same handler the player
 * view uses.
 */
package com.evvizo.mobile.subview;

import android.view.View;

final class ControlsScreenTouchListener implements View.OnClickListener {
	final Video video;

	ControlsScreenTouchListener(Video video) {
		this.video = video;
	}

	@Override
	public void onClick(View v) {
		video.playerScreenTouched();
	}
}
