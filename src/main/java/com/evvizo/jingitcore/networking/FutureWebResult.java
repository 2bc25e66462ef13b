/*
 * Holds the outcome of one background web request and hands it both to blocking getters and to a
 * WebCallback. A worker finishes it through setResult or setErrorReason, or through the stream and
 * status-code helpers that lead to them; these store the body, status and annotation, then count
 * down waitForData so get() returns, and if a callback is set they post onSuccess or onFailure,
 * then onAnnotation and onFinish, to the callback's Handler. cancel() also opens the latch when
 * the underlying Future agrees to cancel. FutureWebResultCache reads the cache key and execution
 * date; the retry count is only stored here.
 */
package com.evvizo.jingitcore.networking;

import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.model.ServerAnnotation;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Holds the result of a request that will be executed on a background thread. Implements the
 * {@linkplain Future} pattern.
 *
 * @param <T> type into which to interpret the result.
 */
public abstract class FutureWebResult<T> implements Future<T> {

    private static final String LOGTAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();
    /**
     * Underlying task; null until setRequest, and cancel() does nothing without it.
     */
    private Future<?> request;
    private WebCallback<T> callback;
    private String cacheKey;
    private Date executionDate;
    private Map<String, List<String>> headerFields;

    /**
     * RESPONSE_PENDING is the starting state; this class itself sets only NO_ERROR,
     * REQUEST_CANCELLED, RESULT_NOT_RECOGNIZED and the three reasons chosen by setResultError,
     * while callers may pass any value to setErrorReason.
     */
    public enum ErrorReason {
        RESPONSE_PENDING,
        REQUEST_CANCELLED,
        NO_ERROR,
        RESULT_NOT_RECOGNIZED,
        NO_NETWORK_CONNECTION,
        SERVER_CONNECTION_ERROR,
        USER_NOT_LOGGED_IN,
        NOT_AUTHORIZED,
        BAD_REQUEST,
        SERVER_ERROR,
        LOCATION_DISABLED
    }

    private int retryCount = 0;
    private int httpResponseCode = 0;
    private String responseBody = "";
    /**
     * Counted down by setResult, setErrorReason or a successful cancel; every blocking getter waits on it.
     */
    private CountDownLatch waitForData = new CountDownLatch(1);
    private ServerAnnotation annotation = null;
    /**
     * Stays null on any failure or cancellation, so blocking getters return null in those cases.
     */
    private T data = null;
    private ErrorReason errorReason = ErrorReason.RESPONSE_PENDING;

    @Override
    public boolean cancel(final boolean mayInterruptIfRunning) {
        // Only a successful cancel of the underlying request marks the result cancelled and
        // releases blocked getters, which then return null data.
        boolean result = false;
        if (this.request != null) {
            result = this.request.cancel(mayInterruptIfRunning);
            if (result) {
                this.errorReason = ErrorReason.REQUEST_CANCELLED;
                this.waitForData.countDown();
            }
        }
        return result;
    }

    @Override
    public boolean isCancelled() {
        // With no request set, both isCancelled and isDone report true.
        return (this.request == null) || this.request.isCancelled();
    }

    @Override
    public boolean isDone() {
        return (this.request == null) || this.request.isDone();
    }

    public abstract T interpret(String serverResponse, Map<String, List<String>> headerFields) throws InterpretException;

    @Override
    public T get() throws InterruptedException, ExecutionException {
        // Blocks with no time limit; once the latch is open it stays open, so later calls return
        // at once.
        this.waitForData.await();
        return this.data;
    }

    public final T getIfAvailable() {
        // Non-blocking; null both while pending and after a failure.
        return this.data;
    }

