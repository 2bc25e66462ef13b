/*
 * Launch screen that loads the lobby, reports the device launch and then routes the user to the
 * next screen. onCreate registers the location provider with the observer set, records the start
 * time and calls downloadLobby. When the lobby callback succeeds with a loaded lobby, it posts the
 * device launch with the current location. That callback then opens the deprecated-version screen,
 * the main activity after a login refresh, or the first-choice screen once splashTime has passed
 * since mTimeStarted. If the lobby request or the device-launch post fails, or the lobby is not
 * loaded, the same non-cancelable retry dialog appears.
 */
package com.evvizo.mobile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.EvvizoCore;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.model.Lobby;
import com.evvizo.jingitcore.model.PostDeviceLaunchInfo;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.jingitcore.networking.WebCallback;
import com.evvizo.mobile.R;
import com.evvizo.mobile.auth.LoginManager;
import com.evvizo.mobile.location.ActivityObserverSet;
import com.evvizo.mobile.location.DefaultAndroidLocationProvider;

import java.util.Date;

public class Splash extends EvvizoBaseActivity {

	//==============================================================================
    //	Class Constants + Variables
    //==============================================================================
	static final String LOGTAG = Splash.class.getSimpleName();

	//==============================================================================
    //	Instance Variables
    //==============================================================================
	
	DefaultAndroidLocationProvider mLocationProvider;
	/**
	 * Wall-clock milliseconds taken in onCreate just before the lobby download starts. The delayed
	 * paths subtract it from the current time to see how much of splashTime is left, so it has to
	 * be set before any callback can run. Only onCreate sets it, so retries from the dialog keep
	 * the first value.
	 */
	long mTimeStarted = 0;
    /**
     * Minimum time for Splash
     */
    long splashTime = 500;
	/**
	 * Created in onCreate with the location provider added as an observer. onPause and onResume
	 * use it without a null check, which relies on Android always running onCreate before either
	 * of them.
	 */
	private ActivityObserverSet mLocationHelper;
	
