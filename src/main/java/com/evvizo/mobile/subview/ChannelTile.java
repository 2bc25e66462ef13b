/*
 * Shows one tile of a channel: its label, summed payout, bitmap, and a corner image marking
 * whether a tap opens a channel, an engagement or an offer. updateData fills the views and
 * installs a tap handler matching the data type. Every handler proceeds only while the given
 * MultipleTapPreventer is unlocked, then locks it. fadeIn coordinates tile appearance through
 * AnimationSynchronizer. A background task waits on its latch until countDown is called or 20
 * seconds pass, and a UI task then fades the tile in at its own delay, measured from the countDown
 * time.
 */
package com.evvizo.mobile.subview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.design.R;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.model.Money;
import com.evvizo.jingitcore.model.SimpleMoney;
import com.evvizo.jingitcore.model.engagement.EvvizoChannel;
import com.evvizo.jingitcore.model.engagement.EvvizoEngagement;
import com.evvizo.jingitcore.model.engagement.EvvizoOffer;
import com.evvizo.jingitcore.model.engagement.PayableExperience;
import com.evvizo.jingitcore.model.engagement.VisualTileData;
import com.evvizo.mobile.FontLoaderSingleton;
import com.evvizo.mobile.activity.Channel;
import com.evvizo.mobile.activity.Engagement;
import com.evvizo.mobile.activity.EvvizoMainActivity;
import com.evvizo.mobile.activity.MultipleTapPreventer;
import com.evvizo.mobile.activity.OfferDetails;
import com.evvizo.mobile.view.AutoResizeTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * View class for the display of a single channel tile
 */
public class ChannelTile extends RelativeLayout {

    private static final String LOGTAG = ChannelTile.class.getSimpleName();
    private ImageView image;
    /**
     * Kept so that a repeated fadeIn cancels the running fade before starting a new one.
     */
    private ValueAnimator animation = null;
    private ImageView pageCurl;
    private AutoResizeTextView title;
    private TextView payout;
    private RelativeLayout clickTarget;
    private Context parentContext;
    /**
     * Serves as both the monitor and the lock flag in every click handler; giving one instance to
     * several tiles lets a single tap shut out the others.
     */
    private MultipleTapPreventer extraClickListener;
    /**
     * A one-shot gate for tiles fading in together. The latch opens on the first countDown, and
     * startTime is the zero point for each tile's start delay.
     */
    public static final class AnimationSynchronizer {
        private CountDownLatch latch = new CountDownLatch(1);
        private long startTime;

        /**
         * Stays true until countDown has been called once; the latch can never close again after
         * that.
         */
        public final boolean needsToWait() {
            return latch.getCount() > 0;
        }

        /**
         * Blocks for up to 20 seconds, then returns on timeout or interrupt as well. With
         * startTime still 0, the elapsed time equals uptime, so tiles show at once.
         */
        public final void await() {
            try {
                latch.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                CrashlyticsHelper.log(Log.WARN, LOGTAG, "Interrupted while waiting for tiles to load.  The tiles will be displayed early.", e);
            }
        }

        /**
         * With requestFade false, startTime is 0, so the elapsed time becomes the whole uptime and
         * every tile jumps to full alpha. With true, the current moment is stamped so tiles
         * stagger from it. Every call overwrites startTime.
         */
        public final void countDown(final boolean requestFade) {
            if (requestFade) {
                startTime = SystemClock.elapsedRealtime();
            } else {
                startTime = 0;
            }
            latch.countDown();
        }

        /**
         * Before any countDown, startTime is 0, so this returns the time since boot.
         */
        public final long getElapsedTime() {
            return SystemClock.elapsedRealtime() - startTime;
        }
    }

    public ChannelTile(final Context context, MultipleTapPreventer preventer) {
        super(context);
        parentContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(2130968606, this);

        title = (AutoResizeTextView) findViewById(R.id.title);
        payout = (TextView) findViewById(2131624074);
        image = (ImageView) findViewById(2131624073);
        pageCurl = (ImageView) findViewById(2131624076);
        clickTarget = (RelativeLayout) findViewById(2131624072);
        payout.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
        title.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());

