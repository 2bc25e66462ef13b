/*
 * Drives a guided flow by fetching steps from the server one at a time and acting on each one by
 * its type. beginFlow starts the cycle through loadStep, whose callback stores the result as
 * currentStep, appends it to steps and calls renderCurrentStep. A GET_FORM step hands its form URL
 * to a new DynamicFormRenderer, which reports back through the StepListener methods.
 * onStepFinished follows the step's next-step URL, or finishes the activity with RESULT_OK when
 * there is none. setActivity and setFragment must be called before beginFlow, because loading and
 * rendering dereference both; both fields are transient, so they must be set again after the
 * engine is deserialized.
 */
package com.evvizo.mobile.flow;

import android.app.Activity;
import android.util.Log;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.model.flow.FlowStep;
import com.evvizo.jingitcore.model.flow.NextFlowStep;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.jingitcore.networking.WebCallback;
import com.evvizo.mobile.activity.FlowActivity;
import com.evvizo.mobile.activity.EvvizoBaseActivity;
import com.evvizo.mobile.forms.DynamicFormRenderer;
import com.evvizo.mobile.subview.DynamicFormFragment;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * A flow engine that executes a sequence of steps (FORM, COMPLETE_FLOW) to implement guided flows.
 */
public class FlowEngine implements StepListener, Serializable {
    private static final String LOGTAG = FlowEngine.class.getSimpleName();

    private transient DynamicFormFragment fragment;
    private transient FlowActivity activity;

    private FlowStep currentStep;               // The current step this interface needs to handle
    /**
     * Grows by one for each successful load and is never trimmed, so its last element is always
     * the current step.
     */
    private List<FlowStep> steps;               // The list of steps, current and past, the engine has processed
    private transient FlowRenderer currentRenderer;         // The renderer for the current step

    /**
     * Default constructor.
     */
    public FlowEngine() {
        steps   = new LinkedList<FlowStep>();
    }

    /**
     * Load the first step.
     */
    public final void beginFlow(String startUrl) {
        loadStep(startUrl);
    }

    /**
     * Assumes: 1) the step type is non-null 2) the current step matches the step type 3) and the step is actionable
     *          from within the context of the FlowEngine
     */
    public final void renderCurrentStep() {
        // Both guards end the activity with an error instead of rendering, so a missing step or
        // fragment never reaches the switch below.
        if(this.currentStep == null){
            activity.finishWithError("There was a problem showing the form. Please contact support.");
            CrashlyticsHelper.getInstance().log(Log.ERROR, LOGTAG, "Current Flow step was null.");
            return;
        } else if(this.fragment == null){
            activity.finishWithError("There was a problem showing the form. Please contact support.");
            CrashlyticsHelper.getInstance().log(Log.ERROR, LOGTAG, "Current Flow step was null.");
            return;
        }
        switch (currentStep.getStepType()) {
            case GET_FORM:
                if(currentStep.getContext().getFormUrl() == null){
                    activity.finishWithError("Current flow step url was null");
                    CrashlyticsHelper.getInstance().log(Log.ERROR, LOGTAG, "Current Flow step url was null.");

                    return;
                }
               // A new renderer is built for every form step, and this engine, which implements
               // StepListener, is passed to it. The fragment is pointed at the new renderer and
               // emptied before the new form URL is loaded, so widgets from the previous step do
               // not stay on screen.
               currentRenderer = new DynamicFormRenderer(activity, fragment, this);
                fragment.setRenderer((DynamicFormRenderer) currentRenderer);
                fragment.clearDynamicForm();

            currentRenderer.initializeRenderer(currentStep.getContext().getFormUrl());
                break;
            // A completion step ends the flow at once without rendering anything.
            case COMPLETE_FLOW:
                finishFlow();
                break;
            default:
                activity.finishWithError("Unsupported form step type: " + currentStep.getStepType());
                break;
        }
    }

    /**
     * When the next step in the flow is to be loaded (e.g. a new form), this method must load it.
     * This is an asynchronous network call.
     */
    private void loadStep(String flowUrl) {
        // The loading state is switched on before the request; in this class only onStepLoaded
        // switches it off.
        this.activity.showLoading(true);
        WebAPICommunicator api = WebAPICommunicator.getInstance();
        api.getFlowStep(flowUrl, new WebCallback<FlowStep>() {
            @Override
            public void onSuccess(FlowStep result) {
                // The shared step state is updated before rendering, so renderCurrentStep and a
                // later onStepFinished both see the new step.
                currentStep = result;
                steps.add(currentStep);
                renderCurrentStep();
            }

            @Override
            public void onFailure(final FutureWebResult.ErrorReason errorReason, final String responseBody) {
                // On failure the error reason is shown first, and the activity is closed only from
                // the Runnable passed to displayError, with the reason appended to the message.
                EvvizoBaseActivity.displayError(activity, Arrays.asList(errorReason), new Runnable() {
                    @Override
                    public void run() {
                        activity.finishWithError("The next step could not be retrieved. " + errorReason);
                    }
                });
            }
        });
    }

    private void finishFlow() {
        // A null or already finishing activity is only logged, so a second call does not set the
        // result or finish again.
        if(activity == null || activity.isFinishing()){
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Form already dismissed.");
            return;
        }
        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Flow completed successfully.");
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    @Override
    public final void onStepFinished() {
        // Reads currentStep, so this must not be called before the first step has loaded; a null
        // next step ends the flow with RESULT_OK through finishFlow.
        NextFlowStep nextFlowStep = currentStep.getNextStep();
        if (nextFlowStep != null) {
            loadStep(nextFlowStep.getUrl());
        } else {
            finishFlow();
        }
    }

    @Override
    public final void onStepLoaded() {
        this.activity.showLoading(false);
    }

    public final void setActivity(FlowActivity activity) {
        this.activity = activity;
    }

    public final void setFragment(DynamicFormFragment fragment) {
        this.fragment = fragment;
        // The null value is still stored; the logged exception only records that a null fragment
        // was supplied, and renderCurrentStep later rejects it.
        if(fragment == null){
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Fragment was null", new NullPointerException("Attempted to set null fragment"));
        }
    }
}
