/*
 * Builds a toolbar whose own layout holds a left slot (image or text), a centre slot (title text,
 * title image or logo) and a right slot (image or text). setup() inflates the children, installs a
 * back action on the left image and loads the shared fade-in, in that order, because attribute
 * handlers and the public setters start that animation. It then applies the XML styleable values.
 * Setters switch slot visibility and fade the shown view in, while mLastRightButton records the
 * right view set last. A layout listener recomputes the title's side padding from the widths of
 * the visible buttons.
 */
package com.evvizo.mobile.subview;

import air.com.jingit.mobile.R;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.mobile.FontLoaderSingleton;
import com.evvizo.mobile.EvvizoApplication;
import com.evvizo.mobile.activity.EvvizoMainActivity;
import com.evvizo.mobile.display.DisplayUtils;
import com.evvizo.mobile.view.CustomTextView;
import com.evvizo.mobile.view.FadingImageView;

public class EvvizoNavBar extends Toolbar {
	
	 /**
	  * The anonymous class's enclosing class is EvvizoNavBar, so the tag resolves to its simple
	  * name.
	  */
	 private static final String LOGTAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();
	 private Context mContext;
	 private AttributeSet mAttributeSet;
	 
	 //Child Views
	 private Button mLeftButtonText,mRightButtonTextDefault;
	 private CustomTextView mCenterTitle;
	 private RelativeLayout logoContainer,mLeftButtonImageContainer;
	 private ImageView mImageView,mLeftButtonImage;
	 private ImageButton mRightButtonImage;
	 private FadingImageView logoInContainer;
	 /**
	  * Set by setRightNavButtonImage and setRightTextButton and null until one runs;
	  * updateTitleTextBounds, reset() and the rightEnabled attribute all act on it.
	  */
	 private View mLastRightButton;
	 
	/**
	 * One Animation instance is shared by every fade in this bar and is only valid after setup()
	 * loads it.
	 */
	private Animation fadeIn; 	 
		 
