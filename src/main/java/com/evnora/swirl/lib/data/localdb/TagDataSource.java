/*
 * Manages tags in the "tags" table and their links to wine keys in "tags_wines". A static TreeMap
 * cache keyed by tagid, shared by every instance, is built on construction if still empty.
 * tagCreate, tagUpdate, tagDelete and tagReadAll force a rebuild, while tagRead, read, tagAssign
 * and tagQuery read only the cache. Each cached tag gets a localized display name when a matching
 * string resource exists, plus a count of its assigned wines. tagAssign and tagUnassign don't
 * rebuild, so numAssigned stays as last counted until the next rebuild.
 */
package com.evnora.swirl.lib.data.localdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Handler;

import com.evnora.swirl.lib.data.TagProvider;
import com.evnora.swirl.lib.tag.TagInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;

public class TagDataSource extends LocalDataSource implements TagProvider {

	/**
	 * Static, so a rebuild by one instance is seen by all; null until the first build.
	 */
	private static TreeMap<Integer, TagInfo> mTagIDCache = null;
	
	public TagDataSource(Context pContext, Handler pHandler) {
		super(pContext, pHandler);
		tagUpdateListCache(false);
	}
	
	public TagDataSource(Context pContext) {
		super(pContext);
		tagUpdateListCache(false);
	}
	
	/**
	 * With pForce false, an already built cache is kept as is. A rebuild replaces the map with a
	 * new one and reads each row of "tags" in _id order.
	 */
	private void tagUpdateListCache(boolean pForce)
	{
		if (!pForce && mTagIDCache != null)
			return;
		
		try
		{
			open();
			ArrayList<TagInfo> lShortcuts = new ArrayList<TagInfo>();
			mTagIDCache = new TreeMap<Integer, TagInfo>();
			Cursor cursor = mDb.query("tags", TAGS_FIELDS, 
					null, null, null, null, "_id");
		
			String pkgName = context.getPackageName();
			if (cursor.moveToFirst()) {
			  do {
				  TagInfo lTag = new TagInfo();
				  int idx = 0;
				  
				  // Columns are read by position, so TAGS_FIELDS must list rowid, tagid, display,
				  // shortcut, pinhome and image in this order.
				  lTag.rowid = cursor.getInt(idx++);
				  lTag.tagid = cursor.getInt(idx++);
				  lTag.tagdisplay = cursor.getString(idx++);
				  lTag.shortcut = cursor.getInt(idx++);
				  lTag.pinhome = cursor.getInt(idx++);
				  lTag.tagImage = cursor.getString(idx++);
				  
				  
				  //resolve tag display name to local/dynamically translated name
				  String tagdisp_lookup = "defaulttag_" + lTag.tagdisplay.replace(" ", "_");
				  
				  // getIdentifier returns 0 when no resource matches, so the stored name is kept;
				  // e.g. "Red Wine" looks up "defaulttag_Red_Wine".
				  int tagdisp_stringid = context.getResources().getIdentifier(tagdisp_lookup, "string", pkgName);
				  if ( tagdisp_stringid != 0 )
					  lTag.tagdisplay = context.getResources().getString(tagdisp_stringid);
				  				  				  
				  // If two rows share a tagid, the one read later (higher _id) replaces the
				  // earlier one.
				  mTagIDCache.put(lTag.tagid, lTag);
				  if (lTag.shortcut > 0)
				  {
					  if (lTag.shortcut-1 > lShortcuts.size())
						  lShortcuts.add(0, lTag);
					  else
						  lShortcuts.add(lTag);
				  }
				  
				  // One count query per tag, giving how many wine links point at it.
				  Cursor countCursor = null;
				  try
				  {
					countCursor = mDb.query("tags_wines", new String[] { "count(*)" }, "tagid=?", 
							new String[] { String.valueOf(lTag.tagid) }, null, null, null);
					if (countCursor.moveToFirst())
						lTag.numAssigned = countCursor.getInt(0);
				  }
				  finally
				  {
					  countCursor.close();
				  }
				    
			  } while (cursor.moveToNext());
			}
			cursor.close();
			
		}
		finally
		{
			close();
		}				
	}
	
