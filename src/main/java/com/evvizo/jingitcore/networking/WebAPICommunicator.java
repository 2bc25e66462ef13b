package com.evvizo.jingitcore.networking;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.DeviceInfo;
import com.evvizo.jingitcore.EvvizoCore;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.assets.AssetCatalog;
import com.evvizo.jingitcore.assets.AssetCatalogReference;
import com.evvizo.jingitcore.assets.AssetCatalogTypeRegistry;
import com.evvizo.jingitcore.model.JChannelRedirectorResult;
import com.evvizo.jingitcore.model.JDigimarcResult;
import com.evvizo.jingitcore.model.JRedirectorResult;
import com.evvizo.jingitcore.model.EvvizoOfferStatus;
import com.evvizo.jingitcore.model.Lobby;
import com.evvizo.jingitcore.model.Money;
import com.evvizo.jingitcore.model.PostDeviceLaunchInfo;
import com.evvizo.jingitcore.model.Profile;
import com.evvizo.jingitcore.model.engagement.CompletionStep;
import com.evvizo.jingitcore.model.engagement.EncoreUrl;
import com.evvizo.jingitcore.model.engagement.ImageStep;
import com.evvizo.jingitcore.model.engagement.EvvizoChannel;
import com.evvizo.jingitcore.model.engagement.EvvizoEngagement;
import com.evvizo.jingitcore.model.engagement.EvvizoOffer;
import com.evvizo.jingitcore.model.engagement.EvvizoOfferList;
import com.evvizo.jingitcore.model.engagement.EvvizoRetailerList;
import com.evvizo.jingitcore.model.engagement.EvvizoStep;
import com.evvizo.jingitcore.model.engagement.NextStep;
import com.evvizo.jingitcore.model.engagement.QuestionStep;
import com.evvizo.jingitcore.model.engagement.ScanStep;
import com.evvizo.jingitcore.model.engagement.VideoStep;
import com.evvizo.jingitcore.model.flow.DynamicFormAction;
import com.evvizo.jingitcore.model.flow.DynamicFormDataModel;
import com.evvizo.jingitcore.model.flow.DynamicFormModel;
import com.evvizo.jingitcore.model.flow.DynamicFormResult;
import com.evvizo.jingitcore.model.flow.FlowStep;
import com.evvizo.jingitcore.model.wallet.Wallet;
import com.evvizo.jingitcore.model.wallet.WalletBalances;
import com.evvizo.jingitcore.model.wallet.WalletCapability;
import com.evvizo.jingitcore.model.wallet.WalletItem;
import com.evvizo.jingitcore.model.wallet.WalletItemBalance;
import com.evvizo.jingitcore.model.wallet.WalletItemCertificateUrl;
import com.evvizo.jingitcore.model.wallet.WalletList;
import com.evvizo.jingitcore.networking.FutureWebResult.ErrorReason;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and enqueues requests to the web API. Each call returns a future that
 * receives the interpreted server response.
 */
public final class WebAPICommunicator {

    /**
     * Taken from an anonymous class's enclosing class, so the tag is "WebAPICommunicator" and
     * follows the class if it is renamed.
     */
    private static final String LOGTAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();


    protected static WebAPICommunicator _instance = null;

    /**
     * Fetches the single instance of this class for operation.
     * 
     * @return the single instance of this class.
     */
    public synchronized final static WebAPICommunicator getInstance() {
        if(_instance == null) {
            _instance = new WebAPICommunicator();
        }

        return _instance;
    }

    protected WebAPICommunicator() {
    }

    /**
     * @see EvvizoCore#getLobby(WebCallback)
     */
    public final static FutureWebResult<Lobby> getLobby(WebCallback<Lobby> webCallback) {
        // Sent with an empty body and no user token.
        final RestAPIRequest request = UrlConnectionManager
                .constructRESTRequest(EvvizoCore.getInstance()
                        .getLobbyUrl(), "");
        return WebAPICommunicatorHelper.performGetRequestWithGSONResult(webCallback, request,
                Lobby.class);
    }

    /**
     * @see EvvizoCore#refreshAuthToken(String, WebCallback)
     */
    public final static FutureGSONResult<AuthToken> refreshAuthToken(String refreshToken,
            WebCallback<AuthToken> webCallback) {

        // A null request only comes from a failed UTF-8 encode. In that case the future fails with
        // BAD_REQUEST, status 0 and an empty body instead of posting. The callback is attached
        // before either branch, so it is in place in both cases.
        RestAPIRequest request = prepareRefreshRequest(refreshToken);
        final FutureGSONResult<AuthToken> futureResult = new FutureGSONResult<AuthToken>(
                AuthToken.class);
        futureResult.setCallback(webCallback);

        if(request != null) {
            UrlConnectionManager.post(request, futureResult);
        } else {
            futureResult.setErrorReason(ErrorReason.BAD_REQUEST, 0, "");
        }

        return futureResult;
    }

    /**
     * The grant type goes in the query string and the refresh token goes in the url-encoded form
     * body. For example, a token "a b+c" is sent as "refresh_token=a+b%2Bc".
     */
    private final static RestAPIRequest prepareRefreshRequest(String refreshToken) {
        String formData;

        Uri.Builder uri = EvvizoCore.getInstance().getCurrentLobby().getIdentityToken()
                .buildUpon();

        String identityKey = EvvizoCore.getInstance().getClientKey();

        uri.appendQueryParameter("grant_type", "refresh_token");

        try {
            String encodedRefreshToken = URLEncoder.encode(refreshToken, "UTF-8");
            formData = "refresh_token=" + encodedRefreshToken;

        } catch(UnsupportedEncodingException e) {
            CrashlyticsHelper.log(Log.ERROR, LOGTAG,
                    "Apparently UTF-8 isn't supported as an encoding. This is odd.", e);
            return null;
        }

        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(uri.build(), formData);
        request.addHeader(new RestAPIHeader("X-Requested-By", "evvizo-test"));
        // The client key is used as the Basic credential exactly as EvvizoCore returns it, with no
        // encoding applied here.
        request.addHeader(new RestAPIHeader("Authorization", "Basic " + identityKey));
        request.addHeader(new RestAPIHeader("Content-Type",
                "application/x-www-form-urlencoded;charset=utf-8"));

        return request;
    }

    public final FutureGSONResult<EvvizoChannel> getChannelByUrl(final String urlString,
            boolean isUserInitiated,
            Future<Location> aLocation) {
        // The channel's URI is set to urlString as passed in by the caller, after the
        // userInitiated parameter has been added to the request but independent of it. No callback
        // is set, so results are read only through the returned future.
        FutureGSONResult<EvvizoChannel> channelFuture = new FutureGSONResult<EvvizoChannel>(
                EvvizoChannel.class) {
            // Tag the channel with the URL it was fetched from.
            @Override
            public EvvizoChannel interpret(String response, Map<String, List<String>> headerFields)
                    throws InterpretException {
                EvvizoChannel channel = (EvvizoChannel) super.interpret(response, headerFields);
                channel.setURI(urlString);
                return channel;
            }
        };

        // No callback; the caller reads the result from the returned future.
        channelFuture.setCallback(null);

        // enqueue that bad boy.
        BasicNameValuePair userInitiated = new BasicNameValuePair("userInitiated",
                (isUserInitiated ? "true" : "false"));
        // userInitiated is always present in the query, as "true" or "false".
        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(UrlConnectionManager
                .buildUri(urlString, Arrays.asList(userInitiated)), null);

        request.addOptionalAsyncParams(new LocationAsyncRestAPIRequestParams(aLocation));
        request.setRequiresUserToken();

        UrlConnectionManager.get(request, channelFuture);
        return channelFuture;
    }