    @Override
    public T get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The outcome of await is not checked, so after the timeout this returns whatever data
        // holds at that point, null if still pending.
        this.waitForData.await(timeout, unit);
        return this.data;
    }

    /**
     * This method gets the annotation from this object. This assumes the caller knows what type of object
     * the annotation is for.
     *
     * @param unit unit of the single time unit to wait for the response
     * @return the interpreted annotation, or null if there is none
     */
    public final ServerAnnotation getAnnotation(final TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        // Waits at most one unit, for example one second with TimeUnit.SECONDS, then returns the
        // annotation or null.
        this.waitForData.await(1, unit);
        return this.annotation;
    }

    /**
     * Get the result, but using a callback for when the result is ready.
     *
     * @param callbackHandler a handler to run the callback on
     * @param callback        to be executed with the result when it is ready
     */
    public final void getWithCallback(final Handler callbackHandler, final FutureGetCallback<T> callback) {
        // With data already present, doWhenReady runs at once on the calling thread, not on
        // callbackHandler.
        if (this.data != null) {
            callback.doWhenReady(this.data);
        } else {
            callback.doIfWaiting();
            // Otherwise a pooled thread blocks on get() and posts the outcome to callbackHandler;
            // after a failure or cancel, doWhenReady receives null.
            ThreadHelper.runOnPooledThread(new Runnable() {
                @Override
                public final void run() {
                    T t = null;
                    try {
                        t = FutureWebResult.this.get();
                    } catch (final InterruptedException e) {
                        CrashlyticsHelper.log(Log.WARN, LOGTAG, "Interrupted while waiting for data to be populated");
                    } catch (final ExecutionException e) {
                        CrashlyticsHelper.log(Log.WARN, LOGTAG, "ExecutionException while waiting for data to be populated");
                    }

                    final T finalData = t;
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.doWhenReady(finalData);
                        }
                    });
                }
            });
        }
    }

    /**
     * Interface for container classes that should be provided as callbacks for getters.
     */
    public interface FutureGetCallback<T> {
        /**
         * Called in the event that the Get will occur asynchronously. Use this to
         * take actions like showing a "loading" message.
         */
        public void doIfWaiting();

        /**
         * Presents the actual result of the get.
         */
        public void doWhenReady(T result);
    }

    /**
     * Sets the result.
     *
     * @param responseBody stream holding the body of the response
     * @return false if the response body could not be read
     */
    public boolean setResult(final int responseCode, final InputStream responseBody, final Map<String, List<String>> httpHeader) {
        String body;
        try {
            // The whole body is read before interpreting; on an IOException nothing is recorded
            // and the latch stays closed, so blocked getters keep waiting until something else
            // completes the result.
            body = streamToString(responseBody);
        } catch (final IOException e) {
            Log.w(LOGTAG, e);
            return false;
        }

        this.setResult(responseCode, body, httpHeader);
        return true;
    }

    public final void setResultError(final int responseCode, final InputStream responseBody) {
        String body = "";
        try {
            // Unlike setResult, a read failure here still completes the result, with an empty
            // body.
            body = streamToString(responseBody);
        } catch (final IOException e) {
            Log.w(LOGTAG, e);
        }
        this.setResultError(responseCode, body);
    }

    public final void setResultError(final int responseCode, final String responseBody) {
        // 3xx codes and 401 become USER_NOT_LOGGED_IN, other 4xx codes such as 403 or 404 become
        // BAD_REQUEST, and anything else, including 5xx, 0 or a 2xx passed here, becomes
        // SERVER_ERROR.
        if ((responseCode >= 300 && responseCode < 400) || responseCode == 401) {
            this.setErrorReason(ErrorReason.USER_NOT_LOGGED_IN, responseCode, responseBody);
        } else if (responseCode >= 400 && responseCode < 500) {
            this.setErrorReason(ErrorReason.BAD_REQUEST, responseCode, responseBody);
        } else {
            this.setErrorReason(ErrorReason.SERVER_ERROR, responseCode, responseBody);
        }
    }

    public final void setErrorReason(final ErrorReason reason, final int responseCode, final InputStream responseBody) {
        String body = "";
        try {
            body = streamToString(responseBody);
        } catch (final IOException e) {
            Log.w(LOGTAG, e);
        }
        this.setErrorReason(reason, responseCode, body);
    }

    public final void setErrorReason(final ErrorReason reason, final int responseCode, final String responseBody) {

        this.responseBody = responseBody;
        httpResponseCode = responseCode;
        this.errorReason = reason;

        // Error bodies are also checked for an annotation, so onAnnotation can fire after
        // onFailure.
        this.annotation = interpretAnnotation(responseBody);

        // The latch opens before the callback is posted, so blocked getters may return before
        // onFailure runs.
        this.waitForData.countDown();

        if (this.callback != null) {
            // A handler without a Looper is only logged; the post below is still attempted.
            if (this.callback.getHandler().getLooper() == null) {
                Log.e(LOGTAG, "Looper for the handler on which the callback's message should be posted is null.");
            }
            this.callback.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    final String LOGTAG = FutureWebResult.LOGTAG;
                    // On the handler thread the order is setHttpResponseCode, onFailure,
                    // onAnnotation when an annotation exists, then onFinish.
                    FutureWebResult.this.callback.setHttpResponseCode(responseCode);
                    FutureWebResult.this.callback.onFailure(reason, responseBody);
                    if (FutureWebResult.this.annotation != null) {
                        // A callback that does not handle annotations signals it with
                        // AnnotationNotHandledException; it is logged with the cache key and
                        // onFinish still runs.
                        try {
                            FutureWebResult.this.callback.onAnnotation();
                        } catch (final AnnotationNotHandledException e) {
                            CrashlyticsHelper.log(Log.ERROR, LOGTAG, new StringBuilder().append("onAnnotation not implemented for a call to ").append(FutureWebResult.this.getCacheKey()).toString(), e);
                        }
                    }
                    FutureWebResult.this.callback.onFinish();
                    FutureWebResult.this.callback = null;
                }
            });
        }
    }

    public final ErrorReason getErrorReason() {
        return this.errorReason;
    }

    public final boolean wasSuccessful() {
        return this.errorReason == ErrorReason.NO_ERROR;
    }

    public final String getResponseBody() {
        return this.responseBody;
    }

    public final int getHttpResponseCode() {
        return this.httpResponseCode;
    }

    /**
     * Sets the result.
     *
     * @param responseBody body of the response to interpret
     */
    public final void setResult(final int responseCode, final String responseBody, final Map<String, List<String>> httpHeader) {

        // Body, headers and status are stored before interpreting, so they stay readable even if
        // interpretation fails.
        this.responseBody = responseBody;
        this.headerFields = httpHeader;
        this.httpResponseCode = responseCode;
        try {
            // The annotation is parsed first; data comes from the subclass's interpret, for
            // example Gson mapping in FutureGSONResult.
            this.annotation = interpretAnnotation(responseBody);
            this.data = interpret(responseBody, httpHeader);
            this.errorReason = ErrorReason.NO_ERROR;
            // Success is recorded and the latch opened only after interpret returns, and both
            // happen before the post, so get() can return before onSuccess runs.
            this.waitForData.countDown();

            if (this.callback == null) {
                CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "(success) no callbacks found");

            } else {

                this.callback.getHandler().post(new Runnable() {
                    @Override
                    public final void run() {
                        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "running success result");

                        FutureWebResult.this.callback.onSuccess(FutureWebResult.this.data);
                        if (FutureWebResult.this.annotation != null) {
                            try {
                                FutureWebResult.this.callback.onAnnotation();
                            } catch (final AnnotationNotHandledException e) {
                                CrashlyticsHelper.log(Log.ERROR, LOGTAG, new StringBuilder().append("onAnnotation not implemented for a call to ").append(FutureWebResult.this.getCacheKey()).toString(), e);
                                CrashlyticsHelper.log(Log.ERROR, LOGTAG, new StringBuilder().append("Annotation ok url: ").append(FutureWebResult.this.annotation.getOkUrl()).toString());
                                CrashlyticsHelper.log(Log.ERROR, LOGTAG, new StringBuilder().append("Annotation cancel url: ").append(FutureWebResult.this.annotation.getCancelUrl()).toString());
                            }
                        }
                        FutureWebResult.this.callback.onFinish();
                        FutureWebResult.this.callback = null;
                    }
                });
            }
        } catch (final InterpretException e) {
            Log.e(LOGTAG, "Error interpreting response.", e);
            // A body the subclass cannot interpret becomes RESULT_NOT_RECOGNIZED with the same
            // status and body, and goes through the failure callbacks instead.
            this.setErrorReason(ErrorReason.RESULT_NOT_RECOGNIZED, responseCode, responseBody);
        }
    }

    private static String streamToString(final InputStream in) throws IOException {
        String body;
        final StringBuilder responseBody = new StringBuilder("");
        if (in != null) {
            BufferedReader reader;
            try {
                reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                // readLine drops line terminators, so "a\nb" comes back as "ab"; a null stream
                // yields "".
                while ((line = reader.readLine()) != null) {
                    responseBody.append(line);
                }
            } catch (final FileNotFoundException e) {
                // yes, we can have HTTP errors with empty bodies
                CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "response body is empty", e);
            }
        }
        body = responseBody.toString();
        if (body == null) {
            body = "";
        }
        return body;
    }

    /**
     * Parses the whole body as a ServerAnnotation; a result that fails isValidAnnotation, or
     * malformed JSON, gives null.
     */
    private static ServerAnnotation interpretAnnotation(final String responseBody) {
        ServerAnnotation annotation = null;
        try {
            final Gson gson = new GsonBuilder().create();
            annotation = gson.fromJson(responseBody, ServerAnnotation.class);
            if (annotation != null && !annotation.isValidAnnotation()) {
                annotation = null;
            }
        } catch (final JsonSyntaxException e) {
            CrashlyticsHelper.log(Log.WARN, LOGTAG, "Unable to parse json: " + responseBody);
        }
        return annotation;
    }

    public final void setRequest(final Future<?> request) {
        this.request = request;
    }

    public final void setCallback(final WebCallback<T> callback) {
        this.callback = callback;
    }

    public final int getRetryCount() {
        return this.retryCount;
    }

    public final void incrementRetryCount() {
        // Starts at 0 and only ever grows.
        this.retryCount++;
    }

    public final String getCacheKey() {
        return this.cacheKey;
    }

    public final void setCacheKey(final String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public final Date getExecutionDate() {
        return this.executionDate;
    }

    public final void setExecutionDate(final Date executionDate) {
        this.executionDate = executionDate;
    }

    public final Map<String, List<String>> getHeaderFields() {
        return this.headerFields;
    }
}
