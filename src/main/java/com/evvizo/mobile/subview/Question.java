/*
 * Shows one question step of an engagement: a prompt, a radio group of answers and a submit
 * button. The constructor inflates the layout, logs an analytics event and adds one hidden radio
 * button per answer. It then starts a chain of expand animations that reveals the buttons one at a
 * time, top to bottom. Any change in selection enables the submit button. Pressing it looks up the
 * answer for the checked id and passes that answer's response params to the top fragment to move
 * to the next step, or shows an error notification when no answer matches.
 */
package com.evvizo.mobile.subview;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.model.engagement.Answer;
import com.evvizo.jingitcore.model.engagement.QuestionStep;
import com.evvizo.mobile.R;
import com.evvizo.mobile.activity.Engagement;
import com.evvizo.mobile.activity.EvvizoMainActivity;
import com.evvizo.mobile.animation.AnimationAdapter;
import com.evvizo.mobile.view.CustomButton;
import com.evvizo.mobile.view.TextRadioButton;
import com.evvizo.mobile.view.TextRadioGroup;

/**
 * Controls the 'question' steps of Engagements.
 */
public class Question extends RelativeLayout
{
    /**
     * Tag for the debug log written when the submit button is pressed.
     */
    private static final String LOGTAG = Question.class.getSimpleName();

    private TextView txtQuestion;
    private TextRadioGroup answerList;
    private CustomButton btnAnswer;
    private NotificationView notification;

    /**
     * Used in the click handler to reach the current top fragment.
     */
    private EvvizoMainActivity parentContext;
    private View view;
    private QuestionStep step;

    public Question(Context context, QuestionStep step)
    {
        super(context);

        // Throws ClassCastException unless the view is created from a EvvizoMainActivity.
        parentContext = (EvvizoMainActivity) context;
        this.step = step;

        // Lookup and store view objects from the layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // With a root given, inflate attaches the layout to this view and returns this view, so
        // the lookups below search this view's children.
        view = inflater.inflate(R.layout.engagement_question, this);

        /** FLURRY LOGGING */
        FlurryAgent.logEvent(context.getString(R.string.flurry_event_engagementQuestionToken));

        txtQuestion = (TextView) view.findViewById(R.id.txtQuestionPrompt);
        answerList = (TextRadioGroup) view.findViewById(R.id.answer_container);
        btnAnswer = (CustomButton) view.findViewById(R.id.btn_choiceButton);
        notification = (NotificationView) view.findViewById(R.id.notification_engagement);

        // Must run after answerList is assigned, because it adds the answer buttons to that group.
        showAnswers();  // display answers

        /** set listener to monitor if answer is selected */
        answerList.setOnCheckedChangeListener(new TextRadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged()
            {
                // Runs on any change of selection and never disables the button again.
                btnAnswer.setEnabled(true);
            }
        });

        btnAnswer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "radio button selected: " + answerList.getCheckedRadioButtonId());
                // When findAnswerById finds no answer for the checked id, the else branch shows an
                // error instead of advancing.
                Answer selectedAnswer = step.findAnswerById(answerList.getCheckedRadioButtonId());

                // The top fragment is cast to Engagement, so a different top fragment throws
                // ClassCastException here.
                if (selectedAnswer != null)
                {
                    ((Engagement) parentContext.getTopFragment()).triggerNextStep(selectedAnswer.getResponseParams());
                }
                else
                {
                    notification.showError("Error", "Please select an answer.");
                }
            }
        });

        txtQuestion.setText(this.step.getQuestionText());
    }

    private void showAnswers()
    {
        // Remembers only the first button added; it starts the reveal chain.
        TextRadioButton firstAnswerButton = null;
        for (Answer answer : step.getAnswers())
        {
            TextRadioButton answerButton = new TextRadioButton(getContext(), answer.getAnswerText(), answer.getAnswerId() );
            answerButton.setLayoutParams(
                    new LayoutParams
                            (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // INVISIBLE keeps each button's space reserved so the list does not shift, and it
            // marks the button as not yet revealed for AnswerAnimation's search.
            answerButton.setVisibility(View.INVISIBLE);
            answerList.addView(answerButton);

            if (firstAnswerButton == null)
            {
                firstAnswerButton = answerButton;
            }
        }

        // With no answers nothing is added and no animation starts.
        if (firstAnswerButton != null)
        {
            Animation reversedAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.button_expand);
            reversedAnimation.setAnimationListener(new AnswerAnimation(answerList, firstAnswerButton));
            firstAnswerButton.startAnimation(reversedAnimation);
        }
    }

    /**
     * Reveals the given answer button, then starts the animation of the next hidden one.
     */
    private final class AnswerAnimation extends AnimationAdapter
    {
        /**
         * The group searched for the next hidden button and the button this animation reveals.
         */
        private TextRadioGroup radioGroup;
        private TextRadioButton radioButton;

        public AnswerAnimation(TextRadioGroup radioGroup, TextRadioButton radioButton)
        {
            this.radioGroup = radioGroup;
            this.radioButton = radioButton;
        }
        @Override
        public final void onAnimationEnd(Animation animation)
        {
            // The button becomes visible only when its own animation ends, so answers appear one
            // after another.
            radioButton.setVisibility(View.VISIBLE);

            boolean isNextButtonParamSet = false;

            // Stops at the first INVISIBLE child. With answers A, B and C: A's end starts B, B's
            // end starts C, and C's end finds none hidden, which ends the chain.
            for (int i = 0; i < radioGroup.getChildCount() && !isNextButtonParamSet; i++)
            {
                if (radioGroup.getChildAt(i) instanceof TextRadioButton)
                {
                    TextRadioButton nextAnswerButton = (TextRadioButton) radioGroup.getChildAt(i);

                    if (nextAnswerButton.getVisibility() == View.INVISIBLE)
                    {
                        isNextButtonParamSet = true;
                        Animation reversedAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.button_expand);
                        // answerList is the same group that was passed in as radioGroup when the
                        // chain started.
                        reversedAnimation.setAnimationListener(new AnswerAnimation(answerList, nextAnswerButton));
                        nextAnswerButton.startAnimation(reversedAnimation);
                    }
                }
            }


        }
    }
}
