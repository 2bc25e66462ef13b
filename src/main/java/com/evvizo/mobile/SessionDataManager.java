/*
 * Caches one session's server data as futures from WebAPICommunicator: retailers, the offer list,
 * per-offer details and wallets, plus the profile. Each getter returns the held future and issues
 * a request only when none is held or, except for wallets, when the held one finished
 * unsuccessfully. expireOfferData and expireWalletData drop the caches so the next getter
 * refetches, and logOut calls both after clearing credentials. Load times use
 * SystemClock.elapsedRealtime.
 */
package com.evvizo.mobile;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.EvvizoCore;
import com.evvizo.jingitcore.model.Account;
import com.evvizo.jingitcore.model.Profile;
import com.evvizo.jingitcore.model.engagement.EvvizoOffer;
import com.evvizo.jingitcore.model.engagement.EvvizoOfferList;
import com.evvizo.jingitcore.model.engagement.EvvizoOfferListEntry;
import com.evvizo.jingitcore.model.engagement.EvvizoRetailerList;
import com.evvizo.jingitcore.model.wallet.Wallet;
import com.evvizo.jingitcore.model.wallet.WalletList;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.UrlConnectionManager;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.mobile.environment.EnvironmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Singleton holder for handling interactions between controllers and servers
 */
public class SessionDataManager {
  private static final String LOGTAG = SessionDataManager.class.getSimpleName();
  
  private static SessionDataManager _instance = null;
  
  public static SessionDataManager getInstance() {
    if(_instance == null) {
      _instance = new SessionDataManager();
    }
    return _instance;
  }
  
  /**
   * Starts a Flurry session only when the manufacturer isn't reported as "unknown" and the current
   * environment has a key. killFlurry ends the session.
   */
  public static void initiateFlurry(Context c) {
    if (!Build.MANUFACTURER.equals("unknown")) {
      String flurryKey = EnvironmentManager.getInstance().getEnvironment().getFlurryApiKey();
      if(flurryKey != null) {
        FlurryAgent.onStartSession(c, flurryKey);
      }
    }
  }
  
  public static void killFlurry(Context c) {
    FlurryAgent.onEndSession(c);
  }
  
  /**
   * Zero means nothing has loaded since the last expiry, so the seconds-since methods then measure
   * from device boot.
   */
  private long walletLastLoadTime = 0L;
  private long offerListLastLoadTime = 0L;
  
  private Profile profile = null;
  private Account account = null;
  private FutureWebResult<WalletList> walletList;
  private FutureWebResult<EvvizoOfferList> offerList;
  private FutureWebResult<EvvizoRetailerList> retailerList;
  private List<FutureWebResult<EvvizoOffer>> offers;
  
  private SessionDataManager() {
  }

  /**
   * Log out.
   */
  public final void logOut(Context context) {
    CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "User logged out");
    
    // Clears the Facebook login, the last-authenticated time, the login cookie and both core
    // tokens, then drops the profile and all cached offer and wallet data.
    SocialMediaManager.getInstance().facebookLogout(context);
    AppPreferences.getAppPreferences().clearLastAuthenticated();
    UrlConnectionManager.clearLoginCookie();
    
    EvvizoCore.getInstance().saveRefreshToken("");
    EvvizoCore.getInstance().setUserAccessToken("");
    
