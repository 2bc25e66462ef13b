/*
 * A tutorial dialog base that shows a title, a title image and up to four numbered steps, each
 * made of a header and a message. The constructor inflates the layout, binds every view, applies
 * the fonts and wires both exits. Subclasses then call setTitle, setTitleImage, setTextForStep and
 * clearStep from their own constructors, after super has bound the views. Step numbers map to view
 * pairs through two private lookups that accept only 1 to 4. Choosing "don't show again" runs the
 * subclass hook setDontShowAgainPreference before dismissing; Continue only dismisses.
 */
package com.evvizo.mobile.dialog.edustep;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.FontLoaderSingleton;
import com.evvizo.mobile.R;

public abstract class EdustepDialog extends Dialog {
        /**
         * Fetched once in the constructor and handed to subclasses through getAppPreferences,
         * which their setDontShowAgainPreference implementations use.
         */
        private AppPreferences mAppPrefs;
        private ImageView mTitleImage;
        private TextView mTitleTextView;

        private TextView mStepOneListHeader;
        private TextView mStepTwoListHeader;
        private TextView mStepThreeListHeader;
        private TextView mStepFourListHeader;

        private TextView mStepOneTextView;
        private TextView mStepTwoTextView;
        private TextView mStepThreeTextView;
        private TextView mStepFourTextView;

        private TextView mDontShowAgainTextView;
        private Button mContinueButton;

        /**
         * Used by getString and setTitleImage to resolve resources.
         */
        private Context mContext;

        /**
         * Works from subclass constructors because mContext is assigned in this constructor before
         * the subclass body runs.
         */
        final protected String getString(int aStringId){
                return mContext.getResources().getString(aStringId);
        }

        /**
         * Both lookups throw IllegalArgumentException for steps outside 1 to 4 before any view
         * changes. Making header and message visible undoes an earlier clearStep on the same step;
         * for example, setTextForStep(2, s) shows mStepTwoListHeader and mStepTwoTextView.
         */
        final public void setTextForStep(int aStep, String aText){
                TextView textViewBullet = getListHeaderForStepNum(aStep);
                TextView textViewForStep = getTextViewForStepNum(aStep);

                textViewForStep.setText(aText);

                textViewForStep.setVisibility(View.VISIBLE);
                textViewBullet.setVisibility(View.VISIBLE);
        }

        final public void setTitleImage(int aImageDrawable){
                Drawable img = mContext.getResources().getDrawable(aImageDrawable);
                mTitleImage.setImageDrawable(img);
        }

        /**
         * The window title bar is turned off in the constructor, so the title goes into the
         * layout's own title view instead.
         */
        final public void setTitle(String aTitle){
                mTitleTextView.setText(aTitle);
        }

        /**
         * @param aStepNum The number of the step to be cleared from the screen
         */
        final public void clearStep(int aStepNum){
                // GONE rather than INVISIBLE, so an unused step leaves no blank space. Subclasses
                // clear each step they do not fill.
                getTextViewForStepNum(aStepNum).setVisibility(View.GONE);
                getListHeaderForStepNum(aStepNum).setVisibility(View.GONE);
        }

        /**
         * The order matters: the window feature must be requested before setContentView, and
         * findViewById finds these views only after the layout is set.
         */
        public EdustepDialog(Context aContext) {
                super(aContext, 2131361962);

                mContext = aContext;

                this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
                this.setContentView(2130968642);

                mAppPrefs = AppPreferences.getAppPreferences();

                mTitleImage = (ImageView)findViewById(R.id.imgEdustepTitleImage);
                mTitleTextView = (TextView)findViewById(R.id.tvEdustepTitle);

                mStepOneListHeader = (TextView)findViewById(R.id.tvEdustepListHeaderOne);
                mStepOneTextView = (TextView)findViewById(R.id.tvEdustepListMsgOne);

                mStepTwoListHeader = (TextView)findViewById(R.id.tvEdustepListHeaderTwo);
                mStepTwoTextView = (TextView)findViewById(R.id.tvEdustepListMsgTwo);

                mStepThreeListHeader = (TextView)findViewById(R.id.tvEdustepListHeaderThree);
                mStepThreeTextView = (TextView)findViewById(R.id.tvEdustepListMsgThree);

                mStepFourListHeader = (TextView)findViewById(R.id.tvEdustepListHeaderFour);
                mStepFourTextView = (TextView)findViewById(R.id.tvEdustepListMsgFour);

                mDontShowAgainTextView = (TextView)findViewById(R.id.tvEdustepDontShowAgain);
                mContinueButton = (Button)findViewById(R.id.btnEdustepContinue);

                // The title and step headers get the bold face; the step messages and the "don't
                // show again" text get the regular one.
                mTitleTextView.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
                mStepOneListHeader.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
                mStepTwoListHeader.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
                mStepThreeListHeader.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
                mStepFourListHeader.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());

                mStepOneTextView.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());
                mStepTwoTextView.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());
                mStepThreeTextView.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());
                mStepFourTextView.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());
                mDontShowAgainTextView.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());

                // Dismisses without touching preferences.
                mContinueButton.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                                EdustepDialog.this.dismiss();
                        }
                });

                mDontShowAgainTextView.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                                // The hook runs before dismiss, so the preference is written even
                                // though the dialog closes right after.
                                setDontShowAgainPreference();
                                EdustepDialog.this.dismiss();
                        }
                });
        }

        /**
         * Subclasses implement this by calling a setter on getAppPreferences().
         */
        protected abstract void setDontShowAgainPreference();

        protected final AppPreferences getAppPreferences(){
                return mAppPrefs;
        }

        /**
         * The range check runs before the switch, so each case 1 to 4 assigns a view and null is
         * never returned; 0 or 5 throw instead.
         */
        private TextView getTextViewForStepNum(int aStep){
                TextView viewForStep = null;

                if (aStep > 4 || aStep <= 0){
                        throw new IllegalArgumentException("No such step: " + aStep + ". You must choose between steps 1 and 4, inclusive.");
                }

                switch (aStep) {
                case 1:
                        viewForStep = mStepOneTextView;
                        break;
                case 2:
                        viewForStep = mStepTwoTextView;
                        break;
                case 3:
                        viewForStep = mStepThreeTextView;
                        break;
                case 4:
                        viewForStep = mStepFourTextView;
                        break;
                }

                return viewForStep;
        }

        /**
         * Same mapping as getTextViewForStepNum but for the headers; the two must stay in step so
         * a header always pairs with its message.
         */
        private TextView getListHeaderForStepNum(int aStep){
                TextView viewForStep = null;

                if (aStep > 4 || aStep <= 0){
                        throw new IllegalArgumentException("No such step: " + aStep + ". You must choose between steps 1 and 4, inclusive.");
                }

                switch (aStep) {
                case 1:
                        viewForStep = mStepOneListHeader;
                        break;
                case 2:
                        viewForStep = mStepTwoListHeader;
                        break;
                case 3:
                        viewForStep = mStepThreeListHeader;
                        break;
                case 4:
                        viewForStep = mStepFourListHeader;
                        break;
                }

                return viewForStep;
        }
}
