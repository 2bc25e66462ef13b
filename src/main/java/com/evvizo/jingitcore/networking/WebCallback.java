package com.evvizo.jingitcore.networking;

import android.os.Handler;

/**
 * Base abstract class for all callback methods. Has methods to handle the return and failure
 * use cases
 */
public abstract class WebCallback<T> {
  /**
   * Resolves to "WebCallback", the enclosing class, without naming it literally.
   */
  private final static String LOGTAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();
  private Handler creationHandler;
  /**
   * Stays 0 until setHttpResponseCode is called.
   */
  private int httpResponseCode = 0;
  
  public WebCallback() {
    // The Handler binds to the current thread's Looper, so this constructor must run on a Looper
    // thread such as the main thread.
    creationHandler = new Handler();
  }

  public WebCallback(Handler callbackThreadHandler) {
    this.creationHandler = callbackThreadHandler;
  }
  
  public abstract void onSuccess(final T object);
  
  public abstract void onFailure(final FutureWebResult.ErrorReason errorReason, final String errorReasonMessage);
  
  /**
   * onAnnotation notification. Indicates the callback object does not implement a callback annotation
   */
  public final void onAnnotation() {
    // Always throws; it is final so subclasses cannot silence it.
    throw new AnnotationNotHandledException("Annotation not implemented for WebCallback " + toString());
  }
  
  /**
   * onFinish notification, does nothing unless overridden
   */
  public void onFinish() {
    
  }

  public final Handler getHandler() {
    return creationHandler;
  }

  public final void setHttpResponseCode(int httpResponseCode) {
    this.httpResponseCode = httpResponseCode;
  }

  public final int getHttpResponseCode() {
    return httpResponseCode;
  }
}
