/*
 * Drives one engagement as a series of server-supplied steps inside a fragment. It first shows the
 * engagement details. A tap there asks the server for the step named by the current step's
 * nextStep. Each step that comes back becomes currentStep, and startStep either adds a view
 * (question, image, completion) or opens the scanner or video activity. The results of those
 * activities arrive in onActivityResult, which requests the following step. The engagement, the
 * current step and the accumulated event actions go into the saved-state bundle and are rebuilt in
 * onCreateView. Encore links and the back button end the engagement through cleanFinish.
 */
package com.evvizo.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.model.engagement.CompletionStep;
import com.evvizo.jingitcore.model.engagement.EncoreUrl;
import com.evvizo.jingitcore.model.engagement.ImageStep;
import com.evvizo.jingitcore.model.engagement.EvvizoEngagement;
import com.evvizo.jingitcore.model.engagement.EvvizoOffer;
import com.evvizo.jingitcore.model.engagement.EvvizoStep;
import com.evvizo.jingitcore.model.engagement.NextStep;
import com.evvizo.jingitcore.model.engagement.QuestionStep;
import com.evvizo.jingitcore.model.engagement.ScanStep;
import com.evvizo.jingitcore.model.engagement.VideoStep;
import com.evvizo.jingitcore.networking.FutureWebResult.ErrorReason;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.jingitcore.networking.WebCallback;
import com.evvizo.mobile.EvvizoApplication;
import com.evvizo.mobile.R;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.animation.AnimationAdapter;
import com.evvizo.mobile.location.LocationAwareFragment;
import com.evvizo.mobile.model.social.EventActionList;
import com.evvizo.mobile.subview.CallToAction;
import com.evvizo.mobile.subview.Completion;
import com.evvizo.mobile.subview.EngagementDetails;
import com.evvizo.mobile.subview.Image;
import com.evvizo.mobile.subview.EvvizoNavBar;
import com.evvizo.mobile.subview.Question;
import com.evvizo.mobile.subview.Video;
import com.evvizo.mobile.util.CameraUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Fragment that walks one engagement through its steps. currentStep tells where it is: a
 * EvvizoEngagement means the details screen, null means the call to action, and any other step is
 * in progress.
 */
public class Engagement extends LocationAwareFragment
{
    /**
     * Static, so it is shared by every instance. It is set true only after an encore engagement or
     * offer loads, and reset by cleanFinish or when an encore has nothing to load.
     */
    public static Boolean isEncore = false;
    public EvvizoNavBar toolbar;
    
	/**
	 * The anonymous class's enclosing class is Engagement, so the tag is "Engagement" without
	 * writing the name out.
	 */
	private static final String LOGTAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

	private EvvizoEngagement engagement;
	
	private RelativeLayout stepContainer;
	private RelativeLayout fullScreenContainer;
	private RelativeLayout progSpinnerContainer;
	
	private Animation fadeIn;
	private Animation fadeOut;
	
	private EventActionList eventActions = new EventActionList();

	private Completion completionView;

	private CallToAction callToActionView;
	
	/**
	 * Saved in onSaveInstanceState and replaced by every successful next-step response;
	 * completeStep and launchCallToAction set it to null.
	 */
	private EvvizoStep currentStep;

	private Bundle extras;
	
	private EngagementDetails mEngagementDetails;

	private boolean viewInteractionBlocked = false;

	/**
	 * Children that are already fading out, so a second clearContainer call before their removal
	 * doesn't start another fade on them.
	 */
	private final ArrayList<View> fadingList = new ArrayList<View>();
	
	Activity parentActivity;

	/**
	 * While true, launchScanner and launchVideoStep store their launch in cancelBackAction instead
	 * of opening an activity over the quit dialog; choosing "No" clears it and runs that stored
	 * launch.
	 */
	private boolean isGoingBack = false;
	private Runnable cancelBackAction = null;

