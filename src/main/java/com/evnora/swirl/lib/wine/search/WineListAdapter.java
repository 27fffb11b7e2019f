/*
 * Backs a list view of wines, holding each entry once in a key-ordered set, a display-ordered copy
 * and a key lookup map. Every add or remove changes the base set and then rebuilds the other two
 * from it, so all three stay in step. getView walks the display order to pick the wine for a row
 * and fills a reused row layout with its label image, text, price code, rating and the user's own
 * note fields. Sorting runs through a static comparator, so a resort reaches every instance and
 * any adapter built afterwards.
 */
package com.evnora.swirl.lib.wine.search;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnora.swirl.lib.R;
import com.evnora.swirl.lib.SwirlHome;
import com.evnora.swirl.lib.data.localdb.NoteDataSource;
import com.evnora.swirl.lib.wine.WineInfo;
import com.evnora.swirl.lib.wine.WineInfoComparator;
import com.evnora.swirl.lib.wine.detail.WineDetail;
import com.evnora.util.ImageLoader;

import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Keeps three views of one wine list. mWines holds every entry, ordered by
 * WineInfoComparator(SORT_NONE,DIRECTION_ASC). mSortedWines is the same entries in display order.
 * mIndex maps each key to its entry and is rebuilt from mWines.
 */
public class WineListAdapter extends BaseAdapter {
	private Context mContext;
	public ImageLoader imageLoader;
	protected SortedSet<WineInfo> mWines;
	protected SortedSet<WineInfo> mSortedWines;
	protected LayoutInflater mInflater;
	protected HashMap<String,WineInfo> mIndex;
	public int mNumResults;
	/**
	 * Shared by all instances; when null, both the constructor and updateSortedList build a
	 * TreeSet with no comparator, which falls back to the natural ordering of WineInfo.
	 */
	public static WineInfoComparator comparator = null;
	public String[] mCriteria;
	public String mRatingStyle = null;
	/**
	 * Defaults here are replaced in the constructor by the stored preferences, whose own defaults
	 * are "stars" and true.
	 */
	public boolean mShowLocalImages = false; 
	/**
	 * Five copies of one currency character, cut in getView into an active part and an inactive
	 * part.
	 */
	String priceString = null;
	String priceActive = null;
	String priceInactive = null;
	
	public WineListAdapter (Context pContext) {
		super();
		mContext = pContext;
		imageLoader = new ImageLoader(mContext.getApplicationContext());
		mWines = new TreeSet<WineInfo>(
				new WineInfoComparator(WineInfoComparator.SORT_NONE,WineInfoComparator.DIRECTION_ASC));
		if (comparator != null)
			mSortedWines = new TreeSet<WineInfo>(comparator);
		else
			mSortedWines = new TreeSet<WineInfo>();
		mInflater = LayoutInflater.from(mContext);
		mIndex = new HashMap<String,WineInfo>();
		mNumResults = 0;
        // The preferences are read once, so a later change takes effect only in a newly built
        // adapter.
        mRatingStyle = PreferenceManager.getDefaultSharedPreferences(mContext).getString("wine_ratingstyle", "stars");
        mShowLocalImages = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("ui_localimages", true);
        
        // Set up price strings
        String priceChar = mContext.getString(R.string.price_char);
        if (priceChar == null) priceChar = "$";
        // Only the first character is kept, so each symbol in priceString matches one character of
        // a price code.
        if (priceChar.length() > 1) priceChar = priceChar.substring(0,1);
        StringBuffer price = new StringBuffer();
        for (int i = 0; i < 5; i++)
        	price.append(priceChar);
        priceString = price.toString();
        priceActive = mContext.getString(R.string.price_color_active);
        if (priceActive == null) priceActive = "#FFFFFF";
        priceInactive = mContext.getString(R.string.price_color_inactive);
        if (priceInactive == null) priceInactive = "#BBBBBB";

	}
	
	public void setCriteria(String[] pCriteria) {
		mCriteria = pCriteria;
	}
	
	public String[] getCriteria() {
		return mCriteria;
	}
	
