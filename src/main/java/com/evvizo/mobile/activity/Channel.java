/*
 * Shows one channel as a two-column grid of tiles, each built from a child channel, an engagement
 * or an offer fetched from the web API, with a hero header image for non-root channels. onResume
 * either redraws tiles already held, when hasRequiredData passes, or calls downloadAndDisplay.
 * That method waits briefly for a location on a pooled thread, downloads the channel, then
 * requests each content entry and its tile image. It gathers the results into DisplayableTile
 * objects and, once the WebGroupHandler group succeeds, stores them and calls display. display
 * gives the tiles to TileGridAdapter, which surrounds them with empty spacer cells so the first
 * row sits under the header. The isUpdating flag lets only one download run at a time, and a bound
 * ChannelUpdate service can start a new one.
 */
package com.evvizo.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.model.ServerAnnotation;
import com.evvizo.jingitcore.model.engagement.EvvizoChannel;
import com.evvizo.jingitcore.model.engagement.EvvizoEngagement;
import com.evvizo.jingitcore.model.engagement.EvvizoOffer;
import com.evvizo.jingitcore.model.engagement.PayableExperience;
import com.evvizo.jingitcore.model.engagement.VisualTileData;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.ImageCacheSingleton;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.R;
import com.evvizo.mobile.animation.AnimationAdapter;
import com.evvizo.mobile.api.AnnotationManager;
import com.evvizo.mobile.display.DisplayUtils;
import com.evvizo.mobile.environment.EnvironmentManager;
import com.evvizo.mobile.events.WebGroupCallback;
import com.evvizo.mobile.events.WebGroupHandler;
import com.evvizo.mobile.location.LocationAwareFragment;
import com.evvizo.mobile.service.ChannelUpdate;
import com.evvizo.mobile.subview.ChannelTile;
import com.evvizo.mobile.subview.HeroGridView;
import com.evvizo.mobile.subview.EvvizoNavBar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Fragment state comes from three places: the arguments (channelUrl, isRoot), the saved instance
 * state (isFirstLoad, channelData), and memory only (tileData, isUpdating, usedGpsOnLastLoad).
 */
public class Channel extends LocationAwareFragment {

    /**
     * Made visible when a download starts or a reload is requested, and hidden again by display.
     */
    ProgressBar progressBar;

    /**
     * Cleared at the start of every download and given the server annotation in the commit
     * callback; it is only asked to act when no active shortcode is stored in AppPreferences.
     */
    private AnnotationManager annotationManager = new AnnotationManager();

    /**
     * Read from the "isRoot" argument; root channels get no hero image, zero-height header spacers
     * and the menu button instead of the back button.
     */
    private boolean isRoot = false;
    /**
     * True until display has run once; it turns on the tile and header entry animations and is
     * also sent with the main channel request.
     */
    private boolean isFirstLoad = true;
    /**
     * Set before the pooled download starts and cleared when that download ends, in onFinish or in
     * either error branch; while it is true, further downloadAndDisplay calls return early.
     */
    private boolean isUpdating = false;
    /**
     * Holds the location setting in force at the last download; hasRequiredData compares it with
     * the current setting, so turning location on or off forces a fresh download.
     */
    private boolean usedGpsOnLastLoad = false;
    /**
     * Last channel that downloaded successfully; it is also the fallback when a later channel
     * request fails.
     */
    private EvvizoChannel channelData;
    /**
     * Channel to load, read from the arguments; if it is null, downloadAndDisplay shows the retry
     * dialog instead of sending a request.
     */
    private String channelUrl = "";

    // Views
    private View channelFragment;
    /**
     * Holds both the hero header and the tile grid; the grid is taken from it in onCreateView.
     */
    private HeroGridView heroGridView;
    private GridView channelGrid;
    /**
     * Found in the hosting activity rather than in this fragment's layout, so an activity must be
     * attached when onCreateView runs.
     */
    private EvvizoNavBar channelNavBar;
    private LinearLayout noExperiencesAvailable;

    /**
     * Every ChannelTile the adapter creates shares this instance; onResume resets it.
     */
    public MultipleTapPreventer multipleTapPreventer = new MultipleTapPreventer();

    // Objects for channel grid display
    private List<DisplayableTile> tileData = null;
    /**
     * A single adapter kept for the fragment's lifetime; setTileData swaps its list and display
     * sets it on the grid again.
     */
    private TileGridAdapter tileGridAdapter = new TileGridAdapter();

