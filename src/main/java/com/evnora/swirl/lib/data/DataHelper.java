/*
 * Holds static shared state for wine data access: a cache directory, a bounded LRU cache of
 * WineInfo objects held by soft reference and keyed by their key field, and a URL-encoding helper.
 * init sets both the directory and the cache. addToCache and removeFromCache create a 100-entry
 * cache if init has not run, and getFromCache returns null while there is none.
 */
package com.evnora.swirl.lib.data;

import android.util.Log;

import com.evnora.swirl.lib.wine.WineInfo;
import com.evnora.util.LRUCache;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;

public class DataHelper {
    public static final int MODE_SEARCH = 1;
    public static final int MODE_GET = 2;
    
    private static File mCacheDir = null;
    private static LRUCache<String, SoftReference<WineInfo>> mCache = null;
    
	public static void init(File pCacheDir, int pCacheSize) {
		DataHelper.mCacheDir = pCacheDir;
		if (DataHelper.mCacheDir != null) {
			// mkdirs also returns false when the directory already exists, so the warning is
			// logged then too.
			if (!DataHelper.mCacheDir.mkdirs()) {
				Log.w("DataHelper", "couldn't create directories for "+DataHelper.mCacheDir.getAbsolutePath());
			}
		}
	    
	    // Replaces any earlier cache, so entries added before init are discarded.
	    DataHelper.mCache = new LRUCache<String, SoftReference<WineInfo>>(pCacheSize);
	}
	
	public static String formatString(String pQuery) {
		String lFormattedQuery;
		try {
			// For example, "red wine" becomes "red+wine".
			lFormattedQuery = URLEncoder.encode(pQuery, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			lFormattedQuery = URLEncoder.encode(pQuery);
		}
		return lFormattedQuery;
	}
	
    /**
     * Returns null when no cache exists, when the key is absent, or when the soft reference has
     * been cleared.
     */
    public static WineInfo getFromCache(String pID) {
    	WineInfo lInfo = null;
    	if (DataHelper.mCache != null) {
    		if (DataHelper.mCache.containsKey(pID)) {
    			SoftReference<WineInfo> ref = DataHelper.mCache.get(pID);
				if (ref != null) {
					lInfo = ref.get();
					Log.d("Swirl.WineInfoFactory", "getting " + pID + " from cache");
				}
    		}
    	}
    	return lInfo;
    }

	public static void addToCache(WineInfo[] pWines) {
    	int len = pWines.length;
    	if (DataHelper.mCache == null) {
			DataHelper.mCache = new LRUCache<String, SoftReference<WineInfo>>(100);
		}
		
    	for (int i = 0; i < len; i++) {
    		// Wines with a null key are skipped and never cached; a null array throws on length.
    		String pCachedName = pWines[i].key;
    		if (pCachedName != null) {
    			DataHelper.mCache.put(pCachedName, new SoftReference<WineInfo>(pWines[i]));
    		}
    	}
    }

	public static void removeFromCache(String pKey) {
		if (DataHelper.mCache == null) {
			DataHelper.mCache = new LRUCache<String, SoftReference<WineInfo>>(100);
		}
		
		if (pKey != null) {
			DataHelper.mCache.remove(pKey);
		}
	}

}
