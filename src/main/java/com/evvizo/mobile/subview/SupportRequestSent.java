/*
 * Confirmation screen after a support request, going back home when Done is tapped or after 10
 * seconds. Both paths go through clickGetToHome, whose isBack flag lets the return happen only
 * once. onDetach also sets the flag, so a delayed return that fires after the fragment leaves does
 * nothing.
 */
package com.evvizo.mobile.subview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvizo.mobile.FontLoaderSingleton;
import com.evvizo.mobile.R;
import com.evvizo.mobile.activity.EvvizoMainActivity;
import com.evvizo.mobile.view.CustomButton;
import com.evvizo.mobile.view.CustomTextView;

public final class SupportRequestSent extends EvvizoBaseFragment{

	boolean isBack = false;
	Context context;
	
	Handler handler;
	Runnable runnable;
	
	/*
	 * Layouts and Views
	 */
	private View requestSentFragment;

	private CustomTextView thankYouTxt, messageTxt;

	/**
	 * Handler() binds to the looper of the thread that constructs the fragment, and the delayed
	 * runnable runs there.
	 */
	public SupportRequestSent(){
		handler = new Handler();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		requestSentFragment = inflater.inflate(R.layout.support_request_sent, container, false);
		context = getActivity();
		
		// get the views
		thankYouTxt = (CustomTextView) requestSentFragment.findViewById(R.id.requestReceivedTxt);
		messageTxt = (CustomTextView) requestSentFragment.findViewById(R.id.helpCompletedTxt);
		
		//Set Font type
		thankYouTxt.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
		messageTxt.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());

		CustomButton doneButton = (CustomButton) requestSentFragment.findViewById(R.id.support_done_button);

		// Auto-return, skipped once the user has left or the fragment is detached, then run on the
		// UI thread.
		runnable = new Runnable() {
			@Override
			public void run() {
				if(!isBack && getActivity() != null){
					getActivity().runOnUiThread(new Runnable(){

						@Override
						public void run() {
							clickGetToHome();
						}
					});
				}
			}
		};
		// 10000 ms, i.e. 10 s, before the automatic return; clickGetToHome cancels it.
		handler.postDelayed(runnable, 10000);
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickGetToHome();
			}
		});
		
		return requestSentFragment;
	}
	
	public void clickGetToHome(){
		if(!isBack){
			isBack = true;
			// Drops the pending auto-return so it cannot start a second navigation.
			handler.removeCallbacks(runnable);
			FragmentManager fragmentManager2 =  getActivity().getSupportFragmentManager();
			// commitAllowingStateLoss lets the removal go through after the activity has saved its
			// state, even though that change may be lost on restore. The host must be an
			// EvvizoMainActivity, since context is cast to it.
			fragmentManager2.beginTransaction().remove(this).commitAllowingStateLoss();
			((EvvizoMainActivity) context).getToHome();
		}
	}
	
	@Override
	public void onDetach() {
		isBack = true;
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
  @Override
	public void setUpActionBarForFragment(ActionBarActivity activity, EvvizoNavBar toolbar) {
		// Hides the action bar completely for this screen.
		activity.getSupportActionBar().hide();
	}
}
