/*
 * Shows one offer as a two-sided card that can be flipped between a front with the reserve button
 * and a back with details and legal text. onCreateView reads the offer from the fragment
 * arguments, binds its text and images, wires every button and starts background loads for the
 * brand image, asset catalogs and payout circles. Reserving calls the server first; on success the
 * front button bar slides up, an icon flies along a Bezier curve built in onLayoutChange to the
 * shopping-list button, and only then does the countdown timer start. A rotate gesture past 180
 * degrees cancels a reservation, and a toolbar handler slides the content left to reveal a
 * locations list. The string offer.offerDetails.state (RESERVED, PENDING, UNRESERVED) decides
 * which button container shows and whether the timer keeps ticking, and offer.markDirty() makes
 * isOutdated() report this screen as stale.
 */
package com.evvizo.mobile.activity;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.assets.ImageAssetVariant;
import com.evvizo.jingitcore.assets.MoneyAssetCatalog;
import com.evvizo.jingitcore.assets.OfferAssetCatalog;
import com.evvizo.jingitcore.model.Money;
import com.evvizo.jingitcore.model.SimpleMoney;
import com.evvizo.jingitcore.model.engagement.EvvizoLocation;
import com.evvizo.jingitcore.model.engagement.EvvizoOffer;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.ImageCacheSingleton;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.jingitcore.networking.WebCallback;
import com.evvizo.mobile.FontLoaderSingleton;
import com.evvizo.mobile.R;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.animation.AnimationAdapter;
import com.evvizo.mobile.animation.BezierPositionEvaluator;
import com.evvizo.mobile.animation.GravityInterpolator;
import com.evvizo.mobile.api.EvvizoAPICommunicator;
import com.evvizo.mobile.api.EvvizoEvent;
import com.evvizo.mobile.display.DisplayUtils;
import com.evvizo.mobile.environment.EnvironmentManager;
import com.evvizo.mobile.gesture_detectors.RotateGestureDetector;
import com.evvizo.mobile.location.LocationAwareFragment;
import com.evvizo.mobile.subview.EvvizoNavBar;
import com.evvizo.mobile.subview.NotificationView;
import com.evvizo.mobile.subview.OfferDetailsLocationsMenu;
import com.evvizo.mobile.util.CameraUtil;
import com.evvizo.mobile.view.CustomTextView;
import com.evvizo.mobile.view.PayoutCircleView;
import com.tekle.oss.android.animation.AnimationFactory;
import com.tekle.oss.android.animation.FlipAnimation;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Offer details fragment.
 */
