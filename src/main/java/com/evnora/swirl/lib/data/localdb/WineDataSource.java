/*
 * Stores wine records in the "wines" table keyed by winekey. Searches first collect matching keys,
 * then wineRead loads each row into a WineInfo, adds the results to the DataHelper cache and to
 * the adapter, and sends the handler a finished message. The autocomplete cache is fed per field
 * by wineCreate and rebuilt from every row by initCaches. QueryCriteria turns "name=value"
 * parameters into the LIKE patterns used by wineQuery.
 */
package com.evnora.swirl.lib.data.localdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evnora.swirl.lib.data.AutoCompleteCache;
import com.evnora.swirl.lib.data.DataHelper;
import com.evnora.swirl.lib.data.WineProvider;
import com.evnora.swirl.lib.wine.WineInfo;
import com.evnora.swirl.lib.wine.search.SearchResults;
import com.evnora.swirl.lib.wine.search.WineListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class WineDataSource extends LocalDataSource implements WineProvider {
	
	public WineDataSource(Context pContext)
	{
		super(pContext);
	}
	
	/**
	 * Reloads only the wines in the adapter whose source is "local", passing their keys to
	 * wineRead.
	 */
	public WineListAdapter update(WineListAdapter pAdapter)
	{
		ArrayList<String> lWineIDs = new ArrayList<String>();
		for (WineInfo lWine : pAdapter.getWines())
		{
			if ( "local".equals(lWine.source) )
				lWineIDs.add(lWine.getKey());
		}
		
		return wineRead(pAdapter, lWineIDs.toArray(new String[0]));
	}
	
	/**
	 * Runs one query per key, so results follow the order of pWineIDs; a key with no row adds
	 * nothing. The finished message is sent even when no wine was found.
	 */
	public WineListAdapter wineRead(WineListAdapter pAdapter, String... pWineIDs) {
		
		try
		{
			open();
			String lWineID;
			ArrayList<WineInfo> lWines = new ArrayList<WineInfo>();
			
			for(int i=0;i<pWineIDs.length;i++) {
				lWineID = pWineIDs[i];
				Cursor cursor = mDb.query("wines", 
						new String[] { "winename", "winevarietal", "winevintage", "source", "winery", "region", "barcode" }, "winekey = ?", 
						new String[] { lWineID }, null, null, "winename");
				
				if (cursor.moveToFirst()) {
				  do {
					  WineInfo lWineInfo = new WineInfo();
					  int idx = 0;
					  lWineInfo.setKey( lWineID );
					  lWineInfo.name = cursor.getString(idx++);
					  lWineInfo.varietal = cursor.getString(idx++);
					  lWineInfo.vintage = cursor.getString(idx++);
					  lWineInfo.source = cursor.getString(idx++);
					  lWineInfo.winery = cursor.getString(idx++);
					  lWineInfo.region = cursor.getString(idx++);
					  lWineInfo.barcode = cursor.getString(idx++);
					  lWines.add(lWineInfo);
				  } while (cursor.moveToNext());
				}
				cursor.close();							
			}
			
			DataHelper.addToCache(lWines.toArray(new WineInfo[0]));
			pAdapter.addWines(lWines.toArray(new WineInfo[0]));
			// the last provider of a search tells the handler that the read is done
			if (mHandler != null)
				mHandler.sendEmptyMessage(SearchResults.MSG_SEARCH_FINISHED);
			return pAdapter;
		}
		finally
		{
			close();
		}
	}

	/**
	 * Every column is written, so a null field in pInfo clears that column; the key itself is
	 * never changed.
	 */
	public void wineUpdate(WineInfo pInfo) {
		try {
			open();					
			ContentValues args = new ContentValues();
			args.put("source", pInfo.source);
			args.put("winename", pInfo.name);
			args.put("winevarietal", pInfo.varietal);
			args.put("winevintage", pInfo.vintage);
			args.put("winery", pInfo.winery);
			args.put("region", pInfo.region);
			args.put("barcode", pInfo.barcode);

			mDb.update("wines", args, "winekey=?", new String[] { pInfo.getKey() });
		}
		finally
		{
			close();
		}
	}

	public void wineDelete(String pWineKey) {		
		try
		{
			open();
			mDb.delete("wines", "winekey=?", new String[] { pWineKey });
		}
		finally
		{
			close();
		}
	}

	/**
	 * wineExists returns false for a null key, so a null key still reaches the insert.
	 * Autocomplete entries are added after the insert whatever its result.
	 */
	public void wineCreate(WineInfo pInfo) {
		
		if (!wineExists(pInfo.getKey()))
		{		
			//create new wine record
			try
			{
				open();
				ContentValues lArgs = new ContentValues();
				lArgs.put("winekey", pInfo.key);
				lArgs.put("winename", pInfo.name);
				lArgs.put("winevarietal", pInfo.varietal);
				lArgs.put("winevintage", pInfo.vintage);
				lArgs.put("winery", pInfo.winery);
				lArgs.put("region", pInfo.region);				
				lArgs.put("barcode", pInfo.barcode);
				lArgs.put("source", pInfo.source);			
				
				mDb.insert("wines", "winename", lArgs);
				AutoCompleteCache.add("name", pInfo.name);
				AutoCompleteCache.add("varietal", pInfo.varietal);
				AutoCompleteCache.add("vintage", pInfo.vintage);
				AutoCompleteCache.add("winery", pInfo.winery);
				AutoCompleteCache.add("region", pInfo.region);
			}
			finally
			{
				close();
			}
		}
	}
		
	public int wineCount() {
		int retval = 0;
		try {
			open();			
			Cursor cursor = mDb.query("wines",
					new String[] { "count(*)" }, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				retval = cursor.getInt(0);
			  }
			
			cursor.close();
		}
		finally
		{
			close();
		}
		return retval;
	}

	@Override
	public boolean wineExists(String pWineKey) {
		int numrecs = 0;
		boolean retval = false;
		
		if (pWineKey != null)
		{
			try
			{
				open();
				Cursor cursor = mDb.query("wines",
							new String[] { "count(*)" }, "winekey=?", 
							new String[] { pWineKey }, null, null, null);
				
				if (cursor.moveToFirst()) {
					numrecs = cursor.getInt(0);
					retval = numrecs > 0 ? true : false;
				}
				cursor.close();
			}
			finally
			{
				close();
			}
		}
		
		return retval;
	}
	
	/**
	 * Parses "name=value" strings into a map for wineQuery.
	 */
	class QueryCriteria
	{
		HashMap<String, String> props = null;

		public QueryCriteria(String...params) {
			props = new HashMap<String, String>();
			for( String param : params )
			{
				// Splits at the first '=', so "q=a=b" gives key "q" and value "a=b"; parameters
				// with no '=' are ignored, and a repeated key keeps its last value.
				int lEQ = param.indexOf('=');
				if (lEQ != -1)
				{
					String lKey = param.substring(0, lEQ);
					String lVal = param.substring(lEQ+1);
					props.put(lKey, lVal);
				}
			}
		}
		
		/**
		 * A missing name gives "", which turns the pattern into "%%" and matches any non-null
		 * value.
		 */
		public String getCriteria(String pName)
		{
			String val = props.get(pName);
			if (val == null)
				val = "";
			return val;
		}		
	}

	/**
	 * Example: "source=local" and "q=cab" give the patterns "%local%" and "%cab%". SQLite LIKE
	 * ignores case for ASCII letters. Keys come back in winename order, and wineRead keeps that
	 * order.
	 */
	@Override
	public WineListAdapter wineQuery(WineListAdapter pAdapter, String... pParams) {
		QueryCriteria lCriteria = new QueryCriteria(pParams);
		ArrayList<String> keys = new ArrayList<String>();
		
		try
		{
			open();
			Cursor cursor = mDb.query("wines",
					new String[] { "winekey" }, "source like ? and winename like ?", 
					new String[] { "%" + lCriteria.getCriteria("source") + "%",
								   "%" + lCriteria.getCriteria("q") + "%"
								   },
					null, null, "winename");
		
			if (cursor.moveToFirst()) {
			  do {
				  keys.add(cursor.getString(0));
			  } while (cursor.moveToNext());
			}
			cursor.close();
		}
		finally
		{
			close();
		}

		return wineRead(pAdapter, keys.toArray(new String[0]));
	}

	/**
	 * Column order must match the add calls below. The cache is reset only when at least one row
	 * exists, so an empty table leaves old entries in place.
	 */
	public void initCaches() {

		try
		{
			open();
			
			Cursor cursor = mDb.query("wines",
					new String[] { "winename", "winevarietal", "winevintage", "winery", "region" }, null, 
					null, null, null, "winename");
		
			if (cursor.moveToFirst()) 
			{
				AutoCompleteCache.reset();
				do {
					int idx = 0;
					AutoCompleteCache.add("name", cursor.getString(idx++));
					AutoCompleteCache.add("varietal", cursor.getString(idx++));
					AutoCompleteCache.add("vintage", cursor.getString(idx++));
					AutoCompleteCache.add("winery", cursor.getString(idx++));
					AutoCompleteCache.add("region", cursor.getString(idx++));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		finally
		{
			close();
		}
	}
}
