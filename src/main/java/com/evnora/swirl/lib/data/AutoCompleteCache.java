/*
 * Keeps a process-wide set of distinct trimmed strings per field name for autocompletion, filled
 * by add and returned by get as an unordered array. The map of sets is created by the first add
 * and dropped by reset, and isReady reports whether it exists. The single-value add skips null
 * values.
 */
package com.evnora.swirl.lib.data;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class AutoCompleteCache {
	public static final String FIELD_NAME = "name";
	public static final String FIELD_VARIETAL = "varietal";
	public static final String FIELD_VINTAGE = "vintage";
	public static final String FIELD_WINERY = "winery";
	public static final String FIELD_REGION = "region";
	
	private static HashMap<String, HashSet<String>> caches = null;
	
	/**
	 * Returns null only while the map is absent. Otherwise the trimmed field name gets an empty
	 * set on first use, so a null pField throws.
	 */
	private static HashSet<String> getCache(String pField) {
		if(caches == null) return null;
		HashSet<String> result = caches.get(pField.trim());
		if(result == null) {
			caches.put(pField.trim(), new HashSet<String>());
			result = caches.get(pField.trim());
		}
		return result;
	}
	public static void reset() {
		caches = null;
	}
	public static boolean isReady() {
		return caches != null;
	}
	public static void add(String pField, String pValue) {
		if(caches == null) caches = new HashMap<String, HashSet<String>>();
		
		HashSet<String> lCache = getCache(pField);
		if(lCache != null) {
			if(pValue != null) lCache.add(pValue.trim());
		}
	}
	public static void add(String pField, Collection<String> pValue) {
		if(caches == null) caches = new HashMap<String, HashSet<String>>();
		
		HashSet<String> lCache = getCache(pField);
		if(lCache != null) {
			// Unlike the single-value add, these values go in untrimmed.
			lCache.addAll(pValue);
		}
	}
	
	private static void initVarietals() {
		final String[] varietals = {
				"Barbera", "Cabernet Franc", "Cabernet Sauvignon", "Chardonnay", 
				"Chenin Blanc", "Gamay", "Gew\u00b8rztraminer", "Grenache", 
				"Gr\u00b8ner Veltliner", "Merlot", "Malbec", "Muscat", 
				"Nebbiolo", "Petite Syrah", "Pinot Blanc", "Pinot Gris", 
				"Pinot Grigio", "Pinot Noir", "Pinotage", "Riesling", 
				"Sangiovese", "Sauvignon Blanc", "Semillon", "Syrah", 
				"Shiraz", "Tempranillo", "Viognier", "Zinfandel"
		};
		add(FIELD_VARIETAL, Arrays.asList(varietals));
	}
	
	public static String[] get(String pField) {
		HashSet<String> lCache = getCache(pField);
		// lCache is null only when no map exists, so the default varietals are loaded only by a
		// get made before any add. After that, the varietal set holds just what was added.
		if(lCache == null && pField.equals(FIELD_VARIETAL)) {
			initVarietals();
			lCache = getCache(pField);
		}
		if(lCache == null) {
			return new String[0];
		} else {
			return lCache.toArray(new String[0]);
		}
	}
}