public final class OfferDetails extends LocationAwareFragment implements View.OnLayoutChangeListener,
        View.OnTouchListener {

    /* Log Tag */
    static final String LOGTAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();
    /**
     * Container of the back (reserved-state) button; it is shown instead of
     * reserveDownButtonContainer once the offer is RESERVED, and the two are swapped at the end of
     * each slide animation.
     */
    RelativeLayout reserveUpButtonContainer;
    /**
     * White overlay that fades in while the front bar slides up for a reservation and fades out
     * when the bar slides back down after a cancel.
     */
    View reserveDownWhite;
    /**
     * Copied from offerDetails.detailUrl so the failure callback of the image download can name
     * the URL in its log line.
     */
    String brandImageURL;
    /* Variables */
    EvvizoOffer offer;
    /**
     * Root view inflated in onCreateView; it is returned to the fragment manager and is also the
     * view whose layout changes call onLayoutChange.
     */
    private View offerFragment;
    /**
     * Read from the arguments; decides whether the reserved-state button opens the shopping list
     * or closes this screen and opens the receipt scanner.
     */
    private boolean fromAutoLaunch = false;
    /**
     * Holds the front and back faces; flip() advances it with a paired out/in rotation.
     */
    private ViewFlipper offerFlipper;
    private RelativeLayout contentView;
    private FrameLayout menuView;
    /**
     * Three quarters of the screen width in pixels, e.g. 1080 px wide gives 810; used both for the
     * menu's left margin and as the distance the content slides when the list opens.
     */
    private int menuWidth;
    /**
     * Filled once in onCreateView from the default display; onLayoutChange also reads its width
     * for the curve's middle point.
     */
    private DisplayMetrics mMetrics;
    private OfferDetailsLocationsMenu menu;
    private ArrayList<EvvizoLocation> offerLocations;
    /**
     * Flipped at the start of toggleLocationsList, before its animation runs, so it reflects the
     * target state; flip() reads it to close an open list first.
     */
    private boolean isLocationsListExpanded = false;
    /*Gesture Detection */
    private RotateGestureDetector rotateDetector;
    /* Display control for the fragment */
    ImageView imgBackground;
    /**
     * The host activity's toolbar, shared with other screens, which is why each setup here calls
     * reset() before configuring it.
     */
    private EvvizoNavBar toolbar;
    /* Backside of reward card */
    ImageView imgBrand;
    /**
     * Destination of the flying reserve icon; its on-screen X becomes the end point of the Bezier
     * curve.
     */
    Button mShoppingListButton;
    /**
     * Container of the front reserve button; this is the view that slides up 85 dp when a
     * reservation succeeds.
     */
    RelativeLayout reserveDownButtonContainer;
    /**
     * Front reserve button; a click starts the server reservation and it is disabled only while
     * its bar is sliding.
     */
    Button btnReserveDown;
    /**
     * Back button shown once reserved; its click either navigates onward or slides the front bar
     * back down, depending on the state.
     */
    Button btnReserveUp;
    /**
     * Both this button and btnInfoView open the details face; flip() disables both until the flip
     * ends so a second tap cannot queue another flip.
     */
    private Button btnInfo;
    private LinearLayout btnInfoView;
    // Timer to show for expiration
    private CountDownTimer timer;
    /**
     * Shows the formatted countdown, and later the expired or cancelled message.
     */
    CustomTextView txtTimeLeft;
    private CustomTextView timeRemaining;
    private CustomTextView txtScan;
    /**
     * Made visible only for offers whose state is PENDING, in place of both button containers.
     */
    private ImageView imgPending;
    /**
     * The front and back containers each get their own copy of the payout circles built in
     * downloadAndDisplay.
     */
    private RelativeLayout payoutInfoContainerFront;
    private RelativeLayout payoutInfoContainerBack;
    /**
     * Hidden unless the offer has exactly one payout; its text is filled in when that payout's
     * money catalog resolves.
     */
    CustomTextView txtCashBack;
    private CustomTextView txtSubHeader;
    private CustomTextView txtHowTo;
    private CustomTextView txtDetails;
    private CustomTextView txtTerms;
    private CustomTextView txtInstructions;
    private CustomTextView txtDetailsText;
    private CustomTextView txtLegal;
    private CustomTextView txtDetailsName;
    LinearLayout bottomBar;
    // Notification View
    private NotificationView notificationView;
    Animation fadeIn;
    Animation fadeOut;
    /**
     * slideUp and slideDown are loaded from resources here, but every reserve or cancel replaces
     * them with a fresh 85 dp TranslateAnimation before use.
     */
    Animation slideDown;
    Animation slideUp;
    /**
     * Played on the shopping-list button after the icon flight; its target and listeners are reset
     * each time before it is started.
     */
    AnimatorSet shoppingIconAnimator;
    /**
     * Built in the reserve success callback, but started only when the front bar has finished
     * sliding up; onStop cancels it if it is still running.
     */
    ObjectAnimator mReserveIconObjectAnimator;
    /**
     * Assigned only in onLayoutChange, so the reserve flow depends on at least one layout pass
     * having happened before a reservation succeeds.
     */
    BezierPositionEvaluator mEvaluator;
    /**
     * Wrapper around the flying icon image; the ObjectAnimator drives its "position" property and
     * setVisibility() on it is called before the flight.
     */
    PositionedImageView mAnimatedReserveIcon;
    // Container around the shopping list button; clicks on it are forwarded to the button
    private LinearLayout mShoppingListLayoutClippingContainer;
    // Variables from the <integer> declarations in values/integers.xml
    private int offerDetailsFadeInMs;
    private int offerDetailsFadeOutMs;
    /**
     * Durations come from resources in onCreateView: reserveOfferAnimationMs times the icon
     * flight, and the slide values time the 85 dp button bar moves.
     */
    int reserveOfferAnimationMs;
    int reserveOfferSlideUpMs;
    int reserveOfferSlideDownMs;
    /**
     * Duration of both opening and closing the locations list.
     */
    private int locationListSlideMs;
    // When this is counted down from 1 to 0, the view elements have been set up.
    private final CountDownLatch mSetupLock = new CountDownLatch(1);

    /**
     * Builds the whole screen in one pass: durations, inflation, view lookup, fonts, offer data,
     * sizes of the brand image and menu, background loads and all listeners. Requires arguments
     * holding an "offer" and a host activity that contains R.id.toolbar and is an
     * EvvizoMainActivity for the shopping-list and back actions.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        offerDetailsFadeInMs = this.getResources().getInteger(R.integer.offerDetailsFadeInMs);
        offerDetailsFadeOutMs = this.getResources().getInteger(R.integer.offerDetailsFadeOutMs);
        reserveOfferAnimationMs = this.getResources().getInteger(R.integer.reserveOfferAnimationMs);
        reserveOfferSlideUpMs = this.getResources().getInteger(R.integer.reserveOfferSlideUpMs);
        reserveOfferSlideDownMs = this.getResources().getInteger(R.integer.reserveOfferSlideDownMs);
        locationListSlideMs = this.getResources().getInteger(R.integer.locationListSlideMs);

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        offerFragment = inflater.inflate(R.layout.offer_details, container, false);

        // With a retained instance, fields such as offer and timer survive configuration changes
        // while onCreateView runs again for the new view.
        setRetainInstance(true);

        /* Setup the menu stuff */
        menuView = (FrameLayout) offerFragment.findViewById(R.id.menu);
        contentView = (RelativeLayout) offerFragment.findViewById(R.id.content_view);

        /* Setup buttons */
        offerFlipper = (ViewFlipper) offerFragment.findViewById(R.id.offerFLipper);
        btnReserveDown = (Button) offerFragment.findViewById(R.id.frontOrangeButton);
        // OR-ing keeps the button's existing paint flags and only adds subpixel text positioning.
        btnReserveDown.setPaintFlags(btnReserveDown.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        btnReserveUp = (Button) offerFragment.findViewById(R.id.backOrangeButton);
        btnReserveUp.setPaintFlags(btnReserveUp.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        btnInfo = (Button) offerFragment.findViewById(R.id.flip_card_button_back);
        btnInfoView = (LinearLayout) offerFragment.findViewById(R.id.flip_space_to_right);

        /* Front side of offer*/
        imgBackground = (ImageView) offerFragment.findViewById(R.id.mainImage);
        txtCashBack = (CustomTextView) offerFragment.findViewById(R.id.mainCashBackText);
        txtSubHeader = (CustomTextView) offerFragment.findViewById(R.id.mainHeaderText);
        reserveDownButtonContainer = (RelativeLayout) offerFragment.findViewById(R.id.buttonPositionFrontUp);
        reserveDownWhite = offerFragment.findViewById(R.id.reserveDownWhite);
        imgPending = (ImageView) offerFragment.findViewById(R.id.imgPending);
        // Wrapped so an ObjectAnimator can animate a "position" property, which a plain ImageView
        // does not have.
        mAnimatedReserveIcon = new PositionedImageView((ImageView) offerFragment.findViewById(R.id.offer_details_animated_reserve_icon));
        mShoppingListButton = (Button) offerFragment.findViewById(R.id.offer_details_shopping_list_icon_button);
        mShoppingListLayoutClippingContainer = (LinearLayout) offerFragment.findViewById(R.id.offer_details_shopping_list_icon_clipping_container);
        txtTimeLeft = (CustomTextView) offerFragment.findViewById(R.id.txtTimeLeft);
        timeRemaining = (CustomTextView) offerFragment.findViewById(R.id.timeRemaining);
        txtScan = (CustomTextView) offerFragment.findViewById(R.id.txtScan);
        reserveUpButtonContainer = (RelativeLayout) offerFragment.findViewById(R.id.buttonPositionBackUp);

        bottomBar = (LinearLayout) offerFragment.findViewById(R.id.relativeLayout2);

        /* Backside of offer */
        txtHowTo = (CustomTextView) offerFragment.findViewById(R.id.txtHowTo);
        txtDetails = (CustomTextView) offerFragment.findViewById(R.id.txtDetails);
        txtTerms = (CustomTextView) offerFragment.findViewById(R.id.txtTerms);
        txtInstructions = (CustomTextView) offerFragment.findViewById(R.id.txtInstructions);
        txtDetailsText = (CustomTextView) offerFragment.findViewById(R.id.txtDetailsText);
        txtLegal = (CustomTextView) offerFragment.findViewById(R.id.txtLegal);
        txtDetailsName = (CustomTextView) offerFragment.findViewById(R.id.txtDetailsName);
        imgBrand = (ImageView) offerFragment.findViewById(R.id.imgBrandLogo);

        notificationView = (NotificationView) offerFragment.findViewById(R.id.notification);

        payoutInfoContainerFront = (RelativeLayout) offerFragment.findViewById(R.id.payoutsContainerFront);
        payoutInfoContainerBack = (RelativeLayout) offerFragment.findViewById(R.id.payoutsContainerBack);

        // The toolbar comes from the host activity, not from this fragment's layout, so the
        // activity must contain R.id.toolbar.
        toolbar = (EvvizoNavBar) this.getActivity().findViewById(R.id.toolbar);
        // fade in and out animations
        fadeIn = AnimationUtils.loadAnimation(this.getActivity(), android.R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(this.getActivity(), android.R.anim.fade_out);
        // slide down and up animations
        slideUp = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_up);
        slideDown = AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_down);

        // Loaded as an AnimatorSet with no target; the shopping-list button is set as its target
        // just before each start.
        shoppingIconAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this.getActivity(), R.animator.reserve_icons_too_shopping_cart);

        /* Set the custom fonts */
        btnReserveDown.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
        btnReserveUp.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
        txtCashBack.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());
        txtSubHeader.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Light());
        txtScan.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
        txtTimeLeft.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
        timeRemaining.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());
        txtDetailsName.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());

        txtHowTo.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
        txtDetails.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
        txtTerms.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
        txtDetailsText.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Light());
        txtInstructions.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Light());
        txtLegal.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Light());

        /* Fetch the offer passed in */
        Bundle args = this.getArguments();
        // The keys match those written by newInstance; a fragment made without arguments fails at
        // this lookup.
        offer = (EvvizoOffer) args.get("offer");
        // Kept alongside the offer; the locations menu built below is given the whole offer rather
        // than this list.
        this.offerLocations = offer.offerDetails.locations;
        fromAutoLaunch = args.getBoolean("fromAutoLaunch");

        // A missing reservation URL, or the literal text "null", hides both reserve buttons, so
        // the offer cannot be reserved from this screen.
        if (this.offer.reservationUrl == null || this.offer.reservationUrl.equals("null")) {
            btnReserveDown.setVisibility(View.GONE);
            btnReserveUp.setVisibility(View.GONE);
        }

        // The detector is fed from imgBackground's touch listener and from onTouch; RotateListener
        // decides what a rotation does.
        rotateDetector = new RotateGestureDetector(this.getActivity(), new RotateListener());

        // Custom toolbar slide setup code
        mMetrics = new DisplayMetrics();
        // Metrics are taken from the default display in pixels, and both the menu layout and the
        // curve in onLayoutChange use them.
        WindowManager wm = (WindowManager) this.getActivity().getBaseContext()
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(mMetrics);

        menuWidth = (int) (mMetrics.widthPixels * 0.75);
        RelativeLayout.LayoutParams imgHeaderParams = (RelativeLayout.LayoutParams) imgBrand
                .getLayoutParams();

        // The brand logo gets 19/50 of the height left below the toolbar, e.g. 1920 px screen and
        // 168 px toolbar give (1752 * 19) / 50 = 665 after integer division; this requires the
        // toolbar's layout height to be a fixed pixel size.
        int imgHeight = ((mMetrics.heightPixels - toolbar.getLayoutParams().height) * 19) / 50;
        imgHeaderParams.height = imgHeight;
        imgBrand.setLayoutParams(imgHeaderParams);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // A left margin of width minus menuWidth pins the menu to the right 75%, e.g. 1080 - 810 =
        // 270 px.
        params.setMargins(mMetrics.widthPixels - menuWidth, 0, 0, 0);
        menuView.setLayoutParams(params);

        // A 10 dp shadow strip placed at the same left margin, so it lines up with the menu's left
        // edge.
        LinearLayout toolbarShadowLeft = new LinearLayout(this.getActivity());
        RelativeLayout.LayoutParams paramsToolbar = new RelativeLayout.LayoutParams(
                DisplayUtils.convertDpToPixel(10), RelativeLayout.LayoutParams.MATCH_PARENT);
        paramsToolbar.setMargins(mMetrics.widthPixels - menuWidth, 0, 0, 0);
        toolbarShadowLeft.setLayoutParams(paramsToolbar);
        toolbarShadowLeft.setBackgroundResource(R.drawable.toolbar_shadow_left);

        this.menu = new OfferDetailsLocationsMenu(this.getActivity(), this.offer);
        // The shadow is added after the menu, so the FrameLayout draws it on top of the menu.
        menuView.addView(this.menu);
        menuView.addView(toolbarShadowLeft);

        /* Hide cashback amount on front unless the offer has exactly one payout */
        if (offer.offerDetails.payouts == null || offer.offerDetails.payouts.size() != 1) {
            txtCashBack.setVisibility(View.GONE);
        }
        /* Set all offer data */
        txtSubHeader.setText(offer.offerDetails.description);
        txtDetailsName.setText(offer.offerDetails.name);
        txtDetailsText.setText(offer.offerDetails.details);
        txtInstructions.setText(offer.offerDetails.instruction);
        txtLegal.setText(offer.offerDetails.legal);
        // Shared by the background image and the brand logo below; the asset-catalog hero image
        // can later replace the logo.
        brandImageURL = offer.offerDetails.detailUrl;

        //Download the brand image for display in the background
        ImageCacheSingleton.getImage(brandImageURL,
                new ImageCacheSingleton.OnCompleteListener() {
                    @Override
                    public void onComplete(Bitmap image) {
                        imgBackground.setImageBitmap(image);
                        imgBrand.setImageBitmap(image);
                    }

                    @Override
                    public void onFailure() {
                        CrashlyticsHelper.log(Log.WARN, LOGTAG,
                                "Unable to download image for offer details: " + brandImageURL);
                    }
                });

        /* Setup time remaining from the reservation expiration */
        if (offer.offerDetails.state.equals("RESERVED")) {
            // An offer that opens already reserved shows the back button container and starts the
            // countdown straight away, with no animation.
            reserveDownButtonContainer.setVisibility(View.GONE);
            reserveUpButtonContainer.setVisibility(View.VISIBLE);
            setTimerAndStart();
        }

        // PENDING hides both button containers, so neither reserve nor shopping actions are
        // offered, and shows the pending image.
        if (offer.offerDetails.state.equals("PENDING")) {
            reserveDownButtonContainer.setVisibility(View.GONE);
            reserveUpButtonContainer.setVisibility(View.GONE);
            imgPending.setVisibility(View.VISIBLE);
        }

        // Payout circles load asynchronously and are added to the views later on the UI thread.
        this.downloadAndDisplay();

        // The view event is posted off the UI thread; it fires each time onCreateView runs,
        // including when a retained instance rebuilds its view.
        ThreadHelper.runOnPooledThread(new Runnable() {
            @Override
            public void run() {
                EvvizoEvent event = new EvvizoEvent(OfferDetails.this.getString(R.string.evvizo_event_label_viewOfferDetailAction),
                        new HashMap<String, String>());
                EvvizoAPICommunicator.getInstance().postEventToURL(event, OfferDetails.this.offer.offerDetailViewEventUrl, null);
            }
        });

        // The fade durations override the ones from the platform animation resources.
        fadeIn.setDuration(this.offerDetailsFadeInMs);
        fadeOut.setDuration(this.offerDetailsFadeOutMs);

        /*
         * Set the y position to be the same as reserve button down before it changes over.
         */
        mAnimatedReserveIcon.setY(btnReserveDown.getY());

        // Clicks on the clipping container are forwarded so that the larger area behaves like the
        // button itself.
        mShoppingListLayoutClippingContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShoppingListButton.performClick();
            }
        });
        // Opens the shopping list with false; the reserved-state path in btnReserveUp passes true
        // instead.
        mShoppingListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EvvizoMainActivity) getActivity()).getToShoppingList(false);
            }
        });

        // Every touch on the background image goes to the rotate detector; returning true consumes
        // each event so the detector sees the whole gesture.
        imgBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                rotateDetector.onTouchEvent(motionEvent);
                return true;
            }
        });

        // Reserving calls the server first and animates only on success. If the server reports
        // that a reservation already exists, the offer is fetched again to get its expiration and
        // the reserved state is shown without the icon flight; any other error is shown with
        // displayError. onFinish marks the offer dirty so isOutdated reports true.
        btnReserveDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                EvvizoAPICommunicator.getInstance().reserveOffer(offer.reservationUrl, new WebCallback<String>() {
                    @Override
                    public void onSuccess(String expiration) {
                        offer.reservationExpiration = expiration;
                        if (offer.reservationExpiration != null) {
                            offer.offerDetails.state = "RESERVED";

                            // The flight starts at the horizontal center of the bottom bar, using
                            // the bar's on-screen X and its Y within its parent.
                            final int[] bottomBarScreenCoords = new int[]{0, 0};
                            bottomBar.getLocationOnScreen(bottomBarScreenCoords);
                            final Point bottomCenter = new Point(bottomBarScreenCoords[0] + (bottomBar.getWidth() / 2), (int) bottomBar.getY());
                            mAnimatedReserveIcon.setX(bottomCenter.x);
                            mAnimatedReserveIcon.setY(bottomCenter.y);
                            mReserveIconObjectAnimator = ObjectAnimator.ofObject(mAnimatedReserveIcon, "position", mEvaluator, bottomCenter, mEvaluator.getEnd());
                            mReserveIconObjectAnimator.setDuration(reserveOfferAnimationMs);
                            mReserveIconObjectAnimator.setInterpolator(new GravityInterpolator());
                            mReserveIconObjectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    // Invalidating on every frame makes the icon redraw at each
                                    // new position.
                                    mAnimatedReserveIcon.invalidate();
                                }
                            });
                            mReserveIconObjectAnimator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // Snaps the icon to the end point and hides it, then hands
                                    // over to the shopping-list button animation.
                                    mAnimatedReserveIcon.setPosition(mEvaluator.getEnd());
                                    mAnimatedReserveIcon.getImageView().setVisibility(View.GONE);
                                    shoppingIconAnimator.setTarget(mShoppingListButton);
                                    // Clearing old listeners first keeps an earlier reservation's
                                    // listener from calling setTimerAndStart a second time.
                                    shoppingIconAnimator.removeAllListeners();
                                    shoppingIconAnimator.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // The countdown begins only after the whole icon
                                            // sequence has finished.
                                            setTimerAndStart();
                                        }
                                    });
                                    shoppingIconAnimator.start();
                                }
                            });
                        }

                        if (offer.reservationExpiration == null) {
                            return;
                        }

                        // Replaces slideUp with a fresh animation that moves the front bar up 85
                        // dp, the same distance the cancel slide moves it back down.
                        slideUp = new TranslateAnimation(0, 0, 0,
                                -DisplayUtils.convertDpToPixel(85));
                        slideUp.setDuration(reserveOfferSlideUpMs);
                        slideUp.setAnimationListener(new AnimationAdapter() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // The button is disabled for the length of the slide, so it cannot
                                // be tapped again mid-animation.
                                btnReserveDown.setEnabled(false);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                reserveUpButtonContainer.setVisibility(View.VISIBLE);
                                reserveDownButtonContainer.setVisibility(View.GONE);
                                btnReserveDown.setEnabled(true);
                                // The icon is shown and its flight begins only once the bar has
                                // finished sliding up and the containers have been swapped.
                                mAnimatedReserveIcon.setVisibility();
                                mReserveIconObjectAnimator.start();
                            }
                        });

                        // The overlay is made visible after the fade starts and stays visible
                        // until a cancel fades it out.
                        reserveDownWhite.startAnimation(fadeIn);
                        reserveDownWhite.setVisibility(View.VISIBLE);
                        reserveDownButtonContainer.startAnimation(slideUp);
                    }

                    @Override
                    public void onFailure(FutureWebResult.ErrorReason reason, String errorBody) {
                        try {
                            final JSONObject errorBodyObj = new JSONObject(errorBody);
                            final String errorCode = errorBodyObj.getString("errorCode");
                            if (errorCode.equals("OFFER_RESERVATION_ALREADY_EXISTS")) {
                                // The server already holds a reservation, so the offer is fetched
                                // again from reservationUrl with the current location future to
                                // learn its real expiration.
                                final Future<Location> locationFuture = OfferDetails.this.mLocationProvider.getLocation();
                                WebAPICommunicator.getInstance().getOfferWithURL(offer.reservationUrl, locationFuture, new WebCallback<EvvizoOffer>() {
                                    @Override
                                    public void onSuccess(EvvizoOffer result) {
                                        offer.reservationExpiration = result.reservationExpiration;
                                        if (offer.reservationExpiration != null) {
                                            // The same slide-up as the normal path, except the
                                            // timer starts as soon as the slide ends, with no icon
                                            // flight.
                                            offer.offerDetails.state = "RESERVED";

                                            slideUp = new TranslateAnimation(0, 0, 0, -DisplayUtils.convertDpToPixel(85));
                                            slideUp.setDuration(reserveOfferSlideUpMs);
                                            slideUp.setAnimationListener(new AnimationAdapter() {
                                                @Override
                                                public void onAnimationStart(Animation animation) {
                                                    btnReserveDown.setEnabled(false);
                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation) {
                                                    reserveUpButtonContainer.setVisibility(View.VISIBLE);
                                                    reserveDownButtonContainer.setVisibility(View.GONE);
                                                    btnReserveDown.setEnabled(true);
                                                    setTimerAndStart();
                                                }
                                            });

                                            reserveDownWhite.startAnimation(fadeIn);
                                            reserveDownWhite.setVisibility(View.VISIBLE);
                                            reserveDownButtonContainer.startAnimation(slideUp);
                                        }
                                    }

                                    @Override
                                    public void onFailure(FutureWebResult.ErrorReason reason, String errorBody) {
                                        // A failure of the refetch reports its own reason, not the
                                        // reason of the original reserve call.
                                        OfferDetails.this.displayError(Arrays.asList(new FutureWebResult.ErrorReason[]{reason}));
                                    }
                                });
                            } else {
                                // Any other error code is logged and then shown to the user with
                                // the original failure reason.
                                CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Encountered error while trying to reserve offer: " + errorBodyObj.getString("errorCode"));
                                OfferDetails.this.displayError(Arrays.asList(new FutureWebResult.ErrorReason[]{reason}));
                            }
                        } catch (JSONException e) {
                            // Reached when the error body is not JSON or has no errorCode; the
                            // user still sees the failure reason.
                            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "An error occured while showing an error (where does this end?)", e);
                            OfferDetails.this.displayError(Arrays.asList(new FutureWebResult.ErrorReason[]{reason}));
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Marking the offer dirty makes isOutdated() return true.
                        offer.markDirty();
                    }
                });
            }
        });

        btnReserveUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When reserved, this button moves the user on; in any other state it slides the
                // front bar back into view.
                if (offer.offerDetails.state.equals("RESERVED")) {
                    List<EvvizoOffer> offers = new ArrayList<>();
                    offers.add(offer);

                    // A normal launch opens the shopping list; an auto-launch closes this screen
                    // and then opens the receipt scanner, or shows an error when the device has no
                    // back camera.
                    if (!fromAutoLaunch)
                        ((EvvizoMainActivity) getActivity()).getToShoppingList(true);
                    else {
                        ((EvvizoMainActivity) getActivity()).onBackPressed();
                        if (CameraUtil.hasBackFacingCamera()) {
                            startActivityForResult(ReceiptScan.newIntent(getActivity()), 0);
                        } else {
                            CameraUtil.showNoBackCameraError(getActivity());
                        }
                    }
                } else {
                    // Mirrors the reserve slide-up: the back container moves down 85 dp, then the
                    // front container returns and the overlay fades out.
                    slideDown = new TranslateAnimation(0, 0, 0, DisplayUtils.convertDpToPixel(85));
                    slideDown.setDuration(reserveOfferSlideDownMs);
                    slideDown.setAnimationListener(new AnimationAdapter() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            btnReserveUp.setEnabled(false);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            reserveUpButtonContainer.setVisibility(View.GONE);
                            reserveDownButtonContainer.setVisibility(View.VISIBLE);
                            reserveDownWhite.startAnimation(fadeOut);
                            reserveDownWhite.setVisibility(View.GONE);
                            btnReserveUp.setEnabled(true);
                        }
                    });

                    reserveUpButtonContainer.startAnimation(slideDown);
                }
            }
        });

        // Both the info button and the area beside it open the details face.
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipInfoOpen();
            }
        });

        btnInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipInfoOpen();
            }
        });

        // Each layout change rebuilds the curve for the icon flight, so it follows the current
        // positions of the bar and the button.
        offerFragment.addOnLayoutChangeListener(this);

        // If the offer's asset catalog has a hero image it replaces the brand logo on the back
        // face; any failure keeps the image from detailUrl.
        WebAPICommunicator.getInstance().resolveAssetCatalogReference(
                offer.offerDetails.getAssetCatalogReference(), OfferAssetCatalog.class, new WebCallback<OfferAssetCatalog>() {

                    @Override
                    public void onSuccess(OfferAssetCatalog result) {
                        final ImageAssetVariant heroBrandImage = result.getOfferDetailHero();
                        if (heroBrandImage != null) {
                            heroBrandImage.getBitmap(new ImageCacheSingleton.OnCompleteListener() {

                                @Override
                                public void onFailure() {
                                }

                                @Override
                                public void onComplete(Bitmap image) {
                                    imgBrand.setImageBitmap(image);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(FutureWebResult.ErrorReason reason, String errorBody) {
                    }
                });

        // Counted down only after every view and listener above is in place.
        mSetupLock.countDown();
        return offerFragment;
    }

    /**
     * Flips to the details face and sets the toolbar to a back button, the "Offer Details" title
     * and a "Done" button. It then installs a toolbar click handler that flips back through
     * flipInfoClosed.
     */
    public final void flipInfoOpen() {
        this.flip(AnimationFactory.FlipDirection.LEFT_RIGHT);
        this.toolbar.reset();
        this.toolbar.showBackButton();
        this.toolbar.setTitle("Offer Details");
        this.toolbar.setRightTextButton("Done");
        this.toolbar.setOnClickListener(
                4,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        OfferDetails.this.flipInfoClosed();
                    }
                }
        );
    }

    /**
     * Flips back to the offer face and restores the offer toolbar with the brand title and the
     * locations button.
     */
    public final void flipInfoClosed() {
        this.flip(AnimationFactory.FlipDirection.RIGHT_LEFT);
        this.showOfferToolbar();
    }

    /**
     * Disables the info controls and the toolbar, closes an open locations list, and then plays a
     * two-part rotation: the current face turns away over 500 ms while scaling down, and the next
     * face turns in over the following 500 ms while scaling up, about 1000 ms in total. The
     * controls are re-enabled when the second part ends, and dir only changes the direction of
     * rotation.
     */
    private void flip(AnimationFactory.FlipDirection dir) {
        this.btnInfo.setEnabled(false);
        this.btnInfoView.setEnabled(false);
        this.toolbar.setEnabled(false);
        if (isLocationsListExpanded) {
            this.toggleLocationsList();
        }

        // The pivot is the flipper's center; before the first layout both sizes are 0.
        final float centerX = offerFlipper.getWidth() / 2.0f;
        final float centerY = offerFlipper.getHeight() / 2.0f;

        Animation outFlip = new FlipAnimation(
                AnimationFactory.FlipDirection.getStartDegreeForFirstView(),
                dir.getEndDegreeForFirstView(),
                centerX,
                centerY,
                FlipAnimation.ScaleUpDownEnum.SCALE_DOWN);

        outFlip.setDuration(500);

        Animation inFlip = new FlipAnimation(
                dir.getStartDegreeForSecondView(),
                AnimationFactory.FlipDirection.getEndDegreeForSecondView(),
                centerX,
                centerY,
                FlipAnimation.ScaleUpDownEnum.SCALE_UP);

        inFlip.setDuration(500);
        inFlip.setStartOffset(500);
        inFlip.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                OfferDetails.this.btnInfo.setEnabled(true);
                OfferDetails.this.btnInfoView.setEnabled(true);
                OfferDetails.this.toolbar.setEnabled(true);
            }
        });

        offerFlipper.setOutAnimation(outFlip);
        offerFlipper.setInAnimation(inFlip);
        // showNext advances the flipper one child, so opening and closing each move it once.
        offerFlipper.showNext();
    }

    /**
     * Animator.cancel also delivers onAnimationEnd, so cancelling the icon flight runs its end
     * listener, which starts shoppingIconAnimator; the second check then cancels that as well, and
     * its end listener still calls setTimerAndStart. Keeping these two checks in this order
     * therefore leaves the timer started rather than the sequence half finished.
     */
    @Override
    public final void onStop() {
        super.onStop();
        if (mReserveIconObjectAnimator != null && mReserveIconObjectAnimator.isRunning()) {
            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Reserve animation is running");
            mReserveIconObjectAnimator.cancel();
        }
        if (shoppingIconAnimator != null && shoppingIconAnimator.isRunning()) {
            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Shoplist icon animation is running");
            shoppingIconAnimator.cancel();
        }
    }

    /**
     * The timer writes to txtTimeLeft, which belongs to the view being destroyed; a retained
     * instance starts a new timer when onCreateView runs again for a reserved offer.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    /**
     * Holder object for the data we'll need to display the payout circle.
     */
    final class PayoutCircleDisplayData {
        /**
         * These fields are filled on pooled threads and read on the UI thread after the latch; a
         * circle is drawn only when all three are non-null.
         */
        Bitmap earnIcon;
        Money payout;
        String typeText;

        /**
         * Private, but the enclosing fragment can still create instances because the class is
         * nested.
         */
        private PayoutCircleDisplayData() {
            // Prevent external instantiation
        }
    }

    /**
     * One latch count per payout: each catalog callback counts down once, on failure or after its
     * icon bitmap has loaded. A waiting thread blocks for up to 2 minutes and then builds the
     * circles on the UI thread. With no payouts the count is 0 and nothing is added; if a callback
     * never fires, the wait times out and only the entries that have completed are drawn.
     */
    private void downloadAndDisplay() {
        /*
         * Collect each payout together with the data from its money asset catalog,
         * so that there is one place to read from below.
         */
        final List<PayoutCircleDisplayData> payoutDataList = new ArrayList<>();
        final CountDownLatch countDownLatch = new CountDownLatch(offer.getPayouts().size());

        for (final Money payout : offer.getPayouts()) {
            // Entries are added in payout order before any load starts, so the circles follow the
            // order of getPayouts whatever order the loads finish in.
            final PayoutCircleDisplayData payoutData = new PayoutCircleDisplayData();
            payoutData.payout = payout;
            payoutDataList.add(payoutData);

            final WebCallback<MoneyAssetCatalog> webCallback = new WebCallback<MoneyAssetCatalog>() {
                @Override
                public void onSuccess(final MoneyAssetCatalog result) {
                    // Only the single-payout case writes the cash-back line, formatting the payout
                    // amount and the catalog's display text with offer_cashback_amount.
                    if (payoutData == payoutDataList.get(0) && offer.getPayouts().size() == 1) {
                        SimpleMoney money = new SimpleMoney(payoutData.payout.getAmount());
                        String cashBackText = String.format(safeGetString(R.string.offer_cashback_amount),
                                money.getDisplayableAmount(), result.getOfferDisplayText());
                        txtCashBack.setText(cashBackText);
                    }

                    ThreadHelper.runOnPooledThread(new Runnable() {
                        @Override
                        public void run() {
                            // The bitmap fetch runs on a pooled thread; the fields are set before
                            // countDown, and CountDownLatch guarantees the waiting thread sees
                            // them after await returns.
                            payoutData.earnIcon = result.getEarnIconBackground().getBitmap();
                            payoutData.typeText = result.getTypeText();
                            countDownLatch.countDown();
                        }
                    });
                }

                @Override
                public void onFailure(final FutureWebResult.ErrorReason reason, final String errorBody) {
                    // Failures still count down so the waiting thread is not held for the full
                    // timeout; the entry keeps a null icon and is skipped when drawing.
                    countDownLatch.countDown();
                }
            };

            // Kick off each async callback from the pooled thread so that they can all run concurrently.
            ThreadHelper.runOnPooledThread(new Runnable() {
                @Override
                public void run() {
                    WebAPICommunicator.getInstance()
                            .resolveAssetCatalogReference(
                                    payout.getAssetCatalogReference(),
                                    MoneyAssetCatalog.class,
                                    webCallback);
                }
            });
        }

        // Kick off a thread for waiting on the above callback threads to complete.
        ThreadHelper.runOnPooledThread(new Runnable() {
            @Override
            public void run() {
                // Wait until all of the above threads have finished
                try {
                    // Returns as soon as every payout has reported, or after 2 minutes; drawing
                    // goes ahead in both cases, because the timeout result is not checked.
                    countDownLatch.await(2, TimeUnit.MINUTES);
                } catch (final InterruptedException e) {
                    CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Interrupted while waiting for payout circles to load.");
                }

                // The views can only be changed on the UI thread.
                ThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Make sure the activity for this fragment is still in good standing
                        if (getActivity() == null) {
                            // If the user left the screen this becomes the equivalent of a cancellation
                            return;
                        }

                        // The same data list is drawn twice, creating separate views for the front
                        // and back containers.
                        for (final RelativeLayout payoutInfoContainer
                                : Arrays.asList(payoutInfoContainerFront, payoutInfoContainerBack)) {

                            PayoutCircleView prevPayoutInfo = null;
                            // The ids restart for each container, e.g. three payouts give 100, 101
                            // and 102 in both; they are only used for the BELOW rules inside one
                            // container.
                            int idToUse = 100; // the first payout gets the id 100
                            for (final PayoutCircleDisplayData displayData : payoutDataList) {
                                if (displayData.earnIcon != null
                                        && displayData.payout != null
                                        && displayData.typeText != null) {

                                    final PayoutCircleView payoutInfo = new PayoutCircleView(getActivity());
                                    payoutInfo.setId(idToUse++);
                                    payoutInfo.setData(displayData.earnIcon, displayData.payout, displayData.typeText);

                                    // Inserting at index 0 makes each later circle draw behind the
                                    // earlier ones, so the earlier circle sits on top where they
                                    // overlap.
                                    payoutInfoContainer.addView(payoutInfo, 0);
                                    if (prevPayoutInfo != null) {
                                        // addView without parameters gives the child default
                                        // RelativeLayout params, which makes this cast valid.
                                        RelativeLayout.LayoutParams layoutParams =
                                                (RelativeLayout.LayoutParams) payoutInfo.getLayoutParams();
                                        layoutParams.addRule(RelativeLayout.BELOW, prevPayoutInfo.getId());
                                        // The -10 dp top margin pulls each circle up so it
                                        // overlaps the one above.
                                        layoutParams.topMargin = DisplayUtils.convertDpToPixel(-10);
                                        payoutInfo.setLayoutParams(layoutParams);
                                    }

                                    prevPayoutInfo = payoutInfo;
                                }
                            }
                        }
                    }
                });
            }
        });

    }

    /*===================================================================================================================================================
    * Utility Functions
    * ================================================================================================================================================ */
    final void setTimerAndStart() {
        // Parses the expiration as a UTC timestamp in the pattern "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        // and starts a one-second countdown to it. If parsing fails, the failure is logged and no
        // timer starts, so txtTimeLeft keeps its previous text.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // 'Z' is only a literal in the pattern, so UTC has to be set explicitly or the time would
        // be read in the device's zone.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date actualExpirationDay = null;
        try {
            actualExpirationDay = simpleDateFormat.parse(offer.reservationExpiration);
        } catch (ParseException e) {
            CrashlyticsHelper.log(Log.WARN, LOGTAG, "Reservation expiration could not be parsed.", e);
        }

        if (actualExpirationDay != null) {
            long offerExpireTime = actualExpirationDay.getTime();
            // This is negative for a reservation that has already expired, in which case the
            // CountDownTimer finishes at once and shows the expired message.
            final long timeRemainingVal = offerExpireTime - System.currentTimeMillis();
            // The new timer is stored in the field so that onDestroyView, onDestroy and onTick can
            // cancel it.
            this.timer = new CountDownTimer(timeRemainingVal, 1000) {

                //Reuse the stringbuilder to prevent clutter
                StringBuilder time = new StringBuilder();

                @Override
                public void onTick(long millisUntilFinished) {
                    // Ticks update the text only while the offer is RESERVED; after a cancel sets
                    // UNRESERVED, the next tick stops the timer so the cancelled message stays.
                    if (offer.offerDetails.state.equals("RESERVED")) {
                        time.setLength(0);
                        //  Days and hours if > 24 hours
                        if (millisUntilFinished > (86400 * 1000)) {
                            // More than a day shows days and hours, e.g. 90,061,000 ms gives 1 day
                            // and 3,661,000 ms left, or "1d 1h".
                            long days = millisUntilFinished / (86400 * 1000);
                            long hours = (millisUntilFinished % (86400 * 1000)) / (3600 * 1000);
                            time.append(days).append("d ").append(hours).append("h");
                        }
                        //  Hours and minutes if > 1 hour
                        else if(millisUntilFinished > (3600 * 1000)) {
                            // More than an hour shows hours and minutes, e.g. 5,400,000 ms gives
                            // "1h 30m".
                            long hours = millisUntilFinished / (3600 * 1000);
                            long minutes = (millisUntilFinished % (3600 * 1000)) / (60 * 1000) ;
                            time.append(hours).append("h ").append(minutes).append("m");
                        }
                        //  Minutes and seconds if > 1 minute
                        else if (millisUntilFinished > (60 * 1000)) {
                            // More than a minute shows minutes and seconds, e.g. 125,000 ms gives
                            // "2m 5s".
                            long minutes = millisUntilFinished / (60 * 1000);
                            long seconds = (millisUntilFinished % (60 * 1000)) / 1000;
                            time.append(minutes).append("m ").append(seconds).append("s");
                        }
                        //  Just seconds if < 1 minute
                        else {
                            // The comparisons use >, so exactly 60,000 ms lands here and shows
                            // "60s".
                            long seconds = millisUntilFinished / 1000;
                            time.append(seconds).append("s");
                        }
                        txtTimeLeft.setText(time.toString());
                    } else {
                        // timer is the field, which holds the countdown most recently started by
                        // setTimerAndStart.
                        timer.cancel();
                    }
                }

                @Override
                public void onFinish() {
                    // The resource is looked up through the fragment, so the fragment still has to
                    // be attached when the countdown finishes.
                    txtTimeLeft.setText(OfferDetails.this.getResources().getString(R.string.offer_detail_expiration_message_expired));
                }
            }.start();
        }
    }

