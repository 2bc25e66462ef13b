/*
 * Repeatedly sends a GET to a polling URI on a pooled background thread until the server reports
 * success, the time budget runs out, or the caller pauses or restarts polling. Outcomes reach the
 * caller through PollingCallback: continue, success and timeout are posted to the UI thread, while
 * errors are reported on the thread that caught them. The volatile pollingFinished flag and the
 * pollingGeneration counter are the only coordination between the caller and the loop.
 * pausePolling sets the flag, and each new startPolling bumps the generation so any older loop
 * stops.
 */
package com.evvizo.mobile.util;

import android.net.Uri;
import android.util.Log;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.model.flow.DynamicFormAction;
import com.evvizo.jingitcore.networking.FutureGSONResult;
import com.evvizo.jingitcore.networking.RestAPIRequest;
import com.evvizo.jingitcore.networking.UrlConnectionManager;
import com.evvizo.mobile.model.polling.PollingResponse;

import java.util.concurrent.ExecutionException;

public class FormPoller {
    private static final String LOGTAG = FormPoller.class.getSimpleName();

    /**
     * This is set once in the constructor, so the timeout budget counts from construction and is
     * not reset when polling is paused and started again.
     */
    private long pollingStartTime;
    private Uri pollingUri;
    private long timeoutMillis;
    private long intervalMillis;
    private DynamicFormAction.AuthenticationType authenticationType;
    /**
     * The count carries across all startPolling calls and is only used in log messages.
     */
    private int pollCount = 0;
    PollingCallback callback;
    /**
     * The caller's thread writes this flag and the loop reads it, hence volatile. The loop only
     * checks it at the top of each pass, so a request already in flight can still deliver its
     * callback.
     */
    private volatile boolean pollingFinished = false;
    private volatile int pollingGeneration = 0;
    private long currentTime;

    public FormPoller(Uri pollingUri, long timeoutMillis, long intervalMillis,
                      DynamicFormAction.AuthenticationType authenticationType,
                      PollingCallback callback){
        this.pollingUri = pollingUri;
        this.timeoutMillis = timeoutMillis;
        this.intervalMillis = intervalMillis;
        this.authenticationType = authenticationType;
        this.callback = callback;
        pollingStartTime = System.currentTimeMillis();
    }

    public final void startPolling() {
        pollingFinished = false;
        // Each loop captures its own generation number. Once a later startPolling call increments
        // the counter, this loop sees the mismatch and exits.
        final int generation = ++pollingGeneration;
        currentTime = System.currentTimeMillis();
        try {
            ThreadHelper.runOnPooledThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Worked timing: with a 30000 ms timeout, a 5000 ms interval and instant
                        // responses, requests go out at 0, 5000 and so on through 30000 ms (7 in
                        // all, because the test is strictly greater than). The pass at 35000 ms
                        // then reports the timeout.
                        while (!pollingFinished && generation == pollingGeneration){
                            // Don't exceed the timeout
                            if (currentTime - pollingStartTime > timeoutMillis) {
                                CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Exiting polling loop via timeout. " +
                                        "\n\t" +
                                        "\n\tElapsed ms: " + (currentTime - pollingStartTime) +
                                        " " +
                                        "\n\tPolling timeout ms: " + timeoutMillis);
                                ThreadHelper.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onPollingTimeout();
                                    }
                                });
                                // The flag is set right after posting, so the loop ends even
                                // though the timeout callback runs later on the UI thread.
                                pollingFinished = true;
                                break;
                            }
                            pollCount++;

                            // A new request and future are built for each attempt, because each
                            // future holds one result.
                            RestAPIRequest restAPIRequest = UrlConnectionManager.constructRESTRequest(pollingUri, null);
                            // Set up our future with the anticipated class
                            FutureGSONResult<PollingResponse> futureResult = new FutureGSONResult<>(PollingResponse.class);
                            // Set up authentication
                            if (authenticationType == DynamicFormAction.AuthenticationType.OAUTH_USER_TOKEN){
                                // Only these two types add credentials. Any other value sends the
                                // request with neither flag set.
                                restAPIRequest.setRequiresUserToken();
                            } else if (authenticationType == DynamicFormAction.AuthenticationType.OAUTH_CLIENT_CREDENTIALS){
                                restAPIRequest.setRequiresClientCredential();
                            }
                            // Make the call
                            UrlConnectionManager.get(restAPIRequest, futureResult);
                            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Polling attempt " + pollCount);
                            // get() blocks this worker thread until the response arrives. A failed
                            // request surfaces as ExecutionException, which ends the loop through
                            // the catch below.
                            PollingResponse pollingResponse = futureResult.get();
                            // The generation is checked again after the blocking wait, because
                            // startPolling may have been called meanwhile. In that case the stale
                            // response is dropped without any callback.
                            if (generation != pollingGeneration) {
                                break;
                            }
                            if (pollingResponse != null) {
                                if (pollingResponse.getStatus() == PollingResponse.PollingStatus.SUCCESS) {
                                    // The flag is set before posting so the loop stops after this
                                    // pass.
                                    pollingFinished = true;
                                    CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Received polling " +
                                            "status 'SUCCESS'.");
                                    ThreadHelper.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onPollingSuccess();
                                        }
                                    });
                                } else if (pollingResponse.getStatus() == PollingResponse.PollingStatus.CONTINUE_POLLING) {
                                    CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Received polling " +
                                            "status 'CONTINUE_POLLING' on polling attempt "
                                            + pollCount);
                                    CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "" +
                                            "\n\tElapsed ms: " + (currentTime - pollingStartTime) +
                                            " " +
                                            "\n\tPolling timeout ms: " + timeoutMillis);
                                    ThreadHelper.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onPollingContinue();
                                        }
                                    });
                                    CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Sleeping for " + intervalMillis + " ms.");
                                    // Waiting here keeps consecutive CONTINUE_POLLING requests at
                                    // least intervalMillis apart.
                                    Thread.sleep(intervalMillis);
                                }
                            } else {
                                // A null result leads to another attempt after the interval, but
                                // without a continue callback.
                                Thread.sleep(intervalMillis);
                            }
                            // currentTime is refreshed only here and in startPolling. The timeout
                            // test at the top of the loop therefore measures elapsed time up to
                            // the end of the previous pass.
                            currentTime = System.currentTimeMillis();
                        }
                    } catch (InterruptedException e) {
                        PollingException pollingException =
                                new PollingException("Interrupted while waiting.", e);
                        // This callback runs on the polling thread; it is not posted to the UI
                        // thread.
                        callback.onPollingError(pollingException);
                    } catch (ExecutionException e) {
                        PollingException pollingException = new PollingException("ExecutionException encountered while polling.", e);
                        callback.onPollingError(pollingException);
                    }
                }
            });
        } catch (Throwable throwable){
            // Report any error raised while starting the polling thread.
            PollingException pollingException = new PollingException("Error encountered while " +
                    "polling for a result.", throwable);
            // This catches failures from handing the task to the thread pool. The callback then
            // runs on the thread that called startPolling.
            callback.onPollingError(pollingException);
        }
    }
    /**
     * The loop stops after its current pass. Calling startPolling afterwards resumes under a new
     * generation, but with the original time budget.
     */
    public final void pausePolling() {
        pollingFinished = true;
    }
    public interface PollingCallback {
        void onPollingContinue();
        void onPollingSuccess();
        void onPollingError(PollingException exception);
        void onPollingTimeout();
    }
    /**
     * As a non-static inner class, each exception instance is tied to the FormPoller that created
     * it.
     */
    public class PollingException extends Exception {
        public PollingException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }
}