	private void addWine(WineInfo pWine) {
		// TreeSet.add returns false when the comparator finds an equal entry already present, so
		// nothing is logged or replaced in that case.
		if (mWines.add(pWine)) 
			Log.d("listadapter","adding " + pWine.key);
	}
	
	/**
	 * Each incoming wine first drops any indexed entry with the same key, so a newer copy replaces
	 * the older one. The display list and index are rebuilt once, after the whole batch.
	 */
	public void addWines(WineInfo[] pWines) {
		for (WineInfo lInfo : pWines) {
			removeWine(lInfo.getKey(),false); 
			addWine(lInfo);
		}
		updateSortedList();
		updateIndex();
	}
	
	public void removeWine(String pKey) {
		removeWine(pKey,true);
	}
	
	/**
	 * The lookup goes through mIndex, so only keys already indexed can be removed. With
	 * refreshLists false, mSortedWines still holds the removed entry until the caller rebuilds it,
	 * as addWines does after its loop.
	 */
	private void removeWine(String pKey, boolean refreshLists) {
		if (mIndex.containsKey(pKey)) {
			WineInfo wine = findWine(pKey);
			if (mWines.remove(wine)) {
				mIndex.remove(pKey);	
				Log.d("listadapter","removing " + pKey);
			}
		}
		
		if (refreshLists) {
			updateSortedList();
			updateIndex();
		}
 
	}
	
	/**
	 * Returns null for an unknown key, so callers must check before using the result.
	 */
	public WineInfo findWine (String pKey) {
		if (!mIndex.containsKey(pKey)) {
			System.err.println(pKey + " requested, but not found.");
			return null;
		} else {
			Log.d("listadapter","found " + pKey);
			return mIndex.get(pKey);
		}
	}
	
	/**
	 * Display order, as set by the current comparator.
	 */
	public WineInfo[] getWines () {
		WineInfo[] retVal = mSortedWines.toArray(new WineInfo[0]);	
		return retVal;
	}
	
	public WineInfo[] getUnsortedWines () {
		WineInfo[] retVal = mWines.toArray(new WineInfo[0]);	
		return retVal;
	}

	/**
	 * The count comes from the base set, while rows are looked up by position in mSortedWines.
	 */
	@Override
	public int getCount() {
		return mWines.size(); 
	}

	/**
	 * Returns the position itself rather than a WineInfo, and getItemId does the same; callers use
	 * getWineInfo to reach the entry.
	 */
	@Override
	public Object getItem(int pWineNum) {
		return pWineNum;

	}