    /**
     * Helper method to retrieve an Engagement object using its url.
     *
     * @param aURLString  Endpoint for engagement
     * @param aLocation   A Future which will produce a Location when created
     * @param aGetLastJournal  whether the engagement is marked as a check-in.
     * @param aCallback   The callback to notify when the engagement is retrieved.
     * @return a Future which produces the Engagement as a result
     */
    public final FutureGSONResult<EvvizoEngagement> getEngagementWithURL(String aURLString,
            Future<Location> aLocation, final boolean aGetLastJournal,
            WebCallback<EvvizoEngagement> aCallback) {
        // The download timestamp is taken when the response is interpreted, not when the request
        // was issued. isCheckin copies aGetLastJournal.
        FutureGSONResult<EvvizoEngagement> engagementFuture = new FutureGSONResult<EvvizoEngagement>(EvvizoEngagement.class) {
            @Override
            public EvvizoEngagement interpret(String response, Map<String, List<String>> headerFields)
                    throws InterpretException {
                EvvizoEngagement engagement = (EvvizoEngagement) super.interpret(response,
                        headerFields);
                engagement.setDownloadTimestampToNow();
                engagement.setIsCheckin(aGetLastJournal);
                return engagement;
            }
        };
        engagementFuture.setCallback(aCallback);

        // enqueue that bad boy.
        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(UrlConnectionManager
                .buildUri(aURLString), null);

        request.addOptionalAsyncParams(new LocationAsyncRestAPIRequestParams(aLocation));
        request.setRequiresUserToken();

        UrlConnectionManager.get(request, engagementFuture);
        return engagementFuture;
    }

    public final FutureWebResult<EvvizoStep> getNextStepWithURL(final String aURIString,
            final String state,
            WebCallback<EvvizoStep> webCallback) {
        FutureWebResult<EvvizoStep> nextStepFuture = new FutureWebResult<EvvizoStep>() {
            @Override
            public EvvizoStep interpret(String aResponse, Map<String, List<String>> aHeaderFields)
                    throws InterpretException {
                // state is only a fallback. It is used when the step in the response has no state
                // of its own.
                return WebAPICommunicator.processEvvizoStepResponse(aResponse, state);
            }
        };
        nextStepFuture.setCallback(webCallback);
        // enqueue that bad boy.
        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(aURIString, null, null);
        request.setRequiresUserToken();

        UrlConnectionManager.get(request, nextStepFuture);
        return nextStepFuture;
    }

    /**
     * nextAction must be non-null, since its params and uri are read unconditionally. Location is
     * added only when params lists both "lat" and "lon", and state only when params lists "state"
     * and a state was given. Entries from parameters are put last, so a caller key such as "lat"
     * or "state" replaces the value set above. A JSONException is only logged, and the request is
     * still posted with whatever keys were put before it.
     */
    public final FutureWebResult<EvvizoStep> postEngagementNextStep(NextStep nextAction, String state,
            Map<String, Object> parameters, WebCallback<EvvizoStep> webCallback) {

        JSONObject jO = new JSONObject();

        try {
            if (null != nextAction.params) {
                if (nextAction.params.contains("lat") && nextAction.params.contains("lon")) {
                    LocationInfo locInfo = new LocationInfo(EvvizoCore.getInstance().getContext());
                    // The bounds are strict, so a latitude of exactly 90 or -90 uses the zero
                    // fallback. A NaN latitude also fails both comparisons and falls back. The
                    // valid branch puts numbers while the fallback puts strings, so the JSON types
                    // differ between the two cases.
                    if ((locInfo.lastLat < 90) && (locInfo.lastLat > -90)) {
                        jO.put("lat", (double)locInfo.lastLat);
                        jO.put("lon", (double)locInfo.lastLong);
                        // The accuracy is an int with ".0" appended, so an accuracy of 25 is sent
                        // as "25.0".
                        jO.put("cep", (Integer.toString(locInfo.lastAccuracy) + ".0"));
                    }
                    else {
                        jO.put("lat", "0");
                        jO.put("lon", "0");
                        jO.put("cep", "0.0");

                    }

                    // Emulators report an unknown manufacturer; use a fixed location there.
                    if (Build.MANUFACTURER.equals("unknown")) {
                        jO.put("lat", "45.000000");
                        jO.put("lon", "-93.000000");
                        jO.put("cep", "0.0");
                    }

                }

                // A null state is never put, so the server sees no "state" key in that case.
                if (nextAction.params.contains("state") && state != null) {
                    jO.put("state", state);
                }
            }

            if (parameters != null && parameters.size() > 0) {
                Set<Entry<String, Object>> items = parameters.entrySet();

                for (Entry<String, Object> item : items) {
                    // Android's JSONObject removes the key when the value is null, so a null
                    // parameter value clears any earlier key of the same name.
                    jO.put(item.getKey().toString(), item.getValue());
                }
            }

        } catch (JSONException jsonException) {
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Posting engagement failed.", jsonException);
        }

        FutureWebResult<EvvizoStep> future = new FutureWebResult<EvvizoStep>() {
            @Override
            public EvvizoStep interpret(String aResponse, Map<String, List<String>> aHeaderFields)
                    throws InterpretException {
                return WebAPICommunicator.processEvvizoStepResponse(aResponse, state);
            }
        };
        future.setCallback(webCallback);

        // enqueue that bad boy.
        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(
                UrlConnectionManager.buildUri(nextAction.uri), jO.toString());
        request.setRequiresUserToken();

        UrlConnectionManager.post(request, future, true);
        return future;
    }

    /**
     * Picks the step class from which top-level key is present, checked in this order: video,
     * question, paymentConfirmation, slide, then plain EvvizoStep. A body containing both "video"
     * and "question" is therefore a VideoStep. A "question" object without a string "type" throws
     * JSONException, which becomes an InterpretException.
     */
    private static EvvizoStep processEvvizoStepResponse(String aResponse, String state)
            throws InterpretException {
        try {
            JSONObject jsonResponse = new JSONObject(aResponse);

            Class<? extends EvvizoStep> deserializeClass = null;
            if (jsonResponse.has("video")) {
                deserializeClass = VideoStep.class;
            } else if (jsonResponse.has("question")) {
                // SCAN questions are deserialized as ScanStep, all others as QuestionStep.
                if (jsonResponse.getJSONObject("question").getString("type").equals("SCAN")) {
                    deserializeClass = ScanStep.class;
                } else {
                    deserializeClass = QuestionStep.class;
                }
            } else if (jsonResponse.has("paymentConfirmation")) {
                deserializeClass = CompletionStep.class;
            } else if (jsonResponse.has("slide")) {
                deserializeClass = ImageStep.class;
            } else {
                deserializeClass = EvvizoStep.class;
            }

            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setDateFormat("yyyy-MM-dd");
            Gson gson = gsonBuilder.create();
            EvvizoStep evvizoStepWithInsufficientState = gson.fromJson(aResponse, deserializeClass);
            // A state supplied by the server always wins over the state passed in.
            if (null == evvizoStepWithInsufficientState.state) {
                // Propagate the state value we passed in if the server does not supply it.
                evvizoStepWithInsufficientState.state = state;
            }

            return evvizoStepWithInsufficientState;
        } catch(JsonSyntaxException e) {
            CrashlyticsHelper.log(Log.WARN, LOGTAG, "Failed to parse json:", e);
            throw new InterpretException(e);
        } catch(JSONException e) {
            CrashlyticsHelper.log(Log.WARN, LOGTAG, "Failed to parse json:", e);
            throw new InterpretException(e);
        }
    }