	/**
	 * Holds the step to restart after a state restore. onActivityResult clears it, and because
	 * that callback arrives before onResume, a scanner or video whose result was just delivered is
	 * not reopened.
	 */
	private Runnable runUponResume = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Not attached here, since the fragment machinery attaches the returned view itself.
		View engagementFragment = inflater.inflate(R.layout.engagement, container, false);
	    setRetainInstance(true);
		stepContainer = (RelativeLayout) engagementFragment.findViewById(R.id.stepContainer);
		fullScreenContainer = (RelativeLayout) engagementFragment.findViewById(R.id.fullScreenContainer);
		progSpinnerContainer = (RelativeLayout) engagementFragment.findViewById(R.id.progressSpinnerContainer);
        // Looked up in the host activity rather than in this fragment's layout, so the activity's
        // layout must contain R.id.toolbar.
        toolbar = (EvvizoNavBar) this.getActivity().findViewById(R.id.toolbar);
		fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		
		
		// A first creation reads the engagement from the arguments under the key "engagement", the
		// same key newIntent writes. The arguments bundle must be present.
		if(savedInstanceState == null){
			//Get the extras passed to this Activity (should be the web engagement, if any)
			extras = this.getArguments();
	        
	        engagement = (EvvizoEngagement) extras.get("engagement");
	        // Pointing currentStep at the engagement itself marks the details-screen state; back
	        // presses and state restore both test for it.
	        currentStep = engagement;
	        
	        //We have an engagement to process
	        if(engagement!=null)
	        {
	        	CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Engagement engine launched with a single engagement");
	        	
	        	// Because currentStep is still the engagement, triggerNextStep uses the
	        	// engagement's own nextStep to fetch the first real step.
	        	View.OnClickListener viewListener = new View.OnClickListener() {
	        		public void onClick(View v){
	        			triggerNextStep(null);
	        			stepContainer.removeAllViews();
	        		}
	        	};
	        	mEngagementDetails = new EngagementDetails(getActivity(),engagement,viewListener);
	        	stepContainer.addView(mEngagementDetails);
	        	mEngagementDetails.startAnimation(fadeIn);
	        	progSpinnerContainer.setVisibility(View.INVISIBLE);
	        	progSpinnerContainer.startAnimation(fadeOut);
	        	
	        //Punch out
	        }else{
	        	// With no engagement there is nothing to show, so the only way out is the Close
	        	// button, which pops this fragment through cleanFinish.
	        	CrashlyticsHelper.log(Log.INFO, LOGTAG, "Engagement is null. Trigger next EvvizoEngagement has been hit.");
	        	AlertDialog alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
	        	alert.setTitle(EvvizoApplication.getContext().getString(R.string.error_title));
	        	alert.setMessage(EvvizoApplication.getContext().getString(R.string.engagement_load_failed));
	        	
	        	DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which){
	        			cleanFinish();
	        		}
	        	};
	        	
	        	alert.setButton(AlertDialog.BUTTON_POSITIVE, EvvizoApplication.getContext().getString(R.string.close), dialogCallback); 
	        	
