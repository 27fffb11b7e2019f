/*
 * Contract for tag storage and for assigning tags to wine IDs. tagQuery takes a field, an operator
 * and a value, as in the tagQuery("winekey", "=", key) call made by LocalDataSource.
 */
package com.evnora.swirl.lib.data;

import com.evnora.swirl.lib.tag.TagInfo;

public interface TagProvider {
	TagInfo[] tagQuery(String pField, String pOperator, String pValue);
	TagInfo[] tagReadAll();
	TagInfo tagRead(String pWineID);
	TagInfo tagRead(int pTagId);
	long tagCreate(TagInfo tagInfo);
	boolean tagUpdate(TagInfo tagInfo);
	boolean tagDelete(int pTagId);
	int tagUnassignKey(String pWineID);
	int tagUnassign(int pTagId, String pWineID);
	int tagUnassign(int pTagId);
	long tagAssign(int pTagId, String pWineID);
	boolean tagIsAssigned(int pTagId, String pWineID);
	String[] readAssignedKeys(long tagID);
}
