/*
 * Holds one tag's ids, display name, image number, assigned count and shortcut and pin-home
 * values, with a static map of five predefined tags keyed by display name.
 */
package com.evnora.swirl.lib.tag;

import java.util.TreeMap;

@SuppressWarnings("serial")
public class TagInfo {
	/**
	 * Default image number, held as a string in the same form as tagImage.
	 */
	public static String dfltTagImage = "14";
	
	/**
	 * TreeMap keeps its keys sorted, so iteration yields "dislike it", "have it", "like it",
	 * "received it", "want it" whatever the put order.
	 */
	public static TreeMap<String, TagInfo> predefinedTags = new TreeMap<String, TagInfo>() {{
			put("received it", new TagInfo(99,  "received it", 5, 0, "40"));
			put("like it",     new TagInfo(100, "like it",     1, 0, "29"));
			put("dislike it",  new TagInfo(101, "dislike it",  2, 0, "132"));
			put("want it",     new TagInfo(102, "want it",     3, 0, "80"));
			put("have it",     new TagInfo(103, "have it",     4, 0, "117"));
		}
	};
	
	public int rowid = 0, tagid = 0, numAssigned = 0, shortcut = 0, pinhome = 0;
	public String tagdisplay = "new tag";
	/**
	 * Stored as a number string; TagsActivity turns it into the path tags/<tagImage>.png.
	 */
	public String tagImage = null;
	
	public TagInfo () {
		// Default, empty Constructor
	}
	
	public TagInfo(int pTagId, String pTagDisplay, int pShortCut, int pPinHome, String pTagImage) {
		tagid = pTagId;
		shortcut = pShortCut;
		tagdisplay = pTagDisplay;
		pinhome = pPinHome;
		tagImage = pTagImage;
	}
}
