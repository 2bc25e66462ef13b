package com.evvizo.mobile.subview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.mobile.R;

/**
 * Maintains a hero image which scrolls out of view as the underlying
 * GridView is scrolled.
 */
public class HeroGridView extends RelativeLayout {

	static final String LOGTAG = HeroGridView.class.getSimpleName();
	
	private GridView grid;
	private ListView list;
	AbsListView activeListView;
	private ImageView header;
	
	private Bitmap heroImageBitmap;
	
	private int optimalHeight = 232;
	private int gridHorizontalSpacing = 0;
	private int gridVerticalSpacing = 0;
	
	private OnLayoutChangeListener headerLayoutListener;
	
	public HeroGridView(Context context) {
		this(context, null);
	}
	
	public HeroGridView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.hero_scrolling_grid_view, this, true);
		grid = (GridView) findViewById(R.id.hero_scrolling_grid_view);
		list = (ListView) findViewById(R.id.hero_scrolling_list_view);
		// The scroll math and adjustHeader work on whichever view is active, which starts as the
		// grid.
		activeListView = grid;
		header = (ImageView) findViewById(R.id.hero_scrolling_grid_header);
		
		// removes itself after the next layout of the header, used for the image layout
		headerLayoutListener = new OnLayoutChangeListener() {
			
			@Override
			public final void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				adjustHeader();
				
				// One-shot: adjustHeader runs for a single layout pass, and updateBitmapVisibility
				// adds the listener back.
				header.removeOnLayoutChangeListener(this);
			}
		};
		header.addOnLayoutChangeListener(headerLayoutListener);
		
		// the scroll listener applies the image scrolling implementation
		AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
			
			@Override
			public final void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public final void onScroll(AbsListView view,
					int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				// Skips the update until the active view has children and the header has a height,
				// so a zero height never reaches the division.
				if (optimalHeight > 0 && activeListView.getChildCount() > 0 && header.getHeight() > 0) {
					// the estimated distance scrolled, in pixels
					int scroll = 0;
					
					// a rough estimate of the scroll height, based on the first
					// visible row and the row height plus spacing
					View firstChild = activeListView.getChildAt(0);
					if (activeListView == grid) {
						// Worked example, 2 columns, firstVisibleItem 4, row height 100, vertical
						// spacing 10, header height 200, first child top -30: (4 - 2) * 110 / 2 +
						// 10 + 200 + 30 = 350 pixels.
						scroll = (firstVisibleItem - grid.getNumColumns())
								* (firstChild.getHeight() + gridVerticalSpacing)
								/ grid.getNumColumns() + gridVerticalSpacing + header.getHeight() - firstChild.getTop();
					} else {
						scroll = (firstVisibleItem - 1)
								* (firstChild.getHeight() + list.getDividerHeight()) + list.getDividerHeight() + header.getHeight() - firstChild.getTop();
					}
					// While the first row is still showing, the distance is just how far that row
					// has moved above the top.
					if (firstVisibleItem == 0) {
						scroll = -firstChild.getTop();
					}
					// move the image up at half the scroll speed, never below its resting position
					float translation = Math.min(0, -(scroll / (header.getHeight() * 2f)) * header.getHeight());
					header.setTranslationY(translation);
				}
			}
		};
		
		grid.setOnScrollListener(scrollListener);
		list.setOnScrollListener(scrollListener);
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		if (optimalHeight == 0) {
			screenWidth -= 30;
			optimalHeight = (screenWidth / 2)
					* 232
					/ 292;
		}
		
		alignHeaderAndGrid();
	}
	
	public final int getGridHorizontalSpacing() {
		return gridHorizontalSpacing;
	}
	
	public final int getHeaderHeight() {
		return header.getHeight();
	}
	
	public final ImageView getHeader() {
		return header;
	}
	
	public final void setSpacing(int h, int v) {
		gridHorizontalSpacing = h;
		gridVerticalSpacing = v;
		
		alignHeaderAndGrid();
	}
	
	public final AbsListView getList() {
		return activeListView;
	}
	
	public final Bitmap getHeroImageBitmap() {
		CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Retrieving hero bitmap: " + heroImageBitmap);
		return heroImageBitmap;
	}
	
	public final void setHeroImageBitmap(final Bitmap aNewHeroImageBitmap) {
		CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Setting hero image bitmap to: " + aNewHeroImageBitmap);
		heroImageBitmap = aNewHeroImageBitmap;
	}
	
	public final void updateBitmapVisibility(final boolean aVisible) {
		CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Updating hero bitmap visibility to: " + aVisible + ", bitmap is: " + heroImageBitmap);
		
		header.addOnLayoutChangeListener(headerLayoutListener);
		if (aVisible && heroImageBitmap != null) {
			header.setImageBitmap(heroImageBitmap);
			header.setVisibility(View.VISIBLE);
			// A zero width means the header has not been laid out yet, so the layout listener will
			// call adjustHeader instead.
			if (header.getWidth() != 0) {
				adjustHeader();
			}
		} else {
			header.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Refreshes the list adapter after the hero image layout changes, then
	 * nudges the list a few pixels and back so it is laid out against the image.
	 */
	private void adjustHeader() {
		// whenever header layout requirements change, trigger a grid refresh
		if (activeListView.getAdapter() != null) {
			((BaseAdapter)activeListView.getAdapter()).notifyDataSetChanged();
		}
		// Moves 5 pixels down over 250 ms starting at 500 ms, then 5 pixels back over 500 ms
		// starting at 1 s, so the content ends where it began.
		activeListView.postDelayed(new Runnable() {
			
			@Override
			public final void run() {
				activeListView.smoothScrollBy(5, 250);
			}
		}, 500);
		activeListView.postDelayed(new Runnable() {
			
			@Override
			public final void run() {
				activeListView.smoothScrollBy(-5, 500);
			}
		}, 1000);
	}
	
	private void alignHeaderAndGrid() {
		grid.setHorizontalSpacing(gridHorizontalSpacing);
		grid.setVerticalSpacing(gridVerticalSpacing);
	}
}
