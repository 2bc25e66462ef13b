/*
 * When playback ends, fills the progress bar and closes the Video screen with RESULT_OK.
 */
package com.evvizo.mobile.subview;

import android.app.Activity;
import android.media.MediaPlayer;

final class CompletionListener implements MediaPlayer.OnCompletionListener {
	final Video video;

	CompletionListener(Video video) {
		this.video = video;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		video.progress.setProgress(100);

		// The completionCalled flag lets setResult and finish run at most once, even if completion
		// is reported again.
		synchronized (this) {
			if (!video.completionCalled) {
				video.completionCalled = true;
				video.setResult(Activity.RESULT_OK);
				video.finish();
			}
		}
	}
}
