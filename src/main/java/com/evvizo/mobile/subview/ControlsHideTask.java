/*
 * Timer task that passes hiding of the player controls to the UI thread, because TimerTask runs on
 * the timer's own thread.
 */
package com.evvizo.mobile.subview;

import java.util.TimerTask;

final class ControlsHideTask extends TimerTask {
	final Video.ControlsManager controls;

	ControlsHideTask(Video.ControlsManager controls) {
		this.controls = controls;
	}

	@Override
	public void run() {
		controls.video.runOnUiThread(new ControlsHideRunnable(controls));
	}
}