	public long tagCreate(TagInfo pTagInfo) {
		
		// A tagid of 0 asks for a new id one above the current maximum, e.g. max 7 gives 8; the id
		// is written into pTagInfo itself.
		if (pTagInfo.tagid == 0)
		{
			try
			{	
				open();
				//determine next rec id
				Cursor cursor = mDb.rawQuery("select max(tagid) from tags", new String[]{});
				if (cursor.moveToFirst()) {
					do {
						pTagInfo.tagid = cursor.getInt(0) + 1;
					  } while (cursor.moveToNext());
				}
				cursor.close();
			}
			finally
			{
				close();
			}
		}
		
		try
		{
			open();
			ContentValues initialValues = new ContentValues();
			initialValues.put("tagid", pTagInfo.tagid);
			initialValues.put("tagdisplay", pTagInfo.tagdisplay);
			initialValues.put("shortcut", pTagInfo.shortcut);
			initialValues.put("pinhome", pTagInfo.pinhome);
			initialValues.put("tagimage", pTagInfo.tagImage);			
			mDb.insert("tags", null, initialValues);			
			tagUpdateListCache(true);
			// Returns the tagid used, whether it was passed in or newly chosen.
			return pTagInfo.tagid;
		}
		finally
		{
			close();
		}
	}

	/**
	 * Removes the tag's wine links before the tag row, then rebuilds the cache; it returns true in
	 * every case.
	 */
	public boolean tagDelete(int pTagId) {
		String[] args = new String[]{String.valueOf(pTagId)};
		
		try
		{
			open();
			tagUnassign(pTagId);
			mDb.delete("tags", "tagid=?", args);
			tagUpdateListCache(true);
		}
		finally
		{
			close();
		}
		
		return true;
	}

	public TagInfo[] tagReadAll() {
		tagUpdateListCache(true);
		ArrayList<TagInfo> lTags = new ArrayList<TagInfo>();
		lTags.addAll(mTagIDCache.values());
		// Sorts by shortcut ascending, e.g. shortcuts 2, 0, 1 come out as 0, 1, 2; the sort is
		// stable, so equal shortcuts keep tagid order from the TreeMap.
		Collections.sort(lTags, new Comparator<TagInfo>() {
			public int compare(TagInfo object1, TagInfo object2) {
				return object1.shortcut - object2.shortcut;
			}
		});

		return lTags.toArray(new TagInfo[0]);		
	}

	/**
	 * Reads only the cache; returns null for an unknown id.
	 */
	public TagInfo tagRead(int pTagId) throws SQLException {		
		return mTagIDCache.get(pTagId);		
	}
	
	/**
	 * Matches against the cached, possibly localized, display name; as the loop keeps going, the
	 * last match, the highest tagid, is returned.
	 */
	public TagInfo tagRead(String pKey) throws SQLException {
		TagInfo tagVal = null;
		for (TagInfo tag : mTagIDCache.values())
		{
			if (tag.tagdisplay.equals(pKey))			
				tagVal = tag;			
		}
		return tagVal;
	}
	
	/**
	 * Unlike tagRead(String), this returns the first match, the lowest tagid.
	 */
	public TagInfo read(String pTagDisplay) throws SQLException {		
		for (TagInfo tag : mTagIDCache.values())
		{
			if (tag.tagdisplay.equals(pTagDisplay))
			{
				return tag;
			}
		}
		return null;
	}

