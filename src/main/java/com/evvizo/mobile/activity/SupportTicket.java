/*
 * Support-request form shown as a fragment. onCreateView inflates the form, turns the phrase
 * "Frequently Asked Questions" in the description into a link to the environment's FAQ URL, and
 * prefills the email from the session profile. The submit button validates both fields, appends
 * the Crashlytics id to the comment and sends text and email through WebAPICommunicator. The
 * button is disabled before the send until onFinish re-enables it. On success the form is replaced
 * by SupportRequestSent in the main container.
 */
package com.evvizo.mobile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.model.Profile;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.jingitcore.networking.WebCallback;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.R;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.environment.EnvironmentManager;
import com.evvizo.mobile.subview.EvvizoBaseFragment;
import com.evvizo.mobile.subview.EvvizoNavBar;
import com.evvizo.mobile.subview.SupportRequestSent;
import com.evvizo.mobile.view.CustomButton;
import com.evvizo.mobile.view.CustomEditText;
import com.evvizo.mobile.view.CustomTextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SupportTicket extends EvvizoBaseFragment {
    private static final String LOGTAG = SupportTicket.class.getSimpleName();
    private CustomButton btnSubmit;
    private View supportTicketFragment;
    private CustomEditText edtEmailAddress;
    private CustomEditText edtComments;
    private CustomTextView txtSupportDesc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        supportTicketFragment = inflater.inflate(
                R.layout.evvizo_supportticket, container, false);

        edtEmailAddress = (CustomEditText) supportTicketFragment.findViewById(R.id.edtEmailAddress);
        edtComments = (CustomEditText) supportTicketFragment.findViewById(R.id.edtComments);
        btnSubmit = (CustomButton) supportTicketFragment.findViewById(R.id.btnSubmit);
        txtSupportDesc = (CustomTextView) supportTicketFragment.findViewById(R.id.txtSupportDesc);

        // Returning an empty string makes Linkify build each link from the scheme argument alone,
        // so every match points exactly at baseURL. If the matched text were kept, the link would
        // be baseURL followed by "Frequently Asked Questions".
        Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {
		    @Override
		    public final String transformUrl(Matcher match, String url) {
		        return "";
		    }
		};

        final String baseURL = EnvironmentManager.getInstance().getEnvironment().getFaqURL();
		// Only this exact, case-sensitive phrase is matched. A description string without it, such
		// as a translated one, gets no link.
		Pattern regularExpression = Pattern.compile("Frequently Asked Questions");
		Linkify.addLinks(txtSupportDesc, regularExpression, baseURL, null, mentionFilter);

		SessionDataManager sessionDataManager = SessionDataManager.getInstance();
        Profile profile = sessionDataManager.getProfile();
        // The email is prefilled only when the profile exists and its email is non-empty;
        // otherwise the field keeps what the layout gave it.
        if (profile != null) {
            String emailFromProfile = profile.getEmail();
            if ((emailFromProfile != null) && (!emailFromProfile.equals(""))) {
                edtEmailAddress.setText(emailFromProfile);
            }
        }

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email check is minimal: empty text or text without '@' fails. So
                // "name.example" is rejected while "a@" passes. OK on the dialog returns focus to
                // the email field.
                if (edtEmailAddress.getText().toString().equals("") ||
                        (!edtEmailAddress.getText().toString().contains("@"))) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
                    alertDialog.setTitle(R.string.enterValidEmailAddress);
                    alertDialog.setMessage(safeGetString(R.string.enterValidEmailAddress_msg));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, safeGetString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                                edtEmailAddress.requestFocus();
                        }
                    });
                    alertDialog.show();
                } else if (edtComments.getText().toString().equals("")) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
                    alertDialog.setTitle(safeGetString(R.string.please_enter_a_comment));
                    alertDialog.setMessage(safeGetString(R.string.please_enter_a_comment_msg));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, safeGetString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            edtComments.requestFocus();
                        }
                    });
                    alertDialog.show();
                } else {
                    String text = edtComments.getText().toString();
                    String email = edtEmailAddress.getText().toString();

                    // The id goes on its own line after the comment: "Hi" is sent as
                    // "Hi\nCrashlyticsId: " followed by the id. A null id becomes the text "null"
                    // through string concatenation.
                    String crashlyticsUUID = AppPreferences.getAppPreferences().getCrashlyticsUUID();
                    text += "\nCrashlyticsId: " + crashlyticsUUID;

                    // make the calls to the server
                    WebCallback webCallback = new WebCallback() {
                        @Override
                        public void onSuccess(Object objResponseEntity) {
                            // The response entity is not read; success alone switches to the
                            // confirmation screen. The switch is skipped when the fragment was
                            // detached during the request and getActivity returns null.
                            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Support request successfully sent!");

                            //If we get past here then instantiate the next screen
                            if (getActivity() == null) {
                                return;
                            }
                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(
                                    R.anim.jingitfadeinfast,
                                    R.anim.jingitfadeoutfast,
                                    R.anim.jingitfadeinfast,
                                    R.anim.jingitfadeoutfast
                            );

                            // replace takes this form out of mainLayoutContainer and puts the
                            // confirmation there under the tag REQUEST_SENT. No back-stack entry
                            // is added, so back does not return to the form.
                            fragmentTransaction.replace(R.id.mainLayoutContainer, new SupportRequestSent(), "REQUEST_SENT");
                            fragmentTransaction.commit();
                        }

                        @Override
                        public void onFailure(FutureWebResult.ErrorReason errorReason, String errorMessage) {
                            // The error message text is dropped; only the reason reaches the base
                            // class's displayError, as a one-element list.
                            displayError(Arrays.asList(errorReason));
                        }

                        // Re-enabling lives here instead of in the success or failure handlers, so
                        // neither of them has to do it.
                        @Override
                        public void onFinish() {
                            // enable the button
                            btnSubmit.setEnabled(true);
                        }
                    };

                    // disable the button
                    btnSubmit.setEnabled(false);

                    // Sent as a map with exactly two keys, text and email. The button was disabled
                    // just above, before the request starts, so a second tap cannot send a
                    // duplicate while this one is in flight.
                    HashMap<String, String> parameters = new HashMap<String, String>();
                    parameters.put("text", text);
                    parameters.put("email", email);

                    WebAPICommunicator
                        .getInstance()
                        .startSupportRequestForData(parameters, webCallback);
                }
            }
        });

        return supportTicketFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Flurry is started with the host activity here and stopped with it in onStop.
        SessionDataManager.initiateFlurry(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        SessionDataManager.killFlurry(getActivity());
    }

    /**
     * Sets the nav bar title to the support string and shows the menu button; pActivity is not
     * used.
     */
    @Override
    public final void setUpActionBarForFragment(ActionBarActivity pActivity, EvvizoNavBar pActionBar)  {
        pActionBar.setTitle(R.string.slide_menu_support);
        pActionBar.showMenuButton();
    }

}
