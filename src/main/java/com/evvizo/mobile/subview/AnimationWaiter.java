/*
 * Blocks a background thread on the completion view's animation latch, then posts the given UI
 * update to the UI thread. If the wait is interrupted, it logs a warning and the update never
 * runs.
 */
package com.evvizo.mobile.subview;

import android.util.Log;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.ThreadHelper;

final class AnimationWaiter implements Runnable {
    final Completion completion;
    final Runnable uiUpdate;

    AnimationWaiter(Completion completion, Runnable uiUpdate) {
        this.completion = completion;
        this.uiUpdate = uiUpdate;
    }

    @Override
    public void run(){
        try {
            // Returns only after the latch's single countDown, which comes from the end of the
            // flash animation or from the no-payout path.
            completion.animationDone.await();
            ThreadHelper.runOnUiThread(uiUpdate);
        } catch (InterruptedException e) {
            CrashlyticsHelper.log(Log.WARN, Completion.LOGTAG,"Animation is not done, and we were interrupted. Will it " +
                                                          "ever cease?");
        }
    }
}
