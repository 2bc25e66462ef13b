/*
 * Runs on the UI thread after the payout animation; if the activity's top fragment is still an
 * Engagement, it loads the encore URL there and completes the step, otherwise it does nothing.
 */
package com.evvizo.mobile.subview;

import com.evvizo.jingitcore.model.engagement.EncoreUrl;
import com.evvizo.mobile.activity.Engagement;

final class EncoreLoader implements Runnable {
    final Completion completion;
    final EncoreUrl url;

    EncoreLoader(Completion aCompletion, EncoreUrl aUrl) {
        completion = aCompletion;
        url = aUrl;
    }

    @Override
    public void run() {
        if(completion.parentContext.getTopFragment() instanceof Engagement){
            Engagement engage = (Engagement) completion.parentContext.getTopFragment();
            engage.loadEncore(url);
            engage.completeStep();
        }
    }
}