	        	alert.show();
	        }
		}else{
			// Reads back the three values onSaveInstanceState stored, and rebuilds the screen that
			// matches currentStep.
			engagement = (EvvizoEngagement) savedInstanceState.get("engagement");
			currentStep = (EvvizoStep) savedInstanceState.get("step");
			
			eventActions = (EventActionList) savedInstanceState.get("eventActions");
			
			if (engagement != null)
	        {
				CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Evvizo: Engagement engine launched with one engagement.");
				if (currentStep instanceof EvvizoEngagement)
				{	
					View.OnClickListener viewListener = new View.OnClickListener()
					{
						public void onClick(View v)
						{
							triggerNextStep(null);
							stepContainer.removeAllViews();
						}
					};
					
					  mEngagementDetails = new EngagementDetails(getActivity(), engagement, viewListener);
					  stepContainer.addView(mEngagementDetails);
					  mEngagementDetails.startAnimation(fadeIn);
					  
					  // The restore path sets the title here; on first creation
					  // setUpActionBarForFragment sets it instead.
					  updateTitle(engagement.getBrand());
 
				}else{
					if(currentStep==null){	    			
					//Show CTA if currentStep is null
		    			launchCallToAction();
					}else{
						//Start the specific step -- running onResume
						runUponResume = new Runnable(){ public void run(){
						// startStep may call startActivityForResult, so it is deferred until
						// onResume. There the fragment is resumed, and a pending activity result
						// has already had the chance to cancel it.
						startStep(currentStep);  
						}};				
					}
					
				}
				
				// The spinner is hidden in every restore path that has an engagement, even when
				// the step itself only starts later in onResume.
				progSpinnerContainer.setVisibility(View.INVISIBLE);
				progSpinnerContainer.startAnimation(fadeOut);
	        }else{
	        	CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Trigger next EvvizoEngagement has been hit.");
	        	AlertDialog alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
	        	alert.setTitle(EvvizoApplication.getContext().getString(R.string.error_title));
	        	alert.setMessage(EvvizoApplication.getContext().getString(R.string.engagement_load_failed));
	        	
	        	DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which){
	        			cleanFinish();
	        		}
	        	};
	        	
	        	alert.setButton(AlertDialog.BUTTON_POSITIVE, EvvizoApplication.getContext().getString(R.string.close), dialogCallback); 
	        	
	        	alert.show();	        	
	        }

		}

		// The spinner overlay takes clicks so views underneath can't be tapped while a step
		// request is pending.
		progSpinnerContainer.setOnClickListener(new View.OnClickListener(){
			public void onClick (View v){
				//Eat stray clicks
			}
		});   
		
		return engagementFragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		parentActivity = activity;
		super.onAttach(activity);
	}

	@Override
	public void onResume()
	{
	    super.onResume();
		// Only check-in engagements show range information, and it is refreshed each time the
		// fragment resumes.
		if (mEngagementDetails != null && engagement != null)
		{
		    if (engagement.isCheckIn())
		    {
			mEngagementDetails.displayRangeInfo(getActivity());
		    }
		}
		// It is not reset after running, so it runs again on any later resume unless
		// onActivityResult has cleared it.
		if (runUponResume != null) runUponResume.run();
	}
	
	@Override
	public final void setUpActionBarForFragment(ActionBarActivity parent, EvvizoNavBar toolbar)
	{
		if (this.engagement!=null) updateTitle(this.engagement.getBrand());
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Drops the listener so the destroyed view holds no reference back to this fragment.
		progSpinnerContainer.setOnClickListener(null);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onStart()
	{
	    super.onStart();
    	// Starts the analytics session while the fragment is visible; onStop closes it through
    	// SessionDataManager.killFlurry.
    	SessionDataManager.initiateFlurry(this.getActivity());     
	}
	
	@Override
	public void onStop()
	{
	    super.onStop();
    	SessionDataManager.killFlurry(this.getActivity());     
	}

	
	//Allow user to cancel engagement by clicking back
	public final void onEngagementBackPressed(){
		// Set before the branches, so even the paths that exit at once leave it true.
		isGoingBack = true;
		// A null step (call to action) or the details screen leaves with no prompt, since no step
		// is in progress.
		if(currentStep == null){
			cleanFinish();
		}else if (currentStep instanceof EvvizoEngagement){
			cleanFinish();
		}else if(currentStep instanceof CompletionStep){
			//Do not allow cancelling at completion step.
		}else{
			// During a step the user must confirm. The dialog is not cancelable, so one of the two
			// buttons decides.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
	  			builder.setCancelable(false)
					.setTitle(getString(R.string.exit_title))
					.setMessage(EvvizoApplication.getContext().getString(R.string.quit_early))
					.setNegativeButton(EvvizoApplication.getContext().getString(R.string.no), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							isGoingBack = false;
							if (cancelBackAction != null) {
								// Cleared before running so the stored launch runs once, and it is
								// posted to the UI thread because it opens an activity.
								Runnable act = cancelBackAction;
								cancelBackAction  = null;
								getActivity().runOnUiThread(act);
							}
						}
					})
					.setPositiveButton(EvvizoApplication.getContext().getString(R.string.yes), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							cleanFinish();
						}
					})
		        .show();
		}
	}
	
	/**
	 * Resets isEncore, then pops this fragment and reloads the fragment underneath. If the
	 * fragment is already detached it does nothing beyond the reset.
	 */
	private void cleanFinish(){
		isEncore  = false;
		EvvizoMainActivity activity = (EvvizoMainActivity) getActivity();
		
		//If the activity still exists do the following
		if (activity != null)
		{
			activity.onBackPressedForce(); //Pop state
			activity.reloadTopFragment();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outstate)
	{
		super.onSaveInstanceState(outstate);
		// All three values are written as Serializable and are read back under the same keys in
		// onCreateView.
		outstate.putSerializable("engagement", engagement );
		outstate.putSerializable("step",currentStep);
		outstate.putSerializable("eventActions", this.eventActions);
	}

	/**
	 * loadEncore passes only this intent's extras to loadEngagement, so what matters is the
	 * "engagement" key, which onCreateView reads.
	 */
	public static Intent newIntent(Context c, EvvizoEngagement engagement)
	{
		Intent engagementIntent = new Intent(c, Engagement.class);
		engagementIntent.putExtra("engagement", engagement);
		return engagementIntent;	
	}

	public final void startStep(EvvizoStep step){
		// Step types are matched by exact class, so a subclass of a listed step type matches no
		// branch. A plain EvvizoStep has no view of its own and just advances to the next step.
		if(step.getClass()==EvvizoStep.class){
			triggerNextStep(null);
		}else{
			
			//Cache current engagement
			EvvizoEngagement lastEngagement = this.engagement;
	        		
			// Earlier step views fade out while the new step fades in; each view is removed only
			// after its 500 ms fade ends.
			clearCurrentStep();
			
			progSpinnerContainer.startAnimation(fadeOut);
			progSpinnerContainer.setVisibility(View.GONE);
			
			// Scanner and video steps open activities that report back through onActivityResult.
			// Question and image steps add views to stepContainer. A completion step goes into
			// fullScreenContainer.
			if(step.getClass()==ScanStep.class){
				CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Loading ScanStep");
				launchScanner((ScanStep) step);
			}else if (step.getClass()==VideoStep.class){
				CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Loading VideoStep");
				launchVideoStep((VideoStep) step);
			}else if(step.getClass()==QuestionStep.class){
				CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Loading QuestionStep");
				QuestionStep qs = (QuestionStep) step;
				updateTitle(this.engagement.getBrand());
	        	Question question = new Question(getActivity(), qs);
		        stepContainer.addView(question);
		        question.startAnimation(fadeIn);
			}else if(step.getClass()==ImageStep.class){
				CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Loading ImageStep");
				ImageStep is = (ImageStep) step;
				String brand = lastEngagement.getBrand();
				Image image = new Image(getActivity(), is, this);
				stepContainer.addView(image);
				image.startAnimation(fadeIn);
				updateTitle(brand);
			}else if(step.getClass()==CompletionStep.class){
				CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Loading CompletionStep");
				// Zero is passed as the connection error count when a completion step is first
				// shown.
				launchCompletionStep((CompletionStep) step, lastEngagement, 0);
			}
		}
	}

	//Move to the next step.  If one exists.
	public final void triggerNextStep(Map<String, Object> results){
		// A step with no nextStep is the last one, so calls that arrive after it, for example from
		// a stray tap, are ignored.
		if (currentStep != null && currentStep.nextStep == null) {
			CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "triggerNextStep called after engagement was completed");
			return;
		}
		// The spinner fades in only if it is not already visible. It becomes visible when the fade
		// ends, so a second call during the fade starts the fade again.
		if(!(progSpinnerContainer.getVisibility()==View.VISIBLE)){
	        Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
	        fadeIn.setAnimationListener(new AnimationAdapter()
	        {
	        	public void onAnimationEnd(Animation animation)
	        	{
	    		    progSpinnerContainer.setVisibility(View.VISIBLE);
	        	}
	        });			
			
			progSpinnerContainer.startAnimation(fadeIn);
		}
		

        // On success the new step is recorded and its event actions are added even when detached,
        // so saved state stays current; the step's view is only built while attached.
        WebCallback<EvvizoStep> webCallback = new WebCallback<EvvizoStep>()
        {
            @Override
            public void onSuccess(EvvizoStep result)
            {
            	CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Next EvvizoStep Post Success!");
                currentStep = result;
                eventActions.append(currentStep.getEventActions());
                if (isAttachedToActivity()) startStep(currentStep);
            }
            @Override
            public void onFailure(ErrorReason reason, String responseBody)
            {
            	CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Next EvvizoStep Post Failure: " + reason);
            	// These three reasons go to the shared displayError handling. Any other failure
            	// shows a dialog whose only button ends the engagement, and only while an activity
            	// exists.
            	if ((reason == ErrorReason.USER_NOT_LOGGED_IN) || (reason == ErrorReason.NO_NETWORK_CONNECTION) || (reason == ErrorReason.SERVER_CONNECTION_ERROR)) { 
                    displayError(Arrays.asList(new ErrorReason[]{reason})); 
                }else{
                	if(getActivity()!=null){
	    				AlertDialog dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
	    				dialog.setTitle(R.string.error_title);
	    				dialog.setMessage(safeGetString(R.string.engagement_connection_lost));
	    				
	    				DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int which){
	    						cleanFinish();
	    					}
	    				};
	    				
	    				dialog.setButton(AlertDialog.BUTTON_NEUTRAL, safeGetString(R.string.close), dialogCallback);    			
	    				dialog.show();
	            	}
                	CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Unable to retrieve next step.");	
                }
            } 
       };        
        // The previous step's nextStep decides the method, the URI and the type. The current
        // step's state is sent with the request either way.
        NextStep next = currentStep.nextStep;
        // httpMethod must be exactly "GET" or "POST"; any other value sends no request and leaves
        // the spinner showing.
        if(next.httpMethod.equals("GET")){
        	if (isAdded())
        	{
	        	if (next.type.equals("GET_VIDEO"))
	        	{
	        		// Video requests ask for a codec. For example "…/next" becomes
	        		// "…/next?codec=H264_BASELINE", and "…/next?a=1" becomes
	        		// "…/next?a=1&codec=H264_BASELINE".
	        		next.uri = appendQueryParameter(next.uri, "codec=H264_BASELINE");
	        	}
	        	WebAPICommunicator.getInstance().getNextStepWithURL(next.uri, currentStep.state, webCallback);
        	}
        }else if (next.httpMethod.equals("POST"))
        {
        	if (isAdded())
        	{
	        	if (next.type.equals("GET_VIDEO"))
	        	{
	        		next.uri = appendQueryParameter(next.uri, "codec=H264_BASELINE");
	        	}
	        	// Only POST carries the results map, for example the scanner's "answerText" from
	        	// onActivityResult.
	        	WebAPICommunicator.getInstance().postEngagementNextStep(next, currentStep.state, results, webCallback);
        	}
        }
	}
	
	/**
	 * Chooses "&" when the URI already has a query string and "?" otherwise; the parameter is
	 * appended as given, with no encoding.
	 */
	private static String appendQueryParameter (String input, String parameter)
	{
		if (input.contains("?"))
		{
			return input.concat(String.format("&%s", parameter));
		}else
		{
			return input.concat(String.format("?%s", parameter));
		}
	}

	private synchronized void clearCurrentStep(){
		clearContainer(stepContainer);
		clearContainer(fullScreenContainer);
		
	}
		
	
	private void clearContainer(final RelativeLayout container){
		View v;
		// The loop does not change the child count, because removal is only posted from the
		// animation callback, so the index stays valid.
		for ( int i = 0; i < container.getChildCount(); i++ ) {
			v = container.getChildAt(i);
			if (!fadingList.contains(v)) {
				final View w = v;
				fadingList.add(w);
				// Each child gets its own Animation, since each one needs its own listener to
				// remove that child.
				Animation fadeOut = AnimationUtils.loadAnimation(this.getActivity(), android.R.anim.fade_out);
				fadeOut.setDuration(500);
				fadeOut.setAnimationListener(new AnimationAdapter(){
					@Override
					public void onAnimationEnd(Animation animation)
					{
						// Removal is posted rather than done inside the animation callback, so the
						// child list isn't changed while the animation framework is still
						// finishing that view.
						new Handler().post(new Runnable(){
							public void run(){
								container.removeView(w);
							}
						});
						// Dropped from fadingList right away, even though the view itself is
						// removed a moment later by the posted runnable.
						fadingList.remove(w);
					}});					
				v.startAnimation(fadeOut);
			}
		}
		
	}

	public final void loadEncore(EncoreUrl encore)
	{	
		// The location is requested up front and given as a Future to whichever fetch runs. If the
		// encore is neither none, engagement, check-in nor offer, nothing happens.
		Future<Location> loc = mLocationProvider.getLocation();
		CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Loading encore URL: " + encore.getUri());
		if (encore.hasNoEncore()) {
			CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Launching call to action");
			isEncore = false;
			// With nothing to load, the current step's views fade out and the call to action takes
			// their place in the same fragment.
			clearCurrentStep();
			launchCallToAction();
		}
		else if (encore.isEngagement() || encore.isCheckin())
		{
			// The check-in flag is passed along, so check-in encores are fetched differently from
			// plain engagement encores.
			WebAPICommunicator.getInstance().getEngagementWithURL(encore.getUri(), loc, encore.isCheckin(), new WebCallback<EvvizoEngagement>() {
				public void onSuccess(final EvvizoEngagement result){
					CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Loading encore as engagement");
					// isEncore is set before the attachment check, so it stays true even if the
					// new engagement is not opened.
					isEncore = true;
					if (isAttachedToActivity())
					{
						//Force back to close existing engagement
					    Activity activity = getActivity();
						activity.onBackPressed(); // TODO: this is sub-optimal. Don't do this.
						((EvvizoMainActivity) activity).loadEngagement(newIntent(activity,result).getExtras());
						
					}
				}
				
				public void onFailure(ErrorReason reason, String responseBody){
					displayError(Arrays.asList(new ErrorReason[]{reason}));

				}
			});
		}else if(encore.isOffer()){
			WebAPICommunicator.getInstance().getOfferWithURL(encore.getUri(), loc, new WebCallback<EvvizoOffer>() {	

				public void onSuccess(EvvizoOffer result){
					isEncore  = true;
					if (isAttachedToActivity())
					{
					    Activity activity = getActivity();
						activity.onBackPressed(); // TODO: this is sub-optimal. Don't do this.
					    ((EvvizoMainActivity) activity).loadOfferDetails(OfferDetails.OfferDetailsSource.FROM_ENCORE, result);
					}
				}
				
				public void onFailure(ErrorReason reason, String responseBody){
					displayError(Arrays.asList(new ErrorReason[]{reason}));
				}
			});
		}

	}
	
	private void updateTitle(String titleValue){
		// Skipped while detached, when there is no activity to own the toolbar.
		if(isAttachedToActivity()){
			toolbar.setTitle(titleValue);
		}
	}

	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{ 
	    
	    // Request code 0 is the barcode scanner from launchScanner and 1 is the video from
	    // launchVideoStep.
	    if (requestCode == 0)
	    {
		runUponResume = null; //Clear runUponResume for fragment
		if (resultCode == Activity.RESULT_OK ) {
		    if (data != null)
		    {
		    // Handle successful scan
		    String contents = data.getStringExtra("SCAN_RESULT");
		
		    Map<String, Object> results = new HashMap<String, Object>();
		    results.put("answerText", contents);
		    triggerNextStep(results);
		    }
		    else
		    {
			cleanFinish();
		    }
		} 
		else {
		    // Handle cancel
		    cleanFinish();
		}
	    }
	    else if (requestCode == 1)
	    {
		// A finished video moves on and a cancelled one ends the engagement; any other result code
		// does nothing.
		if (resultCode == Activity.RESULT_OK )
		{
		    runUponResume = null; //Clear runUponResume for fragment
		    triggerNextStep(null);
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		    cleanFinish();
		
	    }
	}

	public final void launchVideoStep(final VideoStep step)
	{		
	        // While the quit dialog is open the launch is stored. Only one stored action is kept,
	        // so a later store replaces an earlier one.
	        if (!isGoingBack) {
		    startActivityForResult(Video.newIntent(getActivity(), engagement, step), 1);
		} else {
		    cancelBackAction = new Runnable() {
			    public void run() {
				launchVideoStep(step);
			    }
			};
		}
	}

	public final void completeStep() {
		// With no current step, a back press then leaves at once with no prompt.
		currentStep = null;
	}

	public final void launchCompletionStep(CompletionStep step, final EvvizoEngagement engagement, int connectionErrorCount) {
		updateTitle(engagement.getBrand());
		Future<Location> loc = mLocationProvider.getLocation();
		// The completion view gets the location Future and the error count, and goes into
		// fullScreenContainer rather than stepContainer.
		completionView = new Completion(getActivity(), step, loc, engagement, connectionErrorCount);
		fullScreenContainer.addView(completionView);
    	completionView.startAnimation(fadeIn);		
	}
	
	public final void launchScanner(final ScanStep step) {
		// Without a back camera no scan can run, so the only option is an error dialog that ends
		// the engagement.
		if (CameraUtil.hasBackFacingCamera())
		{
			if (!isGoingBack) {
				startActivityForResult(BarcodeScan.newIntent(getActivity(), engagement, step), 0);
				// The analytics event is logged when the scanner is launched, before any barcode
				// comes back.
				FlurryAgent.logEvent(EvvizoApplication.getContext().getString(R.string.barcode_retrieved)) ;
			} else {
				cancelBackAction = new Runnable() {
					public void run() {
						launchScanner(step);
					}
				};
			}
		}
		else
		{
			CameraUtil.showNoBackCameraError(getActivity(), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					CrashlyticsHelper.log(Log.WARN, LOGTAG, "A device with no back camera tried to scan a barcode.");
					cleanFinish();
				}
			});
		}
	}
	
	private void launchCallToAction(){
		updateTitle(engagement.getBrand());
		// Built from the event actions gathered from every step so far. currentStep is then set to
		// null, which restore and back handling read as the call-to-action state.
		callToActionView = new CallToAction(getActivity(), this.engagement, eventActions);
		stepContainer.addView(callToActionView);
		callToActionView.startAnimation(fadeIn);
		currentStep = null;				
	}
	
    private boolean isAttachedToActivity()
    {
	// Attached means added, not detached and not being removed. Callbacks check this before
	// touching the activity.
	return isAdded() && !isDetached() & !isRemoving();
    }
	
	public final void setViewInteractionBlocked(){
		this.viewInteractionBlocked = false;
	}
}