    /**
     * Retrieves the url at which the Encore (post redemption) version of the requested engagement
     * can be retrieved
     * 
     * @param aEngagementID
     *            the id of the Encore engagement being requested (The base engagement that has been
     *            successfully redeemed)
     * @return a future which produces the url object as a result
     */
    public final static FutureGSONResult<EncoreUrl> getEngagementEncore(int aEngagementID,
            Future<Location> aLocation, WebCallback<EncoreUrl> webCallback) {

        // Build up the uri target
        // Json target for encore result
        Uri.Builder bldr = EvvizoCore.getInstance().getCurrentLobby().getEngagement()
                .buildUpon();

        // For example, id 42 gives the engagement base URL followed by /42/encore.
        bldr.appendPath(Integer.toString(aEngagementID));
        bldr.appendPath("encore");

        // construct request, enqueue it.
        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(bldr.build(), null);
        // Launch location request
        request.addOptionalAsyncParams(new LocationAsyncRestAPIRequestParams(aLocation));
        request.setRequiresUserToken();

        return WebAPICommunicatorHelper.performGetRequestWithGSONResult(webCallback, request,
                EncoreUrl.class);
    }

    /**
     * Retrieves an offer from the given url.
     *
     * @param aOfferURLString the offer url
     * @param aLocation       A Future which will produce a Location when created
     * @param webCallback     The callback to notify when the offer is retrieved.
     * @return a future which produces the offer as a result
     */
    public final FutureWebResult<EvvizoOffer> getOfferWithURL(String aOfferURLString,
            Future<Location> aLocation,
            WebCallback<EvvizoOffer> webCallback) {
        FutureWebResult<EvvizoOffer> offerFuture = new FutureWebResult<EvvizoOffer>() {
            @Override
            public EvvizoOffer interpret(String aResponse, Map<String, List<String>> aHeaderFields)
                    throws InterpretException {
                return parseOffer(aResponse);
            }

            private EvvizoOffer parseOffer(String aJOfferResponse) throws InterpretException {
                try {
                    EvvizoOffer offer = new EvvizoOffer(new JSONObject(aJOfferResponse));
                    offer.setDownloadTimestampToNow();
                    return offer;
                } catch(JSONException e) {
                    throw new InterpretException(e);
                }
            }
        };
        offerFuture.setCallback(webCallback);

        // enqueue that bad boy.
        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(
                UrlConnectionManager.buildUri(aOfferURLString), null);

        request.addOptionalAsyncParams(new LocationAsyncRestAPIRequestParams(aLocation));
        request.setRequiresUserToken();

        UrlConnectionManager.get(request, offerFuture);
        return offerFuture;
    }

    /**
     * Retrieves a {@link Profile} from the web API at the location specified by the Lobby's
     * profile link.
     * 
     * @return a future which produces the {@link Profile} as a result.
     */
    public final static FutureGSONResult<Profile> getProfile(WebCallback<Profile> webCallback) {
        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(EvvizoCore.getInstance()
                .getCurrentLobby().getProfile(), null);
        request.setRequiresUserToken();

        return WebAPICommunicatorHelper.performGetRequestWithGSONResult(webCallback, request,
                Profile.class);
    }

    /**
     * asynchronously fetches the list of evvizo offers known to the evvizo server.
     * 
     * @param aLocation
     *            A Future which will produce a Location when created.
     * @return returns the list of evvizo offers.
     */
    public final static FutureGSONResult<EvvizoOfferList> getOfferList(Future<Location> aLocation) {
        final FutureWebResult<EvvizoOfferList> offerListFuture;

        // Build up the uri target
        Uri.Builder uri = EvvizoCore.getInstance().getCurrentLobby().getOffer().buildUpon();

        // Background fetch: userInitiated is false and the location is attached, unlike
        // getOfferListEvent.
        uri.appendQueryParameter("userInitiated", "false");
        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(uri.build(), null);

        request.addOptionalAsyncParams(new LocationAsyncRestAPIRequestParams(aLocation));
        request.setRequiresUserToken();

        offerListFuture = WebAPICommunicatorHelper.performGetRequestWithGSONResult(null,
                request, EvvizoOfferList.class);
        return (FutureGSONResult<EvvizoOfferList>) offerListFuture;
    }

    /**
     * causes the evvizo offer list to be requested in an asynchronous manner. This method does
     * not let the caller know when the list is fetched and should be considered "fire and forget".
     * The request is marked as user initiated.
     * 
     */
    public final static void getOfferListEvent() {
        // Build up the uri target
        final FutureWebResult<EvvizoOfferList> offerListFuture = new FutureGSONResult<EvvizoOfferList>(
                EvvizoOfferList.class);

        Uri.Builder uri = EvvizoCore.getInstance().getCurrentLobby().getOffer().buildUpon();

        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // User-initiated fetch with no location attached. The future is dropped, so the result is
        // seen only through whatever the request itself updates.
        params.add(new BasicNameValuePair("userInitiated", "true"));
        UrlConnectionManager.appendUriParamList(uri, params);

        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(uri.build(), null);
        request.setRequiresUserToken();

        UrlConnectionManager.get(request, offerListFuture);
    }

    /**
     * asynchronously fetches the list of evvizo retailers known to the evvizo server.
     * 
     * @return returns the list of evvizo retailers.
     */
    public final FutureWebResult<EvvizoRetailerList> getRetailers() {

        FutureWebResult<EvvizoRetailerList> retailerFuture = new FutureWebResult<EvvizoRetailerList>() {
            @Override
            public EvvizoRetailerList interpret(String aResponse, Map<String, List<String>> aHeaderFields)
                    throws InterpretException {
                return parseRetailers(aResponse);
            }

            // Malformed JSON is not treated as a failure. It yields an empty retailer list, so
            // callers see success with no retailers.
            private EvvizoRetailerList parseRetailers(String aJRetailerResponse) {
                EvvizoRetailerList retailerList = null;
                try {
                    retailerList = new EvvizoRetailerList(new JSONObject(aJRetailerResponse));
                } catch(JSONException e) {
                    retailerList = new EvvizoRetailerList();
                }
                return retailerList;
            }
        };
        // No callback; results come only through the returned future.
        retailerFuture.setCallback(null);

        // build up the request
        RestAPIRequest request = UrlConnectionManager
                .constructRESTRequest(EvvizoCore.getInstance().getCurrentLobby().getRetailers(),
                        null);
        request.setRequiresUserToken();

        UrlConnectionManager.get(request, retailerFuture);
        return retailerFuture;
    }

