package com.evvizo.mobile.subview;

/**
 * Hides the video controls; ControlsHideTask posts it to the UI thread when the hide delay ends.
 */
final class ControlsHideRunnable implements Runnable {
	final Video.ControlsManager controls;

	ControlsHideRunnable(Video.ControlsManager controls) {
		this.controls = controls;
	}

	@Override
	public void run() {
		controls.hideControls();
	}
}