	@Override
	public long getItemId(int pWineNum) {
		return pWineNum;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WineInfo thisWine = getWineInfo(position);
		ViewHolder holder;
		View v;
		// A fresh row keeps its ViewHolder in its tag, so a recycled row skips the findViewById
		// lookups.
		if (convertView == null) {
			v = mInflater.inflate(R.layout.winesearch_listitem,parent,false);
			holder = new ViewHolder(v);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}

		holder.label.setVisibility(View.VISIBLE);
		
		// Set up thumbnail image; a wine with none clears the tag that a reused row still holds.
		holder.label.setTag(null);
		// The tag is the path or location that imageLoader.displayImage reads. A remote location
		// wins, and local files are used only when the preference allows.
		if (thisWine.getLabelImageLocation() != null) {
			holder.label.setTag(thisWine.getLabelImageLocation());
		} else if ( mShowLocalImages) {
			// Local images live under <imageDir>/<key>/. If thumbnail.jpg is missing, a thumbnail
			// is made from 1.jpg, and if that fails, 1.jpg itself is shown.
			File thumbnail = new File(SwirlHome.getImageDir().getAbsolutePath()+File.separator+thisWine.getKey()+File.separator+"thumbnail.jpg");
			if ( !( thumbnail.exists()) ) // try to create it from the full-size image, else use that image
				if (!WineDetail.createThumbnail(new File (SwirlHome.getImageDir().getAbsolutePath()+File.separator+thisWine.getKey()+File.separator+"1.jpg")))
					thumbnail = new File (SwirlHome.getImageDir().getAbsolutePath()+File.separator+thisWine.getKey()+File.separator+"1.jpg");
			holder.label.setTag(thumbnail.getAbsolutePath());
		}
		imageLoader.displayImage(holder.label);
		
		
		String value;
		value = thisWine.name;
		holder.name.setVisibility((value == null || value.length() == 0) ? View.GONE : View.VISIBLE);
		holder.name.setText(value);
	    value = thisWine.vintage + " " + thisWine.varietal; 
		holder.type.setVisibility((value == null || value.length() == 0) ? View.GONE : View.VISIBLE);
		holder.type.setText(value);
	    value = thisWine.winery; 
		holder.winery.setVisibility((value == null || value.length() == 0) ? View.GONE : View.VISIBLE);
		holder.winery.setText(value);
	    
		// The length of the price code sets how many symbols are drawn bold in the active colour.
		// For "$$" with priceChar "$", two are active and "$$$" follows in the inactive colour.
		// This holds for code lengths up to five.
		String val = thisWine.getPriceCode();
		if (val == null || val.length() <= 0) {
			holder.lPrice.setVisibility(View.INVISIBLE);
		} else {
			holder.lPrice.setVisibility(View.VISIBLE);
			holder.lPrice.setText(Html.fromHtml("<b><font color=\"" + priceActive + "\">" + priceString.substring(0, val.length()) + "</font></b>" +
					"<font color=\"" + priceInactive + "\">" + priceString.substring(val.length(), priceString.length()) + "</font>"));
		}


		
		// The rating bar is shown only for wines whose source is "snooth.com". If the value cannot
		// be parsed as a float, the bar is shown at zero.
		String snoothRatingValue = String.valueOf(thisWine.snoothrank);
		if (!"snooth.com".equals(thisWine.source) || snoothRatingValue == null || snoothRatingValue.length()<=0) {
			holder.lSnoothRating.setVisibility(View.INVISIBLE);
		} else {
			try {
				holder.lSnoothRating.setVisibility(View.VISIBLE);
				holder.lSnoothRating.setRating(Float.valueOf(snoothRatingValue));
			} catch (Exception e) {
				holder.lSnoothRating.setRating(0); // just in case the snooth rank can't be read
			}
		}
		
		// Set up the customized user data widgets
		if (thisWine.note != null) {
			
			// A rating that fails to parse stays 0 and counts as unrated.
			String myRatingValue = String.valueOf(thisWine.note.rating);
			double lRatingVal = 0;
			try {
				lRatingVal = Double.valueOf(myRatingValue);
			} catch (Exception e) {}
			
			// Only ratings above 50 count as set. In "stars" style, NoteDataSource.getStarRating
			// converts the value for the bar; any other style shows it as text.
			if (lRatingVal > 50.0) {
				if (mRatingStyle.equals("stars")) {
					holder.lMyRatingField.setVisibility(View.GONE);
					holder.lMyRatingBar.setVisibility(View.VISIBLE);
					holder.lMyRatingBar.setRating((float)NoteDataSource.getStarRating(lRatingVal));
				} else {
					holder.lMyRatingField.setVisibility(View.VISIBLE);
					holder.lMyRatingBar.setVisibility(View.GONE);
					holder.lMyRatingField.setText("Rating: "+myRatingValue);
				}
			} else {
				// The widget used by the current style is made INVISIBLE so it keeps its space,
				// and the other one is GONE.
				if (mRatingStyle.equals("stars")) {
					holder.lMyRatingBar.setVisibility(View.INVISIBLE);
					holder.lMyRatingField.setVisibility(View.GONE);
				} else {
					holder.lMyRatingBar.setVisibility(View.GONE);
					holder.lMyRatingField.setVisibility(View.INVISIBLE);
				}
			}
		
			NumberFormat nf;
			// The negated test also hides NaN. A price such as 12.5 is formatted for the device's
			// default locale, for example "Price: $12.50" in a US locale.
			if (!(thisWine.note.price > 0.0d)) {
				holder.lMyPriceField.setText("");
    			holder.lMyPriceField.setVisibility(View.INVISIBLE);
			} else {
				String myPrice = String.valueOf(thisWine.note.price);
				try {
					nf = NumberFormat.getCurrencyInstance();
					holder.lMyPriceField.setVisibility(View.VISIBLE);
					holder.lMyPriceField.setText("Price: "+nf.format(Float.parseFloat(myPrice)));
				} catch (Exception e) { }
			}
			
			if(thisWine.note.quantity <= 0) {
				holder.lMyQuantityField.setText("");
    			holder.lMyQuantityField.setVisibility(View.INVISIBLE);
			} else {
				String myQuantity = String.valueOf(thisWine.note.quantity);
				holder.lMyQuantityField.setVisibility(View.VISIBLE);
				holder.lMyQuantityField.setText("Quantity: "+myQuantity);
			}
			
			// This must run after the rating, price and quantity widgets are set, because it reads
			// their visibility. The note area is hidden when none of them is showing.
			if (holder.lMyQuantityField.getVisibility() != View.VISIBLE 
					&& holder.lMyPriceField.getVisibility() != View.VISIBLE 
					&& holder.lMyRatingBar.getVisibility() != View.VISIBLE
					&& holder.lMyRatingField.getVisibility() != View.VISIBLE) {
				holder.noteSection.setVisibility(View.INVISIBLE);
			} else {
				holder.noteSection.setVisibility(View.VISIBLE);
			}			
		}
		else {
			holder.noteSection.setVisibility(View.INVISIBLE);
		}
		return v;
	
	}
	