    /**
     * Reserves an offer.
     * 
     * @param offerReserveUrl
     *            The offer url that to be reserved.
     * @return a future which produces the "reservationExpiration" value of the server response.
     */
    public final FutureWebResult<String> reserveOffer(String offerReserveUrl, WebCallback<String> webCallback) {
        // Location parameters from LocationInfo
        LocationInfo li = new LocationInfo(EvvizoCore.getInstance().getContext());

        // Create our POST Data object
        List<BasicNameValuePair> postDataParameters = new ArrayList<BasicNameValuePair>();

        // Same range rule as for the engagement body, but here the values are form parameters. cep
        // is the bare integer, for example 25 becomes "25", with no ".0". The response must
        // contain a string "reservationExpiration", or the future fails with an
        // InterpretException.
        if ((li.lastLat < 90) && (li.lastLat > -90)) {
            postDataParameters.add(new BasicNameValuePair("lat", Float.toString(li.lastLat)));
            postDataParameters.add(new BasicNameValuePair("lon", Float.toString(li.lastLong)));
            postDataParameters.add(new BasicNameValuePair("cep", Integer.toString(li.lastAccuracy)));
        } else {
            postDataParameters.add(new BasicNameValuePair("lat", "0"));
            postDataParameters.add(new BasicNameValuePair("lon", "0"));
            postDataParameters.add(new BasicNameValuePair("cep", "0"));
        }

        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(offerReserveUrl, "",
                postDataParameters);
        request.setRequiresUserToken();

        FutureWebResult<String> reserveOfferFuture = new FutureWebResult<String>() {

            @Override
            public String interpret(String aResponse, Map<String, List<String>> aHeaderFields)
                    throws InterpretException {
                return parseReservationExpiration(aResponse);
            }

            private String parseReservationExpiration(String aJsonResponse)
                    throws InterpretException {
                try {

                    JSONObject jsonObject = new JSONObject(aJsonResponse);
                    String expirationTime = jsonObject.getString("reservationExpiration");
                    return expirationTime;
                } catch(JSONException e) {
                    throw new InterpretException(e);
                }
            }
        };
        reserveOfferFuture.setCallback(webCallback);

        UrlConnectionManager.post(request, reserveOfferFuture);
        return reserveOfferFuture;
    }

    /**
     * Retrieve the given dynamic form form.
     * 
     * @param aEndpoint
     *            The Evvizo server endpoint from which to download the form.
     * @return A future web result, from which the downloaded form can be retrieved when ready.
     */
    public static FutureWebResult<DynamicFormModel> getDynamicForm(final String aEndpoint,
            WebCallback<DynamicFormModel> callback) {
        // The user token is attached only when a user is logged in, so forms can also be fetched
        // before login.
        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(aEndpoint, null, null);
        if (EvvizoCore.getInstance().isUserLoggedIn()) {
            request.setRequiresUserToken();
        }
        return WebAPICommunicatorHelper.performGetRequestWithGSONResult(callback, request,
                DynamicFormModel.class);
    }

    /**
     * Retrieve the given flow step.
     * 
     * @param aEndpoint
     *            The Evvizo server endpoint from which to download the step.
     * @return A future web result, from which the downloaded step can be retrieved when ready.
     */
    public static FutureWebResult<FlowStep> getFlowStep(final String aEndpoint,
            WebCallback<FlowStep> callback) {
        // Same rule as for forms: the user token is attached only after login.
        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(aEndpoint, null, null);
        if (EvvizoCore.getInstance().isUserLoggedIn()) {
            request.setRequiresUserToken();
        }
        return WebAPICommunicatorHelper.performGetRequestWithGSONResult(callback, request,
                FlowStep.class);
    }

    /**
     * Downloads the wallets list for the user
     */
    public final FutureWebResult<WalletList> getWallets() {
        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(EvvizoCore.getInstance()
                .getCurrentLobby().getWallets(), null);

        request.setRequiresUserToken();

        FutureWebResult<WalletList> futureResult = new FutureWebResult<WalletList>() {
            @Override
            public WalletList interpret(String aResponse, Map<String, List<String>> aHeaderFields)
                    throws InterpretException {
                return parseWallets(aResponse);
            }

            // For every wallet item that can report a balance, a separate balance GET is started
            // while the list is still being parsed. Its callback runs on the worker handler. Any
            // exception here, including a null wallet or item list, is logged and rethrown as an
            // InterpretException.
            private WalletList parseWallets(String aResponse) throws InterpretException {

                try {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.setDateFormat("yyyy-MM-dd");
                    Gson gson = gsonBuilder.create();

                    WalletList wallets = gson.fromJson(aResponse, WalletList.class);

                    // Invoke get on balance for all wallet items
                    for (final Wallet wallet : wallets.getWallets()) {
                        final WalletBalances walletBalances = new WalletBalances();

                        int expectedBalances = 0;

                        // Wallet balance futures
                        for (final WalletItem item : wallet.getItems()) {
                            final WalletBalances itemBalances = new WalletBalances();

                            int availableBalances = 0;

                            if (item.canGetBalance()) {
                                WalletCapability balanceRequest = item.getBalanceRequest();

                                WebCallback<WalletItemBalance> balanceCallback = new WebCallback<WalletItemBalance>(
                                        ThreadHelper.getWorkerHandler()) {

                                    @Override
                                    public void onSuccess(WalletItemBalance payload) {
                                        // Each result is recorded twice under the item id: in the
                                        // wallet-wide balances and in the item's own balances.
                                        walletBalances.put(item.getId(), payload);
                                        itemBalances.put(item.getId(), payload);
                                    }

                                    @Override
                                    public void onFailure(final ErrorReason errorReason,
                                            final String errorResponse) {
                                        // A failed balance is stored as null, so every request
                                        // issued still produces exactly one entry per item id.
                                        walletBalances.put(item.getId(), null);
                                        itemBalances.put(item.getId(), null);
                                    }
                                };

                                // Create the wallet item balance request
                                RestAPIRequest request = UrlConnectionManager
                                        .constructRESTRequest(balanceRequest.getEndpoint(),
                                                null, null);

                                request.setRequiresUserToken();

                                WebAPICommunicatorHelper.performGetRequestWithGSONResult(
                                        balanceCallback, request, WalletItemBalance.class);
                                // Both counts grow once per request issued. For a wallet whose
                                // three items include two that can report a balance, the item
                                // counts are 1, 1 and 0 and the wallet count is 2.
                                availableBalances++;
                                expectedBalances++;
                            }

                            itemBalances.setExpectedBalanceCount(availableBalances);
                            item.setWalletBalances(itemBalances);

                        }

                        // The expected counts are set only after every request for the wallet has
                        // been started.
                        walletBalances.setExpectedBalanceCount(expectedBalances);
                        wallet.setWalletBalances(walletBalances);
                    }

                    // Runs after balances are attached to every wallet and item.
                    wallets.postProcess();

                    return wallets;
                } catch(Exception e) {
                    CrashlyticsHelper.log(Log.WARN, LOGTAG, "Failed to parse json:", e);
                    throw new InterpretException(e);
                }
            }
        };

        // The balance requests started while parsing report through their own callbacks, not
        // through this future.
        futureResult.setCallback(null); // No client callback
        UrlConnectionManager.get(request, futureResult);

        return futureResult;
    }

    /**
     * Retrieves the certificate url for a wallet item.
     * 
     * @param certificateRequest
     *            The capability that will yield the certificate URL.
     * @param webCallback
     *            The callback that should be called when the url has been retrieved.
     * @return The future web result as a FutureGSONResult
     */
    public static FutureWebResult<WalletItemCertificateUrl> getWalletItemCertificateUrl(
            WalletCapability certificateRequest, WebCallback<WalletItemCertificateUrl> webCallback) {
        FutureGSONResult<WalletItemCertificateUrl> futureGSON = new FutureGSONResult<WalletItemCertificateUrl>(
                WalletItemCertificateUrl.class);
        futureGSON.setCallback(webCallback);

        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(
                certificateRequest.getEndpoint(), null, null);

        request.setRequiresUserToken();

        UrlConnectionManager.get(request, futureGSON);

        return futureGSON;
    }

