/*
 * Shows a coloured banner with a title, an optional message and an icon, driven by two chained
 * animations. showNotification() fills the views, makes the banner visible, starts the show
 * animation and sets a start offset on the hide animation. When the show animation ends, the hide
 * starts and waits for that offset. When the hide ends, the banner becomes GONE, the stored
 * dismiss callback runs, and the host Activity is finished if requested. Lifting a finger on the
 * banner cancels the wait and hides it at once.
 */
package com.evvizo.mobile.subview;

import air.com.jingit.mobile.R;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvizo.mobile.FontLoaderSingleton;
import com.evvizo.mobile.animation.AnimationAdapter;

public class NotificationView extends LinearLayout {
	
	View view;
	Context context;
	
	/**
	 * This is a boxed Boolean set to false in setup(). Passing null to setFinishOnFinished makes
	 * the unboxing in the hide callback throw NullPointerException.
	 */
	Boolean finishOnFinish;
	
	TextView txtNotificationTitle;
	TextView txtNotificationMessage;
	ImageView imgNotificationIcon;
		
	public Animation showNotification;
	public Animation hideNotification;
	
	/**
	 * Each call to showNotification replaces this callback, and it runs once the hide animation
	 * ends.
	 */
	private Runnable mOnDismiss;
	
	public NotificationView(Context context) {
		super(context);
		this.context = context;
		this.setup();
	}
	
	
	public NotificationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.setup();
	}
	
	
	private void setup() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.view_notification, this);
		
		txtNotificationTitle = (TextView) findViewById(R.id.txtNotificationTitle);
		txtNotificationMessage = (TextView) findViewById(R.id.txtNotificationMessage);
		imgNotificationIcon = (ImageView) findViewById(R.id.imgNotificationIcon);	
		
		txtNotificationTitle.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());
		txtNotificationMessage.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());
		
		finishOnFinish = false;
		
		this.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View touchedView, MotionEvent event) {
				// Only ACTION_UP triggers the dismiss, but returning true for every event keeps
				// touches from reaching views underneath.
				if(event.getAction() == MotionEvent.ACTION_UP){
					// Clearing the animation cancels a running show or a pending hide, and the
					// zero offset makes the slide-out start at once.
					NotificationView.this.clearAnimation();
					hideNotification.setStartOffset(0);
					startAnimation(hideNotification);
				}
				return true;
			}
		});
		
		hideNotification = AnimationUtils.loadAnimation(this.context, R.anim.slide_from_top);
		hideNotification.setAnimationListener(new AnimationAdapter() {
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The hide callback runs in a fixed order: it hides the banner, runs the dismiss
				// callback, then finishes the Activity. Finishing casts the context, so it needs
				// an Activity.
				NotificationView.this.setVisibility(View.GONE);
				if (mOnDismiss != null) {
					mOnDismiss.run();
				}
				if (finishOnFinish) {
					((Activity)context).finish();
				}
			}
		});
		
		showNotification = AnimationUtils.loadAnimation(this.context, R.anim.slide_to_top);
		
		showNotification.setAnimationListener(new AnimationAdapter() {
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The visibility check means a banner hidden before the show animation ends does
				// not slide out again.
				if (NotificationView.this.getVisibility() == View.VISIBLE) {
					NotificationView.this.startAnimation(hideNotification);
				}
			}
		});
	}
	
	
	public final void showError(String title, String message) {
		showNotification(title, message, false, null);
	}
	
	public final void showError(String title, String message, Runnable onDismiss) {
		showNotification(title, message, false, onDismiss);
	}
	
	public final void setFinishOnFinished(Boolean finish) {
		finishOnFinish = finish;
	}
	
	
	private void showNotification(String title, String message, Boolean success, Runnable onDismiss) {
		// This is the delay in milliseconds before the banner slides out.
		int duration = 8000;
		
		if (success) {
			// A success banner stays half as long, 4000 ms.
			duration /= 2;
			setBackgroundResource(R.drawable.notification_success_drawable);
			imgNotificationIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_notification_success));
		} else {
			setBackgroundColor(getResources().getColor(R.color.DarknessRed));
			imgNotificationIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_notification_error));
		}
		
		txtNotificationTitle.setText(title);
		// A null message hides the message line instead of showing empty text.
		txtNotificationMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
		txtNotificationMessage.setText(message == null ? "" : message);
		this.setVisibility(View.VISIBLE);		
		this.startAnimation(showNotification);
		mOnDismiss = onDismiss;
		
		// The offset is set again on every call, which also undoes the zero offset left by a
		// tap-to-dismiss.
		hideNotification.setStartOffset(duration);
	}
}