	/**
	 * Sends a stop event to the observers on each pause, matching the start event that onResume
	 * sends, so the observers follow the activity's time in the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mLocationHelper.onStopObserved();
	}

	/**
	 * Sends the start event on every resume, including the first one right after onCreate, so
	 * observers restart each time the splash returns to the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mLocationHelper.onStartObserved();
	}
	 /**
	  * Builds the screen and starts the lobby download at once. The no-title feature is requested
	  * first because Android only accepts window feature requests before content is added; moving
	  * it after setContentView would throw.
	  */
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        super.onCreate(savedInstanceState);
			// The provider is fetched through getInstance rather than constructed. It is kept in
			// mLocationProvider so the device-launch step can read its location later.
			if(mLocationHelper == null) {
				mLocationHelper = new ActivityObserverSet();
				mLocationProvider = DefaultAndroidLocationProvider.getInstance();
				mLocationHelper.addObserver(mLocationProvider);
			}
			// Runs after the provider has been added, so the create notification reaches it.
			mLocationHelper.onCreateObserved();
	        setContentView(R.layout.evvizo_splash);
	        // Start of the minimum display window. With splashTime at 500, a launch that reaches
	        // the delayed path 200 ms later still waits another 300 ms.
	        mTimeStarted = new Date().getTime();
	        downloadLobby();
	    }
	 
	 
	 /**
	  * Starts the whole network chain: lobby fetch, then device-launch post, then an optional
	  * login refresh, each started from the previous step's success callback. It takes no
	  * arguments and keeps no request state of its own, so every retry button calls it again to
	  * start over from the lobby fetch. A retry does not reset mTimeStarted, so a retry after a
	  * long wait skips the minimum delay entirely.
	  */
	 final void downloadLobby()
	 {
							WebAPICommunicator
									.getInstance()
									.getLobby(
											new WebCallback() {
												  @Override
												  public void onSuccess(Object objResponseEntity) {
													  // The callback delivers a plain Object, so the
													  // response is cast to Lobby here. A null response
													  // stores nothing and leaves whatever lobby
													  // EvvizoCore already held.
													  Lobby responseEntity = (Lobby) objResponseEntity;
													  if (null != responseEntity) {
														  // save Lobby response
														  EvvizoCore.getInstance().setLobby(responseEntity);
													  }

                                                      // The branch is chosen from EvvizoCore's state, not
                                                      // from the response just received. A null response
                                                      // still continues when the core already reports a
                                                      // loaded lobby. A non-null response that the core
                                                      // does not count as loaded ends in the retry dialog.
                                                      if (EvvizoCore.getInstance().isLobbyLoaded()) {
                                                          //Post the device launch now that the lobby is loaded
                                                          Location location = mLocationProvider.getLocationIfAvailable();

																			// The device-launch post is nested inside the lobby
																			// callback, so it never starts before the lobby has
																			// been stored. Its own callback decides which screen
																			// follows.
																			WebAPICommunicator
																					.getInstance()
																					.postDeviceLaunch
																							(
																									location,
																									new WebCallback() {
                                                                                                        @Override
                                                                                                        public void onSuccess(Object objResponseEntity) {
                                                                                                            PostDeviceLaunchInfo responseEntity = (PostDeviceLaunchInfo) objResponseEntity;

                                                                                                            // Deprecation is checked before any login work, so
                                                                                                            // an outdated client goes to
                                                                                                            // DeprecatedVersionActivity even when a refresh
                                                                                                            // would be possible. finish removes the splash so
                                                                                                            // that back does not return to it.
                                                                                                            if (responseEntity.isDeprecated()) {
                                                                                                                Splash.this.startActivity(new Intent(Splash.this, DeprecatedVersionActivity.class));
                                                                                                                Splash.this.finish();
                                                                                                            } else if (LoginManager.canRefresh()) {
                                                                                                                // Do refresh

                                                                                                                LoginManager.refreshLogin(new WebCallback() {
                                                                                                                    @Override
                                                                                                                    public void onSuccess(Object objResponseEntity) {
                                                                                                                        // A successful refresh goes straight to the main
                                                                                                                        // activity's root-channel intent. Unlike the other
                                                                                                                        // exits, it does not wait out splashTime and does
                                                                                                                        // not check the lobby again.
                                                                                                                        Splash.this.startActivity(EvvizoMainActivity.newIntentRootChannel(Splash.this));
                                                                                                                        Splash.this.finish();
                                                                                                                    }

                                                                                                                    @Override
                                                                                                                    public void onFailure(FutureWebResult.ErrorReason errorReason, String errorMessage) {
                                                                                                                        // A failed refresh is never shown to the user. It
                                                                                                                        // falls into the same delayed path as the no-refresh
                                                                                                                        // branch, so the user still lands on the
                                                                                                                        // first-choice screen if the lobby is loaded.
                                                                                                                        ThreadHelper.runOnPooledThread(new Runnable() {
                                                                                                                            @Override
                                                                                                                            public void run() {
                                                                                                                                // The wait runs on a pooled thread so that sleeping
                                                                                                                                // never blocks the UI thread. Example: started at
                                                                                                                                // 1000 and now 1350, the elapsed 350 is under 500,
                                                                                                                                // so it sleeps 150 ms; at 1600 the elapsed time is
                                                                                                                                // 600 and there is no sleep. An interrupt is
                                                                                                                                // swallowed and just ends the wait early.
                                                                                                                                try {
                                                                                                                                    long currentTime = new Date().getTime();
                                                                                                                                    if (currentTime - mTimeStarted < splashTime) {
                                                                                                                                        Thread.sleep(splashTime - (currentTime - mTimeStarted));
                                                                                                                                    }
                                                                                                                                } catch (InterruptedException e) {
                                                                                                                                }

                                                                                                                                // Starting activities and showing dialogs is posted
                                                                                                                                // back to the UI thread, because Android only allows
                                                                                                                                // windows and views to be touched there.
                                                                                                                                ThreadHelper.runOnUiThread(new Runnable() {
                                                                                                                                    @Override
                                                                                                                                    public void run() {
                                                                                                                                        // Checked again after the wait instead of reusing
                                                                                                                                        // the earlier result, so the choice reflects
                                                                                                                                        // EvvizoCore's state at the moment of navigation.
                                                                                                                                        if (EvvizoCore.getInstance().isLobbyLoaded()) {
                                                                                                                                            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Done with the splash screen");
                                                                                                                                            Intent i = new Intent(Splash.this, EvvizoFirstChoice.class);
                                                                                                                                            // NEW_TASK together with CLEAR_TASK makes the
                                                                                                                                            // first-choice screen the root of a fresh task,
                                                                                                                                            // removing the splash and anything below it from the
                                                                                                                                            // back stack.
                                                                                                                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                                                                                            Splash.this.startActivity(i);
                                                                                                                                            Splash.this.finish();
                                                                                                                                        } else {
                                                                                                                                            // Skipped when the activity is already finishing, so
                                                                                                                                            // no dialog opens on a screen that is going away.
                                                                                                                                            if (!Splash.this.isFinishing()) {
                                                                                                                                                CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Build and show error dialog");

                                                                                                                                                // Same retry dialog as the other failure branches.
                                                                                                                                                // Cancel finishes the splash. OK dismisses the
                                                                                                                                                // dialog and calls downloadLobby again from the
                                                                                                                                                // lobby fetch, not from the refresh that failed.
                                                                                                                                                // setCancelable(false) means back or an outside tap
                                                                                                                                                // cannot close it without a choice.
                                                                                                                                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Splash.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                                                                                                                                                dialogBuilder.setTitle(R.string.no_internet_connection);
                                                                                                                                                dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                                                                                                                      @Override
                                                                                                                                                      public void onClick(DialogInterface dialog, int which) {
                                                                                                                                                          Splash.this.finish();
                                                                                                                                                      }
                                                                                                                                                  }
                                                                                                                                                );
                                                                                                                                                dialogBuilder.setPositiveButton(R.string.connectTALENTFORCE_ok,
                                                                                                                                                        new DialogInterface.OnClickListener() {
                                                                                                                                                            @Override
                                                                                                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                                                                                                dialog.dismiss();
                                                                                                                                                                downloadLobby();
                                                                                                                                                            }
                                                                                                                                                        }
                                                                                                                                                );
                                                                                                                                                dialogBuilder.setMessage(R.string.the_internet_connection_is_not_working);
                                                                                                                                                dialogBuilder.setCancelable(false);
                                                                                                                                                dialogBuilder.show();
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                });
                                                                                                                            }
                                                                                                                        });
                                                                                                                    }
                                                                                                                });
                                                                                                            } else {
                                                                                                                // Reached when the launch is not deprecated and
                                                                                                                // LoginManager reports that no refresh is possible.
                                                                                                                // It follows the refresh-failure flow: wait out the
                                                                                                                // rest of splashTime on a pooled thread, then
                                                                                                                // navigate or show the retry dialog.
                                                                                                                ThreadHelper.runOnPooledThread(new Runnable() {
                                                                                                                    @Override
                                                                                                                    public void run() {
                                                                                                                        try {
                                                                                                                            long currentTime = new Date().getTime();
                                                                                                                            // Same remaining-time rule. With splashTime at 500,
                                                                                                                            // a check 480 ms after onCreate sleeps 20 ms, and a
                                                                                                                            // check 700 ms after it does not sleep.
                                                                                                                            if (currentTime - mTimeStarted < splashTime) {
                                                                                                                                Thread.sleep(splashTime - (currentTime - mTimeStarted));
                                                                                                                            }
                                                                                                                        } catch (InterruptedException e) {
                                                                                                                        }

                                                                                                                        ThreadHelper.runOnUiThread(new Runnable() {
                                                                                                                            @Override
                                                                                                                            public void run() {
                                                                                                                                // As in the refresh-failure path, the lobby state is
                                                                                                                                // read again on the UI thread after the wait.
                                                                                                                                if (EvvizoCore.getInstance().isLobbyLoaded()) {
                                                                                                                                    CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Done with the splash screen");
                                                                                                                                    Intent i = new Intent(Splash.this, EvvizoFirstChoice.class);
                                                                                                                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                                                                                    Splash.this.startActivity(i);
                                                                                                                                    Splash.this.finish();
                                                                                                                                } else {
                                                                                                                                    // The isFinishing guard also covers the case where
                                                                                                                                    // the user left the splash during the wait.
                                                                                                                                    if (!Splash.this.isFinishing()) {
                                                                                                                                        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Build and show error dialog");

                                                                                                                                        // Cancel finishes the splash and OK restarts from
                                                                                                                                        // the lobby fetch. The dialog cannot be dismissed
                                                                                                                                        // any other way.
                                                                                                                                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Splash.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                                                                                                                                        dialogBuilder.setTitle(R.string.no_internet_connection);
                                                                                                                                        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                                                                                                                @Override
                                                                                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                                                                                    Splash.this.finish();
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        );
                                                                                                                                        dialogBuilder.setPositiveButton(R.string.connectTALENTFORCE_ok,
                                                                                                                                                new DialogInterface.OnClickListener() {
                                                                                                                                                    @Override
                                                                                                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                                                                                                        dialog.dismiss();
                                                                                                                                                        downloadLobby();
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                        );
                                                                                                                                        dialogBuilder.setMessage(R.string.the_internet_connection_is_not_working);
                                                                                                                                        dialogBuilder.setCancelable(false);
                                                                                                                                        dialogBuilder.show();
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        });
                                                                                                                    }
                                                                                                                });
                                                                                                            }
                                                                                                        }

                                                                                                        // A failed device-launch post goes straight to the
                                                                                                        // retry dialog, with no minimum wait and no login
                                                                                                        // attempt.
                                                                                                        @Override
                                                                                                        public void onFailure(FutureWebResult.ErrorReason errorReason, String errorMessage) {
                                                                                                            // Only this failure branch calls the base class's
                                                                                                            // unblockDisplay before building the dialog; the
                                                                                                            // other failure branches in this activity do not.
                                                                                                            Splash.this.unblockDisplay();

                                                                                                            if (!Splash.this.isFinishing()) {
                                                                                                                CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Build and show error dialog");

                                                                                                                // The error reason and message are ignored, so every
                                                                                                                // device-launch failure shows the same no-connection
                                                                                                                // text.
                                                                                                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Splash.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                                                                                                                dialogBuilder.setTitle(R.string.no_internet_connection);
                                                                                                                dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                                                                                      @Override
                                                                                                                      public void onClick(DialogInterface dialog, int which) {
                                                                                                                          Splash.this.finish();
                                                                                                                      }
                                                                                                                  }
                                                                                                                );
                                                                                                                dialogBuilder.setPositiveButton(R.string.connectTALENTFORCE_ok,
                                                                                                                        new DialogInterface.OnClickListener() {
                                                                                                                            @Override
                                                                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                                                                dialog.dismiss();
                                                                                                                                // Retrying from here fetches the lobby again even
                                                                                                                                // though it was already loaded, and then posts the
                                                                                                                                // device launch anew.
                                                                                                                                downloadLobby();
                                                                                                                            }
                                                                                                                        }
                                                                                                                );
                                                                                                                dialogBuilder.setMessage(R.string.the_internet_connection_is_not_working);
                                                                                                                dialogBuilder.setCancelable(false);
                                                                                                                dialogBuilder.show();
                                                                                                            }
                                                                                                        }
                                                                                                    }


                                                                                    );

                                                      } else {

                                                              // The lobby call succeeded but EvvizoCore does not
                                                              // report a loaded lobby, so the device launch is
                                                              // never posted and the user gets the retry dialog.
                                                              if (!isFinishing()) {
                                                                  CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Build and show error dialog");
                                                                  // Same dialog as the other branches. isFinishing is
                                                                  // called on the activity directly here because this
                                                                  // code runs inside a Splash method's anonymous
                                                                  // class.
                                                                  AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Splash.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                                                                  dialogBuilder.setTitle(R.string.no_internet_connection);
                                                                  dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                                          @Override
                                                                          public void onClick(DialogInterface dialog, int which) {
                                                                              Splash.this.finish();
                                                                          }
                                                                      }
                                                                  );
                                                                  dialogBuilder.setPositiveButton(R.string.connectTALENTFORCE_ok,
                                                                          new DialogInterface.OnClickListener() {
                                                                              @Override
                                                                              public void onClick(DialogInterface dialog, int which) {
                                                                                  dialog.dismiss();
                                                                                  downloadLobby();
                                                                              }
                                                                          }
                                                                  );
                                                                  dialogBuilder.setMessage(R.string.the_internet_connection_is_not_working);
                                                                  dialogBuilder.setCancelable(false);
                                                                  dialogBuilder.show();
                                                              }
                                                          }
                                                      }

										    @Override
										    public  void onFailure(FutureWebResult.ErrorReason errorReason, String errorMessage) {
												  // The lobby request itself failed. The error reason
												  // and message are ignored, so the user gets the same
												  // no-connection dialog whatever the cause.
												  if (!isFinishing()) {
													  CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Build and show error dialog");
													  AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Splash.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
													  dialogBuilder.setTitle(R.string.no_internet_connection);
													  dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
														  @Override
														  public void onClick(DialogInterface dialog, int which) {
															  Splash.this.finish();
														  }
													  }
													  );
													  dialogBuilder.setPositiveButton(R.string.connectTALENTFORCE_ok,
															  new DialogInterface.OnClickListener() {
																  @Override
																  public void onClick(DialogInterface dialog, int which) {
																	  dialog.dismiss();
																	  // Retrying issues a fresh lobby request with new
																	  // callbacks; nothing from the failed attempt is
																	  // reused.
																	  downloadLobby();
																  }
															  }
													  );
													  dialogBuilder.setMessage(R.string.the_internet_connection_is_not_working);
													  dialogBuilder.setCancelable(false);
													  dialogBuilder.show();
												  }
										    }


									        // Only logs; navigation is driven entirely from
									        // onSuccess and onFailure.
									        @Override
									        public void onFinish() {
												CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Done waiting for lobby");
									        }
								      });
		
	}

	
	/**
	 * Clearing the window background once the activity is destroyed drops the window's reference
	 * to its background drawable.
	 */
	@Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().setBackgroundDrawable(null);
    }
	
}
