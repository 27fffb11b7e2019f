package com.evnora.swirl.lib.wine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.evnora.swirl.lib.SwirlHome;
import com.evnora.swirl.lib.data.DataHelper;
import com.evnora.swirl.lib.data.NoteProvider;
import com.evnora.swirl.lib.data.TagProvider;
import com.evnora.swirl.lib.data.WineProvider;
import com.evnora.swirl.lib.data.localdb.NoteDataSource;
import com.evnora.swirl.lib.data.localdb.TagDataSource;
import com.evnora.swirl.lib.data.localdb.WineDataSource;
import com.evnora.swirl.lib.data.snooth.SnoothDataAdapter;
import com.evnora.swirl.lib.wine.search.ActiveWineList;
import com.evnora.swirl.lib.wine.search.SearchResults;
import com.evnora.swirl.lib.wine.search.WineListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class WineInfoFactory {
	/**
	 * This stays empty until setPreferences runs, so searches before then send the criteria only.
	 */
	private static String[] mSearchOptions = new String[0];
	private Context mContext = null;
	private Handler mHandler = null;
	
	public static void init(Context pContext) {
	}
	public static void setPreferences(SharedPreferences pPrefs) {
		ArrayList<String> lParams = new ArrayList<String>();
		// The result count comes from the "search_resultcount" preference, or "20" when it is
		// unset, giving e.g. "n=20".
		String lMaxResultsParam = "n=" + pPrefs.getString("search_resultcount", "20");
		String lSort = "s=sr";
		lParams.add(lMaxResultsParam);
		lParams.add(lSort);
		mSearchOptions = lParams.toArray(new String[0]);
	}
	public WineInfoFactory(Context pContext, Handler pHandler) {
		mContext = pContext;
		mHandler = pHandler;
	}
	/**
	 * Gets a wine list adapter with the wine of the given key added.
	 * The wine is taken from the cache when it is detailed there,
	 * otherwise it is read from the configured providers.
	 * @param pExistingList list to add to, or null for a new one
	 * @param pKeys key of the wine
	 * @return the list adapter
	 */
	public WineListAdapter get(WineListAdapter pExistingList, String pKeys) {
		WineListAdapter lAdapter = pExistingList;
		
		if (lAdapter == null) {
			lAdapter = ActiveWineList.createInstance(mContext);
		}
		
		Log.d("Swirl.WineInfoFactory", "getting " + pKeys);
		
		WineInfo lInfo = DataHelper.getFromCache(pKeys);
		
		// local cache is valid for details
		if ((lInfo == null) || (!lInfo.isDetailed())) {
			if (SwirlHome.getConfig(mContext.getApplicationContext()).getBoolean("searchLocal")) {
				WineProvider wineAdapter = new WineDataSource(mContext);
				wineAdapter.wineRead(lAdapter, pKeys);
			}
			if (SwirlHome.getConfig(mContext.getApplicationContext()).getBoolean("searchSnooth")) {
				WineProvider wineAdapter = new SnoothDataAdapter(mContext);
				// Only the snooth provider gets the handler here.
				wineAdapter.setHandler(mHandler);
				wineAdapter.wineRead(lAdapter, pKeys);
			}
			// Providers add into the passed-in list, so the wine is looked up there after both
			// reads.
			lInfo = lAdapter.findWine(pKeys);
			// put a found object into the cache so it need not
			// be read again later
			if (lInfo != null) {
				// only read note if we found the parent
				NoteProvider noteAdapter = new NoteDataSource(mContext.getApplicationContext());
				lInfo.note = noteAdapter.noteRead(lInfo.getKey());
				
				// This marks the entry so the next get for this key is served from the cache.
				lInfo.setDetailsLoaded();
				
				DataHelper.addToCache(new WineInfo[]{lInfo});
			}
		}
		// The wine is added to the returned list, and the handler is then sent MSG_SEARCH_FINISHED
		// whether or not anything was found.
		if (lInfo != null)
			lAdapter.addWines(new WineInfo[]{lInfo});
		
		// notify the handler that the data is ready
		if (mHandler != null)
			mHandler.sendEmptyMessage(SearchResults.MSG_SEARCH_FINISHED);
		
		return lAdapter;
	}
	
	public WineListAdapter searchByTag(Context pContext, TreeMap<String, String> tagprops) {
		WineListAdapter lAdapter = ActiveWineList.createInstance(pContext);
		
		// All property values, tagid included, become the list criteria. tagprops must hold a
		// "tagid" parsable as a long; a missing or non-numeric value throws before any provider
		// runs.
		lAdapter.setCriteria(tagprops.values().toArray(new String[0]));
		
		// look up the keys of the wines assigned to the tag
		// and populate the wine data into the result list
		long tagid = Long.parseLong(tagprops.get("tagid"));
		TagProvider tagAdapter = new TagDataSource(pContext, mHandler);
		String[] wineKeys = tagAdapter.readAssignedKeys(tagid);
		
		ArrayList<WineProvider> wineAdapters = new ArrayList<WineProvider>();
		if (SwirlHome.getConfig(mContext.getApplicationContext()).getBoolean("searchLocal")) {
			wineAdapters.add(new WineDataSource(mContext));
		}
		if (SwirlHome.getConfig(mContext.getApplicationContext()).getBoolean("searchSnooth")) {
			wineAdapters.add(new SnoothDataAdapter(mContext));
		}
		WineProvider lProvider;
		// With no provider enabled the loop does not run, so nothing is read and the handler is
		// never set.
		for (int pos = 0; pos < wineAdapters.size(); pos++) {
			lProvider = wineAdapters.get(pos);
			
			// for single call shortcut to loading screen,
			// use the very last wineadapter to set a handler
			// so that that single call will return the progress
			// for the entire set of operations
			if (pos == wineAdapters.size() - 1) {
				lProvider.setHandler(mHandler);					
			}
			
			lProvider.wineRead(lAdapter, wineKeys);
		}
		
		return lAdapter;
	}
	/**
	 * Run a local search by source name.
	 * @param pContext context for the list and the data source
	 * @param props search criteria, including the "source" entry
	 * @return lAdapter list of wines for the given source
	 */
	public WineListAdapter searchBySource(Context pContext, TreeMap<String, String> props) {
		WineListAdapter lAdapter = ActiveWineList.createInstance(pContext);
		
		lAdapter.setCriteria(props.values().toArray(new String[0]));
		WineProvider wineAdapter = new WineDataSource(pContext);
		wineAdapter.setHandler(mHandler);
		// The "source" entry is queried as "source=<value>" against WineDataSource only.
		wineAdapter.wineQuery(lAdapter, "source=" + props.get("source"));
		return lAdapter;
	}
	public WineListAdapter search(Context pContext, String[] pCriteria) {
		ArrayList<WineProvider> wineAdapters = new ArrayList<WineProvider>();
		
		// convenience method, get the wineadapters we have to use
		// if you're using your own providers, use the three-incoming-arg method
		if (SwirlHome.getConfig(mContext.getApplicationContext()).getBoolean("searchLocal")) {
			wineAdapters.add(new WineDataSource(mContext));
		}
		if (SwirlHome.getConfig(mContext.getApplicationContext()).getBoolean("searchSnooth")) {
			wineAdapters.add(new SnoothDataAdapter(mContext));
		}
		
		return search(pContext, pCriteria, wineAdapters);
	}
	public WineListAdapter search(Context pContext, String[] pCriteria, List<WineProvider> wineAdapters) {
		WineListAdapter lAdapter = ActiveWineList.createInstance(pContext);
		
		// search options go first, followed by the criteria
		String[] lParams = new String[pCriteria.length + mSearchOptions.length];
		// Criteria are copied in after the option slots, which the loop below fills. For example,
		// options {"n=20","s=sr"} and criteria {"red"} give {"n=20","s=sr","red"}.
		System.arraycopy(pCriteria, 0, lParams, mSearchOptions.length, pCriteria.length);
		int pos = 0;
		for (String lOption : mSearchOptions) {
			lParams[pos++] = lOption;
		}
		
		// search every provider in turn
		WineProvider lProvider;
		for (int i = 0; i < wineAdapters.size(); i++) {
			lProvider = wineAdapters.get(i);
			
			// for single call shortcut to loading screen,
			// use the very last wineadapter to set a handler
			// so that that single call will return the progress
			// for the entire set of operations (all values of i)
			if (i == wineAdapters.size() - 1) {
				lProvider.setHandler(mHandler);					
			}
			
			// Every provider adds into the same list, so the results from all of them are
			// combined.
			lProvider.wineQuery(lAdapter, lParams);
		}
		
		return lAdapter;
	}
}
