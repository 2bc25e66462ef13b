/*
 * Sends a click on the player view to Video.playerScreenTouched, the same handler the controls
 * overlay uses.
 */
package com.evvizo.mobile.subview;

import android.view.View;

final class PlayerScreenTouchListener implements View.OnClickListener {
	final Video video;

	PlayerScreenTouchListener(Video video) {
		this.video = video;
	}

	@Override
	public void onClick(View v) {
		video.playerScreenTouched();
	}
}