    /**
     * Performs a transfer of money between two wallet items.
     * 
     * @param moneyTransaction
     *            The capability describing the transfer endpoint and its sources.
     * @param purchaseAmount
     *            The amount of the purchase.
     * @param potentialSources
     *            The list of wallet items from which a balance should be syphoned.
     * @param callback
     *            The callback, which will fire when the task has completed.
     * @return A future web result without payload
     */
    public static FutureWebResult<Void> transferMoney(WalletCapability moneyTransaction,
            Money purchaseAmount, List<WalletItem> potentialSources, WebCallback<Void> callback) {
        RestAPIRequest request = constructTransferMoneyRequest(moneyTransaction, purchaseAmount,
                potentialSources);
        return WebAPICommunicatorHelper.performPostRequestWithVoidResult(callback, request);
    }

    /**
     * Splits the purchase greedily across potentialSources in list order: each source pays the
     * lesser of what is still owed and its balance, and a null or non-positive balance is skipped.
     * For example, a purchase of 1000 with sources holding 300, null and 900 yields contributions
     * of 300 and 700. Once the total is reached, later sources add nothing. If the sources hold
     * less than the purchase, the body simply carries the smaller total and nothing here reports
     * it. A JSONException returns null, and that null is handed on to the helper.
     */
    private static RestAPIRequest constructTransferMoneyRequest(WalletCapability moneyTransaction,
            Money purchaseAmount, List<WalletItem> potentialSources) {
        RestAPIRequest request;
        try {

            // prepare the json object.
            Gson gsonBuilder = new Gson();
            JSONObject jsonObject = new JSONObject();

            final String amount = "amount";
            jsonObject.put(amount, new JSONObject(gsonBuilder.toJson(purchaseAmount)));
            JSONArray sourcesJsonArray = new JSONArray();

            // now begin the process/logic of filling up the sources array.
            long totalAmountFunded = 0;
            for (WalletItem i : potentialSources) {
                if (totalAmountFunded < purchaseAmount.getAmount()) {

                    // we still have to fund -- so find the maximum amount we
                    // can pay from this potential source.
                    long maxAmountFunded = Math.min(
                            purchaseAmount.getAmount() - totalAmountFunded,
                            i.getBalance() != null ? i.getBalance().getAmount() : 0);

                    if (maxAmountFunded > 0) {
                        // It's a valid source and it has money, so we will use
                        // it.
                        JSONObject perSourceContribution = new JSONObject();
                        {
                            final String sourceItemId = "sourceItemId";
                            perSourceContribution.put(sourceItemId, i.getId());

                            // Iterate all sources and yank out the source if
                            // id
                            // matches the source item id.
                            for (WalletCapability.Source s : moneyTransaction.getSources()) {
                                // The item id is matched case-insensitively. If several sources
                                // match, the last capabilityId put wins, and if none match the
                                // contribution goes out without a capabilityId.
                                if (s.getItemId().equalsIgnoreCase(i.getId())) {
                                    perSourceContribution.put("capabilityId", s.getCapabilityId());
                                }
                            }
                        }

                        // The contribution amount is built from the source's own balance object
                        // via mimic(maxAmountFunded), not from purchaseAmount.
                        perSourceContribution.put(amount, new JSONObject(gsonBuilder.toJson(i
                                .getBalance().mimic(maxAmountFunded))));
                        sourcesJsonArray.put(perSourceContribution);
                        totalAmountFunded += maxAmountFunded;
                    }
                }
            }

            jsonObject.put("sources", sourcesJsonArray);
            // destinationItemId is added only when the capability names a target item.
            jsonObject.put("destinationItemTypeId", moneyTransaction.getWalletItemTypeId());

            if (moneyTransaction.getTargetWalletItem() != null) {
                jsonObject.put("destinationItemId", moneyTransaction.getTargetWalletItem().getId());
            }

            request = UrlConnectionManager.constructRESTRequest(moneyTransaction.getEndpoint(),
                    null, null);
            request.setRequiresUserToken();
            request.setBody(jsonObject.toString());
        } catch(JSONException e) {
            CrashlyticsHelper.log(Log.WARN, LOGTAG, "Error parsing transferMoney response", e);
            request = null;
        }
        return request;
    }

    /**
     * Only PUT is handled here. POST and every other method go through the POST helper. A null
     * request in the PUT branch fails the future with BAD_REQUEST instead of sending.
     */
    public static <T extends DynamicFormResult> FutureWebResult<T> submitForm(
            DynamicFormDataModel aData,
            DynamicFormAction submitAction,
            WebCallback<T> aCallback) {
        final RestAPIRequest request = constructSubmitFormRequest(aData, submitAction);
        FutureGSONResult<T> result;
        switch (submitAction.getHttpMethod()) {
            case PUT:
                // The result class comes from the action's response type at run time, so T is not
                // checked by the compiler.
                Class resType = submitAction.getResponseType().getResultImplementation();
                result = new FutureGSONResult<T>(resType);
                result.setCallback(aCallback);
                if (request != null) {
                    UrlConnectionManager.put(request, result);
                } else {
                    result.setErrorReason(ErrorReason.BAD_REQUEST, 0, "");
                }
                break;
            case POST:
            default:
                result = (FutureGSONResult<T>) WebAPICommunicatorHelper.performPostRequestWithGSONResult(
                        aCallback, request, (Class<T>) submitAction
                                .getResponseType().getResultImplementation());
                break;
        }
        return result;
    }

    /**
     * Chooses the credential from the action's authentication type. Any other type sends the
     * request with no credential set here.
     */
    private static RestAPIRequest constructSubmitFormRequest(DynamicFormDataModel aData,
            DynamicFormAction submitAction) {
        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(submitAction.getUrl(),
                aData.getJSON(), null);
        if (submitAction.getAuthenticationType() == DynamicFormAction.AuthenticationType.OAUTH_USER_TOKEN) {
            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Form submission requires user token");
            request.setRequiresUserToken();
        } else if (submitAction.getAuthenticationType() == DynamicFormAction
                .AuthenticationType.OAUTH_CLIENT_CREDENTIALS) {
            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Form submission requires client token");
            request.setRequiresClientCredential();
        } else if (submitAction.getAuthenticationType() == DynamicFormAction.AuthenticationType.OAUTH_CLIENT_TOKEN) {
            // If submission requires an oauth client token, then we first
            // request a temporary token.
            CrashlyticsHelper.log(Log.DEBUG, LOGTAG,
                    "Form submission requires oauth client token");
            // For OAUTH_CLIENT_TOKEN a client-credentials token with scope profile.register is
            // fetched first, before the form request is returned.
            Uri.Builder builder = EvvizoCore.getInstance().getCurrentLobby().getIdentityToken()
                    .buildUpon();
            builder.appendQueryParameter("grant_type", "client_credentials");
            builder.appendQueryParameter("scope", "profile.register");

            RestAPIRequest tokenRequest = UrlConnectionManager.constructRESTRequest(
                    builder.build(), null);
            tokenRequest.setRequiresClientCredential();

            // We block on the result, and add the token to the evvizo core instance
            FutureGSONResult<AuthToken> temporaryToken = WebAPICommunicatorHelper
                    .performGetRequestWithGSONResult(null, tokenRequest,
                            AuthToken.class);
            try {
                // Blocks the calling thread for up to two minutes waiting for the temporary token.
                // On success the temporary token replaces the user access token held by
                // EvvizoCore, and the form request then uses it as a user token. On interruption,
                // execution failure, timeout or a null token, the failure is only logged and the
                // request is returned without a credential.
                AuthToken authToken = temporaryToken.get(2, TimeUnit.MINUTES);
                if (authToken != null) {
                    EvvizoCore.getInstance().setUserAccessToken(authToken.getAccessToken());
                    request.setRequiresUserToken();
                } else {
                    CrashlyticsHelper.log(Log.ERROR, LOGTAG,
                            "A temporary token could not be obtained");
                }
            } catch(InterruptedException e) {
                CrashlyticsHelper.log(Log.ERROR, LOGTAG,
                        "InterruptedException while getting temporary token", e);
            } catch(ExecutionException e) {
                CrashlyticsHelper.log(Log.ERROR, LOGTAG,
                        "ExecutionException while getting temporary token", e);
            } catch(TimeoutException e) {
                CrashlyticsHelper.log(Log.ERROR, LOGTAG,
                        "TimeoutException while getting temporary token", e);
            }
        }
        return request;
    }

