package com.evnora.swirl.lib.wine.detail;

/**
 * Maps a {@link #fieldID} to a {@link #fieldKey} representing a wine
 * property key.
 */
public class PropertyMap {

	/**
	 * Stores both values as given; neither is checked.
	 */
	public int fieldID;
	public String fieldKey;
	
	public PropertyMap(int pFieldID, String pFieldKey)
	{
		fieldID = pFieldID;
		fieldKey = pFieldKey;	
	}
	
}
