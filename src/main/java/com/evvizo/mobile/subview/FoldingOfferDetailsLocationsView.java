/*
 * Wraps an inflated inner FoldingLayout that holds a list, and drives its fold animation. Each
 * constructor calls setup, which inflates the layout, finds the folding layout and list, releases
 * the load latch, and configures the fold once after the first layout so it starts fully folded
 * with three folds. animateFoldWith animates the inner layout's fold factor between 1 (closed) and
 * 0 (open), optionally alongside another animator. setMenuAdapter waits on the latch before
 * setting the list adapter.
 */
package com.evvizo.mobile.subview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.example.android.foldinglayout.FoldingLayout;
import com.example.android.foldinglayout.OnFoldListener;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.ThreadHelper;
import com.evvizo.mobile.R;

import java.util.concurrent.CountDownLatch;

public class FoldingOfferDetailsLocationsView extends FoldingLayout implements OnFoldListener {
    private static final String LOGTAG =
            FoldingOfferDetailsLocationsView.class.getSimpleName();

	private FoldingLayout mFoldingLayout;
	private ListView menuList;
	/**
	 * Released in setup, which every constructor calls; setMenuAdapter waits on it so the list
	 * exists before its adapter is set.
	 */
	private CountDownLatch waitForLoad = new CountDownLatch(1);

	public FoldingOfferDetailsLocationsView(Context context) {
		super(context);
        setup(context);
	}

	public FoldingOfferDetailsLocationsView(Context context, AttributeSet attrs) {
		super(context, attrs);
        setup(context);
	}

	public FoldingOfferDetailsLocationsView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
        setup(context);
	}

	/**
	 * Opening runs the fold factor from 1 to 0 and closing from 0 to 1, over 350 ms with
	 * acceleration; a given animator is started together with the fold in one set.
	 */
	public void animateFoldWith(boolean aOpening, ValueAnimator aAnimator) {
		int endingFactor = 1; // closed
		if(aOpening) {
			endingFactor = 0; // open
		}
		int startingFactor = 1 - endingFactor;

		CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Animating fold from: " + startingFactor + " to " + endingFactor);
		// Animated by property name, so each frame calls the inner layout's foldFactor setter.
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(
				mFoldingLayout, "foldFactor", startingFactor, endingFactor);
        objectAnimator.setRepeatCount(0);
        objectAnimator.setDuration(350);
        objectAnimator.setInterpolator(new AccelerateInterpolator());

        if(aAnimator != null) {
			AnimatorSet animSet = new AnimatorSet();
			animSet.play(objectAnimator).with(aAnimator);
            animSet.start();
		} else {
			objectAnimator.start();
		}
	}

	public void setMenuAdapter(final ListAdapter adapter) {
		// Created on the calling thread, so the adapter is set through that thread's looper, which
		// must exist; calling from the UI thread keeps the list update on it.
		final Handler h = new Handler();
		ThreadHelper.runOnPooledThread(new Runnable() {
			@Override
			public void run() {
				try {
					waitForLoad.await();
					h.post(new Runnable() {

						@Override
						public void run() {
							menuList.setAdapter(adapter);
						}
					});
				} catch (InterruptedException e) {
                    CrashlyticsHelper.log(Log.ERROR,
                            LOGTAG, "Error while setting menu adapter", e);
				}
			}
		});
	}

    private void setup(Context context) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.folding_offer_details_location_view, this);
        mFoldingLayout = (FoldingLayout) view.findViewById(R.id.folding_layout);
        menuList = (ListView) view.findViewById(R.id.menu_list_view);
        waitForLoad.countDown();
        // Deferred to the first global layout, after the inner layout has been measured; the
        // listener removes itself so this setup runs only once.
        mFoldingLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        mFoldingLayout.setNumberOfFolds(3);
                        mFoldingLayout.setBackgroundColor(0xFF000000);
                        mFoldingLayout.setFoldListener(FoldingOfferDetailsLocationsView.this);
                        mFoldingLayout.setAnchorFactor(1);
                        mFoldingLayout.setFoldFactor(1);

                        ViewTreeObserver obs = mFoldingLayout.getViewTreeObserver();
                        // The listener-removal method was renamed in Jelly Bean; older devices use
                        // the old name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            obs.removeOnGlobalLayoutListener(this);
                        } else {
                            obs.removeGlobalOnLayoutListener(this);
                        }
                    }
                }
        );
    }

	@Override
	public void onStartFold() {
        // This is an intentional no-op.  OnFoldListener just requires it to be overridden.
	}

	@Override
	public void onEndFold() {
        // This is an intentional no-op.  OnFoldListener just requires it to be overridden.
	}
}