        title.setMinTextSize();
        extraClickListener = preventer;
    }

    /**
     * Null data shows a placeholder title and clears the payout, image and tap handler, but leaves
     * the corner image and tag as an earlier call set them.
     */
    public final void updateData(final Bitmap bmp, final VisualTileData data, final PayableExperience aPayable) {
        if (data == null) {
            title.setText(getResources().getString(2131230798));
            this.payout.setText("");
            image.setImageBitmap(null);
            clickTarget.setOnClickListener(null);
        } else {
            title.setText(data.getTileLabel());
            if (aPayable != null && aPayable.getPayouts() != null) {
                // a payable might have several payouts
                // only the payouts sharing the first payout's currency are summed together
                if (aPayable.getPayouts().size() > 0) {

                    List<Money> sameCurrencyPayouts = new ArrayList();
                    Money firstPayout = null;

                    // The first payout always matches itself, so at least one payout is summed.
                    // For example, with USD 1, EUR 2 and USD 3, the total is USD 4 and EUR 2 is
                    // dropped.
                    for (Money payout : aPayable.getPayouts()) {
                        if (firstPayout == null) {
                            firstPayout = payout;
                        }

                        if (firstPayout.getCurrency().equals(payout.getCurrency())) {
                            sameCurrencyPayouts.add(payout);
                        }

                    }

                    // now sum the payouts together
                    SimpleMoney payoutTotal = SimpleMoney.getTotal(sameCurrencyPayouts);
                    this.payout.setText(payoutTotal.getDisplayableAmount());
                } else {
                    this.payout.setText("");
                }
            } else {
                // Only a null payable or a null payout list reaches here; an empty list is cleared
                // above without logging.
                String reason = (aPayable == null) ? "aPayable is null" : "payout is null";
                CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Setting payout for channel tile with name: " + title.getText() + " to empty, because: " + reason);
                this.payout.setText("");
            }
            image.setImageBitmap(bmp);

            if (data instanceof EvvizoChannel) {
                clickTarget.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View v) {
                        // Holding the preventer's monitor makes the isLocked check and lockDown
                        // one step, so two quick taps cannot both get through.
                        synchronized (extraClickListener) {
                            if (!extraClickListener.isLocked()) {
                                extraClickListener.lockDown();
                                // The casts assume the tile lives in a EvvizoMainActivity; any
                                // other context throws ClassCastException.
                                final EvvizoMainActivity parentActivity = (EvvizoMainActivity) parentContext;
                                final EvvizoChannel dataChannel = (EvvizoChannel) data;
                                final Channel channel = Channel.getNewFragment(dataChannel.getURI(), dataChannel);
                                parentActivity.loadNextChannel(channel);
                            }
                        }
                    }
                });
                pageCurl.setImageResource(2130837602);
            } else if (data instanceof EvvizoEngagement) {
                final EvvizoEngagement e = (EvvizoEngagement) data;
                clickTarget.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View v) {
                        synchronized (extraClickListener) {
                            if (!extraClickListener.isLocked()) {
                                extraClickListener.lockDown();
                                EvvizoMainActivity mainActivity = (EvvizoMainActivity) parentContext;
                                mainActivity.loadEngagement(Engagement.newIntent(getContext(), e).getExtras());
                            }
                        }
                    }
                });
                // Check-in engagements get a different corner image from other engagements.
                pageCurl.setImageResource(e.isCheckIn() ? 2130837613 : 2130837792);
            } else if (data instanceof EvvizoOffer) {
                clickTarget.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View v) {
                        // forward to the offer details page
                        synchronized (extraClickListener) {
                            if (!extraClickListener.isLocked()) {
                                extraClickListener.lockDown();
                                final EvvizoMainActivity activity = (EvvizoMainActivity) parentContext;
                                activity.loadOfferDetails(OfferDetails.OfferDetailsSource.FROM_CHANNEL, (EvvizoOffer) data);
                            }
                        }
                    }
                });
                pageCurl.setImageResource(2130837737);
            } else {
                // Other data types get no corner image and no new tap handler.
                pageCurl.setVisibility(GONE);
            }
            setTag(data);
        }
    }

    /**
     * startDelay is when this tile's fade should begin, in ms after the synchronizer's countDown.
     */
    public final void fadeIn(final AnimationSynchronizer synchronizer, final long startDelay) {
        // The tile starts fully visible only when the latch is already open and its start passed
        // more than 500 ms ago; otherwise it starts hidden until the UI task runs.
        if (!synchronizer.needsToWait() && startDelay - synchronizer.getElapsedTime() < -500L) { //Tile fade in stuff is already complete
            clickTarget.setAlpha(1);
        } else {
            clickTarget.setAlpha(0);
        }

        // The blocking wait goes in the background task, kept apart from the ui task that touches
        // views.
        Runnable background = new Runnable() {
            @Override
            public final void run() {
                // wait until the other tiles finish loading or the wait times out
                synchronizer.await();
            }
        };

        Runnable ui = new Runnable() {
            @Override
            public final void run() {
                // A negative value means the start already passed; for example, startDelay 300
                // with elapsed 600 gives -300.
                long msRemaining = startDelay - synchronizer.getElapsedTime();

                if (animation != null) {
                    animation.cancel();
                }

                // Lateness is measured against a 500 ms window, so a start more than 500 ms late
                // shows the tile at once.
                if (msRemaining < -500L) {                                          //Notice this is -500L, NOT 0L!
                    clickTarget.setAlpha(1);
                } else {
                    float initialAlpha = 0.0F;
                    // we waited too long, shorten the animation time
                    if (msRemaining < 0) {
                        // For example, at -300 the alpha starts at 300 / 500 = 0.6 and the
                        // duration becomes 500 - 300 = 200 ms, so the fade finishes at its
                        // scheduled end.
                        initialAlpha = -msRemaining / 500.0F;
                    }

                    animation = ValueAnimator.ofFloat(initialAlpha, 1.0F);
                    if (msRemaining < 0) { //Shorten the time!!
                        animation.setDuration(500 + msRemaining);
                    } else {
                        // When the start is not yet due, the fade waits msRemaining ms and then
                        // runs for ValueAnimator's default duration, because no duration is set on
                        // this path.
                        animation.setStartDelay(msRemaining);
                    }
                    animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                            float alpha = (Float) valueAnimator.getAnimatedValue();
                            clickTarget.setAlpha(alpha);
                        }
                    });
                    animation.start();
                    clickTarget.setAlpha(0);
                }
            }
        };
        ThreadHelper.runBackgroundTask(background, ui);
    }
}
