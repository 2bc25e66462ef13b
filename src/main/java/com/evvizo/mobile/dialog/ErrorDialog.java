/*
 * Builds a themed single-button message dialog and offers one use of it: a session-expired
 * warning. Pressing OK on that warning logs the user out of Facebook and of the session, opens the
 * first-choice screen, and dismisses the dialog.
 */
package com.evvizo.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvizo.mobile.FontLoaderSingleton;
import com.evvizo.mobile.R;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.SocialMediaManager;
import com.evvizo.mobile.activity.EvvizoFirstChoice;

public class ErrorDialog extends Dialog {
    static final String LOGTAG = ErrorDialog.class.getSimpleName();

    /**
     * Prevents stacking session-expired dialogs. It is reset when that dialog is dismissed, leaves
     * its window or fails to show.
     */
    static boolean isShowingSessionExpired = false;

    Context context;
    ImageView imgIcon;
    TextView txtTitle;
    TextView txtMessage;

    ImageButton btnAffirm;
    public Boolean affirm;

    private ErrorDialog(Context context) {
        super(context, R.style.CustomDialogTransparentTheme);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_generic);

        //instantiate
        imgIcon = (ImageView) findViewById(R.id.imgIcon);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtMessage = (TextView) findViewById(R.id.txtMessage);
        btnAffirm = (ImageButton) findViewById(R.id.btnOK);

        LinearLayout lnrMainBg = (LinearLayout) findViewById(R.id.lnrMainBg);
        // If decoding the background image runs out of memory, the dialog shows without it instead
        // of crashing.
        try {
            lnrMainBg.setBackgroundResource(R.drawable.common_popup_bg);

        } catch (OutOfMemoryError e) {
            Log.w(LOGTAG, "Not enough memory to set the background image", e);
        }

        //set default text fonts
        txtTitle.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
        txtMessage.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());

        //button click handlers
        btnAffirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // This default listener is the only place affirm is set. showSessionExpiredDialog
                // replaces the listener, so affirm stays null there.
                affirm = true;
                dismiss();
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isShowingSessionExpired = false;
    }

    /**
     * Synchronizing on the class keeps the flag check and the flag set together across calling
     * threads. The method returns quietly for a null context or while a session-expired dialog is
     * already showing.
     */
    public synchronized static void showSessionExpiredDialog(Context c) {
        if (c == null || isShowingSessionExpired) {
            return;
        }

        isShowingSessionExpired = true;
        final ErrorDialog errorDialog = new ErrorDialog(c);

        errorDialog.imgIcon.setImageResource(R.drawable.common_icon_warning_64x64);
        errorDialog.txtMessage.setText(errorDialog.context.getString(R.string.error_session_expired_text));
        errorDialog.btnAffirm.setImageResource(R.drawable.common_button_ok);
        errorDialog.btnAffirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SocialMediaManager.getInstance().facebookLogout(errorDialog.context);
                SessionDataManager.getInstance().logOut(errorDialog.context);

                errorDialog.context.startActivity(EvvizoFirstChoice.newIntent(errorDialog.context));

                errorDialog.dismiss();
            }
        });
        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isShowingSessionExpired = false;
            }
        });
        try {
            errorDialog.show();
        } catch (RuntimeException e) {
            isShowingSessionExpired = false;
            throw e;
        }
    }
}
