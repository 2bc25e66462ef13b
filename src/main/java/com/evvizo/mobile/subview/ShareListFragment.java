/*
 * Shows the share channels the server returns and starts the matching share when a row is tapped.
 * onCreateView asks for the share list asynchronously; on success it fills shareArray, binds it to
 * ShareListAdapter and installs the click listener, so taps made before the reply do nothing.
 * Twitter and Pinterest post a start event and open the share URL; email opens a chooser and posts
 * a start event; Facebook opens a feed dialog built from a JSON template and posts its event only
 * from ShareAppDialogListener, which reads the fbShare field set on tap. Server errors are logged
 * and shown by the host when it is an ErrorHandlingActivity.
 */
package com.evvizo.mobile.subview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.networking.FutureWebResult.ErrorReason;
import com.evvizo.jingitcore.networking.WebCallback;
import com.evvizo.mobile.ErrorHandlingActivity;
import com.evvizo.mobile.R;
import com.evvizo.mobile.SocialMediaManager;
import com.evvizo.mobile.api.EvvizoAPICommunicator;
import com.evvizo.mobile.api.EvvizoEvent;
import com.evvizo.mobile.model.social.BaseShare;
import com.evvizo.mobile.model.social.EmailAppShareInfo;
import com.evvizo.mobile.model.social.FacebookAppShareInfo;
import com.evvizo.mobile.model.social.PinterestAppShareInfo;
import com.evvizo.mobile.model.social.TwitterAppShareInfo;
import com.evvizo.mobile.view.CustomTextView;
import com.evvizo.mobile.view.TransparentListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShareListFragment extends EvvizoBaseFragment {
	/**
	 * An anonymous class's enclosing class resolves to ShareListFragment, so the log tag is
	 * "ShareListFragment" without writing the name as a literal.
	 */
	final static String LOGTAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

	TransparentListView lstShares;
	/**
	 * Holds BaseShare items typed as Object; it is null until the share request succeeds and is
	 * replaced on each success.
	 */
	ArrayList<Object> shareArray;
	/**
	 * Facebook entry of the last tapped row; ShareAppDialogListener reads its eventAction after
	 * the dialog returns, so it must be set before postOnFBWall runs.
	 */
	FacebookAppShareInfo fbShare;
	RelativeLayout shareContainer;

	/**
	 * Adapter over the fetched shares; each row's icon, colour and label are chosen by the share's
	 * type string.
	 */
	public final class ShareListAdapter extends BaseAdapter {
		Context context;
		ArrayList<Object> shares;
		
		public ShareListAdapter(Context context, ArrayList<Object> shares) {
			this.context = context;
			this.shares = shares;
		}
		
		@Override
		public int getCount() {
			// A null list counts as empty, so the ListView shows no rows instead of failing.
			if(shares  != null) return shares.size();
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return shares.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just list positions.
			return position;
		}

		@Override
    public View getView(int position, View convertView, ViewGroup parent) {
			View shareLayout = convertView;
			// Reuses a recycled row when the ListView supplies one and inflates share_list_item
			// only otherwise.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				shareLayout = inflater.inflate(R.layout.share_list_item, parent, false);
			}
			
			CustomTextView txtShareName = (CustomTextView) shareLayout.findViewById(R.id.share_title);
			RelativeLayout container = (RelativeLayout) shareLayout.findViewById(R.id.share_layout);
			ImageView imgShareIcon = (ImageView) shareLayout.findViewById(R.id.share_type_icon);
			
			// Each row gets a new rounded background; the eight radii are x/y pairs for the four
			// corners, 10 px each.
			ShapeDrawable shape = new ShapeDrawable();
			float[] sharpRadius = new float[] { 10, 10, 10, 10, 10, 10, 10, 10};
			shape.setShape(new RoundRectShape(sharpRadius, null, null));
			
			BaseShare share = (BaseShare)shares.get(position);
			// Resources come from the enclosing fragment, so rows can only be built while it is
			// attached.
			Resources res = getResources();
			
			if(share.type.equals("FACEBOOK")) {
				imgShareIcon.setImageResource(R.drawable.ic_facebook);
				shape.getPaint().setColor(res.getColor(R.color.facebook_color));
				txtShareName.setText(res.getString(R.string.facebook_share));
			} else if(share.type.equals("TWITTER")) {
				imgShareIcon.setImageResource(R.drawable.ic_twitter);
				shape.getPaint().setColor(res.getColor(R.color.twitter_color));
				txtShareName.setText(res.getString(R.string.twitter_share));
			} else if(share.type.equals("PINTEREST")) {
				imgShareIcon.setImageResource(R.drawable.ic_pinterest);
				shape.getPaint().setColor(res.getColor(R.color.pinterest_color));
				txtShareName.setText(res.getString(R.string.pinterest_share));
			} else if(share.type.equals("EMAIL")) {
				imgShareIcon.setImageResource(R.drawable.ic_email);
				shape.getPaint().setColor(res.getColor(R.color.email_color));
				txtShareName.setText(res.getString(R.string.email_share));
			}
			container.setBackgroundDrawable(shape);
			
			return shareLayout;
    }
	}
	
	/**
	 * Inflates the layout and sends the share-info request; the view is returned at once and stays
	 * empty until the callback binds an adapter.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_share, container, false);

		lstShares = (TransparentListView) view.findViewById(R.id.lstShares);
		shareContainer = (RelativeLayout) view.findViewById(R.id.share_container);

		WebCallback<List<BaseShare>> shareInfoWebCallback = new WebCallback<List<BaseShare>>() {
			@Override
			public void onSuccess(List<BaseShare> shareInfo) {

				// A new list on each success, shared by reference with the adapter and read by the
				// click handler, so both see the same entries.
				shareArray = new ArrayList<Object>();

				for (final BaseShare share : shareInfo) {
					CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "adding "+share.type+" share info");
					shareArray.add(share);
				}

				// The return value is unused. The manager is made, with its Facebook client, before
				// postOnFBWall reads SocialMediaManager.facebook.
				SocialMediaManager.getInstance();

				// getActivity() gives the adapter its inflating context, so the callback expects
				// the fragment to still be attached.
				lstShares.setAdapter(new ShareListAdapter(getActivity(), shareArray));
				
				AdapterView.OnItemClickListener onShareItemClickListener = new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
						// Rows match shareArray one to one, so the position indexes it directly;
						// each branch then casts to the subtype its type string names.
						final BaseShare share = (BaseShare)shareArray.get(position);
						
						if (share.type.equals("FACEBOOK")) {
							// Kept for ShareAppDialogListener, which posts the Facebook event only
							// once the dialog reports back.
							fbShare = (FacebookAppShareInfo) share;
							
							//Facebook
							postOnFBWall((FacebookAppShareInfo) share);
						} else if (share.type.equals("TWITTER")) {
							// Twitter

							HashMap<String, String> params = new HashMap<String, String>();
							// Every start event carries SHARE_TYPE=SPREAD_THE_WORD.
							params.put("SHARE_TYPE", "SPREAD_THE_WORD");

							EvvizoEvent twShareEvvizoEvent = new EvvizoEvent("twitter_share_start", params);
	            // The event goes to the URI the server sent with this share; a reply only matters
	            // on failure, when it is logged and shown to the user.
	            EvvizoAPICommunicator.getInstance().postEventToURL(twShareEvvizoEvent, ((TwitterAppShareInfo) share).eventAction.uri, new WebCallback() {
								@Override
								public void onSuccess(Object response) {}
								@Override
								public void onFailure(ErrorReason errorReason, String errorMsg) {
									CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Failed to retrieve share info from the server. this will likely result in a failed attempt at sharing for: " + share.type);
									Activity activity = getActivity();
									if(activity instanceof ErrorHandlingActivity) {
										((ErrorHandlingActivity) activity).displayError(Arrays.asList(errorReason), null);
									}
								}
	            });
							
							// The Twitter URL opens right away, without waiting for the event post
							// to finish or succeed.
							Intent twIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(((TwitterAppShareInfo) share).url));
							getActivity().startActivity(twIntent);
						} else if (share.type.equals("PINTEREST")) {
							// Pinterest
							Map<String, String> params = new HashMap<String, String>();
							params.put("SHARE_TYPE", "SPREAD_THE_WORD");

							EvvizoEvent pinteretShareEvvizoEvent = new EvvizoEvent("pinterest_share_start", params);
							// Same flow as Twitter, with its own event name and failure log.
							EvvizoAPICommunicator.getInstance().postEventToURL(pinteretShareEvvizoEvent, ((PinterestAppShareInfo) share).eventAction.uri, new WebCallback() {
								@Override
								public void onSuccess(Object response) {}
								@Override
								public void onFailure(ErrorReason errorReason, String errorMsg) {
									CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Failed to start Pinterest share event");
									Activity activity = getActivity();
									if(activity instanceof ErrorHandlingActivity) {
										((ErrorHandlingActivity) activity).displayError(Arrays.asList(errorReason), null);
									}
								}
	            });
							
							// Opens the Pinterest URL right away, whatever becomes of the event
							// post.
							Intent pinIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(((PinterestAppShareInfo) share).url));
							getActivity().startActivity(pinIntent);

						} else if (share.type.equals("EMAIL")) {
							//EMAIL
							for(Object eShare:shareArray) {
								// Acts only on the tapped object itself, and only if its class is
								// exactly EmailAppShareInfo; a subclass of it would be skipped.
								if(eShare == share && eShare.getClass() == EmailAppShareInfo.class) {
									final EmailAppShareInfo emailShare = (EmailAppShareInfo) eShare;
									Intent emailIntent = new Intent(Intent.ACTION_SEND);
									// The subject and body go in as extras; the chooser titled
									// "Email:" lets the user pick an app, and request code 1
									// returns to the activity's onActivityResult.
									emailIntent.setType("text/html");
									emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailShare.subject);
									emailIntent.putExtra(Intent.EXTRA_TEXT, emailShare.body);
									getActivity().startActivityForResult(Intent.createChooser(emailIntent, "Email:"), 1);

									Map<String, String> params = new HashMap<String, String>();
									params.put("SHARE_TYPE", "SPREAD_THE_WORD");

									EvvizoEvent pinteretShareEvvizoEvent = new EvvizoEvent("email_share_start", params);
									// Unlike Twitter and Pinterest, the email start event is
									// posted after the chooser has been launched.
									EvvizoAPICommunicator.getInstance().postEventToURL(pinteretShareEvvizoEvent, emailShare.eventAction.uri, new WebCallback() {
										@Override
										public void onSuccess(Object response) {}
										@Override
										public void onFailure(ErrorReason errorReason, String errorMsg) {
											CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Failed to retrieve share info from the server. this will likely result in a failed attempt at sharing for: " + emailShare.type);
											Activity activity = getActivity();
											if(activity instanceof ErrorHandlingActivity) {
												((ErrorHandlingActivity) activity).displayError(Arrays.asList(errorReason), null);
											}
										}
									});
								}
							}
						}
					}
				};
				
				// Installed only after data arrives, so rows tapped earlier have no handler.
				lstShares.setOnItemClickListener(onShareItemClickListener);
			}

			@Override
			public void onFailure(ErrorReason errorReason, String errorMsg) {
				// With no share list, nothing is bound and the list stays empty.
				CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Evvizo: Error retrieving shareInfo");

				Activity activity = getActivity();
				if(activity instanceof ErrorHandlingActivity) {
					((ErrorHandlingActivity) activity).displayError(Arrays.asList(errorReason), null);
				}
			}
		};

		// Asynchronous: the callback runs later and touches lstShares and getActivity(), so it
		// expects the view and host to still exist.
		EvvizoAPICommunicator.getInstance().getAppShareInfo(shareInfoWebCallback);
		
		return view;
	}

  /**
   * Builds Facebook feed dialog parameters from the share's JSON template: attachment caption,
   * description and href, plus the top-level actions, the shared client's access token and a fixed
   * name. getString throws when a key is missing, so the attachment must also hold name, and any
   * malformed or incomplete template is logged with no dialog opened. Example: attachment {name:n,
   * caption:c, description:d, href:h} gives caption=c, description=d, link=h.
   */
  public void postOnFBWall(final FacebookAppShareInfo share) {
  	try {
			JSONObject jsonRequest = new JSONObject(share.wallPostRequestTemplate);
			JSONObject attachmentObj = jsonRequest.getJSONObject("attachment");
			/*
			 	Attachment:
				-Name
				-Caption
				-Description
				-Link
			 */
			
			String caption;
			String description;
			String link;
			
			caption = attachmentObj.getString("name");
			caption = attachmentObj.getString("caption");
			description = attachmentObj.getString("description");
			// The template's href becomes the dialog's link parameter.
			link = attachmentObj.getString("href");
			
			String actions;
			// getString turns a non-string value into text, so a JSON array of actions is passed
			// as its JSON text.
			actions = jsonRequest.getString("actions");

			Bundle params = new Bundle();
			params.putString("access_token", SocialMediaManager.facebook.getAccessToken());
			
			params.putString("caption", caption);
			params.putString("description", description);
			params.putString("link", link);
			params.putString("actions", actions);
			
			String actionTitle = "Evvizo - Watch ads. Give feedback. Earn cash instantly.";
			// The dialog's name is this fixed title, not a value from the template.
			params.putString("name", actionTitle);

			// Opens the stream.publish dialog on the current activity; the result arrives in a new
			// ShareAppDialogListener.
			SocialMediaManager.facebook.dialog(getActivity(), "stream.publish", params, new ShareAppDialogListener());
		} catch (JSONException e) {
			CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Posting on fb wall failed.", e);
		}
    
  }

  /**
   * Hook run after a Facebook share ends without a post; it only logs.
   */
  public static void runCompletionAction() {
  	CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Running completion action, nothing right now");
  }

  /**
   * Handles the Facebook dialog result. A post_id means a post was made and sends a start event;
   * no post_id counts as a cancel and sends a cancel event with no params. Both use fbShare's
   * event URI.
   */
  public final class ShareAppDialogListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			final String postId = values.getString("post_id");
			if (postId != null) {
				CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Facebook Share Success!");
				
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("SHARE_TYPE", "SPREAD_THE_WORD");

				EvvizoEvent fbShareEvvizoEvent = new EvvizoEvent("facebook_share_start", params);
				EvvizoAPICommunicator.getInstance().postEventToURL(fbShareEvvizoEvent, fbShare.eventAction.uri, new WebCallback() {
					@Override
					public void onSuccess(Object response) {}
					@Override
					public void onFailure(ErrorReason errorReason, String errorMsg) {
						CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Failed to start facebook share event. This will likely result in a failed share attempt for facebook.");
						Activity activity = getActivity();
						if(activity instanceof ErrorHandlingActivity) {
							((ErrorHandlingActivity) activity).displayError(Arrays.asList(errorReason), null);
						}
					}
        });
			} else {
				CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Facebook Share Cancelled - onComplete!");
				EvvizoAPICommunicator.getInstance().postEventToURL(new EvvizoEvent("facebook_share_cancel", null), fbShare.eventAction.uri, new WebCallback() {
					@Override
					public void onSuccess(Object response) {}
					@Override
					public void onFailure(ErrorReason errorReason, String errorMsg) {
						CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Failed to finish facebook share event.");
						Activity activity = getActivity();
						if(activity instanceof ErrorHandlingActivity) {
							((ErrorHandlingActivity) activity).displayError(Arrays.asList(errorReason), null);
						}
					}
        });
				// A post_id-less completion sends a cancel event and then runs the hook; onCancel
				// below runs only the hook.
				runCompletionAction();
			}
		}

		@Override
		public void onFacebookError(FacebookError e) {
		}

		@Override
		public void onError(DialogError e) {
		}

		@Override
		public void onCancel() {
			CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Facebook Share Cancelled!");

			// No cancel event is posted here, only the log and the hook.
			runCompletionAction();
		}
  }

	@Override
	public void setUpActionBarForFragment(ActionBarActivity activity, EvvizoNavBar toolbar) {
		// Titles the toolbar and shows its menu button while this fragment is on screen.
		toolbar.setTitle("Invite Friends");
		toolbar.showMenuButton();
	}
}
