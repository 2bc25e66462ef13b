/*
 * Builds the slide-out navigation menu: the constructor inflates the panel, and drawMenu() fills
 * the header with the profile's first name or a default string. drawMenu() then appends the fixed
 * entries to menuItems, adding one extra entry in debug mode, and binds them through
 * ApplicationModules. Each row's click passes the item's drawable resource id and the row's
 * highlight view to EvvizoMainActivity.showModule. The public multiTapPreventer flag, set by the
 * first accepted click, makes later clicks only log a warning until it is set back to false.
 */
package com.evvizo.mobile.subview;

import air.com.jingit.mobile.R;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.model.Profile;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.SessionDataManager;
import com.evvizo.mobile.activity.EvvizoMainActivity;
import com.evvizo.mobile.view.CustomTextView;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;

public class MainSlidingMenu extends RelativeLayout {

	public EvvizoMainActivity evvizoMainActivity;
	public ListView menuList;
	private Activity activity;
	/**
	 * A row click sets this to true, and while it stays true every row click is only logged.
	 */
	public boolean multiTapPreventer = false;
	private static final String LOGTAG = MainSlidingMenu.class.getSimpleName();
	
	
	/**
	 * The context is later cast to EvvizoMainActivity by the adapter, so it must be one.
	 */
	public MainSlidingMenu(final Activity context) {
		super(context);
		this.activity = context;
		LayoutInflater mLayoutInflater;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLayoutInflater.inflate(R.layout.view_main_slidingmenu, this);
	}
	
	/**
	 * drawMenu() appends to this list on each call, so a second call lists every entry twice.
	 */
	public ArrayList<MenuListItem> menuItems = new ArrayList<MenuListItem>();
	
	public final class MenuListItem {
		public String label;
		/**
		 * The drawable resource id serves both as the row icon and as the value handed to
		 * showModule to pick a module.
		 */
		public int drawable;
		
		public MenuListItem (String name, int src) {
			this.label = name;
			this.drawable = src;
		}
	}
	
	public final void drawMenu() {
		DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager)activity.getBaseContext().getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(metrics);
	    
	    final CustomTextView moduleListHeader = (CustomTextView) findViewById(R.id.moduleListHeader);
	    Profile sessionProfile = SessionDataManager.getInstance().getProfile();
	    // A null session profile falls back to the default_name string resource.
	    if (sessionProfile != null) {
	    	moduleListHeader.setText(sessionProfile.getFirstName());    		
	    } else {
	    	moduleListHeader.setText(getResources().getString(R.string.default_name));
	    }
	    
	    SmartImageView profilePic = (SmartImageView) findViewById(R.id.profileSmartImageView);
	    profilePic.setImageResource(R.drawable.evvizo_user_icon);
	    profilePic.setOnClickListener(new OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    	}
	    });

	    
	    menuItems.add(new MenuListItem("Home", R.drawable.menu_home));	    
	    menuItems.add(new MenuListItem("Shopping List",R.drawable.menu_shoppinglist));
	    menuItems.add(new MenuListItem("Wallet",R.drawable.menu_wallet));
	    menuItems.add(new MenuListItem("Scan Print Ad",R.drawable.menu_scan));
	    menuItems.add(new MenuListItem("Invite Friends",R.drawable.menu_share));
	    menuItems.add(new MenuListItem("Support", R.drawable.menu_tickets));
	    // Only shown in debug mode
	    if (AppPreferences.getAppPreferences().isDebugModeOn()) {
	    	menuItems.add(new MenuListItem("WebForms",R.drawable.z_dev));
	    }
	    menuItems.add(new MenuListItem("Sign Out", R.drawable.menu_signout));
	    
	    menuList = (ListView) findViewById(R.id.menuList);
	    // The adapter receives this same list instance, so it sees the items appended here.
	    menuList.setAdapter(new ApplicationModules(this.activity, menuItems));
	}
	
	
	public final class ApplicationModules extends BaseAdapter {
		private Context context;
		private ArrayList<MenuListItem> menuItems;

		public ApplicationModules(Context context, ArrayList<MenuListItem> menuItems) {
			this.context = context;
			// Sets the outer field used by row clicks; a context that is not EvvizoMainActivity
			// throws ClassCastException.
			evvizoMainActivity = (EvvizoMainActivity) context;
			this.menuItems = menuItems;
		}

		@Override
		public int getCount() {
			return this.menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			// This returns the position, not the MenuListItem.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			View row = convertView;
			
			// A recycled row is reused, and the inflated row is not attached to the parent, which
			// the ListView requires.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				row = inflater.inflate(R.layout.module_item, parent, false);
			}
			TextView label = (TextView) row.findViewById(R.id.moduleItemLabel);
			label.setText(menuItems.get(position).label);
			ImageView image = (ImageView) row.findViewById(R.id.moduleItemImage);
			image.setImageResource(menuItems.get(position).drawable);
			
			// The highlight is made fully opaque on a click and handed to showModule.
			final View blueBackground = row.findViewById(R.id.viewButtonTapColorBlueBackground);
			// The listener is rebuilt on every bind, so a recycled row always acts on its current
			// position.
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!multiTapPreventer) {
						blueBackground.setAlpha(1.0f);
						evvizoMainActivity.showModule(menuItems.get(position).drawable, blueBackground);
						multiTapPreventer = true;
					} else {
						CrashlyticsHelper.log(Log.WARN, LOGTAG, "Prevented Multitap in Nav Menu");
					}
				}
			});
			return row;
		}
	}
	
}