    /**
     * The removal is sent as a PUT with no body, not as a DELETE.
     */
    public static FutureWebResult<Void> deleteWalletAccount(WalletCapability deleteCapability,
            WebCallback<Void> callback) {
        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(
                deleteCapability.getEndpoint(), null, null);
        request.setRequiresUserToken();

        FutureVoidResult result = new FutureVoidResult();
        result.setCallback(callback);

        if (request != null) {
            UrlConnectionManager.put(request, result);
        } else {
            result.setErrorReason(ErrorReason.BAD_REQUEST, 0, "");
        }

        return result;
    }

    /**
     * Puts the binary file at the url, and returns the url from the Location header.
     */
    public final FutureWebResult<String> putScannedImage(String url, File image,
            WebCallback<String> webCallback)
            throws FileNotFoundException {

        FutureWebResult<String> future = new FutureWebResult<String>() {

            @Override
            public String interpret(String aResponse, Map<String, List<String>> headerFields)
                    throws InterpretException {
                return parseLocationHeader(headerFields);
            }

            private String parseLocationHeader(Map<String, List<String>> headerFields)
                    throws InterpretException {

                // The header key is matched with its exact case, "Location". Only the first value
                // is returned.
                if (!headerFields.containsKey("Location")) {
                    throw new InterpretException("No Location header returned by server.");
                }
                try {
                    String result = headerFields.get("Location").get(0);
                    return result;
                } catch(Exception e) {
                    throw new InterpretException(e);
                }
            }
        };
        future.setCallback(webCallback);

        Uri uri = UrlConnectionManager.buildUri(url);
        RestAPIRequest request = new RestAPIRequest(uri, null, null);

        // If the file cannot be opened, FileNotFoundException propagates and nothing is enqueued.
        // No user token is set for this upload.
        UrlConnectionManager.putFile(request, new FileInputStream(image), "image/jpeg", future);

        return future;
    }

    public static FutureVoidResult startSupportRequestForData(HashMap<String, String> formData,
            WebCallback<Void> webCallback) {

        RestAPIRequest request = constructStartSupportRequestForDataRequest(formData);

        return WebAPICommunicatorHelper.performPostRequestWithVoidResult(webCallback, request);
    }

    private static RestAPIRequest constructStartSupportRequestForDataRequest(
            HashMap<String, String> formData) {
        RestAPIRequest request = null;
        Context context = EvvizoCore.getInstance().getContext();
        JSONObject jsonObject = new JSONObject();
        PackageInfo manager;
        try {
            // Putting null removes the key, so the body never carries flashCapabilities. Missing
            // type, email or text entries in formData are omitted the same way.
            jsonObject.put("flashCapabilities", null);
            jsonObject.put("type", formData.get("type"));
            jsonObject.put("email", formData.get("email"));
            jsonObject.put("text", formData.get("text"));

            String version;
            try {
                manager = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = manager.versionName;
            } catch(PackageManager.NameNotFoundException e) {
                CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Package manager could not find info for "
                        + context.getPackageName(), e);
                // The request is still sent when the package info lookup fails, with this text as
                // the version.
                version = "Cannot load Version!";
            }

            jsonObject.put("version", version);
        } catch(JSONException e) {
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Error creating support request for data.", e);
            // A JSONException returns a null request, which is then handed to the POST helper.
            return request;
        }

        request = UrlConnectionManager.constructRESTRequest(EvvizoCore.getInstance().getCurrentLobby().getSupportRequest(),
                jsonObject.toString());
        // The support request always carries the user token.
        request.setRequiresUserToken();