    /**
     * Return an intent for the root channel
     *
     * @param context
     */
    public static Intent getNewIntentRootChannel(Context context) {
        // Both flags start a fresh task, so the main activity becomes the only one in its stack.
        Intent intent = new Intent(context, EvvizoMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The root channel URL comes from the current environment's lobby, under the same key
        // names onCreateView reads from the fragment arguments.
        intent.putExtra("channelUrl", EnvironmentManager.getInstance().getEnvironment().getLobby().getRootChannel().toString());
        intent.putExtra("isRoot", true);
        return intent;
    }

    /**
     * Return an instance of a non-root event fragment
     *
     * @param channelUrl channel url of target channel
     * @return instance of a non-root experience fragment
     */
    public static Channel getNewFragment(String channelUrl, EvvizoChannel optionalChannelData) {
        Channel frag = new Channel();

        Bundle b = new Bundle();
        b.putString("channelUrl", channelUrl);
        // Fragments built here are never root; the channel data may be null.
        b.putBoolean("isRoot", false);
        b.putSerializable("channelData", optionalChannelData);
        frag.setArguments(b);
        return frag;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        channelFragment = inflater.inflate(R.layout.channel, container, false);

        // look for a rootBundle
        Bundle bundle = this.getArguments();

        if(bundle != null)
        {
            // Stays null when the key is missing, which later sends downloadAndDisplay to its
            // error dialog.
            this.channelUrl = (String) bundle.get("channelUrl");

            // If this is the root channel - use a different header layout and hide header if we are not at root
            if (bundle.get("isRoot") != null)
                this.isRoot = (Boolean) bundle.get("isRoot");
        }

        if(savedInstanceState != null)
        {
            // Restores the values written by onSaveInstanceState; tileData is not saved, so a
            // newly created instance still starts with null tiles and downloads again.
            this.isFirstLoad = (Boolean) savedInstanceState.get("isFirstLoad");
            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "First time this channel is loaded? "+String.valueOf(this.isFirstLoad));
            this.channelData = (EvvizoChannel) savedInstanceState.get("channelData");
        }

        // Setup views
        this.heroGridView = (HeroGridView)this.channelFragment.findViewById(R.id.channel_hero_grid);
        // The adapter reads the column count to size tiles and to decide how many spacer cells to
        // add before and after the tiles, so changing it here changes both.
        this.channelGrid = (GridView)this.heroGridView.getList();
        this.channelGrid.setNumColumns(2);

        // 10dp is used for the grid's side padding and for the spacing in both directions;
        // setTileData subtracts these from the width when it sizes tiles.
        int px = DisplayUtils.convertDpToPixel(10);
        this.channelGrid.setPadding(px, 0, px, 0);

        this.heroGridView.setSpacing(px, px);

        this.progressBar = (ProgressBar)this.channelFragment.findViewById(R.id.channel_progress);

        this.noExperiencesAvailable = (LinearLayout)this.channelFragment.findViewById(R.id.no_experiences_available);

        // Looked up through getActivity, which must not be null at this point.
        this.channelNavBar = (EvvizoNavBar)getActivity().findViewById(R.id.toolbar);

        return this.channelFragment;
    }

