/*
 * A bank-login tutorial dialog built directly on Dialog rather than on EdustepDialog. It uses the
 * same theme and the same title-less window, but a fixed layout of its own, with no step setters
 * and no "don't show again" preference. Its single Continue button only dismisses it.
 */
package com.evvizo.mobile.dialog.edustep;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.evvizo.mobile.R;
import com.evvizo.mobile.view.CustomButton;

/**
 * This alert is for the bank login flow.
 */
public final class LinkACHEdustepDialog extends Dialog{
        private Context mContext;

        public LinkACHEdustepDialog(Context aContext) {
                super(aContext, 2131361962);

                mContext = aContext;

                this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
                this.setContentView(2130968657);


                // The cast requires the layout's view with this ID to be a CustomButton, or a
                // ClassCastException is thrown. findViewById only works here because
                // setContentView has already run.
                CustomButton mContinueButton = (CustomButton)this.findViewById(R.id.btnEdustepLinkAchContinue);

                mContinueButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                                LinkACHEdustepDialog.this.dismiss();
                        }
                });
        }
}
