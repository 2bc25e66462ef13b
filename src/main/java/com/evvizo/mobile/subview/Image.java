/*
 * Shows one image step of an engagement: a background image loaded from the step's URL, and a
 * button that moves the flow on. The constructor chooses between three cases: show the button at
 * once, reveal it with a grow animation after the step's delay, or, when the step has no button
 * text but has a delay, hide the button and advance on its own once the delay passes. A button
 * click and the auto-advance both go through triggerNextStep, which forwards to whichever
 * Engagement fragment is on top of the host activity.
 */
package com.evvizo.mobile.subview;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.model.engagement.ImageStep;
import com.evvizo.mobile.FontLoaderSingleton;
import com.evvizo.mobile.R;
import com.evvizo.mobile.activity.Engagement;
import com.evvizo.mobile.activity.EvvizoMainActivity;
import com.loopj.android.image.SmartImageView;

import java.util.Timer;
import java.util.TimerTask;

public final class Image extends RelativeLayout {

	private static final String LOGTAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();
	
	EvvizoMainActivity parentContext;
	
	View view;
	ImageStep step;
	
	Fragment engagement;
	
	SmartImageView imgBackground;
	
	Button btnPayMe;
	
	Animation growIn;
	
	/**
	 * The context must be a EvvizoMainActivity, because it is cast to one below.
	 */
	public Image(final Context context, ImageStep step, final Fragment engagementFragment) {
		super(context);
		
		this.step = step;
		
		this.engagement = engagementFragment;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.image_layout, this);
		
		FlurryAgent.logEvent(context.getString(R.string.flurry_engagement_image_rich_view));
		
		// The cast throws ClassCastException for any other context; it runs after inflation and
		// the Flurry event, so both of those happen first.
		parentContext = (EvvizoMainActivity) context;
		
		// With a null step nothing else is set up: no image, no button text and no click listener.
		if (this.step != null) {
			imgBackground = (SmartImageView) findViewById(R.id.imgImageRichViewBackground);
			btnPayMe = (Button) findViewById(R.id.btnImageRichViewPayMe);
			// Button text counts as missing when it is null, empty or the literal string "null".
			if (this.step.getButtonText() == null || this.step.getButtonText()
					.equals("") || this.step.getButtonText().equals("null")) {
				// A delay of 0 or -1 means no delay, so the button shows at once with the default
				// label.
				if (this.step.getDelay() == 0 || this.step.getDelay() == -1) {
					btnPayMe.setText(getResources().getString(R.string.engagement_image_rich_view_btn));
				} else {
					// without button text, move on to the next step once the delay has passed
					btnPayMe.setVisibility(View.GONE);
					// The TimerTask runs on a background thread, so the UI work is posted to the
					// activity's UI thread, and cancel ends the timer's thread after its single
					// run. For example, a delay of 3000 hides the button and advances after about
					// 3 seconds.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							timer.cancel();
							((EvvizoMainActivity) context).runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									triggerNextStep();
								}
							});
						}
					}, this.step.getDelay());
				}
			}
			else {
				btnPayMe.setText(this.step.getButtonText());
				// With no delay, the button keeps the step's own text and stays visible.
				if (this.step.getDelay() == 0 || this.step.getDelay() == -1) {
				} else {
					btnPayMe.setVisibility(View.GONE);
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							timer.cancel();
							((Activity) context).runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									growIn = AnimationUtils.loadAnimation(context, R.anim.grow_image_rich_confirmation);
									btnPayMe.startAnimation(growIn);
									btnPayMe.setVisibility(View.VISIBLE);
								}
							});
						}
					}, this.step.getDelay());
				}
			}
			imgBackground.setImageUrl(this.step.getImageURL());
			btnPayMe.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					triggerNextStep();
				}
			});
			btnPayMe.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
			
			// The top fragment is read once, at construction; if it is not an Engagement, only an
			// error is logged.
			Fragment current = parentContext.getTopFragment();
			if (current != null && current instanceof Engagement) {
				((Engagement) current).setViewInteractionBlocked();
			}
			else {
				CrashlyticsHelper.log(Log.ERROR, LOGTAG, "The current fragment is not an Engagement - unable to call 'setViewInteractionBlocked(false)'");
			}
		}
	}
	
	private void triggerNextStep() {
		// The top fragment is read again on each call, so the step advances whichever Engagement
		// is on top at that moment, not the fragment passed to the constructor.
		Fragment currentFragment = parentContext.getTopFragment();
		
		if (currentFragment != null && currentFragment instanceof Engagement) {
			((Engagement) currentFragment).triggerNextStep(null);
		}
		else {
			CrashlyticsHelper.log(Log.ERROR, LOGTAG, "The current fragment is not an Engagement - unable to call 'triggerNextStep(null)'");
		}
	}
	
}