    /**
     * Clears the child fragment manager by reflection once the fragment is detached.
     */
    @Override
    public void onDetach() {
        // Once the fragment is detached, the support Fragment's private child manager field is set
        // to null through reflection, so the next use of the child manager builds a new one.
        super.onDetach();
        try {
            // If this field name is absent from the support library at runtime, the
            // NoSuchFieldException becomes a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save on state
        outState.putBoolean("isFirstLoad", isFirstLoad);
        // Only the first-load flag and the channel go into saved state; the tile list is kept in
        // memory only.
        outState.putSerializable("channelData", channelData);
    }

    /**
     * Check to see if the channel has the data it needs to display accurately
     */
    private boolean hasRequiredData() {
        // True only when tiles are present, none of them is dirty, the channel exists and is not
        // dirty, and the location setting matches the one used by the last download. Example:
        // tiles loaded with location off and the user then turns it on, so true != false and the
        // result is false.
        if (tileData != null) {
            // Make sure no channel is "dirty"
            boolean isContentDirty = false;

            // tileData only ever holds tiles with non-null data, because downloadAndDisplay drops
            // the others, so d.data can be dereferenced here.
            for (DisplayableTile d : tileData) {
                if (d.data.isDirty()) {
                    isContentDirty = true;
                    break;
                }
            }

            // if tiles, channel, and location enabled status are all valid and we have required data
            if (!isContentDirty && this.channelData != null && !this.channelData.isDirty() && isLocationEnabled() == usedGpsOnLastLoad)
                return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // For request code 28934 with RESULT_OK, the fragment forgets its tiles and goes back to
        // first-load mode, so entry animations run again after the fresh download; other result
        // codes for that request only skip the next annotation.
        if (requestCode == 28934 && resultCode == Activity.RESULT_OK) {
            this.progressBar.setVisibility(View.VISIBLE);
            this.noExperiencesAvailable.setVisibility(View.GONE);

            this.isFirstLoad = true;
            this.tileData = null;
            downloadAndDisplay();
        }
        else if (requestCode == 28934) {
            annotationManager.skipAnnotationOnNextLoad();
        }
    }

    // mIsPaused is initially set to 'true' so in the case that this is the first call to onResume, it can be handle correctly
    private boolean mIsPaused = true;

    /**
     * Implement Update Service
     */
    private ServiceConnection updateServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // When the service connects, its listener is pointed at downloadAndDisplay, so each
            // checkForUpdates call starts a reload; the isUpdating guard ignores it while a
            // download is already running.
            ChannelUpdate.ChannelUpdateBinder binder = (ChannelUpdate.ChannelUpdateBinder) service;
            ChannelUpdate updater = binder.getService();
            updater.setListener(new ChannelUpdate.ChannelUpdateListener() {

                @Override
                public void checkForUpdates() {
                    downloadAndDisplay();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    // Only show location rationale once
    static boolean ignoreLocationDisabled = false;

    @Override
    public void onResume() {
        // Without an attached activity, nothing is bound and nothing is loaded; the else branch
        // only logs.
        super.onResume();

        if(getActivity() != null) {
            // Cleared only on this path, where the service is bound, so onPause unbinds only after
            // a matching bind.
            mIsPaused = false;
            multipleTapPreventer.reset();

            // notify user if the location service is not enabled
            if(!isLocationEnabled() && !ignoreLocationDisabled)
            {
                // The dialog cannot be cancelled; the positive button opens the system location
                // settings and the negative one sets the static flag, which stops the dialog for
                // every Channel instance in this process.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                builder.setCancelable(false);
                builder.setMessage(R.string.location_disabled_message);
                builder.setPositiveButton(R.string.location_disabled_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
                builder.setNegativeButton(R.string.location_disabled_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ignoreLocationDisabled = true;
                    }
                });
                builder.show();
            }

            // Tell the application to start the update service
            ChannelUpdate.bindService(getActivity(), updateServiceConnection);

            // The cached path must run after layout because setTileData sizes tiles from
            // channelGrid.getWidth(), which is zero before the grid is laid out.
            if (hasRequiredData()) {
                CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "We have required data, so just display");
                // Make sure this runs after the layout was performed
                ThreadHelper.runAfterLayoutPerformed(channelGrid, new Runnable() {
                    @Override
                    public void run() {
                        display();
                    }
                });
                // Only get an annotation if no annotation has ever been set.
                if(AppPreferences.getAppPreferences().getActiveShortcode() == null)
                {
                    annotationManager.onResume(this);
                }
            }
            else {
               // Any invalid cache state (no tiles, a dirty tile or channel, missing channel, or a
               // changed location setting) leads to a full reload.
               downloadAndDisplay();
            }
        } else {
            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Stopped channel from sending resume request because we are going to scan");
        }
    }

    /**
     * Populate UI and configure action bar based on channel data
     * @param actionBar
     * @param navBar
     */
    @Override
    public final void setUpActionBarForFragment(ActionBarActivity actionBar, EvvizoNavBar navBar) {

        // Non-root channels show the back button and, when the channel is already known, its
        // title; the root shows the menu button and the container logo.
        if (!this.isRoot) {

            // Set the title if we have channel data
            if (this.channelData != null)
                setChannelTitle(this.channelData);

            navBar.showBackButton();
        }  else {
            navBar.showMenuButton();
            navBar.setContainerLogo();
        }
    }

    /**
     * Display all channel data on screen
     */
    public final void display() {

        // Relies on tileData being non-null; both callers, the cached resume path and the
        // download's onSuccess, make sure it is.
        Activity act = getActivity();

        if(act == null) {
            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "No activity found, returning");
            return;
        }

        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Displaying tiles:");

        // Animate the loader out if it is still visible
        if (this.progressBar.getVisibility() == View.VISIBLE)
        {
            Animation loaderAnimation = AnimationUtils.loadAnimation(act, R.anim.loader_rotate);
            loaderAnimation.setAnimationListener(new AnimationAdapter(){
                @Override
                public void onAnimationEnd(Animation animation) {
                    progressBar.setVisibility(View.GONE);
                }
            });
            this.progressBar.startAnimation(loaderAnimation);
        }

        // Determine if no-experiences message is required
        if (this.tileData.size() <= 0)
            this.noExperiencesAvailable.setVisibility(View.VISIBLE);
        else
            this.noExperiencesAvailable.setVisibility(View.GONE);

        // Update tiles in the grid for display
        this.tileGridAdapter.setTileData(this.tileData);

        // Setting the adapter again makes the grid rebuild every cell, and with it each tile's
        // fadeIn.
        this.channelGrid.setAdapter(this.tileGridAdapter);

        // Update header data!!! based on which one needs to be updated
        if (shouldHaveHero() == true && this.heroGridView.getHeroImageBitmap() == null) {

            final WebGroupHandler handler = new WebGroupHandler();

            ThreadHelper.runOnPooledThread(new Runnable() {
                @Override
                public void run() {
                    FutureWebResult<Bitmap> headerFuture = null;
                    // No request is made when the channel has no hero URI; finalHero stays null
                    // and onSuccess only updates the header visibility.
                    if(channelData.getHeroImageURI() != null){
                        headerFuture = ImageCacheSingleton.getImageFuture(channelData.getHeroImageURI());
                        handler.addOptionalWebRequest(headerFuture);
                    }

                    if(headerFuture != null) {
                        handler.addOptionalWebRequest(headerFuture);
                    }

                    final Future<Bitmap> finalHero = headerFuture;
                    handler.commit(new WebGroupCallback() {
                        @Override
                        public void onSuccess() {
                            if(finalHero != null) {
                                try {
                                    // The group has already reported success, so this get returns
                                    // the finished bitmap; any exception is only logged and the
                                    // visibility update still runs.
                                    heroGridView.setHeroImageBitmap(finalHero.get());
                                } catch (InterruptedException e) {
                                    CrashlyticsHelper.log(Log.WARN, LOGTAG, "Error while setting channel hero image", e);
                                } catch (ExecutionException e) {
                                    CrashlyticsHelper.log(Log.WARN, LOGTAG, "Error while setting channel hero image", e);
                                }
                            }
                            heroGridView.updateBitmapVisibility(shouldHaveHero());
                        }

                        @Override
                        public void onFailure(List<FutureWebResult.ErrorReason> errors) {
                            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Unable to reload hero image due to error(s).");
                            for(FutureWebResult.ErrorReason error : errors){
                                Log.e(LOGTAG, error.toString());
                            }
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                }
            });
        }
        else
        {
            // The bitmap is already present or not needed, so only its visibility is brought into
            // line with shouldHaveHero.
            this.heroGridView.updateBitmapVisibility(shouldHaveHero());
        }

        // Loader should be sleeping by now
        this.progressBar.setVisibility(View.GONE);

        // The first display lets tiles animate and, for non-root channels, drops the header in
        // from the top; clearing the flag makes every later display show tiles with no animation.
        if (this.isFirstLoad) {
            tileGridAdapter.allowTileAnimation();

            if (!this.isRoot) {
                Animation anim = AnimationUtils.loadAnimation(act, R.anim.drop_top);
                heroGridView.getHeader().setVisibility(View.VISIBLE);
                heroGridView.getHeader().startAnimation(anim);
            }

            this.isFirstLoad = false;
        } else
            tileGridAdapter.showTilesNoAnimation();

    }


    @Override
    public void onPause() {
        super.onPause();

        // mIsPaused starts as true, so a pause without a bound resume before it does not call
        // unbindService.
        if (mIsPaused == false)
        {
            mIsPaused = true;

            // unbind the service
            getActivity().unbindService(updateServiceConnection);
        }
    }

    private static final String LOGTAG = Channel.class.getSimpleName();

    /**
     * Only non-root channels show a hero image
     */
    private boolean shouldHaveHero() {
        // The only rule is the root flag; channel data has no effect on the result.
        if (this.isRoot)
            return false;

        return true;
    }

    /**
     * Set channel data if not loaded by parent view
     * @param channel
     */
    private void setChannelTitle(final EvvizoChannel channel) {
        // Posted to the UI thread because downloadAndDisplay calls this from a pooled thread; the
        // isAdded check skips the nav bar once the fragment has left its activity.
        ThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!isAdded())
                    return;

                if (!isRoot && channel != null)
                    channelNavBar.setTitle(channel.getName());
                else if (isRoot)
                    channelNavBar.showNavLogo();
            }
        });
    }

    /**
     * Download and display channel data
     */
    final void downloadAndDisplay() {

        // Reset annotation data
        annotationManager.clearAnnotation();

        // Clean up any tiles that need to be resynced
        tileGridAdapter.cleanDirtyTiles();

        // cleanDirtyTiles has just removed dirty tiles from the same list object as tileData, so
        // the spinner appears only when the channel is missing or dirty, no tiles exist, or the
        // location setting changed.
        if (!hasRequiredData()) {
            this.progressBar.setVisibility(View.VISIBLE);
        }

        // Make sure view is attached to the current activity
        if(getActivity() == null)
            return;

        // A call made during a running download returns without queuing a new one; the running
        // download's result is used.
        if(this.isUpdating)
            return;

        this.isUpdating = true;

        // Collects every request of this load: the channel request is registered as required,
        // while tile data and image requests are registered as optional.
        final WebGroupHandler handler = new WebGroupHandler();

        /**
         * Run this on the thread pool so the view can animate
         */
        ThreadHelper.runOnPooledThread(new Runnable() {

            /**
             * Run method
             */
            @Override
            public void run() {

                // Grab location quick
                Future<Location> locationFuture = mLocationProvider.getLocation();

                try{
                    // Waits up to five seconds and ignores the result and any timeout; the same
                    // future is passed to every request below, which may use it whether or not it
                    // has finished.
                    locationFuture.get(5, TimeUnit.SECONDS);
                } catch (Exception e) {
                    CrashlyticsHelper.log(Log.WARN, LOGTAG, "Making network request with no location data available.");
                }
                // Records the location setting that applied to this load, so hasRequiredData can
                // detect a later change.
                usedGpsOnLastLoad = isLocationEnabled();

                CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Updating channel: "+channelUrl);

                // With no URL, nothing is committed to the handler, so isUpdating has to be
                // cleared here directly; the dialog offers a retry or closes the activity.
                if(channelUrl == null)
                {
                    CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Channel uri was null");

                    ThreadHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final Activity activity = getActivity();
                            if(activity != null) {
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                                alertBuilder.setMessage("There was an error downloading the channel data.  Please try again later.");
                                alertBuilder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        downloadAndDisplay();
                                    }
                                });
                                alertBuilder.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.finish();
                                    }
                                });
                                alertBuilder.show();
                            }
                        }
                    });
                    isUpdating = false;
                }
                else {

                    // Download
                    FutureWebResult<EvvizoChannel> channelFuture = WebAPICommunicator.getInstance().getChannelByUrl(channelUrl, isFirstLoad, locationFuture);
                    // A failure of this request can fail the whole group, which leads to the
                    // onFailure dialog below.
                    handler.addRequiredWebRequest(channelFuture);

                    EvvizoChannel downloadedChannel;
                    try {
                        // Blocks the pooled thread; on failure the channel loaded earlier takes
                        // its place, and on a first load that is null, which leads to the error
                        // dialog branch.
                        downloadedChannel = channelFuture.get();
                    } catch (InterruptedException e) {
                    	CrashlyticsHelper.log(Log.WARN, LOGTAG, "Channel could not be loaded.", e);
                        downloadedChannel = channelData;
                    } catch (ExecutionException e) {
                    	CrashlyticsHelper.log(Log.WARN, LOGTAG, "Channel could not be loaded.", e);
                        downloadedChannel = channelData;
                    }

                    // if downloaded channel is null, but we had a channel data then notify the user that there was a problem, allow them to refresh, or use old data
                    if(downloadedChannel != null)
                    {
                        // Channel URIs to load prior to displaying
                        List<FutureTileData> tiles = new ArrayList<FutureTileData>();

                        // Retrieve transitions
                        for(EvvizoChannel.ChannelContent content : downloadedChannel.getContent(  )) {
                            // Request the data for each child uri
                            if(content.getUri() != null && content.getType() != null) {
                                // Types are matched without regard to case; CHANNEL loads a child
                                // channel with the first-load flag false, STANDARD and CHECKIN
                                // load an engagement with the check-in flag true only for CHECKIN,
                                // and OFFER loads an offer. Any other type produces no tile and is
                                // not logged.
                                if ("CHANNEL".equalsIgnoreCase(content.getType())) {
                                    FutureWebResult<EvvizoChannel> futureTile = WebAPICommunicator.getInstance().getChannelByUrl(content.getUri(), false, locationFuture);
                                    FutureTileData future = new FutureTileData(content.getUri());
                                    future.futureData = futureTile;
                                    tiles.add(future);
                                    handler.addOptionalWebRequest(futureTile);
                                } else if ("STANDARD".equalsIgnoreCase(content.getType()) || "CHECKIN".equalsIgnoreCase(content.getType())) {
                                    FutureWebResult<EvvizoEngagement> futureTile = WebAPICommunicator.getInstance().getEngagementWithURL(content.getUri(), locationFuture, "CHECKIN".equalsIgnoreCase(content.getType()), null);
                                    FutureTileData future = new FutureTileData(content.getUri());
                                    future.futureData = futureTile;
                                    tiles.add(future);
                                    handler.addOptionalWebRequest(futureTile);
                                } else if ("OFFER".equalsIgnoreCase(content.getType())) {
                                    FutureWebResult<EvvizoOffer> futureTile = WebAPICommunicator.getInstance().getOfferWithURL(content.getUri(), locationFuture, null);
                                    FutureTileData future = new FutureTileData(content.getUri());
                                    future.futureData = futureTile;
                                    tiles.add(future);
                                    handler.addOptionalWebRequest(futureTile);
                                }
                            } else {
                                // A content entry with a null URI or type produces no tile; a new
                                // NullPointerException is logged only to carry a stack trace.
                                CrashlyticsHelper.log(Log.ERROR, LOGTAG, "A content with type " + content.getType() + " and url " + content.getUri() + " on channel " + downloadedChannel.getName() + " threw an exception.", new NullPointerException());
                            }
                        }

                        //Retrieve transition data
                        for(FutureTileData tile : tiles)
                        {
                            try {
                                // This second pass waits for each tile's data before asking for
                                // its image, because the image URI comes from that data.
                                VisualTileData data = tile.futureData.get();
                                // Only request an image if data is valid and valid for display (channels with no children are not valid for display)
                                if(data != null && ( !(data instanceof EvvizoChannel) || !((EvvizoChannel) data).isEmpty() )) {
                                    // No image is requested for null data or for a channel with no
                                    // children; such tiles keep a null futureBitmap.
                                    FutureWebResult<Bitmap> futureImage = ImageCacheSingleton.getImageFuture(data.getTileImageURI());
                                    tile.futureBitmap = futureImage;
                                    handler.addOptionalWebRequest(futureImage);
                                }
                            } catch (InterruptedException e) {
                                CrashlyticsHelper.log(Log.WARN, LOGTAG, "Error while fetching tile data.", e);
                            } catch (ExecutionException e) {
                                CrashlyticsHelper.log(Log.WARN, LOGTAG, "Error while fetching tile data.", e);
                            }
                        }

                        final List<DisplayableTile> newTileData = new ArrayList<DisplayableTile>();
                        for (FutureTileData tile : tiles) {
                            // getTileData blocks on both futures; tiles with null data are left
                            // out, so the remaining tiles keep the order of the channel's content
                            // list.
                            DisplayableTile displayableTile = tile.getTileData();
                            if(displayableTile.data != null) {
                                newTileData.add(displayableTile);
                            }
                        }

                        // Replaced before the group commits, so a later failure in the group still
                        // leaves this new channel in place.
                        channelData = downloadedChannel;

                        // Set the title
                        setChannelTitle(downloadedChannel);

                        handler.commit(new WebGroupCallback() {
                            @Override
                            public void onAnnotation(ServerAnnotation annotation) {
                                // Set the annotation
                                annotationManager.setAnnotation(annotation);

                                // Only get an annotation if no annotation has ever been set.
                                if(AppPreferences.getAppPreferences().getActiveShortcode() == null)
                                {
                                    // As in onResume, the annotation manager acts only when no
                                    // shortcode has ever been stored.
                                    annotationManager.onResume(Channel.this);
                                }
                            }

                            @Override
                            public void onSuccess() {

                                // tileData is replaced only on success, so a failed refresh keeps
                                // showing the previous tiles.
                                tileData = newTileData;

                                // Display the new tiles
                                display();
                            }

                            @Override
                            public void onFailure(List<FutureWebResult.ErrorReason> errors) {
                                // show a dialog saying failed to download channels

                                final Activity activity = getActivity();
                                if(activity != null) {
                                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                                    alertBuilder.setMessage("There was an error downloading the channel data.  Please try again later.");
                                    alertBuilder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            downloadAndDisplay();
                                        }
                                    });
                                    alertBuilder.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.finish();
                                        }
                                    });
                                    alertBuilder.show();
                                }

                            }

                            // isUpdating is cleared here for the committed path; until this runs,
                            // further downloadAndDisplay calls return early.
                            @Override
                            public void onFinish() {
                                isUpdating = false;
                            }
                        });

                    }
                    else {
                        // Reached when the channel request failed and there was no earlier channel
                        // to fall back on.
                        ThreadHelper.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // show a dialog saying failed to download channels

                                final Activity activity = getActivity();
                                if(activity != null) {
                                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                                    alertBuilder.setMessage("There was an error downloading the channel data.  Please try again later.");
                                    alertBuilder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            downloadAndDisplay();
                                        }
                                    });
                                    alertBuilder.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.finish();
                                        }
                                    });
                                    alertBuilder.show();
                                }

                            }
                        });
                        // No handler was committed on this path, so the guard flag is released
                        // directly.
                        isUpdating = false;
                    }
                }
            }
        });
    }

    /*******************************************************************************************************************************************
     * FutureTileData - This class is used to hold all the data that is obtained on a thread so that it can be displayed on the main thread.
     *******************************************************************************************************************************************/

    public final class FutureTileData {
        private String uri = "";
        /**
         * Only one of channel, engagement or offer data per tile; which one depends on the content
         * type.
         */
        private Future<? extends VisualTileData> futureData;
        /**
         * Stays null when the tile data failed, was null, or was an empty channel.
         */
        private Future<Bitmap> futureBitmap;

        public FutureTileData(String aUri) {
            this.uri = aUri;
        }

        /**
         * Waits on the data future and then the image future; if either throws, the tile gets null
         * data and null bitmap, so a failed image also drops the whole tile in downloadAndDisplay.
         */
        public DisplayableTile getTileData() {
            try {
                return new DisplayableTile(this.uri, (this.futureData != null ? this.futureData.get() : null), (this.futureBitmap != null ? this.futureBitmap.get() : null));
            } catch (InterruptedException e) {
            	CrashlyticsHelper.log(Log.WARN, LOGTAG, "Could not display a tile", e);
                return new DisplayableTile(this.uri, null, null);
            } catch (ExecutionException e) {
            	CrashlyticsHelper.log(Log.WARN, LOGTAG, "Could not display a tile", e);
                return new DisplayableTile(this.uri, null, null);
            }
        }
    }

    public final class DisplayableTile {
        private String uri = "";
        private VisualTileData data;
        private Bitmap bitmap;

        public DisplayableTile(String aUri, VisualTileData aData, Bitmap aBitmap) {
            this.uri = aUri;
            this.data = aData;
            this.bitmap = aBitmap;
        }

        /**
         * Returns the data itself when it implements PayableExperience, and null otherwise,
         * including when data is null.
         */
        public PayableExperience getPayableExperience() {
            return this.data instanceof PayableExperience ? (PayableExperience) this.data : null;
        }
    }

    /****************************************
     * TileGridAdapter - used to display data
     ****************************************/

    final class TileGridAdapter extends BaseAdapter {

        /**
         * Shared by all tiles' fadeIn calls; countDown(true) lets them animate and
         * countDown(false) makes them appear without animation.
         */
        private final ChannelTile.AnimationSynchronizer synchronizer = new ChannelTile.AnimationSynchronizer();

        /**
         * After setTileData this is the same list object as Channel.tileData, so cleanDirtyTiles
         * removing from it also shrinks tileData.
         */
        private List<DisplayableTile> tiles = new ArrayList<DisplayableTile>();

        /**
         * What the grid actually shows: every tile except channels with no children; engagements
         * and offers are always kept.
         */
        private List<DisplayableTile> filteredTiles = new ArrayList<DisplayableTile>();

        private int tileWidth;
        private int tileHeight;
        private int tilePaddedHeight;

        private int tilesDrawn = 0;

        public void setTileData(List<DisplayableTile> aTiles) {

            // Zoop all the tiles to say that they should not animate when the next ones are
            // being set
            if (!isFirstLoad)
                synchronizer.countDown(false);

            // The list is stored by reference, not copied.
            this.tiles = aTiles;

            refilter();

            // Get the width of the grid/items, used to size prefetch views
            int hpadding = channelGrid.getPaddingLeft() + channelGrid.getPaddingRight();

            // Example: grid 720px wide with 20px padding per side and 20px spacing gives
            // totalHPadding 40 + 20*1 = 60, so tileWidth (720-60)/2 = 330 and tileHeight
            // 330*232/292 = 262 after integer division.
            int horizontalSpaces = channelGrid.getNumColumns() - 1;
            int totalHPadding = hpadding + (heroGridView.getGridHorizontalSpacing() * horizontalSpaces);

            // Tiles keep a 292x232 aspect ratio
            this.tileWidth = (channelGrid.getWidth() - totalHPadding) / channelGrid.getNumColumns();
            this.tileHeight = (this.tileWidth * 232) / 292;
            // Uses the full column width with no padding removed; for the 720px example,
            // (720/2)*232/292 = 286.
            this.tilePaddedHeight = ((channelGrid.getWidth() / channelGrid.getNumColumns()) * 232) / 292;

            notifyDataSetChanged();
        }

        private void refilter() {

            // Builds a new list each time instead of clearing the old one.
            filteredTiles = new ArrayList<DisplayableTile>();

            for (DisplayableTile d : this.tiles) {
                boolean isEmpty = (d.data instanceof EvvizoChannel && ((EvvizoChannel) d.data).isEmpty());

                // If channel is not empty -- add to filter
                if (!isEmpty) {
                    filteredTiles.add(d);
                }
            }

            tilesDrawn = 0;
            notifyDataSetChanged();
        }

        public void showTilesNoAnimation() {
            synchronizer.countDown(false);
        }

        public void allowTileAnimation() {
            synchronizer.countDown(true);
        }

        @Override
        public int getCount() {
            // Adds one row of leading spacer cells and one row of trailing spacer cells around the
            // tiles. Example: 5 tiles in 2 columns give 9 positions: 0-1 leading spacers, 2-6
            // tiles, 7-8 trailing spacers.
            return filteredTiles.size() + (channelGrid.getNumColumns() * 2);
        }

        @Override
        public Object getItem(int arg0) {
            // Spacer positions return null; a tile position maps to filteredTiles at arg0 minus
            // the column count.
            return arg0 < channelGrid.getNumColumns() || arg0 >= filteredTiles.size() + channelGrid.getNumColumns() ? null : filteredTiles.get(arg0 - channelGrid.getNumColumns());
        }

        @Override
        public long getItemId(int arg0) {
            // Positions double as ids, so an id identifies a slot rather than a tile.
            return arg0;
        }

        @Override
        public View getView(int arg0, View view, ViewGroup arg2) {
            // Leading spacers are 1px wide; for non-root channels they take the header's height so
            // the first row of tiles starts below the hero, and for the root they are zero height.
            if (arg0 < channelGrid.getNumColumns()) {
                // Prefetch area
                FrameLayout prefetch;
                if (view instanceof FrameLayout)
                    prefetch = (FrameLayout) view;
                else
                    prefetch = new FrameLayout(getActivity());

                if (isRoot)
                    prefetch.setLayoutParams(new AbsListView.LayoutParams(1, 0));
                else
                    prefetch.setLayoutParams(new AbsListView.LayoutParams(1, heroGridView.getHeaderHeight()));

                return prefetch;
            } else if (arg0 >= filteredTiles.size() + channelGrid.getNumColumns()) {

                // Postfetch area
                FrameLayout prefetch;
                // Like the leading spacers, these reuse a FrameLayout when the recycled view is
                // one.
                if (view instanceof FrameLayout)
                    prefetch = (FrameLayout) view;
                else
                    prefetch = new FrameLayout(getActivity());

                // With an odd tile count, the odd position among the trailing spacers gets full
                // tile size and fills the last tile's row; every other trailing spacer has zero
                // height. Example: 5 tiles put the last tile at position 6, position 7 gets
                // 330x262 and position 8 gets 0. The literal 2 matches the two columns set in
                // onCreateView.
                if (arg0 % 2 == 1 && filteredTiles.size() % 2 == 1)
                    prefetch.setLayoutParams(new AbsListView.LayoutParams(this.tileWidth, this.tileHeight));
                else
                    prefetch.setLayoutParams(new AbsListView.LayoutParams(this.tileWidth, 0));

                return prefetch;
            } else {

                ChannelTile retView;

                // Index into filteredTiles once the leading spacer row is skipped.
                int position = arg0 - channelGrid.getNumColumns();

                // Recycled views of another kind, such as spacer FrameLayouts, are replaced with a
                // new ChannelTile that shares the fragment's tap preventer.
                if (view instanceof ChannelTile)
                    retView = (ChannelTile) view;
                else
                    retView = new ChannelTile(getActivity(), multipleTapPreventer);

                if (position < filteredTiles.size()) {
                    retView.setLayoutParams(new AbsListView.LayoutParams(this.tileWidth, this.tileHeight));

                    DisplayableTile d = filteredTiles.get(position);

                    // The bitmap may be null when the image request failed to produce one.
                    retView.updateData(d.bitmap, d.data, d.getPayableExperience());
                }

                // Calculate move to lower delay
                double mod = Math.floor(position / channelGrid.getNumColumns());
                // Each row waits 500 longer than the one above; with 2 columns, position 5 is row
                // 2 and gets dur 1000, and both tiles in a row share a delay.
                long dur = (long) (mod * 500);

                // Animate the view for display
                retView.fadeIn(synchronizer, dur);

                // Increment tiles drawn
                tilesDrawn++;

                // Done working
                return retView;
            }
        }

        // Cleans tiles that are dirty
        public void cleanDirtyTiles() {

            // Walks backwards so a removal does not shift indices still to be visited; tiles with
            // null data are kept, then the filtered list is rebuilt.
            for (int i = tiles.size() - 1; i >= 0; i--) {
                if (tiles.get(i).data != null && tiles.get(i).data.isDirty())
                    tiles.remove(i);
            }

            refilter();
        }
    }
}
