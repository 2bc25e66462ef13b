package com.evvizo.mobile.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.model.Profile;
import com.evvizo.jingitcore.model.engagement.EvvizoEngagement;
import com.evvizo.jingitcore.model.engagement.EvvizoOffer;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.R;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.subview.EvvizoBaseFragment;
import com.evvizo.mobile.subview.EvvizoNavBar;
import com.evvizo.mobile.subview.MainSlidingMenu;
import com.evvizo.mobile.subview.ShareListFragment;
import com.evvizo.mobile.util.CameraUtil;

public class EvvizoMainActivity extends EvvizoBaseFragmentActivity  {

	private boolean isExpanded = false;
	private LinearLayout menuLayout;
	MainSlidingMenu mMenu;
	private RelativeLayout parentContentView;
	private LinearLayout parentContentShadow;
	private int menuWidth;
	private FrameLayout overlay;
	private DisplayMetrics metrics;
	private EvvizoNavBar toolbar;
	private RelativeLayout mainView;
	private Object experienceToPlay = null;
	/**
	 * Starts true, so back presses that arrive before the first onResume are counted in
	 * backPressQueue and replayed on resume, not acted on.
	 */
	private boolean isPaused = true;  // cache if activity is paused and queue any backstack pressed
	private int backPressQueue = 0;   // hold the amount of backstack pressed to fire when activity gets back
	private ValueAnimator lastContentSlide = null;
	private boolean onSaveInstanceStateCalled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "A new instance of the main activity is created.");

		setContentView(R.layout.activity_main);

		Intent pending = getIntent();
		Bundle extras = pending.getExtras();

		// The root Channel is added only on first creation. On recreation the FragmentManager
		// restores the stack, and adding it again would duplicate it.
		if (savedInstanceState == null) {
			final Channel root = new Channel();
			root.setArguments(extras);
			// The root goes onto the back stack as entry 0. Home pops back to it, and a stack of 1
			// means back finishes the activity.
			addFragment(root, true, false);
		} else {
			// On recreation the profile is restored from the "profile" key written in
			// onSaveInstanceState.
			SessionDataManager.getInstance().setProfile((Profile) savedInstanceState.getSerializable("profile"));
			CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Trying to recover state from bundle.");
		}

		onSaveInstanceStateCalled = false;

		mMenu = new MainSlidingMenu(this);
		mMenu.drawMenu();
		mMenu.setVisibility(View.GONE);

		menuLayout = (LinearLayout) this.findViewById(R.id.menulayout);

		parentContentShadow = (LinearLayout) this.findViewById(R.id.parentView_shadow);
		parentContentView = (RelativeLayout)  this.findViewById(R.id.parentView);
		overlay = (FrameLayout) this.findViewById(R.id.overlay);
		toolbar = (EvvizoNavBar) this.findViewById(R.id.toolbar);
		mainView = (RelativeLayout) this.findViewById(R.id.mainView);

		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				toggleMenu();
			}
		});
		metrics = new DisplayMetrics();
		((WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

		// For example, a 1080 px wide screen gives menuWidth 810.
		menuWidth = (int) (metrics.widthPixels * 0.75);  // the menu is awlays set to 75% of the screen space

		menuLayout.addView(mMenu);
		menuLayout.setVisibility(View.VISIBLE);
		setSupportActionBar(toolbar); //set the toolbar
		getSupportActionBar().show();
		
	}
	
	@Override
	public void onPause() {
		isPaused = true;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		
		isPaused = false;
		super.onResume();
		
		// re-execute any back press events queued
		while (backPressQueue > 0) {
			backPressQueue--;
			this.onBackPressed();
		}
		
		onSaveInstanceStateCalled = false;
		
		// check if app was propted via shortcode
		Uri shortcodeObtained = AppPreferences.getAppPreferences().getActiveShortcode();
		// The shortcode screen is added without a back stack entry. It is added again on every
		// resume while the preference still returns a shortcode.
		if (shortcodeObtained != null) {
			EvvizoBaseFragment shortcodeResolver = ShortcodeResolver.newInstance(shortcodeObtained);
			addFragment(shortcodeResolver, false, true);
		}
		
	}

	private void toggleMenu() {
		toggleMenu(!isExpanded);
	}

	
	private void toggleMenu(boolean open) {
		
		CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Navigation menu "+(open ? "opened" : "closed")+".");
		
		// Ending the running slide jumps it to its final value and runs its end listener. Only one
		// animator then writes the translations when the new slide starts.
		if (lastContentSlide != null) {
			lastContentSlide.end();
			lastContentSlide = null;
		}
		
		if (open == false) {  // hiding menu

			isExpanded = false;
			overlay.setVisibility(View.GONE);

			// The close slide starts from wherever the content currently sits, capped at screen
			// width. It can therefore close mid-slide, or after content was pushed past menuWidth.
			final float startPosition = Math.min(parentContentView.getTranslationX(), metrics.widthPixels);
			final ValueAnimator contentSlide = ValueAnimator.ofFloat(1, 0);  // animates from 1 -> 0
			lastContentSlide = contentSlide;
			contentSlide.setDuration(350);    // the curve anim lasts for 350ms

			contentSlide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(final ValueAnimator valueAnimator) {
					final float t = (Float) valueAnimator.getAnimatedValue();
					parentContentView.setTranslationX(startPosition * t);  // 1 -> 0
					// The shadow stays just left of the content: the content offset minus the
					// shadow's own width.
					parentContentShadow.setTranslationX((startPosition * t) - parentContentShadow.getWidth());
				}
			});

			contentSlide.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					parentContentShadow.setVisibility(View.INVISIBLE);
					// multiTapPreventer is cleared on every open and close path.
					mMenu.multiTapPreventer = false;
					mMenu.setVisibility(View.GONE);
					lastContentSlide = null;
				}
				
			});

			contentSlide.start();
			
		} else {  // showing menu

			isExpanded = true;
			mMenu.setVisibility(View.VISIBLE);
			parentContentShadow.setVisibility(View.VISIBLE);  // shadow is visible to represent the menu is visible
			overlay.setVisibility(View.VISIBLE);
			mMenu.multiTapPreventer = false;

			final ValueAnimator contentSlide = ValueAnimator.ofFloat(0, 1);
			lastContentSlide = contentSlide;
			contentSlide.setDuration(350);
			contentSlide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					final float t = (Float) valueAnimator.getAnimatedValue();
					parentContentView.setTranslationX(menuWidth * t);
					parentContentShadow.setTranslationX((menuWidth * t) - parentContentShadow.getWidth());
				}
			});

			contentSlide.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden only after the menu is fully open.
					inputManager.hideSoftInputFromWindow(menuLayout.getWindowToken(), 0);
					lastContentSlide = null;
				}

			});

			contentSlide .start();
		}
	}

	/**
	 * 
	 * @param fragment_drawable - fragment to display identified by it's drawable icon 
	 */
	private void moveContentToRight(final int fragment_drawable, final View clickedItem) {

		isExpanded = true;  // now view is sprad
		final float contentStart = parentContentView.getTranslationX();
		final float shadowStart = parentContentShadow.getTranslationX();
		final ValueAnimator contentSlide = ValueAnimator.ofFloat(0, 1);
		contentSlide.setDuration(300);
		contentSlide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				final float t = (Float) valueAnimator.getAnimatedValue();
				// This moves the content into the gap between the menu edge and the screen edge.
				// For example, 1080 - 810 = 270 px.
				parentContentView.setTranslationX(contentStart + (((metrics.widthPixels - menuWidth) * t)));
				parentContentShadow.setTranslationX(shadowStart + (((metrics.widthPixels - menuWidth) - parentContentShadow.getWidth()) * t));
				if (clickedItem != null) {
					// Alpha is 1 - 1.5t. At t = 0.5 it is 0.25, and it reaches 0 at t ≈ 0.67,
					// which is 200 of the 300 ms.
					clickedItem.setAlpha(1 - (300 * t/200));  // fade out the clicked item
				}
			}
		});

		contentSlide.addListener(new AnimatorListenerAdapter() {


			@Override
			public void onAnimationEnd(Animator animation) {

				Fragment newFragToLoad = null;
				boolean noAnimIn = false;

				Fragment topFragment = getTopFragment();

				// load the correct top fragment
				switch (fragment_drawable) {
					case R.drawable.menu_home:
						CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Going to home");
						
						// move back to the ROOT fragment on the stack
						getSupportFragmentManager().popBackStack(
								getSupportFragmentManager().getBackStackEntryAt(0).getId(), 0);

						if (experienceToPlay != null) {
							if(experienceToPlay instanceof EvvizoEngagement) {
								final EvvizoEngagement engagement = (EvvizoEngagement) experienceToPlay;
								newFragToLoad = new Engagement();
								newFragToLoad.setArguments(Engagement.newIntent(EvvizoMainActivity.this, engagement).getExtras());
							} else if(experienceToPlay instanceof EvvizoOffer) {
								final EvvizoOffer offer = (EvvizoOffer) experienceToPlay;
								final OfferDetails.OfferDetailsSource source = OfferDetails.OfferDetailsSource.FROM_SHORTCODE;
								newFragToLoad = OfferDetails.newInstance(offer, source);
							} else {
								CrashlyticsHelper.log(Log.WARN, LOGTAG, "experience to be played is neither offer nor engagement");
							}
							// The experience is cleared so it is played only once.
							experienceToPlay = null;
						}
						break;

					case R.drawable.menu_wallet:
						CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Going to wallet");

						// When the target screen is already on top, nothing is loaded and the menu
						// just closes.
						if (!(topFragment instanceof WalletFragment)) {
							newFragToLoad = WalletFragment.getNewFragment();
						}
						break;

					case R.drawable.menu_shoppinglist:
						CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Going to shopping list");

						if (!(topFragment instanceof ShoppingList)) {
							newFragToLoad = new ShoppingList();
						}
						break;

					case R.drawable.menu_scan:
						// Without a back camera, only the error is shown and no fragment is
						// loaded.
						if (!CameraUtil.hasBackFacingCamera()) {
							CameraUtil.showNoBackCameraError(EvvizoMainActivity.this);
						} else {
							if (!(topFragment instanceof DigimarcScan)) {
								final DigimarcScan scan = new DigimarcScan();
								scan.setMainActivity(EvvizoMainActivity.this);
								newFragToLoad = scan;
								// Scan enters without the slide-in animation.
								noAnimIn = true;
							}
						}
						break;

					case R.drawable.menu_tickets:
						if (!(topFragment instanceof SupportTicket)) {
							newFragToLoad = new SupportTicket();
						}
						break;

					case R.drawable.menu_share:

						if (!(topFragment instanceof ShareListFragment)) {
							newFragToLoad = new ShareListFragment();
						}
						break;

					case R.drawable.z_dev:
						// The dev entry works only in debug mode. It starts a separate activity
						// and leaves newFragToLoad null, so the menu closes.
						if (!AppPreferences.getAppPreferences().isDebugModeOn())
							break;				
						startActivity(new Intent(EvvizoMainActivity.this, WebFormsManagerActivity.class));
						break;
				}


				// A null newFragToLoad means nothing to navigate to, and the else branch only
				// closes the menu.
				if (newFragToLoad != null) {
					// Every current child of mainView is hidden before the replace.
					for (int i = 0; i < mainView.getChildCount(); i++) {
						mainView.getChildAt(i).setVisibility(View.GONE);
					}

					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();

					if (noAnimIn) {
						transaction.setCustomAnimations(R.anim.transactionless_in, R.anim.transactionless_out, R.anim.transactionless_in,
								2131034125);
					} else {
						transaction.setCustomAnimations(2131034123, R.anim.transactionless_out, 2131034122,
								2131034125);
					}

					// The tag and the back stack name use the same string, taken before the add.
					// For example, with 3 entries the new wallet is named "...WalletFragment-3".
					// getFragmentAtBackstackIndex finds fragments through this equality.
					transaction.replace(R.id.mainView, newFragToLoad, newFragToLoad.getClass().getName() + "-" + fragmentManager.getBackStackEntryCount());
					transaction.addToBackStack(newFragToLoad.getClass().getName() + "-" + fragmentManager.getBackStackEntryCount());
					safeCommitFragmentTransaction(transaction);

					//slide back in place
					parentContentView.setTranslationX(0);
					parentContentShadow.setTranslationX(-parentContentShadow.getWidth());
					parentContentShadow.setVisibility(View.INVISIBLE);
					overlay.setVisibility(View.GONE);
					isExpanded = false;
				} else {
					toggleMenu(false); // nothing new to show, we hide the menu
				}
			}

		});

		contentSlide.start();
	}
	
	
	public static Intent newIntentRootChannel(final Context context) {
		return Channel.getNewIntentRootChannel(context);
	}
	
	
	public final void getToShoppingList(final boolean thenScan) {
		final Fragment shoppingList = new ShoppingList();
		// The scan-on-load flag is set only when requested.
		if (thenScan)	((ShoppingList) shoppingList).setGoToScanOnLoad(thenScan);
		addFragment(shoppingList, true, true);
	}


	////// BEGIN ======== Callbacks for subviews to get to their desired views
	/**
	 * Function that retrieves the layout containing the icon for the HOME button
	 * and brings up the animation for going to home
	 */
	public final void getToHome() {
		int drawable = R.drawable.menu_home;
		View target = null;
		
		// lets retrieve the view we need for the sliding menu to work appropriately
		for (int i = 0, len = mMenu.menuItems.size(); i < len; i++) {
			// target stays null if no menu item uses the home icon.
			if (drawable == mMenu.menuItems.get(i).drawable)	{
				View row = mMenu.menuList.getChildAt(i - mMenu.menuList.getFirstVisiblePosition());
				if (row != null)
					target = row.findViewById(R.id.rowLayout); 
				break;
			}
		}
		
		showModule(drawable, target);
	}


	/**
	 * Loads the module based on the desired drawable, wallet, home, shopping list and etc.
	 * @param desiredDrawableIcon - the desired icon for retrieving which module we need
	 * @param clickedItem - the view on which we performed the click
	 */
	public final void showModule(final int desiredDrawableIcon, final View clickedItem) {
		int drawable = desiredDrawableIcon;
		// The nav_to_shopping_list id is mapped to the shopping list icon so it shares that case.
		if (drawable == R.id.nav_to_shopping_list) drawable = R.drawable.menu_shoppinglist;

		switch(drawable) {
			case R.drawable.menu_home:
				moveContentToRight(R.drawable.menu_home, clickedItem);
				break;

			case R.drawable.menu_wallet:
				moveContentToRight(R.drawable.menu_wallet, clickedItem);
				break;

			case R.drawable.menu_shoppinglist:
				moveContentToRight(R.drawable.menu_shoppinglist, clickedItem);
				break;

			case R.drawable.menu_scan:
				moveContentToRight(R.drawable.menu_scan, clickedItem);
				break;

			case R.drawable.menu_tickets:
				moveContentToRight(R.drawable.menu_tickets, clickedItem);
				break;

			case R.drawable.menu_share:
				moveContentToRight(R.drawable.menu_share, clickedItem);
				break;
				
			case R.drawable.z_dev:
				moveContentToRight(R.drawable.z_dev, clickedItem);
				break;

			case R.drawable.menu_signout:
				// Not cancelable, so the dialog closes only through Continue or Cancel.
				AlertDialog mSignOutDialog = new AlertDialog.Builder(EvvizoMainActivity.this, 4)
						.setCancelable(false)
						.setTitle("Sign Out")
						.setMessage("Are you sure you want to sign out of your account?")
						.setPositiveButton("Continue", new SignOutConfirmListener(EvvizoMainActivity.this))
						.setNegativeButton("Cancel", new SignOutCancelListener(EvvizoMainActivity.this))
						.show();
				ObjectAnimator objectAnimator = ObjectAnimator.ofFloat (clickedItem, "alpha", 1 ,0);
				objectAnimator.setDuration(200);
				objectAnimator.start();
				break;

		}
	}


	/**
	 * Replaces the current fragment for the channel that was provided
	 * @param newChannel
	 */
	public final void loadNextChannel(final Channel newChannel) {
		addFragment(newChannel, true, true);
	}


	/**
	 * Loads the current wallet screen either for claiming vending or any other wallet operation
	 * @param wallet - wallet fragment to start hosting in the main view
	 */
	public final void loadWalletScreen(final EvvizoBaseFragment wallet) {
		addFragment(wallet, true, true);
	}


	/**
	 * Loads up the engagement or offer from the shortcode
	 * @param experience
	 */
	public final void playExperience(final Object experience) {
		experienceToPlay = experience;
		moveContentToRight(R.drawable.menu_home, null);
	}


	/**
	 * Loads the engagement given the bundle passing the data
	 * @param engagement
	 */
	public final void loadEngagement(final Bundle engagement) {
		final Fragment eng = new Engagement();
		eng.setArguments(engagement);
		addFragment(eng, true, true);
	}


	/**
	 * Loads the offer details through the main activity
	 * @param source
	 * @param engagementOffer
	 */
	public final void loadOfferDetails(final OfferDetails.OfferDetailsSource source, final EvvizoOffer engagementOffer) {
		final Fragment offerDetails = OfferDetails.newInstance(engagementOffer, source);
		addFragment(offerDetails, true, true);
	}
	
	/**
	 * 
	 * @return the current visible fragment on the backstack
	 */
	public final Fragment getTopFragment() {
		FragmentManager fm = getSupportFragmentManager();
		// Returns null when the back stack is empty.
		return fm.getBackStackEntryCount() == 0 ? null :
			getFragmentAtBackstackIndex(fm.getBackStackEntryCount() - 1);
	}
	
	
	private Fragment getFragmentAtBackstackIndex(int index) {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		
		// An index at or past the stack size returns null.
		if (index >= fragmentManager.getBackStackEntryCount())
			return null;
		
		// This relies on each back stack entry name being equal to its fragment's tag, as
		// addFragment and moveContentToRight set them.
		final String tag = fragmentManager.getBackStackEntryAt(index).getName();
		final Fragment fragment = fragmentManager.findFragmentByTag(tag);
		return fragment;
	}

	
	/**
	 * Adds the fragment on top of the fragments on the stack
	 * @param fragment - the fragment to be placed  on the backstack
	 * @param toBackstack - if set to true, the fragment will be added on the backstack for popping
	 */
	private void addFragment(final Fragment fragment, final boolean toBackstack, final boolean animated) {
		CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Adding a fragment on top of the ones we have. "
				+ "fragment=" + fragment.getClass().getName()
				+ ", toBackstack=" + toBackstack
				+ ", animated=" + animated
				+ ".");

		final FragmentManager fragmentManager = getSupportFragmentManager();
		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		if (animated) {
			transaction.setCustomAnimations(2131034123, 2131034124, 2131034122, 2131034125);
		} else { // use transactionless transactions
			transaction.setCustomAnimations(R.anim.transactionless_in, R.anim.transactionless_out, R.anim.transactionless_in, R.anim.transactionless_out);
		}
		// The count is read before commit, so the suffix is the index the new entry will take.
		// When toBackstack is false, no entry is added, and getTopFragment keeps returning the
		// fragment below.
		transaction.replace(R.id.mainView, fragment, fragment.getClass().getName() + "-" + fragmentManager.getBackStackEntryCount());

		if (toBackstack)	transaction.addToBackStack(fragment.getClass().getName() + "-" + fragmentManager.getBackStackEntryCount());
		safeCommitFragmentTransaction(transaction);
	}

	@Override
	public void onBackPressed() {
		CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "The back button was pressed.");
		onBackPressedNice();
	}
	  

	private void onBackPressedNice() {
		if (!isPaused) {
			// More than one entry pops, exactly one finishes, and zero does nothing.
			if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
				final Fragment topFragment = getTopFragment();
				// Engagement handles its own back press and decides when to pop.
				if (topFragment instanceof Engagement) {
					((Engagement) topFragment).onEngagementBackPressed();
				} else {
					onBackPressedForce();
					// After leaving offer details, the new top fragment is replaced with itself
					// under the same tag, with no back stack entry.
					if (topFragment instanceof OfferDetails) {
						reloadTopFragment();
					}
				}


			} else if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
				finish();
			} 
		} else {
			// The press is replayed by onResume.
			backPressQueue++;
		}
	}
	
	
	/**
	 *  public function used in subviews to toggle the navigation drawer
	 */
	public final void onMenuButtonPressed() {
		toggleMenu();
	}
	
	
	/**
	 * Use me wisely. Does what you're invoking the method to do in a PUBLIC context
	 * without any of the complications as previous methods that are handled re: fragment context in Android
	 */
	public final void onBackPressedForce() {
		CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "onBackPressedForce called.");

		if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
			int index = getSupportFragmentManager().getBackStackEntryCount() - 2;
			
			// Skip any outdated fragments
			for (int i = index; i > 0 && ((EvvizoBaseFragment) getFragmentAtBackstackIndex(i)).isOutdated(); i--) {
				CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Skipping an outdated fragment.");
				index = i - 1;
			}
			
			// The immediate pop runs synchronously, so getTopFragment already sees the new top
			// when onBackPressedNice reloads it.
			getSupportFragmentManager().popBackStackImmediate(
					getSupportFragmentManager().getBackStackEntryAt(index).getId(), 0);
		} else if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
			finish();
		} 
	}
	
	
	public final void reloadTopFragment () {
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		final Fragment toLoad = getTopFragment();
		CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Reloading the current fragment - " + toLoad.getClass().getSimpleName());
		ft.replace(
				R.id.mainView,
				toLoad, 
				toLoad.getTag());
		safeCommitFragmentTransaction(ft);
	}

	/**
	 * Called from the fragment when they want to do a navigation up, i.e. pop the fragment
	 */
	public final void navUp() {
		onBackPressedNice();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Set after super and cleared in onCreate and onResume. safeCommitFragmentTransaction
		// reads it.
		onSaveInstanceStateCalled = true;
		outState.putSerializable("profile",SessionDataManager.getInstance().getProfile());
	}
	
	/**
	 * (Try to) avoid IllegalStateException exception thrown in case onSaveInstanceState has been executed 
	 * @param fragmentTransaction
	 */
	private void safeCommitFragmentTransaction(FragmentTransaction fragmentTransaction) {
		// Committing after state is saved would throw IllegalStateException. The allowing-loss
		// commit avoids that, but the transaction is not in the saved state.
		if (onSaveInstanceStateCalled) {
			CrashlyticsHelper.getInstance().log(Log.ERROR, LOGTAG, "Lifecycle method onSaveInstanceState() has already been executed, using commitAllowingStateLoss() for this fragment transation.");
			fragmentTransaction.commitAllowingStateLoss();
		} else
			fragmentTransaction.commit();
	}

	
	/**
	 * Resolves to the enclosing class's simple name, "EvvizoMainActivity", without writing it out.
	 */
	final static String LOGTAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();
	
}
