package com.evvizo.jingitcore.networking;

/**
 * Each helper attaches the callback and starts the request on a fresh result, so callers never
 * share futures. A null request never reaches the network.
 */
public final class WebAPICommunicatorHelper {
  
  /**
   * Performs a Get request with an object "type" return payload
   *
   * @param callback Callback object expecting to consume the return value when completed
   * @param request  Request being performed
   * @param type     Object in which the result will be return
   * @return FutureGSONResult associated with finished or pending request
   */
  public static <T> FutureGSONResult<T> performGetRequestWithGSONResult(
        final WebCallback<T> callback, final RestAPIRequest request, final Class<T> type) {
    FutureGSONResult<T> result = new FutureGSONResult<>(type);
    // The callback is attached before the request starts, so it is in place however soon the
    // result completes.
    result.setCallback(callback);
    if (request != null) {
      UrlConnectionManager.get(request, result);
    }
    else {
      // A null request finishes the result at once as BAD_REQUEST with status 0 and an empty
      // message, so the returned future is already done.
      result.setErrorReason(FutureWebResult.ErrorReason.BAD_REQUEST, 0, "");
    }
    
    return result;
  }
  
  /**
   * Performs a POST request with an object "type" return payload
   *
   * @param callback Callback object expecting to consume the return value when completed
   * @param request  Request being performed
   * @param type     Object in which the result will be return
   * @return FutureGSONResult associated with finished or pending request
   */
  public static <T> FutureGSONResult<T> performPostRequestWithGSONResult(
        final WebCallback<T> callback, final RestAPIRequest request, final Class<T> type) {
    FutureGSONResult<T> result = new FutureGSONResult<>(type);
    result.setCallback(callback);
    if (request != null) {
      UrlConnectionManager.post(request, result);
    }
    else {
      // Same null-request rule as the GET helper.
      result.setErrorReason(FutureWebResult.ErrorReason.BAD_REQUEST, 0, "");
    }
    
    return result;
  }
  
  /**
   * Performs a POST request without an object return payload
   *
   * @param callback Callback object expecting to consume the return value when completed
   * @param request  Request being performed
   * @return FutureVoidResult associated with finished or pending request
   */
  public static FutureVoidResult performPostRequestWithVoidResult(
        final WebCallback<Void> callback, final RestAPIRequest request) {
    FutureVoidResult result = new FutureVoidResult();
    result.setCallback(callback);
    if (request != null) {
      UrlConnectionManager.post(request, result);
    }
    else {
      // Same null-request rule, with a Void result.
      result.setErrorReason(FutureWebResult.ErrorReason.BAD_REQUEST, 0, "");
    }
    
    return result;
  }
}