    profile = null;
    expireOfferData();
    expireWalletData();
  }

  public Profile getProfile() {
    return profile;
  }
  
  public void setProfile(Profile profile) {
    this.profile = profile;
  }
  
  /**
   * Integer division truncates. Loaded at 65,400 ms and called at 125,900 ms gives 60,500 / 1000 =
   * 60 seconds.
   */
  public long getSecondsSinceLastOfferListLoadTime() {
    return (SystemClock.elapsedRealtime() - offerListLastLoadTime) / 1000;
  }
  
  public void expireOfferData() {
    CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Offer data was expired.");
    offerListLastLoadTime = 0;
    offerList = null;
    offers = null;
    retailerList = null;
  }
  
  public synchronized FutureWebResult<EvvizoRetailerList> getRetailers() {
    // A finished but failed request is discarded so this call retries. Pending or successful
    // futures are reused as they are.
    if(null != retailerList && retailerList.isDone() && !retailerList.wasSuccessful()) {
      retailerList = null;
    }
    
    if(null == retailerList) {
      retailerList = WebAPICommunicator.getInstance().getRetailers();
    }
    return retailerList;
  }
  
  public synchronized FutureWebResult<EvvizoOfferList> getOfferList(Future<Location> futureLocation) {
    if(null != offerList && offerList.isDone() && !offerList.wasSuccessful()) {
      offerList = null;
    }
    
    if(null == offerList) {
      // The load time is stamped only when a new request is issued, not when the cached future is
      // returned.
      offerListLastLoadTime = SystemClock.elapsedRealtime();
      offerList = WebAPICommunicator.getInstance().getOfferList(futureLocation);
    }
    return offerList;
  }
  
  /**
   * While no detail future has failed, the cached list is returned and the offers argument is
   * ignored. The argument is used only when the list is rebuilt.
   */
  public synchronized List<FutureWebResult<EvvizoOffer>> getOffers(EvvizoOfferList offers, Future<Location> futureLocation) {
    if(null != this.offers) {
      for(FutureWebResult<EvvizoOffer> future : this.offers) {
        // A single failed future discards the whole list. The loop holds its own iterator, so
        // nulling the field mid-loop doesn't end it.
        if(future.isDone() && !future.wasSuccessful()) {
          this.offers = null;
        }
      }
    }
    
    if(null == this.offers) {
      List<FutureWebResult<EvvizoOffer>> tmpOffers = new ArrayList<FutureWebResult<EvvizoOffer>>();
      // Issues one detail request per entry, in the list's order, each with the same future
      // location.
      for(EvvizoOfferListEntry offerListEntry: offers.getOfferEntries()) {
        tmpOffers.add(WebAPICommunicator.getInstance().getOfferWithURL(
            offerListEntry.getOfferDetailUrl(), futureLocation, null));        
      }
      this.offers = tmpOffers;
    }
    
    return this.offers;
  }
  
  public void expireWalletData() {
    CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Wallet data was expired.");
    walletLastLoadTime = 0;
    walletList = null;
  }
  
  /**
   * A failed wallet future stays cached until expireWalletData clears it.
   */
  public FutureWebResult<WalletList> getWallets() {
    if(null == walletList) {
      walletLastLoadTime = SystemClock.elapsedRealtime();
      walletList = WebAPICommunicator.getInstance().getWallets();
    }
    return walletList;
  }
  
  public boolean isWalletListDataCurrent(WalletList walletList) {
    boolean isWalletDataCurrent = false;
    // This is false if either list is missing or the cached value isn't available yet. Otherwise
    // matchesDownloadId decides.
    if (walletList != null && this.walletList != null) {
      WalletList cachedWalletData = this.walletList.getIfAvailable();
      if (cachedWalletData != null)
        isWalletDataCurrent = cachedWalletData.matchesDownloadId(walletList);
    }
    return isWalletDataCurrent;
  }
  
  public boolean isWalletDataCurrent(Wallet wallet) {
    boolean isWalletDataCurrent = false;
    if (wallet != null && walletList != null) {
      WalletList cachedWalletList = walletList.getIfAvailable();
      if (cachedWalletList != null) {
        // A wallet absent from the cached list counts as not current.
        Wallet cachedWalletData = cachedWalletList.getWallet(wallet.getId());
        if (cachedWalletData != null)
          isWalletDataCurrent = cachedWalletData.matchesDownloadId(wallet);
      }
    }
    return isWalletDataCurrent;
  }
  
  public long getSecondsSinceLastWalletLoadTime() {
    return (SystemClock.elapsedRealtime() - walletLastLoadTime) / 1000;
  }
}