        return request;
    }

    /**
     * Method to query redirect service with shortcode to see if it references an offer.
     *
     * @param shortCode The shortcode to lookup encoded as a utf8 encoded string.
     * @return Returns the JRedirectorResult object.
     */
    public static FutureGSONResult<JRedirectorResult> resolveShortcode(String shortCode,
            Future<Location> location,
            WebCallback<JRedirectorResult> webCallback) {
        Uri.Builder bldr = EvvizoCore.getInstance().getCurrentLobby().getRedirect().buildUpon();
        // appendEncodedPath does not escape its input, so shortCode must already be
        // percent-encoded. A "/" in it adds a path segment.
        bldr.appendEncodedPath(shortCode);


        RestAPIRequest request = new RestAPIRequest(bldr.build(), null, null);
        //Add the Location information
        request.addOptionalAsyncParams(new LocationAsyncRestAPIRequestParams(location));

        FutureGSONResult<JRedirectorResult> future = new FutureGSONResult<JRedirectorResult>(
                JRedirectorResult.class);

        future.setCallback(webCallback);

        // Make the request
        UrlConnectionManager.putFile(request, null, "application/json", future);

        return future;
    }

    /**
     * Method to query the digimarc service with digimarcPayload.
     *
     * @param digimarcPayload The digimarcPayload to lookup.
     * @param aLocationHeader The location future to attach to.
     * @param webCallback     The optional Web callback to notify when finished.
     * @return Returns a FutureGsonResult future to track the results. FutureGSONResult future
     * target is of type JDigimarcResult
     */
    public final FutureGSONResult<JDigimarcResult> resolveDigimarcPayload(
            String digimarcPayload,
            Future<Location> aLocationHeader,
            WebCallback<JDigimarcResult> webCallback) {
        Uri.Builder bldr = EvvizoCore.getInstance().getCurrentLobby().getDigimarc().buildUpon();
        // As with shortcodes, the payload is appended without escaping.
        bldr.appendEncodedPath(digimarcPayload);
        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(bldr.build(), null);
        //Add the Location information
        request.addOptionalAsyncParams(new LocationAsyncRestAPIRequestParams(aLocationHeader));

        request.setRequiresUserToken();

        //build future
        FutureGSONResult<JDigimarcResult> future = new FutureGSONResult<JDigimarcResult>(
                JDigimarcResult.class) {
            @Override
            public JDigimarcResult interpret(String response, Map<String, List<String>> headerFields)
                    throws InterpretException {
                // An empty body is turned into a failure before Gson runs, so a successful status
                // with no content never yields a result.
                if(response.isEmpty()){
                    throw new InterpretException("The response body from the server was empty.  " +
                            "We probably scanned a digimarc that was not a Evvizo digimarc.");
                }else {
                    return super.interpret(response, headerFields);
                }
            }
        };
        future.setCallback(webCallback);

        UrlConnectionManager.get(request, future);
        return future;
    }

    /**
     * Downloads the redirection for a URL...
     *
     * @param redirectUrl The base url you get in a scannable code
     * @param webCallback the callback that will be notified when the redirect is downloaded.
     * @return A FutureGSONResult with payload of type JChannelRedirectorResult
     */
    public static FutureGSONResult<JChannelRedirectorResult> resolveRedirection(
            String redirectUrl, Future<Location> location, WebCallback<JChannelRedirectorResult> webCallback) {

        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(
                UrlConnectionManager.buildUri(redirectUrl), null);
        request.addOptionalAsyncParams(new LocationAsyncRestAPIRequestParams(location));
        request.setRequiresUserToken();

        return WebAPICommunicatorHelper.performGetRequestWithGSONResult(
                webCallback, request, JChannelRedirectorResult.class);
    }

    /**
     * Method to post information about the current device and location to the evvizo server.
     *
     * @param aLocation The current location to post. May be null
     */
    public static FutureGSONResult<PostDeviceLaunchInfo> postDeviceLaunch(Location aLocation,
            WebCallback<PostDeviceLaunchInfo> webCallback) {
        RestAPIRequest request = constructPostDeviceLaunchRequest(aLocation);
        return WebAPICommunicatorHelper.performPostRequestWithGSONResult(webCallback, request,
                PostDeviceLaunchInfo.class);
    }

    /**
     * Returns null when DeviceInfo has nothing to report or wrapping it fails. The body is
     * {"deviceInfo": …} and the location travels in the query string.
     */
    private static RestAPIRequest constructPostDeviceLaunchRequest(
            Location aLocation) {
        RestAPIRequest result = null;
        JSONObject deviceInfoObject = DeviceInfo.getInfoJSONObject();

        // Do we have info to report?
        if (deviceInfoObject != null) {
            // Wrap this device info object with the appropriate protocol element name
            JSONObject deviceObj = new JSONObject();
            try {
                deviceObj.put("deviceInfo", deviceInfoObject);
            } catch(JSONException e) {
                CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Post device launch failed.", e);
                return result;
            }

            // POST body has the device info encoded, location info in query args
            Uri.Builder uri = EvvizoCore.getInstance().getCurrentLobby().getDeviceLaunch().buildUpon();

            // Set up the location information
            if (aLocation != null) {
                if ((aLocation.getLatitude() < 90) && (aLocation.getLatitude() > -90)) {
                    uri.appendQueryParameter("lat", Double.toString(aLocation.getLatitude()));
                    uri.appendQueryParameter("lon", Double.toString(aLocation.getLongitude()));
                    // cep is the float accuracy as Java prints it, for example 12.5 becomes
                    // "12.5".
                    uri.appendQueryParameter("cep", Float.toString(aLocation.getAccuracy()));
                } else {
                    CrashlyticsHelper.log(Log.WARN, LOGTAG, "Location appears to be suspicious");

                    uri.appendQueryParameter("lat", "0");
                    uri.appendQueryParameter("lon", "0");
                    uri.appendQueryParameter("cep", "0.0");
                }
            }

            result = UrlConnectionManager.constructRESTRequest(uri.build(),
                    deviceObj.toString());
        }

        return result;
    }

    /**
     * Submits an offer to the server for verification.
     *
     * @param imageUrl the image url of the scanned offer that should be submitted
     * @return a future which produces the status of each submitted offer.
     */
    public final FutureWebResult<List<EvvizoOfferStatus>> submitOffer(String url, String imageUrl,
            int retailerId,
            ArrayList<EvvizoOffer> selectedOffers, WebCallback<List<EvvizoOfferStatus>> webCallback) {
        // Build up the uri target
        RestAPIRequest request = constructSubmitOfferRequest(url, imageUrl, retailerId,
                selectedOffers);

        FutureWebResult<List<EvvizoOfferStatus>> futureResult = new FutureWebResult<List<EvvizoOfferStatus>>() {
            @Override
            public List<EvvizoOfferStatus> interpret(String aResponse, Map<String, List<String>> aHeaderFields)
                    throws InterpretException {
                return parseOfferStatuses(aResponse);
            }

            private List<EvvizoOfferStatus> parseOfferStatuses(String aResponse)
                    throws InterpretException {
                // Entries keep server order. A missing "offers", "status" or integer "id" fails
                // the whole parse, not just that entry.
                List<EvvizoOfferStatus> data = new LinkedList<EvvizoOfferStatus>();
                try {
                    JSONObject jsonObj = new JSONObject(aResponse);
                    JSONArray jsonArray = jsonObj.getJSONArray("offers");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String status = obj.getString("status");
                        int id = obj.getInt("id");

                        data.add(new EvvizoOfferStatus(id, status));
                    }

                } catch(JSONException e) {
                    CrashlyticsHelper.log(Log.ERROR, LOGTAG,
                            "Exception occured while reading offers.", e);
                    throw new InterpretException("Exception occured while reading offers");
                }

                return data;
            }
        };
        futureResult.setCallback(webCallback);

        // Make the request
        UrlConnectionManager.post(request, futureResult);
        return futureResult;
    }

    private static RestAPIRequest constructSubmitOfferRequest(String url, String imageUrl,
            int retailerId,
            ArrayList<EvvizoOffer> selectedOffers) {

        // Location parameters from LocationInfo
        LocationInfo li = new LocationInfo(EvvizoCore.getInstance().getContext());

        // Create our POST Data object
        List<BasicNameValuePair> postDataParameters = new ArrayList<BasicNameValuePair>();
        // Location is read and sent without the latitude range check used elsewhere. cep gets ".0"
        // appended, for example 25 becomes "25.0".
        postDataParameters.add(new BasicNameValuePair("lat", Float.toString(li.lastLat)));
        postDataParameters.add(new BasicNameValuePair("lon", Float.toString(li.lastLong)));
        postDataParameters
                .add(new BasicNameValuePair("cep", Integer.toString(li.lastAccuracy) + ".0"));

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("scannedReceiptUrl", imageUrl);
            jsonObject.put("retailerId", retailerId);

            JSONArray jOffers = new JSONArray();
            for (EvvizoOffer offer : selectedOffers) {
                // Only offer ids are sent, in the order of selectedOffers.
                jOffers.put(offer.offerDetails.id);
            }
            jsonObject.put("offers", jOffers);
        } catch(JSONException e) {
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Submitting offer failed.", e);
            // A null request here is passed straight to post.
            return null;
        }

        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(url,
                jsonObject.toString(), postDataParameters);
        request.setRequiresUserToken();

        return request;
    }

    /**
     * Cancels an offer and triggers a callback
     * on either success or failure.
     *
     * @param cancelUrl  The url to cancel with.
     * @param webCallback The callback to notify on cancellation
     * @return Returns a FutureVoidResult which can be checked for complete.
     */
    public static FutureVoidResult cancelOffer(String cancelUrl, WebCallback<Void> webCallback) {
        FutureVoidResult futureResult = new FutureVoidResult();
        futureResult.setCallback(webCallback);

        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(
                UrlConnectionManager.buildUri(cancelUrl), null);

        request.setRequiresUserToken();

        // Cancellation is a DELETE with no body.
        UrlConnectionManager.delete(request, futureResult);
        return futureResult;
    }

    /**
     * Toggles the visibility of a wallet item and triggers a callback
     * on either success or failure.
     *
     * @param url        The url to use to toggle visibility.
     * @param visibility The desired visibility of the wallet item.
     * @param webCallback The callback to notify on completion
     * @return Returns a FutureVoidResult which can be checked for complete.
     */
    public static FutureVoidResult toggleWalletItemVisibility(String url, boolean visibility,
            WebCallback<Void> webCallback) {
        FutureVoidResult futureResult = new FutureVoidResult();
        futureResult.setCallback(webCallback);

        // Build up the uri target
        RestAPIRequest request = constructToggleWalletItemVisibilityRequest(url, visibility);
        if (request != null) {
            // Make the request
            UrlConnectionManager.put(request, futureResult);
        } else {
            futureResult.setErrorReason(ErrorReason.BAD_REQUEST, 0, "");
        }

        return futureResult;
    }

    private static RestAPIRequest constructToggleWalletItemVisibilityRequest(String url,
            boolean visibility) {
        RestAPIRequest request = null;

        JSONObject jsonObject = new JSONObject();
        try {
            // The body is {"visible":true} or {"visible":false}. A JSONException gives a null
            // request, and the future then fails with BAD_REQUEST.
            jsonObject.put("visible", visibility);
        } catch(JSONException e) {
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Toggling wallet item visibility failed", e);
            return request;
        }

        request = UrlConnectionManager.constructRESTRequest(url, jsonObject.toString(), null);
        request.setRequiresUserToken();

        return request;
    }

    /**
     * Checks the availability of a video created from a Video Encoding request.
     *
     * @param checkUrl The url associated with the encoding request.
     * @return The future result of the check operation. On success, the video is available, on
     * failure, the video is not.
     */
    public static FutureVoidResult checkVideoAvailability(String checkUrl,
            WebCallback<Void> webCallback) {
        FutureVoidResult futureResult = new FutureVoidResult();
        futureResult.setCallback(webCallback);
        // The outcome alone carries the answer: success means the video is available, failure
        // means it is not.
        RestAPIRequest request = UrlConnectionManager.constructRESTRequest(checkUrl, null, null);
        request.setRequiresUserToken();
        UrlConnectionManager.get(request, futureResult);
        return futureResult;
    }

    /**
     * Uses the UrlConnectionManager to perform a quick and dirty POST.
     * This should not be used with the intent of receiving data from server;
     * it should simply be a message.
     *
     * @param absoluteUrl The absolute URL for the POST that we wish to execute.
     */
    public final void fireAndForget(final String absoluteUrl) {
        // Success is ignored. A failure is logged with the URL, the reason and the response body.
        FutureVoidResult futureResult = new FutureVoidResult();
        futureResult.setCallback(new WebCallback<Void>() {
            @Override
            public void onSuccess(Void payload) {
                //drop it
            }

            @Override
            public void onFailure(ErrorReason error, String message) {
                CrashlyticsHelper.log(android.util.Log.ERROR, LOGTAG, "Error sending a message",
                        new RuntimeException("Error running a fire and forget web call to "
                                + absoluteUrl + ", reason: " + error + ", response: "
                                + message));
            }
        });
        RestAPIRequest request = UrlConnectionManager
                .constructRESTRequest(absoluteUrl, null, null);
        request.setRequiresUserToken();

        UrlConnectionManager.post(request, futureResult);
    }

    /**
     * Resolve an asset catalog reference to its type-specific asset catalog, fetching from the server if necessary.
     * <p/>
     * This call is asynchronous, returning a {@link FutureWebResult} that will receive the inflated catalog upon
     * success. The converse is true of failure. The inflated catalog will be a subclass of type support with a specific
     * asset layout corresponding to the type of the catalog fetched.
     *
     * @param aReference    The {@link AssetCatalogReference} that will be resolved into a catalog.
     * @param catalogType The type of catalog expected to be returned by this call.
     * @return A {@link FutureWebResult} that resolves into the same catalog type requested. This call is asynchronous.
     */
    public final <T extends AssetCatalog> FutureWebResult<T> resolveAssetCatalogReference(
            AssetCatalogReference aReference,
            Class<T> catalogType) {
        // Same as the three-argument form with no callback.
        return resolveAssetCatalogReference(aReference, catalogType, null);
    }

    /**
     * Resolve an asset catalog reference to its type-specific asset catalog, fetching from the server if necessary.
     * <p/>
     * This call is asynchronous, returning a {@link FutureWebResult} that will receive the inflated catalog upon
     * success. The converse is true of failure. The inflated catalog will be a subclass of type support with a specific
     * asset layout corresponding to the type of the catalog fetched.
     *
     * @param aReference    The {@link AssetCatalogReference} that will be resolved into a catalog.
     * @param catalogType   The type of catalog expected to be returned by this call.
     * @param aCallback     The callback that will be notified when the future object resolves.
     * @return A {@link FutureWebResult} that resolves into the same catalog type requested. This call is asynchronous.
     */
    public final <T extends AssetCatalog> FutureWebResult<T> resolveAssetCatalogReference(
            AssetCatalogReference aReference,
            final Class<T> catalogType, WebCallback<T> aCallback) {
        // The catalog is parsed twice: once with org.json to read "type", then with Gson into
        // catalogType. Only an exact class match is accepted, so a registered class that is a
        // subclass of catalogType is still rejected.
        FutureWebResult<T> assetCatalogFutureResult = new FutureWebResult<T>() {
            @Override
            public T interpret(String aResponse, Map<String, List<String>> aHeaderFields)
                    throws InterpretException {
                return parseAssetCatalog(aResponse);
            }

            private T parseAssetCatalog(String aResponse) throws InterpretException {
                try {
                    // We extract the 'type' field from the JSON, then use that to construct
                    // the proper object type for this asset catalog.
                    JSONObject json = new JSONObject(aResponse);

                    AssetCatalog.AssetCatalogType typeObject = AssetCatalog.AssetCatalogType.getTypeFromString(
                            json.getString("type"));

                    Class<? extends AssetCatalog> registeredCatalogType = AssetCatalogTypeRegistry.getInstance().getClassForType(typeObject);

                    // Fail if we got the wrong type of catalog from the server.
                    if (registeredCatalogType != catalogType) {
                        throw new InterpretException("Incorrect catalog type, unable to interpret "
                                + registeredCatalogType.toString()
                                + " + as "
                                + catalogType.toString());
                    }

                    // If we got the right type, create an object of that type
                    Gson gson = new GsonBuilder().create();
                    return gson.fromJson(aResponse, catalogType);
                } catch (JSONException jsonExcepton) {
                    throw new InterpretException(jsonExcepton);
                } catch (JsonSyntaxException jsonSyntaxException) {
                    throw new InterpretException(jsonSyntaxException);
                }
            }
        };

        assetCatalogFutureResult.setCallback(aCallback);

        // A null reference fails the future at once with BAD_REQUEST, status 0 and an empty body,
        // and nothing is sent.
        if (aReference != null) {
            RestAPIRequest request = UrlConnectionManager.constructRESTRequest(aReference.getDefinitionFileURI(), null);

            // Cache the catalog for 31 days.
            request.setCacheTimeout(TimeUnit.DAYS.toSeconds(31));

            UrlConnectionManager.get(request, assetCatalogFutureResult);

            // Only logs the calling thread. The request is already enqueued.
            boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Getting asset catalog on main thread? " + isMainThread);
        } else {
            assetCatalogFutureResult.setErrorReason(ErrorReason.BAD_REQUEST, 0, "");
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Failed getting asset catalog with null reference.");
        }

        return assetCatalogFutureResult;
    }
}
