/*
 * Gathers feature flags and settings in one map. Built-in defaults go in first, then every entry
 * from the private "config" shared preferences overwrites or adds to them, and finally the
 * forceAbout value is parsed into a static count. The typed getters return false, an empty string
 * or 0 when a key is missing or holds another type, so callers never receive null.
 */
package com.evnora.swirl.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

public class Config {
	/* Constants */
	
	public static final String SETNAME = "config";	
	
	public static final String SUPPORT_POINTS = "supportPoints";
	public static final String SUPPORT_LOCALWINES = "supportLocalWines";
	public static final String MAX_LOCALWINES = "maxLocalWines";
	public static final String SUPPORT_LOCALSEARCH = "searchLocal";
	public static final String SUPPORT_SNOOTHSEARCH = "searchSnooth";
	public static final String SUPPORT_CUSTOMHOME = "customHome";
	public static final String SUPPORT_CUSTOMTAGS = "customTags";
	public static final String SUPPORT_SHAREWINE = "shareWine";
	public static final String SUPPORT_ATTACHIMAGE = "attachImage";
	public static final String SUPPORT_ADS = "supportAds";
	public static final String SUPPORT_UPGRADE = "canUpgrade";
	
	public static final String APPID_FLURRY_PRO = "YOUR_FLURRY_PRO_APP_ID";
	public static final String APPID_FLURRY_FREE = "YOUR_FLURRY_FREE_APP_ID";
	public static final String APPID_FLURRY_AMAZON = "YOUR_FLURRY_AMAZON_APP_ID";
	public static final String APPID_FLURRY_UNKNOWN = "YOUR_FLURRY_UNKNOWN_APP_ID";
	
	public static final String UPGRADE_MARKETPLACE = "market://details?id=com.evnora.swirl.pro";
	public static final String KEY_UPGRADELINK = "upgradeLink";
	
	public static final String PREF_DETAILTAB = "selectedDetailTab";
	public static final String PREF_THUMBNAIL ="defineThumbnailBehavior";
	
	public static final String FORCEABOUT = "forceAbout";
	/**
	 * Static and mutable: each new Config rewrites it in init, so the most recently built instance
	 * decides the value for all code.
	 */
	public static int forceAboutCount = 5;
	public static final String KEY_FLURRYID = "flurryid";
	
	/* Globals */
	private final HashMap<String,Object> settings = new HashMap<String,Object>();
	
	/**
	 * Order matters: reading preferences before the defaults would let defaults overwrite stored
	 * values, and init needs the merged map.
	 */
	public Config(Context c) {
		setDefaults();
		readConfig(c);
		init();
	}
	
	public Boolean getBoolean(String key) {
		boolean val = false;
		// Type-checked lookup: if preferences stored "supportAds" as the string "true", instanceof
		// Boolean fails and false is returned.
		if (settings.containsKey(key) && (settings.get(key) instanceof Boolean)) val = (Boolean) settings.get(key);
		return val;
	}
	
	public String getString(String key) {
		String val = "";
		if (settings.containsKey(key) && (settings.get(key) instanceof String)) val = (String) settings.get(key);
		return val;
	}
	
	public Integer getInt(String key) {
		int val = 0;
		if (settings.containsKey(key) && (settings.get(key) instanceof Integer)) val = (Integer) settings.get(key);
		return val;
	}
	
	private void setDefaults() {
		settings.put(SUPPORT_POINTS, true);
		settings.put(SUPPORT_LOCALWINES, true);
		// Stored as an Integer; getInt returns it only while any preference of the same key is
		// also an Integer.
		settings.put(MAX_LOCALWINES, 25);
		settings.put(SUPPORT_LOCALSEARCH, true);
		settings.put(SUPPORT_SNOOTHSEARCH, true);
		settings.put(SUPPORT_CUSTOMHOME, true);
		settings.put(SUPPORT_CUSTOMTAGS, true);
		settings.put(SUPPORT_SHAREWINE, true);
		settings.put(SUPPORT_ATTACHIMAGE, true);
		settings.put(SUPPORT_ADS, true);
		settings.put(SUPPORT_UPGRADE, true);
		settings.put(KEY_UPGRADELINK, UPGRADE_MARKETPLACE);
		settings.put(KEY_FLURRYID, APPID_FLURRY_FREE);
	}
	
	private void readConfig(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(SETNAME,Context.MODE_PRIVATE);
		// putAll lets a stored value replace the default of the same key and can add keys that
		// have no default.
		settings.putAll(prefs.getAll());
	}
	
	private void init() {
		try {
			// FORCEABOUT is expected as text: "10" gives 10, while a missing key, a non-String
			// value or text like "abc" throws and falls back to 5.
			forceAboutCount = Integer.valueOf((String) settings.get(FORCEABOUT));
			Log.d(SETNAME,"force about set to " + forceAboutCount);
		}
		catch (Exception e) {
			// swallow this exception
			forceAboutCount = 5;
			Log.d(SETNAME,"force about parsing problem, setting it to " + forceAboutCount);
		}
		
	}
}