	/**
	 * Keeps the XML attributes so setup() can apply the EvvizoNavBar styleable values.
	 */
	public EvvizoNavBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mAttributeSet = attrs;
		setup();
	}
	
	public EvvizoNavBar(Context context) {
		// No attribute set is kept here, so mAttributeSet stays null when setup() reads the
		// styleable values.
		super(context);
		mContext = context;
		setup();
	}
	
	
	
	// Button ids: 1 left image, 2 left text, 3 right image, 4 right text, 6 logo
	public final void setOnClickListener (int aWhichButton, View.OnClickListener aListener) {
		// Ids other than 1, 2, 3, 4 and 6 are ignored. Setting a listener on the right text button
		// also enables it, undoing the disable done by hideRightTextButton or the rightEnabled
		// attribute.
		switch (aWhichButton) { 
		case 2:
			mLeftButtonText.setOnClickListener(aListener);
			break;
		case 1:
			mLeftButtonImageContainer.setOnClickListener(aListener);
			break;
		case 4:
			CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "setting onClickListener for right button default");
			mRightButtonTextDefault.setOnClickListener(aListener);
			mRightButtonTextDefault.setEnabled(true);
			break;
		case 3: 
			mRightButtonImage.setOnClickListener(aListener);
			break;
		case 6:
			logoContainer.setOnClickListener(aListener);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only the title text is hidden, so a visible title image stays next to the logo.
	 */
	public final void showNavLogo() {
		mCenterTitle.setVisibility(View.GONE);
		logoContainer.setVisibility(View.VISIBLE);
		logoContainer.startAnimation(fadeIn);
	}
	
	private void setLeftNavButtonImage(Drawable resource) {
		mLeftButtonImageContainer.setVisibility(View.VISIBLE);
		mLeftButtonImageContainer.startAnimation(fadeIn);
        mLeftButtonImage.setImageDrawable(resource);
	}
	
	public final void setRightButtonImage(int resource) {
		Drawable image = getResources().getDrawable(resource);
		setRightNavButtonImage(image);
	}
	
	private void setRightNavButtonImage(Drawable resource) {
		mRightButtonImage.setVisibility(View.VISIBLE); 
		mRightButtonImage.startAnimation(fadeIn);
		mRightButtonImage.setImageDrawable(resource);
		// Recorded so updateTitleTextBounds reserves this button's width on the right.
		mLastRightButton = mRightButtonImage;
	}
	
	public final void setTitle(String title) { 
    	// The title image is hidden, but the logo container keeps whatever visibility it had.
    	mCenterTitle.setVisibility(View.VISIBLE);
    	mImageView.setVisibility(View.GONE);
    	mCenterTitle.setText(title);
    }
	
	@Override
	public final void setTitle(int resid) {
		// The resource id is turned into text by EvvizoApplication.getStringy and shown through
		// the String overload.
		String titleText = EvvizoApplication.getStringy(resid);	
    	setTitle(titleText);    	
	}
	
	 /**
	  * The padding is 24dp on each side plus the width of the visible control on that side. For
	  * example, if 24dp converts to 48px, a left icon has an intrinsic width of 36 and the right
	  * button is 100 wide, the padding is 84 on the left and 148 on the right.
	  */
	 private void updateTitleTextBounds() {
		 int rightInset = 0;
		 int leftInset = 0;
		 if (mLastRightButton != null && mLastRightButton.getVisibility() == View.VISIBLE) {
			 // getWidth() is 0 before the view is laid out, which is why the layout listeners call
			 // this method again.
			 rightInset = mLastRightButton.getWidth();
		 }
		 if (mLeftButtonImageContainer.getVisibility() == View.VISIBLE ) {
			 Drawable imgDrawable = mLeftButtonImage.getDrawable();
			 if (imgDrawable != null) {
				 // On the left the drawable's intrinsic width is used, not the container's width,
				 // and a container with no drawable adds nothing.
				 leftInset = imgDrawable.getIntrinsicWidth();
			 } else {
				 leftInset = 0;
			 }
		 } else if (mLeftButtonText.getVisibility() == View.VISIBLE ) {
			 leftInset = mLeftButtonText.getWidth();
		 }

		 mCenterTitle.setPadding(DisplayUtils.convertDpToPixel(24f)+leftInset, 0, DisplayUtils.convertDpToPixel(24f)+rightInset, 0);
	 }
    
    /**
     * reset() passes null here and hides the image view again afterwards.
     */
    public final void setTitleImage(Bitmap imageUrl) { 
    	mImageView.setVisibility(View.VISIBLE);
    	mImageView.startAnimation(fadeIn);
    	mCenterTitle.setVisibility(View.GONE);
    	mImageView.setImageBitmap(imageUrl);
    }
    
    public final boolean hasVisibleTitleImage() {
    	return (mImageView.getVisibility()==View.VISIBLE);
    }

	public final void setRightTextButton(String value){
		// The right image is not hidden, so if it was already shown both right views can be
		// visible while only this one is tracked.
		this.mLastRightButton = mRightButtonTextDefault;
		mRightButtonTextDefault.setText(value);
		mRightButtonTextDefault.setVisibility(View.VISIBLE);
		mRightButtonTextDefault.startAnimation(fadeIn);
	}
	
	public final void setRightTextButtonEnabled(boolean aEnabled) {
		mRightButtonTextDefault.setEnabled(aEnabled);
	}
	
	public final void hideRightTextButton(){
		if (mRightButtonTextDefault != null) {
			// INVISIBLE keeps the button's layout space, but updateTitleTextBounds now drops the
			// right inset to 0 because the view is not VISIBLE.
			mRightButtonTextDefault.setVisibility(View.INVISIBLE);
			mRightButtonTextDefault.setEnabled(false);
			updateTitleTextBounds();			
		}
	}
	
	/**
	 * The click handler is replaced only when the context is EvvizoMainActivity. Otherwise the
	 * previous left-image listener, the back action set in setup(), stays in place.
	 */
	public final void showMenuButton()
	{
		// The drawable is set before the bounds update so the left inset uses the menu icon's
		// width.
		setLeftNavButtonImage(getResources().getDrawable(R.drawable.evvizo_core_icon_menu));
		updateTitleTextBounds();
		if(mContext instanceof EvvizoMainActivity){
			final EvvizoMainActivity activity = (EvvizoMainActivity) mContext;
			setOnClickListener(1, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					activity.onMenuButtonPressed();
				}
			});
		}

	}
	
	public final void showBackButton() {
		setLeftNavButtonImage(getResources().getDrawable(R.drawable.evvizo_core_icon_back));
		updateTitleTextBounds();
		// The back handler is reinstalled on every call, replacing a menu handler that
		// showMenuButton may have set.
		if(mContext instanceof Activity){
			final Activity activity = (Activity) mContext;
			setOnClickListener(1, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					activity.onBackPressed(); 
				}
			});
		} 
	}
	
	
	private void setup() {
		final ViewGroup view;
		
		LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's children to the toolbar, so the
		// returned group is the bar itself.
		view = (ViewGroup) mLayoutInflater.inflate(R.layout.evvizo_nav_bar, this);
		
		mLeftButtonImage = (ImageView) view.findViewById(R.id.left_button_image);
		mLeftButtonImageContainer = (RelativeLayout) view.findViewById(R.id.lefttButtonContainer);
		mRightButtonImage = (ImageButton) view.findViewById(R.id.right_button_image);
		mCenterTitle = (CustomTextView) view.findViewById(R.id.center_title_text);
		mLeftButtonText = (Button) view.findViewById(R.id.left_button_text);
		mRightButtonTextDefault = (Button) view.findViewById(R.id.right_button_text);
		mImageView = (ImageView) view.findViewById(R.id.center_title_image);
		logoContainer = (RelativeLayout) view.findViewById(R.id.containerLogoFrame);
		logoInContainer = (FadingImageView) view.findViewById(R.id.img_container_logo);
    	
    	// Font loading is skipped inside the layout editor preview.
    	if (!isInEditMode()) {
			mLeftButtonText.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Light());
			mRightButtonTextDefault.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Light());
		}
		
		
		//Automagically add on back press if default.
		if(mContext instanceof Activity) {
			// This default left-image action runs before the attributes are read, so a menu
			// attribute can still replace it.
			final Activity activity = (Activity) mContext;
			setOnClickListener(1, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					activity.onBackPressed(); 
				}
			});
		}
		
		fadeIn = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
		
		//Apply the defined Attributes (indices into R.styleable.EvvizoNavBar)
		TypedArray a = mContext.obtainStyledAttributes(mAttributeSet, R.styleable.EvvizoNavBar);
        // Attribute handlers below depend on fadeIn being loaded already.
        if (a != null) {
            final int count = a.getIndexCount();
            boolean rightEnabled = false;
            // Only attributes actually present in XML are visited. Each case switches on the index
            // in R.styleable.EvvizoNavBar.
            for (int i = 0; i < count; i++) {
                int attr = a.getIndex(i);
            	
                switch (attr)
                {
                // A true value shows the menu icon and its handler, and false shows the back icon
                // and its handler.
                case 0:
                	boolean isMenu = a.getBoolean(attr, false);
                	if (isMenu) {
                		showMenuButton();
                	} else {
                		showBackButton();
                	}
                	break;
                case 2:
                	Drawable leftImage = a.getDrawable(attr);
                	setLeftNavButtonImage(leftImage);
                	break;
                // Hiding the image container makes updateTitleTextBounds take the left text
                // button's width instead.
                case 4:
                	String leftText = a.getString(attr);
            		mLeftButtonText.setText(leftText);
            		mLeftButtonText.setVisibility(View.VISIBLE);
            		mLeftButtonText.startAnimation(fadeIn);
            		mLeftButtonImageContainer.setVisibility(View.GONE);
                	break;
                case 3:
                	Drawable rightImage = a.getDrawable(attr);
                	setRightNavButtonImage(rightImage);
                	break;
                case 5:
                	String rightText = a.getString(attr);
                	setRightTextButton(rightText);
                	break;
                // Applied after the loop, once the right image or text attributes have been read.
                case 1:
                	rightEnabled = a.getBoolean(attr, false);
                	break;
                case 7:
                	// A true value shows the logo and hides the title text. A false value shows
                	// the title text and hides the logo.
                	boolean showLogo = a.getBoolean(attr, true);
                	if (showLogo) {
                		showNavLogo();                		
                	} else {
                		mCenterTitle.setVisibility(View.VISIBLE);
                		logoContainer.setVisibility(View.GONE);
                	}
                	break;
                case 6:
                	String titleText = a.getString(attr);
                	// A null title leaves the current text, and the case then falls through to the
                	// default break.
                	if (titleText != null) {
                		setTitle(titleText);
                	}
                default:
                	break;
                }
            }
            // When true, a right button must have been set by an attribute, or setup() throws.
            // The button is shown disabled; false changes nothing.
            if (rightEnabled) {
            	if (mLastRightButton == null) {
            		throw new UnsupportedOperationException("Can't show right button before it's been set up");
            	} else {
            		mLastRightButton.setVisibility(View.VISIBLE);
            		mLastRightButton.startAnimation(fadeIn);
            		mLastRightButton.setEnabled(false);
            	}
            }
            // The TypedArray is handed back only after every attribute and the rightEnabled step
            // have been read.
            a.recycle();
        } 
		
        // One listener is shared by all five button views, so any change in their size or position
        // recomputes the title padding.
        View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				updateTitleTextBounds();
			}
		};
        mLeftButtonImage.addOnLayoutChangeListener(listener);
        mLeftButtonImageContainer.addOnLayoutChangeListener(listener);
        mRightButtonImage.addOnLayoutChangeListener(listener);
        mLeftButtonText.addOnLayoutChangeListener(listener);
        mRightButtonTextDefault.addOnLayoutChangeListener(listener); 
        
        // The first pass usually sees zero widths, and the listeners correct it after layout.
        updateTitleTextBounds();
	}
	
	/**
	 * Order matters: showBackButton runs last to restore the left image and back handler.
	 * mLastRightButton is kept, but it is now GONE, so it adds no right inset.
	 */
	public final synchronized void reset() {
		logoContainer.setVisibility(View.GONE);
		setTitle("");
		setTitleImage(null);
		mRightButtonImage.setVisibility(View.GONE);
		mRightButtonTextDefault.setVisibility(View.GONE); 
		if (mLastRightButton != null) {
			mLastRightButton.setOnClickListener(null);
		}
		mImageView.setVisibility(View.GONE);
		// This is the single-argument View overload, which sets a listener on the toolbar itself,
		// not on a button slot.
		setOnClickListener(null);
		
		//Automagically add the back button.
		showBackButton(); 
	}
	
	public final void setContainerLogo() {
		// The logo is shown without hiding the title text and without the fade-in.
		logoContainer.setVisibility(View.VISIBLE);
		logoInContainer.setVisibility(View.VISIBLE);
		logoInContainer.setImage();
	}

}
