/*
 * Routes the app's backend calls: offer calls clear cached offer data in SessionDataManager and
 * then delegate to WebAPICommunicator, share info is fetched as a cached, user-token GET and
 * parsed into typed share objects, push registration posts the GCM device token, and analytics
 * events are turned into JSON bodies and posted. Requests are built through UrlConnectionManager,
 * and results come back as FutureWebResult or FutureVoidResult objects that carry the caller's
 * WebCallback. Most entry points are static; only getAppShareInfo needs the instance from
 * getInstance.
 */
package com.evvizo.mobile.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.DeviceInfo;
import com.evvizo.jingitcore.model.EvvizoOfferStatus;
import com.evvizo.jingitcore.model.Profile;
import com.evvizo.jingitcore.model.engagement.EvvizoOffer;
import com.evvizo.jingitcore.networking.FutureVoidResult;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.InterpretException;
import com.evvizo.jingitcore.networking.RestAPIRequest;
import com.evvizo.jingitcore.networking.UrlConnectionManager;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.jingitcore.networking.WebAPICommunicatorHelper;
import com.evvizo.jingitcore.networking.WebCallback;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.EvvizoApplication;
import com.evvizo.mobile.R;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.environment.EnvironmentManager;
import com.evvizo.mobile.model.social.BaseShare;
import com.evvizo.mobile.model.social.EmailAppShareInfo;
import com.evvizo.mobile.model.social.FacebookAppShareInfo;
import com.evvizo.mobile.model.social.PinterestAppShareInfo;
import com.evvizo.mobile.model.social.TwitterAppShareInfo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This singleton class contains the "proxy" methods that call into the backend.
 * <p>
 * The offer calls invoke {@link SessionDataManager#expireOfferData()} before
 * accessing the server.
 * </p>
 */
public final class EvvizoAPICommunicator {
  private static final String LOGTAG = EvvizoAPICommunicator.class.getSimpleName();

  protected static EvvizoAPICommunicator _instance = null;

  /**
   * Synchronized so that two threads making the first call together still end up sharing one
   * instance.
   */
  public static synchronized EvvizoAPICommunicator getInstance() {
    if (_instance == null) {
      _instance = new EvvizoAPICommunicator();
    }
    return _instance;
  }

  /**
   * Cancels an offer.
   * @param url URL of the offer.
   * @param callback callback to be executed when the call is complete.
   * @return Result of calling the backend to cancel the offer
   */
  public static FutureVoidResult cancelOffer(String url, WebCallback<Void> callback) {

    // Expire the cached offer data before contacting the server.
    SessionDataManager.getInstance().expireOfferData();
    // The callback is handed through unchanged, so completion is reported by WebAPICommunicator,
    // not by this class.
    return WebAPICommunicator.getInstance().cancelOffer(url, callback);

  }

  /**
   * Return the result of calling the backend to reserve an offer.
   * @param url URL of the offer.
   * @param callback callback from Future web result
   * @return Result of reserving an offer.
   */
  public static FutureWebResult<String> reserveOffer(String url,
      WebCallback<String> callback) {

    // Expire the cached offer data before contacting the server.
    SessionDataManager.getInstance().expireOfferData();
    return WebAPICommunicator.getInstance().reserveOffer(url, callback);

  }

  /**
   * Method to submit incentive offers.
   * @param url URL the offers are submitted to
   * @param imageUrl URL of the image
   * @param retailerId ID for the retailer
   * @param offers a list of offers
   * @param callback callback from Future web result
   * @return Future web result
   */
  public static FutureWebResult<List<EvvizoOfferStatus>> submitOffer(String url,
      String imageUrl, int retailerId, ArrayList<EvvizoOffer> offers,
      WebCallback<List<EvvizoOfferStatus>> callback) {
    SessionDataManager.getInstance().expireOfferData();
    // The offer list is passed through as given; nothing here filters or checks it.
    return WebAPICommunicator.getInstance().submitOffer(url, imageUrl,
        retailerId, offers, callback);
  }

  /**
   * Retrieves media share info.
   * @param callback callback from the Future web results
   * @return Future web result
   */
  public final FutureWebResult<List<BaseShare>> getAppShareInfo(WebCallback<List<BaseShare>> callback) {

    // The anonymous subclass supplies interpret, which turns the raw response body into the result
    // list; the response headers are not used.
    FutureWebResult<List<BaseShare>> result =
        new FutureWebResult<List<BaseShare>>() {
          @Override
          public final List<BaseShare>
          interpret(final String webResponse, final Map<String, List<String>> headers)
          throws InterpretException {
            return parseShares(webResponse);
          }

          private List<BaseShare> parseShares(final String webResponse)
              throws InterpretException {
            // Shares keep the order of the response array, but elements of an unknown type are
            // dropped, so the list can be shorter than the array or empty.
            List<BaseShare> shareArray = new LinkedList<BaseShare>();
            try {
              final GsonBuilder gsonBuilder = new GsonBuilder();
              // Any date fields in the share classes are read as year-month-day with no time part.
              gsonBuilder.setDateFormat("yyyy-MM-dd");
              final Gson gson = gsonBuilder.create();

              JsonParser json = new JsonParser();
              // The body must be a JSON object with a "shares" array; a missing key or a non-array
              // value throws, and the catch below turns that into an InterpretException.
              JsonElement responseJsonElement = json.parse(new StringReader(webResponse));
              JsonArray shares = responseJsonElement.getAsJsonObject().get("shares").getAsJsonArray();
              for (int i = 0; i < shares.size(); i++) {

                // Each element is parsed twice: first as BaseShare only to read its type, then as
                // the concrete class so its own fields are filled; for example an element with
                // "type":"TWITTER" becomes a TwitterAppShareInfo.
                BaseShare baseShare = gson.fromJson(shares.get(i), BaseShare.class);

                Class<? extends BaseShare> classForShare = null;
                // Type matching is exact and case-sensitive, so a lower-case "facebook" is
                // skipped; a missing type leaves the field null and equals throws, which fails the
                // whole parse.
                if (baseShare.type.equals("FACEBOOK")) {
                  CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "adding facebook share info");
                  classForShare = FacebookAppShareInfo.class;
                } else if (baseShare.type.equals("TWITTER")) {
                  CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "adding twitter share info");
                  classForShare = TwitterAppShareInfo.class;
                } else if (baseShare.type.equals("PINTEREST")) {
                  CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "adding pinterest share info");
                  classForShare = PinterestAppShareInfo.class;
                } else if (baseShare.type.equals("EMAIL")) {
                  CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "adding email share info");
                  classForShare = EmailAppShareInfo.class;
                }

                // A null class means the type matched none of the four branches, and that element
                // is left out silently.
                if (classForShare != null) {
                  shareArray.add(gson.fromJson(shares.get(i), classForShare));
                }
              }
            } catch (Exception e) {
              // Any exception, not only a JSON syntax error, ends here, so one bad element
              // discards the whole list instead of just that share.
              CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Failed to parse json:", e);
              throw new InterpretException(e);
            }
            return shareArray;
          }
        };

    // The callback is attached before either branch below starts the request or sets the error.
    result.setCallback(callback);
    Profile profile = SessionDataManager.getInstance().getProfile();
    if (profile != null) {
      String endPath = EvvizoApplication.getContext().getString(R.string.media_share_info_path);
      // The URL is the absolute form of the media_share_info_path resource with the profile id
      // appended as a final path segment, so an id of 42 adds "/42".
      Uri.Builder builder = UrlConnectionManager.getAbsoluteUri(endPath).buildUpon();
      builder.appendPath(Integer.toString(profile.getId()));
      RestAPIRequest request = UrlConnectionManager.constructRESTRequest(builder.build(), null);
      // Sent with the user's token; with no profile this request is never built.
      request.setRequiresUserToken();
      // The cache timeout is Integer.MAX_VALUE held in a long, the largest int value, so cached
      // share info is kept as long as this setting allows.
      request.setCacheTimeout(2147483647L);
      UrlConnectionManager.get(request, result);
    } else {
      // With no logged-in profile no request is made; the result is completed with
      // USER_NOT_LOGGED_IN, code 0 and an empty message.
      result.setErrorReason(FutureWebResult.ErrorReason.USER_NOT_LOGGED_IN, 0, "");
    }

    return result;
  }

  /**
   * Register for push notifications.
   * @param callback callback from the Future web results
   * @return Future web result
   */
  public static FutureVoidResult registerForPush(WebCallback<Void> callback) {

    // GCMRegistrar returns an empty string while the device has no registration id, which is the
    // case tested below.
    String registrationId = GCMRegistrar.getRegistrationId(EvvizoApplication.getContext());
    FutureVoidResult result = null;

    // With no id, registration is started and null is returned without calling the callback, so
    // callers must handle a null result and call again once an id exists.
    if ("".equals(registrationId)) {
      CrashlyticsHelper.log(Log.ERROR, LOGTAG, "GCM no device registrationId available. Trying to get a token.");
      createGCMRegId();
    } else {
      RestAPIRequest request = constructRegisterForPushRequest(registrationId);
      // The request goes to the production or sandbox URL chosen in
      // constructRegisterForPushRequest.
      result = WebAPICommunicatorHelper.performPostRequestWithVoidResult(callback, request);
    }

    return result;
  }

  /**
   * Request a registration ID.
   */
  public static void createGCMRegId() {
    Context context = EvvizoApplication.getContext();
    try {
      // Registration is asked for only when the device is not already registered; checkDevice and
      // checkManifest run first and throw if the device or manifest cannot support GCM, and both
      // exception types are logged instead of passed on.
      if (!GCMRegistrar.isRegistered(context)) {
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);
        // The sender key is read from the active environment.
        GCMRegistrar.register(context, EnvironmentManager.getInstance().getEnvironment().getPushNotificationSenderKey());
      }
    } catch (UnsupportedOperationException e) {
      CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Failed to complete GCM registration process.", e);
    } catch (IllegalStateException e) {
      CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Failed to complete GCM registration process.", e);
    }
  }

  /**
   * Builds the registration body from the device token, the "openUdid" value from DeviceInfo, the
   * fixed platform "gcm" and the stored user id; if any field cannot be written the method returns
   * null.
   */
  private static RestAPIRequest constructRegisterForPushRequest(String registrationID) {
    RestAPIRequest request = null;
    JSONObject jsonObj = new JSONObject();

    try {
      jsonObj.put("deviceToken", registrationID);
      jsonObj.put("openUdid", DeviceInfo.getInfoJSONObject().getString("openUdid"));
      jsonObj.put("platform", "gcm");
      jsonObj.put("accountId", AppPreferences.getAppPreferences().getUserId());
    } catch (JSONException e) {
      CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Register for push failed.", e);
      return request;
    }

    // Environment id 1 selects the registerForPushProdUrl resource; every other id uses
    // registerForPushSandboxUrl.
    if (EnvironmentManager.getInstance().getEnvironment().getId() == 1) {
      request = UrlConnectionManager.constructRESTRequest(
          EvvizoApplication.getContext().getString(R.string.registerForPushProdUrl), jsonObj.toString(), null);
    } else {
      request = UrlConnectionManager.constructRESTRequest(
          EvvizoApplication.getContext().getString(R.string.registerForPushSandboxUrl), jsonObj.toString(), null);
    }
    return request;
  }

  /**
   * Executes a post request with the JSON event data to a URL.
   * @param event The <code>EvvizoEvent</code> to be posted.
   * @param url The URL the event data is to be posted to.
   * @param callback callback from the web results.
   * @return Future web result.
   */
  public static FutureVoidResult postEventToURL(final EvvizoEvent event, final String url, final WebCallback<Void> callback) {

    // The request carries the user token set while it is built.
    RestAPIRequest request = constructPostEventToURLRequest(event, url);
    return WebAPICommunicatorHelper.performPostRequestWithVoidResult(callback, request);
  }

  /**
   * Translates an EvvizoEvent into the JSON body: each known type sets "eventType" and most add an
   * "eventAttributes" array of key/value objects looked up in the event's map by resource-string
   * keys. Replay is sent as "rewatch", link-closed sends only its type, and timeout-help sends an
   * empty array. An unmatched type leaves the object empty, and "{}" is still posted.
   */
  private static RestAPIRequest constructPostEventToURLRequest(final EvvizoEvent event, final String url) {
    Context context = EvvizoApplication.getContext();
    RestAPIRequest request = null;
    JSONObject jsonObj = new JSONObject();

    try {
      if (event._eventType.equals(context.getString(R.string.evvizoEventReplay))) {
        jsonObj.put("eventType", "rewatch");
      } else if (event._eventType.equals(context.getString(R.string.evvizoEventRawPause))) {
        jsonObj.put("eventType", context.getString(R.string.evvizoEventRawPause));
        JSONArray eventAttributes = new JSONArray();
        // The JSON key is the same resource string used for the map lookup, so a seconds-watched
        // value of "12" becomes an object whose "key" is that resource string and whose "value" is
        // "12".
        eventAttributes.put(createEventAttribute(context.getString(R.string.evvizoEventVideoAttContentSecondsWatched),
            event._eventAttributes.get(context.getString(R.string.evvizoEventVideoAttContentSecondsWatched))));
        eventAttributes.put(createEventAttribute(context.getString(R.string.evvizoEventVideoAttContentOffsetMs),
            event._eventAttributes.get(context.getString(R.string.evvizoEventVideoAttContentOffsetMs))));
        jsonObj.put("eventAttributes", eventAttributes);
      } else if (event._eventType.equals(context.getString(R.string.evvizoEventFullScreen))) {
        jsonObj.put("eventType", context.getString(R.string.evvizoEventFullScreen));
        JSONArray eventAttributes = new JSONArray();
        eventAttributes.put(createEventAttribute(context.getString(R.string.evvizoEventAttClosure),
            event._eventAttributes.get(context.getString(R.string.evvizoEventAttClosure))));
        jsonObj.put("eventAttributes", eventAttributes);
      } else if (event._eventType.equals(context.getString(R.string.evvizoEventOfferPageUnmute))) {
        // The unmute, mute and Facebook-share branches each send the single closure attribute and
        // differ only in their eventType.
        JSONArray eventAttributes = new JSONArray();
        jsonObj.put("eventType", context.getString(R.string.evvizoEventOfferPageUnmute));
        eventAttributes.put(createEventAttribute(context.getString(R.string.evvizoEventAttClosure),
            event._eventAttributes.get(context.getString(R.string.evvizoEventAttClosure))));
        jsonObj.put("eventAttributes", eventAttributes);
      } else if (event._eventType.equals(context.getString(R.string.evvizoEventOfferPageMute))) {
        JSONArray eventAttributes = new JSONArray();
        jsonObj.put("eventType", context.getString(R.string.evvizoEventOfferPageMute));
        eventAttributes.put(createEventAttribute(context.getString(R.string.evvizoEventAttClosure),
            event._eventAttributes.get(context.getString(R.string.evvizoEventAttClosure))));
        jsonObj.put("eventAttributes", eventAttributes);
      } else if (event._eventType.equals(context.getString(R.string.evvizoEventFacebookShare))) {
        JSONArray eventAttributes = new JSONArray();
        jsonObj.put("eventType", context.getString(R.string.evvizoEventFacebookShare));
        eventAttributes.put(createEventAttribute(context.getString(R.string.evvizoEventAttClosure),
            event._eventAttributes.get(context.getString(R.string.evvizoEventAttClosure))));
        jsonObj.put("eventAttributes", eventAttributes);
      } else if (event._eventType.equals(context.getString(R.string.evvizoEventLinkClosed))) {
        jsonObj.put("eventType", context.getString(R.string.evvizoEventLinkClosed));
      } else if (event._eventType.equals(context.getString(R.string.evvizoEventLinkTerms))) {
        jsonObj.put("eventType", context.getString(R.string.evvizoEventLinkTerms));
        JSONArray eventAttributes = new JSONArray();
        eventAttributes.put(createEventAttribute(context.getString(R.string.evvizoEventAttClosure),
            event._eventAttributes.get(context.getString(R.string.evvizoEventAttClosure))));
        // Link-terms sends two attributes: closure first, then content click.
        eventAttributes.put(createEventAttribute(context.getString(R.string.evvizoEventAttContentClick),
            event._eventAttributes.get(context.getString(R.string.evvizoEventAttContentClick))));
        jsonObj.put("eventAttributes", eventAttributes);
      } else if (event._eventType.equals(context.getString(R.string.evvizoEventRawYTError))) {
        // The YT error and YT launch branches send the same three attributes in the same order:
        // offset in milliseconds, reason, seconds watched.
        jsonObj.put("eventType", context.getString(R.string.evvizoEventRawYTError));
        JSONArray eventAttributes = new JSONArray();
        eventAttributes.put(createEventAttribute(context.getString(R.string.evvizoEventVideoAttContentOffsetMs),
            event._eventAttributes.get(context.getString(R.string.evvizoEventVideoAttContentOffsetMs))));
        eventAttributes.put(createEventAttribute(context.getString(R.string.evvizoEventVideoAttContentReason),
            event._eventAttributes.get(context.getString(R.string.evvizoEventVideoAttContentReason))));
        eventAttributes.put(createEventAttribute(context.getString(R.string.evvizoEventVideoAttContentSecondsWatched),
            event._eventAttributes.get(context.getString(R.string.evvizoEventVideoAttContentSecondsWatched))));
        jsonObj.put("eventAttributes", eventAttributes);
      } else if (event._eventType.equals(context.getString(R.string.evvizoEventYTLaunch))) {
        jsonObj.put("eventType", context.getString(R.string.evvizoEventYTLaunch));
        JSONArray eventAttributes = new JSONArray();
        eventAttributes.put(createEventAttribute(context.getString(R.string.evvizoEventVideoAttContentOffsetMs),
            event._eventAttributes.get(context.getString(R.string.evvizoEventVideoAttContentOffsetMs))));
        eventAttributes.put(createEventAttribute(context.getString(R.string.evvizoEventVideoAttContentReason),
            event._eventAttributes.get(context.getString(R.string.evvizoEventVideoAttContentReason))));
        eventAttributes.put(createEventAttribute(context.getString(R.string.evvizoEventVideoAttContentSecondsWatched),
            event._eventAttributes.get(context.getString(R.string.evvizoEventVideoAttContentSecondsWatched))));
        jsonObj.put("eventAttributes", eventAttributes);
      } else if (event._eventType.equals(context.getString(R.string.evvizoEventTimeoutHelp))) {
        jsonObj.put("eventType", context.getString(R.string.evvizoEventTimeoutHelp));
        JSONArray eventAttributes = new JSONArray();
        // The array is empty but still sent, so "eventAttributes" is present for this type.
        jsonObj.put("eventAttributes", eventAttributes);
      }
    } catch (JSONException e) {
      CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Posting event to URL failed.", e);
      // Request is still null here, so a JSON failure hands null on to postEventToURL.
      return request;
    }
    request = UrlConnectionManager.constructRESTRequest(url, jsonObj.toString(), null);
    // Every event post is sent with the user token, whatever its type.
    request.setRequiresUserToken();
    return request;
  }

  // Creates the Event Attribute object nested inside the Event JSON object
  private static JSONObject createEventAttribute(final String key, final Object value) {
    JSONObject eventaAttObj = new JSONObject();
    try {
      eventaAttObj.put("key", key);
      // The exact class is compared, so only a boxed Boolean takes this branch and turns into a
      // lower-case string.
      if (value.getClass() == Boolean.class) {
        // Booleans are sent as the lower-case strings "true" or "false".
        if ((Boolean) value) {
          eventaAttObj.put("value", "true");
        } else {
          eventaAttObj.put("value", "false");
        }
      } else {
        // Any other value is stored as given.
        eventaAttObj.put("value", value);
      }
    } catch (JSONException e) {
      // On failure the partly built object is still returned, so the attribute array gains an
      // entry that may lack "value".
      CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Creating event attribute failed.", e);
    }
    return eventaAttObj;
  }

}