	/**
	 * Holds a row's child views, looked up once when the row is inflated.
	 */
	private static class ViewHolder {
		public ImageView label;
		public TextView name;
		public TextView type;
		public TextView winery;
		public TextView lPrice;
		public RatingBar lSnoothRating;
		public RatingBar lMyRatingBar;
		public TextView lMyRatingField;
		public TextView lMyPriceField;
		public TextView lMyQuantityField;
		public View noteSection;
		
		public ViewHolder(View view) {
			label = (ImageView)view.findViewById(R.id.label);
			name = (TextView)view.findViewById(R.id.displayname);
			type = (TextView)view.findViewById(R.id.winetype);
			winery = (TextView)view.findViewById(R.id.winery);
			lPrice = (TextView)view.findViewById(R.id.list_price);
			lSnoothRating = (RatingBar)view.findViewById(R.id.list_rating);
			lMyRatingBar = (RatingBar)view.findViewById(R.id.list_myrating);
			lMyRatingField = (TextView)view.findViewById(R.id.review_myRatingValue);
			lMyPriceField = (TextView)view.findViewById(R.id.myPrice);
			lMyQuantityField = (TextView)view.findViewById(R.id.myQuantity);
			noteSection = view.findViewById(R.id.noteSection);
		}
	}
	
	/**
	 * Walks the set from the start for each call, so the cost grows with position. Position 2
	 * returns the third wine in display order, and an out-of-range position returns null.
	 */
	public WineInfo getWineInfo(int position) {
		
		if (mSortedWines.size() > position) {
			int curpos = 0;
			for (WineInfo lWine : mSortedWines) {
				if (curpos == position)
					return lWine;
				curpos++;
			}
			return null;
		}
		return null;
	}

	/**
	 * Replaces the shared static comparator and rebuilds only the display list. The index is keyed
	 * by wine key and does not depend on order.
	 */
	public void resort(int compBy, int sortDirection) {
		comparator = new WineInfoComparator(compBy, sortDirection);
		updateSortedList();
	}

	private void updateSortedList() {
		// A new set is built so the current comparator applies; the old set keeps its own
		// ordering.
		mSortedWines = new TreeSet<WineInfo>(comparator);
		mSortedWines.addAll(mWines);
	}

	/**
	 * Built from the base set; if two entries share a key, the later one in iteration order wins.
	 */
	private void updateIndex() {
		mIndex.clear();
		for (WineInfo lWine : mWines)
			mIndex.put(lWine.getKey(), lWine);
	}
	
	/**
	 * Lists the entries in display order as "0) key: name", one line per wine.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		WineInfo lWine;
		
		Iterator<WineInfo> iter = mSortedWines.iterator();
		while (iter.hasNext()) {
			lWine = iter.next();
			sb.append(i++ + ") " + lWine.key + ": " + lWine.name + "\n");
		}
		return(sb.toString());
	}
}