/*===================================================================================================================================================
* OnTouchListener
* ================================================================================================================================================ */

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        //Gesture detection

        rotateDetector.onTouchEvent(motionEvent);

        // Consumes every event passed to it so the rotate detector receives complete gestures.
        return true;
    }

    /*===================================================================================================================================================
    * Locations list
    * ================================================================================================================================================ */
    public final void toggleLocationsList() {
        // The log line reads the flag before it changes, so it shows the old and new states.
        CrashlyticsHelper.log(Log.DEBUG, LOGTAG,
                "Toggling isLocationsListExpanded from " + this.isLocationsListExpanded +
                        " to " + !this.isLocationsListExpanded);

        // Closing runs the value from 1 to 0, so the content moves from -menuWidth back to 0, e.g.
        // at 0.5 with 810 px the content sits at -405 px.
        if (this.isLocationsListExpanded) {
            this.isLocationsListExpanded = false;
            ValueAnimator slideAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
            slideAnimator.setDuration(locationListSlideMs);
            slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Move the content view by a fraction of the menu width (decreasing as we go)
                    float val = (Float) valueAnimator.getAnimatedValue();
                    contentView.setTranslationX(-val * menuWidth);
                }
            });
            slideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The menu is hidden only once the content has covered it again, and INVISIBLE
                    // keeps its layout in place.
                    menuView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // The animator is not started in this method; it is handed to the menu together with
            // the new state.
            this.menu.animateFoldWith(this.isLocationsListExpanded, slideAnimator);
        } else {

            // The menu is made visible before the slide so it shows as the content moves left.
            this.isLocationsListExpanded = true;
            menuView.setVisibility(View.VISIBLE);

            ValueAnimator slideAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            slideAnimator.setDuration(locationListSlideMs);
            slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Move the content view by a fraction of the menu width (increasing as we go)
                    float val = (Float) valueAnimator.getAnimatedValue();
                    // At the end the content sits a full menuWidth to the left, uncovering the
                    // right 75% where the menu is laid out.
                    contentView.setTranslationX(-val * menuWidth);
                }
            });
            this.menu.animateFoldWith(this.isLocationsListExpanded, slideAnimator);
        }
    }

    /**
     * Cancels the reservation when a rotation passes 180 degrees in either direction, the offer is
     * RESERVED and the environment id is not 1. On success the front bar slides back, the state
     * becomes UNRESERVED and the cancelled message replaces the countdown. onFinish marks the
     * offer dirty and expires the session's wallet data. onRotate returns true whether or not it
     * cancels.
     */
    private final class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
        @Override
        public final boolean onRotate(RotateGestureDetector detector) {
            // The rotation delta is compared both ways, so a turn past 180 degrees clockwise or
            // anticlockwise qualifies.
            if ((detector.getRotationDegreesDelta() < -180.00f ||
                    detector.getRotationDegreesDelta() > 180.00f)
                    && offer.offerDetails.state.equals("RESERVED")
                    && EnvironmentManager.getInstance().getEnvironment().getId() != 1) {
                EvvizoAPICommunicator.getInstance().cancelOffer(offer.reservationUrl, new WebCallback<Void>() {
                    @Override
                    public void onSuccess(Void message) {
                        slideDown = new TranslateAnimation(0, 0, 0, DisplayUtils.convertDpToPixel(85));
                        slideDown.setDuration(reserveOfferSlideDownMs);
                        slideDown.setAnimationListener(new AnimationAdapter() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                btnReserveUp.setEnabled(false);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                reserveUpButtonContainer.setVisibility(View.GONE);
                                reserveDownButtonContainer.setVisibility(View.VISIBLE);
                                reserveDownWhite.startAnimation(fadeOut);
                                reserveDownWhite.setVisibility(View.GONE);
                                btnReserveUp.setEnabled(true);
                            }
                        });

                        // The slide starts before the state changes, but both happen in the same
                        // callback, so the next timer tick already sees UNRESERVED.
                        reserveUpButtonContainer.startAnimation(slideDown);

                        offer.offerDetails.state = "UNRESERVED";
                        // This message stays because the timer stops itself on its next tick once
                        // the state is no longer RESERVED.
                        txtTimeLeft.setText(OfferDetails.this.getResources().getString(R.string.offer_detail_expiration_message_cancelled));
                    }

                    @Override
                    public void onFailure(FutureWebResult.ErrorReason reason, String errorBody) {
                        OfferDetails.this.displayError(Arrays.asList(new FutureWebResult.ErrorReason[]{reason}));
                    }

                    @Override
                    public void onFinish() {
                        offer.markDirty();
                        // Besides marking the offer dirty, a cancel also expires the session's
                        // wallet data.
                        SessionDataManager.getInstance().expireWalletData();
                    }
                });
            }

            return true;
        }

        private RotateListener() {
        }

        RotateListener(byte x0) {
            this();
        }
    }

    /**
     * Rebuilds the curve for the icon flight after each layout. It starts at the bottom bar's
     * center, passes a middle point at the screen's horizontal center 500 px above the top, e.g.
     * (540, -500) on a 1080 px screen, and ends at the shopping-list button's X at the bar's Y.
     */
    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // These on-screen coordinates of the shopping-list button are filled in, but the end point
        // below uses the button's X within its parent.
        final int[] mShoppingListButtonOnScreenCoords = new int[]{0, 0};
        mShoppingListButton.getLocationOnScreen(mShoppingListButtonOnScreenCoords);

        final int[] bottomBarOnScreenCoords = new int[]{0, 0};
        bottomBar.getLocationOnScreen(bottomBarOnScreenCoords);
        final Point bottomCenter = new Point(bottomBarOnScreenCoords[0] + (bottomBar.getWidth() / 2), (int) bottomBar.getY());
        final Point topCenter = new Point(mMetrics.widthPixels / 2, -500);
        final Point shoppingButtonPosition = new Point((int) mShoppingListButton.getX(), (int) bottomBar.getY());
        mEvaluator = new BezierPositionEvaluator(bottomCenter, topCenter, shoppingButtonPosition);
    }

    /*===================================================================================================================================================
    * LocationAwareFragment implementation
    * ================================================================================================================================================ */
    @Override
    public final boolean isOutdated() {
        // True once a reserve or cancel callback has called markDirty on the offer; false before
        // an offer has been read.
        return (this.offer != null && this.offer.isDirty());
    }

    @Override
    public final void setUpActionBarForFragment(ActionBarActivity parent, EvvizoNavBar toolbar) {
        // Both parameters are ignored; the toolbar found in onCreateView is configured instead.
        this.showOfferToolbar();
    }

    /**
     * Resets the shared toolbar, then sets the back button, the brand as title and the location
     * icon, with a click handler that toggles the locations list.
     */
    private void showOfferToolbar() {
        this.toolbar.reset();
        this.toolbar.showBackButton();
        this.toolbar.setTitle(this.offer.offerDetails.getBrand());
        this.toolbar.setRightButtonImage(R.drawable.location_icon);
        this.toolbar.setOnClickListener(
                3,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        OfferDetails.this.toggleLocationsList();
                    }
                }
        );
    }

    /*===================================================================================================================================================
    * OnDestroy
    * ================================================================================================================================================ */
    @Override
    public final void onDestroy() {
        // The timer is cancelled here as well as in onDestroyView, so it cannot outlive the
        // retained fragment.
        super.onDestroy();
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    /**
     * Only FROM_SHORTCODE sets the auto-launch flag; every other member goes through the
     * no-argument constructor, which passes false.
     */
    public enum OfferDetailsSource {
        FROM_CHANNEL,
        FROM_DIGIMARC,
        FROM_SHOPPING_CART,
        FROM_SHORTCODE(true),
        FROM_ENCORE;

        private boolean fromAutoLaunch;

        OfferDetailsSource() {
            this(false);
        }

        /**
         * The value passed as fromShortcodeUrl is stored as the auto-launch flag.
         */
        OfferDetailsSource(boolean fromShortcodeUrl) {
            this.fromAutoLaunch = fromShortcodeUrl;
        }

        public final boolean isFromAutoLaunch() {
            return fromAutoLaunch;
        }
    }

    /**
     * Writes the two argument keys that onCreateView reads, "offer" as a Serializable and
     * "fromAutoLaunch"; only the source's flag is kept, not the source itself.
     */
    public static OfferDetails newInstance(EvvizoOffer offer, OfferDetailsSource source) {
        OfferDetails fragment = new OfferDetails();
        Bundle b = new Bundle();
        b.putSerializable("offer", offer);
        b.putBoolean("fromAutoLaunch", source.isFromAutoLaunch());
        fragment.setArguments(b);
        return fragment;
    }
}