	/**
	 * The tag is matched by tagid, which is never changed here; returns true when at least one row
	 * was updated.
	 */
	@Override
	public boolean tagUpdate(TagInfo pTagInfo) {
		try
		{
			open();
			ContentValues args = new ContentValues();
			args.put("tagdisplay", pTagInfo.tagdisplay);
			args.put("shortcut", pTagInfo.shortcut);
			args.put("pinhome", pTagInfo.pinhome);
			args.put("tagimage", pTagInfo.tagImage);
			boolean retval = mDb.update("tags", args, "tagid=" + pTagInfo.tagid, null) > 0;
			tagUpdateListCache(true);
			return retval;
		}
		finally
		{
			close();
		}
	}

	/**
	 * Returns the number of links removed.
	 */
	@Override
	public int tagUnassign(int pTagId) {		
		try
		{
			String[] args = new String[]{String.valueOf(pTagId)};
			open();
			return mDb.delete("tags_wines", "tagid=?", args);
		}
		finally
		{
			close();
		}
	}

	public int tagUnassign(int pTagId, String pKey) {
		try
		{
			String[] args = new String[]{String.valueOf(pTagId), pKey};
			open();
			return mDb.delete("tags_wines", "tagid=? and winekey=?", args);
		}
		finally
		{
			close();
		}
	}
	
	public int tagUnassignKey(String pKey) {
		try
		{
			String[] args = new String[]{pKey};
			open();
			return mDb.delete("tags_wines", "winekey=?", args);
		}
		finally
		{
			close();
		}
	}
	
	/**
	 * Returns 0 for a tag absent from the cache or a pair already linked; otherwise it returns the
	 * insert's row id.
	 */
	public long tagAssign(int pTagId, String pKey) {
		
		if (!mTagIDCache.containsKey(pTagId))	
			return 0;		
		
		if (!tagIsAssigned(pTagId, pKey))
		{
			try
			{
				open();
				ContentValues initialValues = new ContentValues();
				initialValues.put("tagid", pTagId);
				initialValues.put("winekey", pKey);
				return mDb.insert("tags_wines", null, initialValues);
			}
			finally
			{
				close();
			}
		}
		return 0;
	}

	public boolean tagIsAssigned(int pTagID, String pWineID) {
		int numrecs = 0;
		boolean retval = false;
		
		try
		{
			open();
			Cursor cursor = mDb.query("tags_wines", 
						new String[] { "count(*)" }, "tagid=? and winekey=?", 
						new String[] { String.valueOf(pTagID), pWineID }, null, null, null);
			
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
		
		return retval;
	}

	/**
	 * pKey and pOP are joined into the where clause and only pValue is bound, e.g. ("winekey",
	 * "=", "abc") gives "winekey=?". Tag ids that are not in the cache are skipped.
	 */
	@Override
	public TagInfo[] tagQuery(String pKey, String pOP, String pValue) {
		try
		{
			open();
			ArrayList<TagInfo> lData = new ArrayList<TagInfo>();			
			Cursor cursor = mDb.query(true, "tags_wines", 
					new String[] { "tagid" }, pKey + pOP + "?", 
					new String[] { pValue }, null, null, null, null);
			
			if (cursor.moveToFirst()) {
				do {
					int lTagID = cursor.getInt(0);					
					if (mTagIDCache.containsKey(lTagID))
						lData.add(mTagIDCache.get(lTagID));
					  } while (cursor.moveToNext());
			}
			cursor.close();
			return lData.toArray(new TagInfo[0]);
		}
		finally
		{
			close();
		}
	}
	
	/**
	 * Returns each distinct wine key linked to the tag, or an empty array if there are none.
	 */
	@Override
	public String[] readAssignedKeys(long tagID) {		
		try
		{
			ArrayList<String> lData = new ArrayList<String>();
			open();			
			Cursor cursor = mDb.query(true, "tags_wines", 
					new String[] { "winekey" }, "tagid=?", 
					new String[] { String.valueOf(tagID) }, null, null, null, null);
			
			if (cursor.moveToFirst()) {
				do {

					lData.add(cursor.getString(0));
					  } while (cursor.moveToNext());
			}
			cursor.close();
			return lData.toArray(new String[0]);
		}
		finally
		{
			close();
		}
	}

}
