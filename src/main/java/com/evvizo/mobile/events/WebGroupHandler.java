package com.evvizo.mobile.events;

import android.os.Handler;
import android.util.Log;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.model.ServerAnnotation;
import com.evvizo.jingitcore.networking.AnnotationNotHandledException;
import com.evvizo.jingitcore.networking.FutureWebResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Class which concurrently executes REST requests. <br>
 * <br>
 * The {@link com.evvizo.mobile.events.WebGroupHandler} acts as a wrapper in order to support multiple calls and one final callback. A developer may add required calls and optional
 * calls (calls that can complete if the required calls all already did) They may also check checkpoints throughout their controller logic to see if it is worth continuing based on
 * the success of the WebGroupCallback. When the developer is ready, they may call commit() to wait for the calls and post the WebGroupCallback to the callback handler.
 */
public class
WebGroupHandler {

    private static final String LOGTAG = WebGroupHandler.class.getSimpleName();

    private List<FutureWebResult<?>> requiredWebCalls;
    private List<FutureWebResult<?>> optionalWebCalls;
    /**
     * All callbacks are posted here, never run on the pooled worker thread.
     */
    private Handler callbackHandler;
    /**
     * Set by commit and commitFailure. Once it is true, adding requests throws.
     */
    private boolean isCommitted;

    /**
     * Constructor for the {@link com.evvizo.mobile.events.WebGroupHandler}.
     *
     * @param callbackHandler Handler on which to run the callback
     */
    private
    WebGroupHandler(Handler callbackHandler) {
        this.requiredWebCalls = new ArrayList<>();
        this.optionalWebCalls = new ArrayList<>();
        this.isCommitted = false;
        this.callbackHandler = callbackHandler;
    }

    /**
     * Constructor for the {@link com.evvizo.mobile.events.WebGroupHandler}.
     */
    public
    WebGroupHandler() {
        // new Handler() binds to the calling thread's Looper, so construct this on a thread that
        // has one. Callbacks then run on that thread.
        this(new Handler());
    }

    /**
     * Adds a required REST call to the WebGroupHandler.
     *
     * @param webCall the FutureWebResult to run
     */
    public final synchronized void
    addRequiredWebRequest(FutureWebResult<?> webCall) {
        if (isCommitted) {
            throw new UnsupportedOperationException("Cannot add requests after the WebGroupCallback has been committed");
        }
        requiredWebCalls.add(webCall);
    }

    /**
     * Adds all the required REST calls to the WebGroupHandler.
     *
     * @param webRequests all the FutureWebResults to run
     * @param <T>         the class of type of object
     */
    public final synchronized <T> void
    addAllRequiredWebRequest(Collection<FutureWebResult<T>> webRequests) {
        // The lock is held for the whole loop, so a commit cannot land midway. After a commit the
        // first element throws and none are added. An empty collection never throws.
        for (FutureWebResult<T> futureWebResult : webRequests) {
            addRequiredWebRequest(futureWebResult);
        }
    }

    /**
     * Adds a optional REST call to the WebGroupHandler.
     *
     * @param webCall the FutureWebResult to run
     */
    public final synchronized void
    addOptionalWebRequest(FutureWebResult<?> webCall) {
        if (isCommitted) {
            throw new UnsupportedOperationException("Cannot add requests after the WebGroupCallback has been committed");
        }
        optionalWebCalls.add(webCall);
    }

    /**
     * Adds all the optional REST calls to the WebGroupHandler.
     *
     * @param webRequests all the FutureWebResults to run
     * @param <T>         the class of type of object
     */
    public final synchronized <T> void
    addAllOptionalWebRequest(Collection<FutureWebResult<T>> webRequests) {
        for (FutureWebResult<T> futureWebResult : webRequests) {
            addOptionalWebRequest(futureWebResult);
        }
    }

    /**
     * Synchronously check if this group is succeeding so far. The WebGroupCheckpointCallback may be provided to handle a failure
     * as is seemly to the developer's taste. The developer may also simply handle every failure case in the WebGroupCallback
     *
     * @param checkpointCallback callback to run when a failure occurs
     * @return true if this group had no errors
     */
    public final synchronized boolean
    isSuccessfulSoFar(final WebGroupCheckpointCallback checkpointCallback) {
        // Blocks until every required call finishes while holding the lock, so nothing can be
        // added meanwhile. Calling this on the handler's thread blocks that thread.
        List<FutureWebResult.ErrorReason> errorReasons = new ArrayList<>();

        for (final FutureWebResult<?> futureWebResult : requiredWebCalls) {
            try {
                futureWebResult.get();
                if (futureWebResult.getErrorReason() != FutureWebResult.ErrorReason.NO_ERROR) {
                    errorReasons.add(futureWebResult.getErrorReason());
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                errorReasons.add(futureWebResult.getErrorReason());
            } catch (ExecutionException e) {
                e.printStackTrace();
                errorReasons.add(futureWebResult.getErrorReason());
            }
        }

        // The checkpoint callback runs later on the handler thread, after this method has already
        // returned false.
        if (!errorReasons.isEmpty()) {
            final List<FutureWebResult.ErrorReason> finalErrors = errorReasons;
            callbackHandler.post(new Runnable() {
                @Override
                public final void
                run() {
                    checkpointCallback.onFailure(finalErrors);
                }
            });
        }

        // Only required calls are checked. An empty group, or one with only optional calls, always
        // returns true.
        return errorReasons.isEmpty();
    }

    /**
     * Commits the WebGroup. The provided callback will be executed when all the required calls in the WebGroupHandler are
     * complete. The optional calls may or may not be complete.
     *
     * @param callback the
     *                 {@link com.evvizo.mobile.events.WebGroupCallback}
     *                 to execute when all the required calls in the WebGroupHandler are complete.
     */
    public final synchronized void
    commit(final WebGroupCallback callback) {
        // Set before the worker starts, so a later add throws instead of adding a call the
        // worker's loops would miss.
        isCommitted = true;
        // Waiting happens on a pooled thread. Only the final callbacks are posted to
        // callbackHandler.
        ThreadHelper.runOnPooledThread(new Runnable() {
            @Override
            public final void
            run() {
                int errorCount = 0;
                // Required calls are scanned before optional ones, so annotations.get(0) comes
                // from a required call whenever one has an annotation.
                final List<ServerAnnotation> annotations = new ArrayList<>();
                // Each exception raises errorCount without adding an ErrorReason, so a group can
                // fail with an empty reason list.
                for (FutureWebResult<?> futureWebResult : requiredWebCalls) {
                    try {
                        futureWebResult.get();
                        ServerAnnotation serverAnnotation = futureWebResult.getAnnotation(TimeUnit.SECONDS);
                        if (serverAnnotation != null) {
                            annotations.add(serverAnnotation);
                        }
                    } catch (InterruptedException e) {
                        CrashlyticsHelper.log(Log.WARN, LOGTAG, "Exception in commit required calls", e);
                        errorCount++;
                    } catch (ExecutionException e) {
                        CrashlyticsHelper.log(Log.WARN, LOGTAG, "Exception in commit required calls", e);
                        errorCount++;
                    } catch (TimeoutException e) {
                        CrashlyticsHelper.log(Log.WARN, LOGTAG, "Exception in commit required calls", e);
                        errorCount++;
                    }
                }
                // Optional calls are still awaited with get(), but their exceptions are only
                // logged and never raise errorCount.
                for (FutureWebResult<?> futureWebResult : optionalWebCalls) {
                    try {
                        futureWebResult.get();
                        ServerAnnotation serverAnnotation = futureWebResult.getAnnotation(TimeUnit.SECONDS);
                        if (serverAnnotation != null) {
                            annotations.add(serverAnnotation);
                        }
                    } catch (InterruptedException e) {
                        CrashlyticsHelper.log(Log.WARN, LOGTAG, "Exception in commit optional calls", e);
                    } catch (ExecutionException e) {
                        CrashlyticsHelper.log(Log.WARN, LOGTAG, "Exception in commit optional calls", e);
                    } catch (TimeoutException e) {
                        CrashlyticsHelper.log(Log.WARN, LOGTAG, "Exception in commit optional calls",
                                              e);
                    }
                }
                // Copied into finals because the anonymous Runnable can only capture effectively
                // final locals.
                final int finalErrorCount = errorCount;
                final List<FutureWebResult.ErrorReason> errors = new ArrayList<>();
                for (FutureWebResult<?> futureWebResult : requiredWebCalls) {
                    // RESPONSE_PENDING and REQUEST_CANCELLED are left out, so those reasons alone
                    // do not make the group fail.
                    if (futureWebResult.getErrorReason() != FutureWebResult.ErrorReason.NO_ERROR &&
                        futureWebResult.getErrorReason() != FutureWebResult.ErrorReason.RESPONSE_PENDING &&
                        futureWebResult.getErrorReason() != FutureWebResult.ErrorReason.REQUEST_CANCELLED) {
                        errors.add(futureWebResult.getErrorReason());
                    }
                }

                callbackHandler.post(new Runnable() {
                    @Override
                    public final void
                    run() {
                        // Success needs both no exceptions and no reasons. onFailure can therefore
                        // receive an empty list.
                        if (finalErrorCount == 0 && errors.isEmpty()) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure(errors);
                        }
                        // Only the first annotation is delivered. It arrives after onSuccess or
                        // onFailure and before onFinish.
                        if (!annotations.isEmpty()) {
                            try {
                                callback.onAnnotation(annotations.get(0));
                            } catch (AnnotationNotHandledException e) {
                                CrashlyticsHelper.log(Log.ERROR, LOGTAG,
                                                      "onAnnotation not implemented for a group callback",
                                                      e);
                                CrashlyticsHelper.log(Log.ERROR, LOGTAG,
                                                      "Annotation ok url: " + annotations.get(
                                                              0).getOkUrl());
                                CrashlyticsHelper.log(Log.ERROR, LOGTAG,
                                                      "Annotation cancel url: " + annotations.get(
                                                              0).getCancelUrl());
                            }
                        }
                        // Runs last on every path, so cleanup placed here always happens once per
                        // commit.
                        callback.onFinish();
                    }
                });
            }
        });
    }

    /**
     * The commit failure method is used when a web request could not be started for some reason.
     *
     * @param callback callback for the WebGroup
     */
    public final void
    commitFailure(final WebGroupCallback callback) {
        // Stops further additions without waiting on any call. Reasons are read as they stand when
        // the Runnable runs.
        isCommitted = true;
        callbackHandler.post(new Runnable() {
            @Override
            public final void
            run() {
                final List<FutureWebResult.ErrorReason> errors = new ArrayList<>();
                for (FutureWebResult<?> futureWebResult : requiredWebCalls) {
                    if (futureWebResult.getErrorReason() != FutureWebResult.ErrorReason.NO_ERROR &&
                        futureWebResult.getErrorReason() != FutureWebResult.ErrorReason.RESPONSE_PENDING &&
                        futureWebResult.getErrorReason() != FutureWebResult.ErrorReason.REQUEST_CANCELLED) {
                        errors.add(futureWebResult.getErrorReason());
                    }
                }

                // Always reports failure, even when the list is empty or every required call
                // reports NO_ERROR.
                callback.onFailure(errors);
                callback.onFinish();
            }
        });
    }
}
