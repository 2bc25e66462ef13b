/*
 * Builds the payout screen shown after an engagement step completes, for one payout chosen by
 * index. The constructor inflates the layout, then fetches the payout's asset catalog and bitmaps
 * on a pooled thread. The group callback's onFinish fills in text and images and calls display,
 * which runs the chained animations. A one-shot latch is counted down when the last animation
 * ends, or at once when the index has no payout. Once it opens, either the next payout's screen is
 * launched on the top Engagement fragment or, for the last payout, the encore URL fetched from the
 * web API is loaded.
 */
package com.evvizo.mobile.subview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.jingitcore.assets.MoneyAssetCatalog;
import com.evvizo.jingitcore.model.Money;
import com.evvizo.jingitcore.model.Profile;
import com.evvizo.jingitcore.model.SimpleMoney;
import com.evvizo.jingitcore.model.engagement.CompletionStep;
import com.evvizo.jingitcore.model.engagement.EncoreUrl;
import com.evvizo.jingitcore.model.engagement.EvvizoEngagement;
import com.evvizo.jingitcore.networking.FutureWebResult;
import com.evvizo.jingitcore.networking.WebAPICommunicator;
import com.evvizo.jingitcore.networking.WebCallback;
import com.evvizo.mobile.FontLoaderSingleton;
import com.evvizo.mobile.R;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.activity.Engagement;
import com.evvizo.mobile.activity.EvvizoFirstChoice;
import com.evvizo.mobile.activity.EvvizoMainActivity;
import com.evvizo.mobile.events.WebGroupCallback;
import com.evvizo.mobile.events.WebGroupHandler;
import com.evvizo.mobile.view.CustomButton;
import com.evvizo.mobile.view.CustomTextView;
import com.loopj.android.image.SmartImageView;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class Completion extends RelativeLayout {
    /**
     * Resolves to this class's simple name through the enclosing class of an anonymous object;
     * package-visible so AnimationWaiter logs under the same tag.
     */
    static final String LOGTAG = new Object() { }.getClass().getEnclosingClass().getSimpleName();
    private final CompletionStep step;
    private final EvvizoEngagement engagement;
    /**
     * Index into the payment confirmation's payouts; the constructor overwrites the -1 default,
     * and both display and the pooled-thread work read it.
     */
    private int mPayoutIndex = -1;
    private RelativeLayout completionBackground;
    private CustomButton totalFunds;
    private CustomTextView newMoney;
    private CustomTextView name;
    private ImageView moneyShadow;
    /**
     * Hosting activity, cast from the constructor's context; package-visible because EncoreLoader
     * reads its top fragment.
     */
    EvvizoMainActivity parentContext;
    private SmartImageView userImage;
    private View progress;
    private Profile profile;

    private RelativeLayout moneyContainer;
    private RelativeLayout moneyCentered;
    private CustomTextView newMoneyAnimated;
    private MoneyAssetCatalog moneyAssetCatalog;
    private ImageView moneyLogo;
    private ImageView payoutBackground;
    /**
     * Decoded on the pooled thread after the catalog arrives and applied to views only in the
     * group callback's onFinish.
     */
    private Bitmap background;
    private Bitmap logo;
    private TextView congratulations;
    private TextView youJustEarned;
    private FrameLayout totalFundsContainer;
    /**
     * One-shot gate with count 1: opened when the flash animation ends, or immediately when the
     * index is out of range; both follow-up waiters proceed only after that countDown.
     */
    CountDownLatch animationDone = new CountDownLatch(1);
    /**
     * Location future passed on to the encore request and not read in this class.
     */
    private Future<Location> mLocation;


    /**
     * The context must be an EvvizoMainActivity, or the cast below throws ClassCastException.
     */
    @SuppressWarnings("ResourceType")
    public Completion(Context context, CompletionStep step, Future<Location> aLocation, EvvizoEngagement engagement,
                      int payoutIndex) {
        super(context);
        mPayoutIndex = payoutIndex;
        this.step = step;
        this.engagement = engagement;

        parentContext = (EvvizoMainActivity) context;
        mLocation = aLocation;
        // These calls and the analytics event run before the profile check, so they happen even
        // when the user is logged out below.
        this.engagement.markDirty();
        SessionDataManager.getInstance().expireWalletData();

        FlurryAgent.logEvent(parentContext.getString(R.string.flurry_engagement_complete));
        LayoutInflater inflater = (LayoutInflater) parentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.subview_completion, this);
        completionBackground = (RelativeLayout) findViewById(R.id.completionBackground);
        newMoneyAnimated = (CustomTextView) findViewById(R.id.newMoneyAnimated);
        totalFunds = (CustomButton) findViewById(R.id.totalFunds);
        totalFundsContainer = (FrameLayout) findViewById(R.id.totalFundsContainer);
        moneyContainer= (RelativeLayout) findViewById(R.id.moneyContainer);
        moneyCentered= (RelativeLayout) findViewById(R.id.moneyCentered);
        newMoney = (CustomTextView) findViewById(R.id.newMoney);
        name = (CustomTextView) findViewById(R.id.name);
        moneyShadow = (ImageView) findViewById(R.id.moneyShadow);
        userImage = (SmartImageView) findViewById(R.id.userImage);
        moneyLogo = (ImageView) findViewById(R.id.moneyLogo);
        payoutBackground = (ImageView) findViewById(R.id.payoutBackground);
        congratulations = (TextView) findViewById(R.id.congratulations);
        youJustEarned = (TextView) findViewById(R.id.youJustEarned);
        progress = (View) findViewById(R.id.progress);

        userImage.setImageResource(2130837706);
        newMoney.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
        totalFunds.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
        newMoneyAnimated.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Bold());
        // Hidden for the life of this view; onDetachedFromWindow shows it again.
        parentContext.getSupportActionBar().hide();
        // The spinner stays visible until display hides it and fades it out.
        progress.setVisibility(View.VISIBLE);
        profile = SessionDataManager.getInstance().getProfile();
        // Without a profile the user is logged out and sent to the first-choice activity, and none
        // of the payout or encore work is started, so the latch is never counted down on this
        // path.
        if (profile == null) {
            SessionDataManager.getInstance().logOut(parentContext);
            Intent i = new Intent(parentContext, EvvizoFirstChoice.class);
            // CLEAR_TOP closes activities above an existing first-choice instance in the task
            // instead of stacking a new one.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            parentContext.startActivity(i);
        } else {
            // Interaction is blocked only on a top fragment that is an Engagement; any other
            // fragment just gets an error logged.
            Fragment f = parentContext.getTopFragment();
            if(f!=null && f instanceof Engagement){
                ((Engagement) f).setViewInteractionBlocked();
            } else {
                CrashlyticsHelper.log(Log.ERROR, LOGTAG,
                        "The current fragment is not an Engagement - unable to call 'setViewInteracitonBlocked(false)'");
            }
            // Only an index below the payout count has a payout to show; with two payouts, indexes
            // 0 and 1 fetch and animate, while 2 or more skips straight to opening the latch.
            if (payoutIndex < step.paymentConfirmation.getPayoutCount()) {
                final WebGroupHandler handler = new WebGroupHandler();
                // The catalog fetch and bitmap decoding run on a pooled thread, so the blocking
                // get below never stalls the UI thread.
                ThreadHelper.runOnPooledThread(new Runnable() {
                    @Override
                    public void run() {
                        WebAPICommunicator comm = WebAPICommunicator.getInstance();
                        // Resolves the asset catalog reference carried by the payout at this
                        // index, typed as a MoneyAssetCatalog.
                        final FutureWebResult<MoneyAssetCatalog> futureMoneyAssetCatalog = comm.resolveAssetCatalogReference(
                        step.paymentConfirmation.getPayoutAtIndex(mPayoutIndex).getAssetCatalogReference(),
                        MoneyAssetCatalog.class, null);
                        handler.addOptionalWebRequest(futureMoneyAssetCatalog);
                        WebGroupCallback callback = new WebGroupCallback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFailure(List<FutureWebResult.ErrorReason> errors) {

                            }

                            @Override
                            public void onFinish() {
                                // onFinish is the only callback with work: it fills the copy and
                                // images if the catalog or bitmaps loaded, shows the pre-payout
                                // total, then starts the animations; the null checks let it go on
                                // without a catalog.
                                if (Completion.this.moneyAssetCatalog != null) {
                                    Completion.this.congratulations.setText(moneyAssetCatalog.getCopyAsset("earnCompleteTitle", ""));
                                    Completion.this.youJustEarned.setText(moneyAssetCatalog.getCopyAsset("earnCompleteBody", ""));
                                }
                                // An OutOfMemoryError while setting a bitmap is logged and the
                                // screen carries on without the image that failed.
                                try{
                                    if(logo !=null){
                                        moneyLogo.setImageBitmap(logo);

                                    }
                                    if(background!=null){
                                        payoutBackground.setImageBitmap(background);
                                    }
                                }catch(OutOfMemoryError e){
                                    CrashlyticsHelper.log(Log.WARN, LOGTAG,"Not enough memory to display the background", e);
                                }
                                Money payout = step.paymentConfirmation.getPayoutAtIndex(mPayoutIndex);
                                Money newBalance = step.paymentConfirmation.getPostTransferBalanceAtIndex(mPayoutIndex);
                                // Shows the balance from before this payout, post-transfer balance
                                // minus payout; an amount of 1250 after a payout of 250 displays
                                // 1000, and the flip animation later replaces it with 1250.
                                totalFunds.setText(new SimpleMoney(newBalance.getAmount()-payout.getAmount()).getDisplayableAmount());
                                display();
                            }
                        };
                        try {
                            // Blocks this pooled thread until the catalog arrives; the bitmaps are
                            // decoded here, off the UI thread, into fields that onFinish reads
                            // later.
                            moneyAssetCatalog = futureMoneyAssetCatalog.get();
                            if(moneyAssetCatalog!=null){
                                background = moneyAssetCatalog.getPayoutScreenBackground().getBitmap();
                                logo = moneyAssetCatalog.getHeaderLogo().getBitmap();
                            }
                            // Reached only after get returned; an interrupted or failed get goes
                            // to commitFailure with the same callback instead.
                            handler.commit(callback);
                        } catch (InterruptedException | ExecutionException e) {
                            handler.commitFailure(callback);
                        }
                    }
                });
            } else {
                // Nothing to animate for this index, so the latch opens at once and the follow-up
                // below runs without waiting.
                animationDone.countDown();
            }
            // Every payout except the last chains to the next: with three payouts, index 0
            // launches 1, 1 launches 2, and index 2 requests the encore instead.
            if(payoutIndex < step.paymentConfirmation.getPayoutCount()-1){
                ThreadHelper.runOnPooledThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Waits off the UI thread for the latch, then on the UI thread
                            // launches the next payout's step, but only if the top fragment is
                            // still an Engagement.
                            animationDone.await();
                            ThreadHelper.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(Completion.this.parentContext.getTopFragment() instanceof Engagement){
                                        Engagement engage = (Engagement) Completion.this.parentContext.getTopFragment();
                                        engage.launchCompletionStep(step, engagement, mPayoutIndex+1);
                                        engage.completeStep();
                                    }
                                }
                            });
                        } catch (InterruptedException e) {
                            CrashlyticsHelper.log(Log.WARN, LOGTAG,
                                    "Animation is not done, and we were interrupted. Will it ever cease?");
                        }
                    }
                });
            } else {
                // For the last payout the encore request starts right away and runs alongside the
                // animation instead of after it.
                WebAPICommunicator.getInstance().getEngagementEncore(engagement.getID(),mLocation,new WebCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        EncoreUrl url = (EncoreUrl) result;
                        CrashlyticsHelper.log(Log.DEBUG, LOGTAG,
                                "Currently on thread: " + ThreadHelper.getCurrentThreadName());
                        // Load the encore only after the payout animation has finished
                        AnimationWaiter waitForAnimationAndLoadEncore =
                                new AnimationWaiter(Completion.this, new EncoreLoader(Completion.this, url));
                        // The wait goes to a pooled thread so that whatever thread delivers this
                        // callback is never blocked by await.
                        ThreadHelper.runOnPooledThread(waitForAnimationAndLoadEncore);
                    }

                    @Override
                    public void onFailure(FutureWebResult.ErrorReason error, String response) {
                        // A failed request counts as no encore, so nothing loads an encore or
                        // calls completeStep for this last payout.
                        CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Error getting encore, assuming there isn't one.");
                    }

                    @Override
                    public void onFinish() {
                        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Finishing request for encore completion");
                    }
                });
            }
        }

    }

    /**
     * Touches views and starts animators, so it needs the UI thread; it is called from the catalog
     * group's onFinish.
     */
    public final void display(){
        progress.setVisibility(View.GONE);
        String plus = getResources().getString(R.string.plus);
        // Label is the plus string, a space, then the payout's display amount; the static label
        // and its animated copy get the same text.
        String delta = plus+" "+step.paymentConfirmation.getPayoutAtIndex(mPayoutIndex).getDisplayableAmount();

        newMoney.setText(delta);
        newMoneyAnimated.setText(delta);
        // The animated copy starts at the static label's y position and stays invisible until the
        // add-to-total animator's first frame.
        newMoneyAnimated.setY(newMoney.getY());

        name.setText(profile.getFirstName());

        newMoneyAnimated.setVisibility(INVISIBLE);

        ValueAnimator fadeSpinner = ValueAnimator.ofFloat(1f,0f);
        fadeSpinner.setDuration(100);
        fadeSpinner.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float t = (Float)valueAnimator.getAnimatedValue();
                progress.setAlpha(t);
            }
        });

        ValueAnimator spinNewMoney = ValueAnimator.ofFloat(0f,1f);
        spinNewMoney.setDuration(1000);
        spinNewMoney.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float t = (Float)valueAnimator.getAnimatedValue();
                // Horizontal scale grows as t squared (0.25 at halfway) for a flip-in look, while
                // vertical scale only moves from 0.9 to about 1.01 (0.9 + 1/9).
                moneyContainer.setScaleX((float) Math.pow(t,2));
                moneyContainer.setScaleY((float) (0.9+t/9f));
                moneyShadow.setScaleX((float) Math.pow(t,2));

            }
        });

        ValueAnimator addToTotalAnimator = ValueAnimator.ofFloat(0f,1f);
        addToTotalAnimator.setDuration(1000);
        addToTotalAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Shows the animated label on the first frame only, so it stays hidden through the
            // earlier spin.
            boolean visibilitySet = false;
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if(!visibilitySet){
                    visibilitySet=true;
                    newMoneyAnimated.setVisibility(VISIBLE);
                }
                float t = (Float)valueAnimator.getAnimatedValue();


                // Starts from the static label's position within both containers. The x offset is
                // half the width gap times -cos(pi t) sin(pi t / 2): 0 at t=0 and t=0.5, negative
                // between them, and the full gap at t=1, so it swings left, then right. The y
                // offset is minus the half-height gap times sin(pi t / 2), rising by the full gap
                // at t=1.
                newMoneyAnimated.setTranslationX((float)((moneyCentered.getX()+moneyContainer.getX()+
                        newMoney.getX() + (getWidth()/2-totalFunds.getWidth()/2)*-Math.cos(t*Math.PI)*
                        Math.sin(t*Math.PI/2))));
                newMoneyAnimated.setTranslationY((float)((moneyCentered.getY()+moneyContainer.getY() +
                        newMoney.getY() + (getHeight()/2-totalFunds.getHeight()/2)*-Math.sin(t*Math.PI/2))));
                // Shrinks to half size and fades as 1 minus t squared, so alpha is 0.75 at halfway
                // and 0 at the end.
                newMoneyAnimated.setScaleX((float) (1-t/2));
                newMoneyAnimated.setScaleY((float) (1-t/2));
                newMoneyAnimated.setAlpha((float) (1-Math.pow(t,2)));
            }
        });

        ValueAnimator flipTotalAnimator = ValueAnimator.ofFloat(0f,1f);
        flipTotalAnimator.setDuration(500);
        flipTotalAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private boolean isTotalUpdated = false;
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float t = (Float)valueAnimator.getAnimatedValue();
                // Scale Y falls from 1 to 0 at t=0.5 and rises back to 1, like a flip; the total
                // switches to the post-transfer balance the first time t passes 0.5, while the
                // container is edge-on.
                totalFundsContainer.setScaleY((float)(Math.abs(t-0.5f)*2));
                if(!isTotalUpdated && t>.5){
                    totalFunds.setText(
                            step.paymentConfirmation.getPostTransferBalanceAtIndex(mPayoutIndex).getDisplayableAmount());
                    isTotalUpdated=true;
                }
            }
        });
        flipTotalAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // A new MediaPlayer is created each time the flip starts; it plays the sound and
                // releases itself when playback completes.
                MediaPlayer mPlayer2 = MediaPlayer.create(parentContext, R.raw.cha_ching);
                mPlayer2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mPlayer2.start();
            }
        });

        ValueAnimator flashTotalAnimator = ValueAnimator.ofFloat(0f,1f);
        flashTotalAnimator.setDuration(2000);
        flashTotalAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float t = (Float)valueAnimator.getAnimatedValue();
                // Alpha follows (1 + cos 4 pi t) / 2, two full fade-outs and back over 2 s; it is
                // 0 at t=0.25 and 1 at t=0.5.
                totalFunds.setAlpha((float) (((1+Math.cos(t*4*Math.PI))/2)));
            }
        });
        flashTotalAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // On the payout path this is the latch's only countDown, releasing both the
                // next-payout waiter and the encore waiter.
                animationDone.countDown();
            }
        });

        // Runs strictly in sequence: fade the spinner, spin in the money, move it to the total,
        // flip the total, flash it; 100 + 1000 + 1000 + 500 + 2000 = 4600 ms in all.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(flashTotalAnimator).after(flipTotalAnimator);
        animatorSet.play(flipTotalAnimator).after(addToTotalAnimator);
        animatorSet.play(addToTotalAnimator).after(spinNewMoney);
        animatorSet.play(spinNewMoney).after(fadeSpinner);
        animatorSet.start();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        completionBackground.setBackgroundDrawable(null);
        parentContext.getSupportActionBar().show();
    }
}
