package com.evvizo.jingitcore.networking;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.DeviceInfo;
import com.evvizo.jingitcore.EvvizoCore;
import com.evvizo.jingitcore.model.EnvironmentLobby;
import com.evvizo.jingitcore.networking.FutureWebResult.ErrorReason;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

import org.apache.http.message.BasicNameValuePair;

/**
 * This class manages network requests via HttpUrlConnection.
 *
 */
 public final class UrlConnectionManager {

    private final static String LOGTAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();
	private static final ExecutorService pool = Executors.newCachedThreadPool();

    //Whether a lobby refresh is currently in progress.
    static boolean isRefreshingLobby = false;

	private static Object refreshLobbySynchronizer = new Object(); //Used to make sure only 1 thread is call refresh lobby.

    //cookie vars
    private static CookieManager cookieManager;

    /**
     * Posts to the given aRequest.
     * @param aRequest object containing all the request details needed to make the request.
     */
    public static void post(final RestAPIRequest aRequest, final FutureWebResult<?> result){

        post(aRequest, result, false);
    }

	protected static void post(final RestAPIRequest aRequest, final FutureWebResult<?> result, final boolean shouldEncode) {

        //Check for all params loaded
        if (aRequest.areAsyncParamsFinished() && !aRequest.hasFailedRequiredParams())
        {
            //Params are all loaded, so connect
            final String data = aRequest.getBody();

            UrlConnectionMaker connectionMaker = new UrlConnectionMaker(){
                @Override
                public HttpURLConnection buildConnection() throws IOException {
                    final URL url = new URL(aRequest.getUri().toString());
                    final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setUseCaches(false);
                    conn.setInstanceFollowRedirects(false);

                    final List<RestAPIHeader> allHeaders = aRequest.getAllHeaders();
                    if (allHeaders != null) {

                        for (RestAPIHeader nextHeader : allHeaders) {

                            conn.setRequestProperty(nextHeader.getHeaderName(), nextHeader.getHeaderValue());
                        }
                    }

                    switch (aRequest.getAuthMode())
                    {
                        case CLIENT_TOKEN:
                            conn.setRequestProperty("Authorization", "Basic " + EvvizoCore.getInstance().getClientKey());
                            break;
                        case USER_TOKEN:
                            conn.setRequestProperty("Authorization", "Bearer " + EvvizoCore.getInstance().getUserAccessToken());
                            break;
                    }


                    final DataOutputStream postData = new DataOutputStream(conn.getOutputStream());
                    if (data != null) {
                        if (!shouldEncode)
                            postData.write(data.getBytes("UTF-8"));
                        else
                            postData.writeChars(data);
                    }
                    postData.flush();
                    postData.close();

                    return conn;
                }
            };

            //build a runnable for retry if needed:
            Runnable retry = new Runnable(){
                @Override
                public void run(){
                    post(aRequest, result, shouldEncode);
                }
            };

            final boolean shouldRetryAfterRelogin = true;
            connect(result, aRequest,connectionMaker, retry, shouldRetryAfterRelogin);


        }
        else
        {
            aRequest.runAfterAsyncParamsAdded(new RestAPIRequest.ParamsReadyListener(){

                @Override
                public void onAllParamsAdded() {
                    post(aRequest, result, shouldEncode);
                }

                @Override
                public void onRequiredParamsMissing(final ErrorReason errorReason) {
                    result.setErrorReason(errorReason, 0, "");
                }
            });
        }
	}

    /**
     * Gets to the given aRequest.
     * @param aRequest object containing all the request details needed to make the request.
     */
	public static void get(final RestAPIRequest aRequest, final FutureWebResult<?> aResult){
        //Check for all params loaded
        if (aRequest.areAsyncParamsFinished() && !aRequest.hasFailedRequiredParams())
        {
            //Params are all loaded, so connect

            final List<RestAPIHeader> aHeaders = aRequest.getAllHeaders();

            final long cacheTimeout = aRequest.getCacheTimeout();
            //check if we have this result cached, and we've requested a cache operation:
            if (cacheTimeout > 0) {
                final Uri uri = aRequest.getUri();
                final String cacheKey = FutureWebResultCache.buildRequestKey(uri, aHeaders);
                FutureWebResult cachedResult = FutureWebResultCache.getInstance().get(cacheKey, cacheTimeout);
                if (cachedResult == null) {
                    //we'll store this in our cache later:
                    aResult.setCacheKey(cacheKey);
                } else {
                    //return the cached results:
                    aResult.setResult(cachedResult.getHttpResponseCode(), cachedResult.getResponseBody(), cachedResult.getHeaderFields());
                }


                //TODO: should this error result be scrapped?  Should this be a retry?  Right now no - just relying on our cache result to
                //see if the most recent result failed.

                if (aResult.wasSuccessful()) {
                    return;
                }
            }


            UrlConnectionMaker connectionMaker = new UrlConnectionMaker(){
                @Override
                public HttpURLConnection buildConnection() throws IOException {

                    final URL url = new URL(aRequest.getUri().toString());
                    final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(false);
                    conn.setRequestMethod("GET");
                    conn.setUseCaches(false);
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestProperty("Accept", "application/json");
                    conn.addRequestProperty("User-Agent", getAgentString());
                    conn.addRequestProperty("X-Requested-By", "evvizo-test");

                    final List<RestAPIHeader> allHeaders = aRequest.getAllHeaders();
                    if (allHeaders != null) {
                        for (RestAPIHeader nextHeader : allHeaders) {

                            conn.setRequestProperty(nextHeader.getHeaderName(), nextHeader.getHeaderValue());
                        }
                    }

                    switch (aRequest.getAuthMode())
                    {
                        case CLIENT_TOKEN:
                            conn.setRequestProperty("Authorization", "Basic " + EvvizoCore.getInstance().getClientKey());
                            break;
                        case USER_TOKEN:
                            conn.setRequestProperty("Authorization", "Bearer " + EvvizoCore.getInstance().getUserAccessToken());
                            break;
                    }

                    return conn;
                }
            };

            //build a runnable for retry if needed:
            Runnable retry = new Runnable(){
                @Override
                public void run(){
                    get(aRequest, aResult);
                }
            };

            final boolean shouldRetryAfterRelogin = true;
            connect(aResult, aRequest, connectionMaker, retry, shouldRetryAfterRelogin);
        }
        else
        {
            aRequest.runAfterAsyncParamsAdded(new RestAPIRequest.ParamsReadyListener(){
                @Override
                public void onAllParamsAdded() {
                    get(aRequest, aResult);
                }

                @Override
                public void onRequiredParamsMissing(final ErrorReason errorReason) {
                    aResult.setErrorReason(errorReason, 0, "");
                }
            });
        }
	}

    /**
     * Retrieves the image located at the specified location
     * @param request The {@code RestAPIRequest} building up this call.
     * @param result The result to be filled with the bitmap from the network request.
     */
	public static void getImage(final RestAPIRequest request, final FutureWebResult<Bitmap> result) {

        //Check for all params loaded
        if (request.areAsyncParamsFinished() && !request.hasFailedRequiredParams())
        {

            prepClient();

            UrlConnectionMaker connectionMaker = new UrlConnectionMaker(){
                @Override
                public HttpURLConnection buildConnection() throws IOException {

                    final URL url = new URL(request.getUri().toString());
                    final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(false);
                    conn.setRequestMethod("GET");
                    conn.setUseCaches(false);

                    conn.addRequestProperty("User-Agent", getAgentString());
                    conn.addRequestProperty("X-Requested-By", "evvizo-test");

                    return conn;
                }
            };


            //build a runnable for retry if needed:
            Runnable retry = new Runnable(){
                @Override
                public void run(){
                    getImage(request, result);
                }
            };

            final boolean shouldRetryAfterRelogin = false;
            connect(result, request, connectionMaker, retry, shouldRetryAfterRelogin);
        }
        else
        {
            request.runAfterAsyncParamsAdded(new RestAPIRequest.ParamsReadyListener(){
                @Override
                public void onAllParamsAdded() {
                    getImage(request, result);
                }

                @Override
                public void onRequiredParamsMissing(final ErrorReason errorReason) {
                    result.setErrorReason(errorReason, 0, "");
                }
            });
        }
	}

    /**
     * Puts to the given aRequest.
     * @param aRequest object containing all the request details needed to make the request.
     */
	public static void put(final RestAPIRequest aRequest, final FutureWebResult<?> result){

        //Check for all params loaded
        if (aRequest.areAsyncParamsFinished() && !aRequest.hasFailedRequiredParams())
        {
            final String data = aRequest.getBody();

            UrlConnectionMaker connectionMaker = new UrlConnectionMaker(){
                @Override
                public HttpURLConnection buildConnection() throws IOException {
                    final URL url = new URL(aRequest.getUri().toString());
                    final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("PUT");
                    conn.setUseCaches(false);
                    conn.setInstanceFollowRedirects(false);

                    final List<RestAPIHeader> allHeaders = aRequest.getAllHeaders();
                    if (allHeaders != null) {
                        for (RestAPIHeader nextHeader : allHeaders) {

                            conn.setRequestProperty(nextHeader.getHeaderName(), nextHeader.getHeaderValue());
                        }
                    }

                    switch (aRequest.getAuthMode())
                    {
                        case CLIENT_TOKEN:
                            conn.setRequestProperty("Authorization", "Basic " + EvvizoCore.getInstance().getClientKey());
                            break;
                        case USER_TOKEN:
                            conn.setRequestProperty("Authorization", "Bearer " + EvvizoCore.getInstance().getUserAccessToken());
                            break;
                    }


                    final DataOutputStream postData = new DataOutputStream(conn.getOutputStream());
                    if (data != null) {
                        postData.write(data.getBytes("UTF-8"));
                    }
                    postData.flush();
                    postData.close();

                    return conn;

                }
            };


            //build a runnable for retry if needed:
            Runnable retry = new Runnable(){
                @Override
                public void run(){
                    put(aRequest, result);
                }
            };

            final boolean shouldRetryAfterRelogin = true;
            connect(result, aRequest, connectionMaker, retry, shouldRetryAfterRelogin);


        }
        else
        {
            aRequest.runAfterAsyncParamsAdded(new RestAPIRequest.ParamsReadyListener(){
                @Override
                public void onAllParamsAdded() {
                    put(aRequest, result);
                }

                @Override
                public void onRequiredParamsMissing(final ErrorReason errorReason) {
                    result.setErrorReason(errorReason, 0, "");
                }
            });
        }
	}

    /**
     * Uploads the contents of the given stream to the request url
     *
     * @param request     The {@code RestAPIRequest} that should be used for the put with the request URL to
     *                      which the file should be stored.
     * @param inputStream stream with the file in it.   THIS WILL BE CLOSED FOR YOU.
     * @param contentType the Content-Type header value for the upload.
     * @param result      The {@code FutureWebResult} to be filled with the response.
     */
	public static void putFile(final RestAPIRequest request,
			                    final InputStream inputStream, final String contentType, final FutureWebResult<?> result) {

        //Check for all params loaded
        if (request.areAsyncParamsFinished() && !request.hasFailedRequiredParams())
        {
            UrlConnectionMaker connectionMaker = new UrlConnectionMaker(){
                @Override
                public HttpURLConnection buildConnection() throws IOException {

                    HttpURLConnection conn = null;
                    final URL url = new URL(request.getUri().toString());
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("PUT");
                    conn.setUseCaches(false);
                    conn.setInstanceFollowRedirects(false);

                    conn.setRequestProperty("Content-Type", contentType);
                    conn.addRequestProperty("User-Agent", getAgentString());
                    conn.addRequestProperty("X-Requested-By", "evvizo-test");

                    if (inputStream != null) {
                        try {
                            final DataOutputStream postData = new DataOutputStream(conn.getOutputStream());
                            final BufferedInputStream inBuffer = new BufferedInputStream(inputStream);
                            byte[] buffer = new byte[8192];
                            int bytesRead;
                            while ((bytesRead = inBuffer.read(buffer)) != -1) {
                                postData.write(buffer, 0, bytesRead);
                            }
                            postData.flush();
                            inBuffer.close();
                            postData.close();
                        } finally {
                            inputStream.close();
                        }
                    }

                    return conn;
                }


            };


            //build a runnable for retry if needed:
            Runnable retry = new Runnable(){
                @Override
                public void run(){
                    putFile(request, inputStream, contentType, result);
                }
            };

            final boolean shouldRetryAfterRelogin = true;
            connect(result, request, connectionMaker, retry, shouldRetryAfterRelogin);

        }
        else
        {
            request.runAfterAsyncParamsAdded(new RestAPIRequest.ParamsReadyListener(){
                @Override
                public void onAllParamsAdded() {
                    putFile(request, inputStream, contentType, result);
                }

                @Override
                public void onRequiredParamsMissing(final ErrorReason errorReason) {
                    result.setErrorReason(errorReason, 0, "");
                }
            });
        }
	}

    /**
     * Deletes the thing at the given aRequest.
     * @param request object containing all the request details needed to make the request.
     */
	public static void delete(final RestAPIRequest request, final FutureWebResult<?> result) {

        //Check for all params loaded
        if (request.areAsyncParamsFinished() && !request.hasFailedRequiredParams())
        {
            UrlConnectionMaker connectionMaker = new UrlConnectionMaker(){
                @Override
                public HttpURLConnection buildConnection() throws IOException {

                    final URL url = new URL(request.getUri().toString());
                    final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(false);
                    conn.setRequestMethod("DELETE");
                    conn.setUseCaches(false);

                    final List<RestAPIHeader> allHeaders = request.getAllHeaders();
                    if (allHeaders != null) {
                        for (RestAPIHeader nextHeader : allHeaders) {

                            conn.setRequestProperty(nextHeader.getHeaderName(), nextHeader.getHeaderValue());
                        }
                    }

                    switch (request.getAuthMode()) {
                        case CLIENT_TOKEN:
                            conn.setRequestProperty("Authorization", "Basic " + EvvizoCore.getInstance().getClientKey());
                            break;
                        case USER_TOKEN:
                            conn.setRequestProperty("Authorization", "Bearer " + EvvizoCore.getInstance().getUserAccessToken());
                            break;
                    }

                    conn.setInstanceFollowRedirects(false);

                    return conn;
                }

            };

            //build a runnable for retry if needed:
            Runnable retry = new Runnable(){
                @Override
                public void run(){
                    delete(request, result);
                }
            };

            final boolean shouldRetryAfterRelogin = true;
            connect(result, request, connectionMaker, retry, shouldRetryAfterRelogin);
        }
        else
        {
            request.runAfterAsyncParamsAdded(new RestAPIRequest.ParamsReadyListener(){
                @Override
                public void onAllParamsAdded() {
                    delete(request, result);
                }

                @Override
                public void onRequiredParamsMissing(final ErrorReason errorReason) {
                    result.setErrorReason(errorReason, 0, "");
                }
            });
        }
	}

	/**
	 * Clears our current cookie.
	 */
	public static void clearLoginCookie() {
        prepClient();
		cookieManager.getCookieStore().removeAll();
	}

    /**
     * Builds the connection that is used when executing the actual network request.
     */
    private interface UrlConnectionMaker {
        HttpURLConnection buildConnection() throws IOException;
    }

    /**
	 * Connects to the network and fills in the given {@code FutureWebResult} based on the actual results from
	 * specified call, including http result code.
	 * @param result The result to be filled with the input stream from the network request.
	 * @param aRequest The request object containing all the request specifics.
	 * @param shouldRetryAfterRelogin pass true if the network request should be retried upon failure due to a logged off user
	 *   <hr/>
	 *   <b>USE CAUTION WHEN INDICATING TO RETRY CALLS, SINCE SOME METHODS ARE NOT IDEMPOTENT
	 *   OR COMMIT STATE CHANGES IN THE BACKEND.</b>
	 *   <hr/>
	 */
	private static void connect(final FutureWebResult<?> result, final RestAPIRequest aRequest,
                                final UrlConnectionMaker connection,
                                final Runnable retry, final boolean shouldRetryAfterRelogin)
	{

		if (Connectivity.isConnected())
		{
            prepClient();

            Future<?> request = pool.submit(new Runnable(){
                @Override
                public void run() {

                    HttpURLConnection conn = null;

                    try {
                        if( Thread.currentThread().isInterrupted() ) {
                            return; //get out completely.
                        }

                        conn = connection.buildConnection();

                        if( Thread.currentThread().isInterrupted() ) {
                            return; //get out completely.
                        }

                        InputStream is = null;
                        try {


                            if (conn.getResponseCode() < 400) {
                                // Success!
                                is = conn.getInputStream();
                            } else {
                                // There was an error, get the error stream  because we might have detail about the error.
                                is = conn.getErrorStream();
                            }
                        } catch (SSLHandshakeException ex) {
                            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "SSLHandshakeException for request " + conn.getURL().toString() + ", Retrying");
                            if (retry != null && "GET".equals(conn.getRequestMethod())  &&
                                    result.getRetryCount() <= 2) {

                                result.incrementRetryCount();
                                //retry, this will get the error stream next time through.
                                retry.run();
                            } else {
                                result.setResultError(conn.getResponseCode(), "");
                            }
                        } catch (IOException e) {
                            //Stream was null, no need to do anything.
                        }
                        result.setExecutionDate(new Date());
                        if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
                            if (!result.setResult(conn.getResponseCode(), is, conn.getHeaderFields())) {
                                //check for retry if this is a get.
                                Log.w(LOGTAG, "Error reading input stream from network request.");
                                if (retry != null && "GET".equals(conn.getRequestMethod())
                                        && result.getRetryCount() <= 2) {

                                    result.incrementRetryCount();
                                    //retry, this will get the error stream next time through.
                                    retry.run();
                                } else {
                                    result.setErrorReason(ErrorReason.SERVER_CONNECTION_ERROR, 0, "");
                                }
                            } else {
                                if ("GET".equals(conn.getRequestMethod())) {
                                    //success, so add the result to the cache if possible.
                                    FutureWebResultCache.getInstance().put(result);
                                }
                            }
                        } else if (retry != null && shouldRetryAfterRelogin && aRequest.doesRequireUserToken()
                                && (conn.getResponseCode() == 302 || conn.getResponseCode() == 401)
                                && result.getRetryCount() <= 2) {

                            //attempt an autologin using the auth token:
                            boolean success = relogin(result);
                            if (success) {
                                //try again.
                                result.incrementRetryCount();
                                retry.run();
                            }



                        } else if(conn.getResponseCode() == 401 && aRequest.doesRequireUserToken()){
                            result.setErrorReason(ErrorReason.NOT_AUTHORIZED, conn.getResponseCode(), is);
                        }else {
                            if (retry != null && "GET".equals(conn.getRequestMethod())
                                    && result.getRetryCount() <= 2) {

                                result.incrementRetryCount();
                                retry.run();
                            } else {
                                result.setResultError(conn.getResponseCode(), is);
                            }
                        }

                    } catch (IOException e) {
                        Log.w(LOGTAG, e);
                        result.setErrorReason(ErrorReason.SERVER_CONNECTION_ERROR, 0, "");
                    } catch (Exception ex) {
                        Log.w(LOGTAG, ex);
                        throw new RuntimeException(ex);
                    } finally {
                        if (conn != null)
                            conn.disconnect();
                    }
                    //Check on our Lobby's refreshObject to see if it's stale:
                    synchronized (refreshLobbySynchronizer) {
                        EnvironmentLobby currentLobby = EvvizoCore.getInstance().getCurrentLobby();
                        if (currentLobby.isExpired() && !isRefreshingLobby) {
                            isRefreshingLobby = true;
                            WebAPICommunicator.getInstance().getLobby(new LobbyRefreshCallback(new Handler(Looper.getMainLooper())));
                        }
                    }
                }
            });

            result.setRequest(request);
		}
		else
		{
			result.setErrorReason(ErrorReason.NO_NETWORK_CONNECTION, 0, "");
		}
	}

    /**
     * This method should only be called by the {@code UrlConnectionManager} when dealing with requests that return a
     * result that triggers an automatic login.
     *
     * THIS IMPLIES WE'RE WORKING IN A THREAD SO RUNNING SYNCHRONOUSLY SHOULDN'T IMPACT UI THREADING ITSELF.
     * @param aFutureResult
     */
	private static boolean relogin(FutureWebResult<?> aFutureResult){
        boolean retValue = false;
		//currently, no-one cares about the actual result of the login request.  All they care
		//about is if this request was able to authorize, so check on that synchronously and
		//indicate relogin if necessary:
		try {
            AuthToken token = WebAPICommunicator.getInstance().refreshAuthToken(EvvizoCore.getInstance().getRefreshToken(), null).get();

            if (token != null) {
                EvvizoCore.getInstance().setUserAccessToken(token.getAccessToken());

                aFutureResult.incrementRetryCount();
                retValue = true;
            }else{
                Log.w(LOGTAG, "We got an error result while attempting to relogin and get a new OAuth token.  " +
                        "Setting an error as USER_NOT_LOGGED_IN on the actual web request.");
                //indicate back to the FutureWebResult that they won't get a proper result of their network request:
                aFutureResult.setErrorReason(ErrorReason.USER_NOT_LOGGED_IN, 0, "");
            }
		} catch (InterruptedException e) {
			Log.w(LOGTAG, e);
            //indicate back to the FutureWebResult that they won't get a proper result of their network request:
            aFutureResult.setErrorReason(ErrorReason.USER_NOT_LOGGED_IN, 0, "");
		} catch (ExecutionException e) {
			Log.w(LOGTAG, e);
            //indicate back to the FutureWebResult that they won't get a proper result of their network request:
            aFutureResult.setErrorReason(ErrorReason.USER_NOT_LOGGED_IN, 0, "");
		}

        return retValue;
	}

	/**
	 * Warms up the client including our cookies.
	 */
	private static void prepClient() {
		if(cookieManager == null){
            //Set our cookiemanager as the system default so that all other network connections for the app will have their cookies saved also.
            CookieHandler.setDefault(cookieManager = new CookieManager());
            if (EvvizoCore.getInstance().isDebugModeOn()) {
                try {
                    //for Charles Debugging Proxy, we will allow all SSL for debugging 
                    final TrustManager[] trustAllCerts = new TrustManager[] {new FullTrustManager()};
                    
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, trustAllCerts, null);
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                    
                } catch (Exception ex) {
                    Log.w(LOGTAG, "Unable to trust charles certificate", ex);
                    throw new RuntimeException(ex);
                }
            }
		}
	}

	/**
	 * Retrieves a URI for the given relative url string
	 * @param aRelativeUrl the relative url string
	 * @return the equivalent absolute Uri
	 */
	public final static Uri getAbsoluteUri(final String aRelativeUrl)
	{
		return getAbsoluteUri(aRelativeUrl, true /* useJson */);
	}

	/**
     * Retrieves a URI for the given relative url string
     * @param aRelativeUrl the relative url string
     * @param aUseJson false if not using json path, true if using json path
     * @return the equivalent absolute Uri
     */
    public final static Uri getAbsoluteUri(final String aRelativeUrl, final boolean aUseJson)
    {
        final String pathPrefix = aUseJson ? "json" : "";

        return new Uri.Builder().scheme(EvvizoCore.getInstance().getCurrentLobby().getScheme().replace("://", ""))
                                       .encodedAuthority(EvvizoCore.getInstance().getCurrentLobby().getDomain())
                                       .appendEncodedPath(pathPrefix)
                                       .appendEncodedPath(aRelativeUrl)
                                       .build();
    }

	/**
	 * Construct a {@code Uri} instance based from a standard string url with no query params.
	 * @param absoluteUrl Absolute url string from which to build a {@code Uri} instance from.
	 * @return The {@code Uri} instance representing the absolute url passed in.
	 */
	public final static Uri buildUri(final String absoluteUrl)
	{
		return buildUri(absoluteUrl, (List<BasicNameValuePair>)null);
	}

    /**
     * Construct a {@code Uri} instance based from a standard string url with param list
     * @param absoluteUrl Absolute url string from which to build a {@code Uri} instance from.
     * @param aParamList param name value pairs
     * @return The {@code Uri} instance representing the absolute url passed in.
     */
    public final static Uri buildUri(final String absoluteUrl, final List<BasicNameValuePair> aParamList)
    {
        final Uri uri = Uri.parse(absoluteUrl);
        Uri.Builder builder = uri.buildUpon();

        appendUriParamList(builder, aParamList);

        return builder.build();
    }

    /**
     * Append param list as query parameters to the uri builder
     * @param aBuilder the builder to append to
     * @param aParamList param name value pairs, may be null
     */
    public static void appendUriParamList(final Uri.Builder aBuilder, final List<BasicNameValuePair> aParamList) {
        if (aParamList != null) {

            for (final BasicNameValuePair nextParam : aParamList) {
                aBuilder.appendQueryParameter(nextParam.getName(), nextParam.getValue());
            }
        }
    }

    /*
    * returns a String that contains an agent like Evvizo/<versionName> (<model>; Android; <release>),
    * with * appended to the release on rooted devices.
    */
    public static String getAgentString() {
        Context context = EvvizoCore.getInstance().getContext();
        String result;
        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = pInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            result = "Cannot load Version!";
        }

        String release = android.os.Build.VERSION.RELEASE; //eg myVersion := "1.6"

        if (DeviceInfo.isDeviceRooted()) {
            release += "*";
        }

        final String userAgent = "Evvizo/" + result + " (" + android.os.Build.MODEL + "; Android; " + release + ")";

        return userAgent;
    }

    /**
     * this method is used to construct the request object instead of the RestAPIRequest's constructor.
     * @param urlStr the absolute url string
     * @param requestData the data for the request
     * @param paramVals the list of params for building the URI
     * @return the constructed request object
     */
    public static RestAPIRequest constructRESTRequest(final String urlStr, final String requestData, final List<BasicNameValuePair> paramVals) {

        final Uri uri = buildUri(urlStr, paramVals);
        return constructRESTRequest(uri, requestData);
    }

    /**
     * this method is used to construct the request object instead of the RestAPIRequest's constructor.
     * @param aUri the full uri for the request
     * @param requestData the data for the request
     * @return the constructed request object
     */
    public static RestAPIRequest constructRESTRequest(final Uri aUri, final String requestData) {

        List<RestAPIHeader> requestHeaders = new ArrayList<RestAPIHeader>();
        requestHeaders.add(new RestAPIHeader("Accept", "application/json"));
        requestHeaders.add(new RestAPIHeader("Content-Type", "application/json"));
        requestHeaders.add(new RestAPIHeader("User-Agent", getAgentString()));
        requestHeaders.add(new RestAPIHeader("X-Requested-By", "evvizo-test"));

        return new RestAPIRequest(aUri, requestHeaders, requestData);
    }
}
