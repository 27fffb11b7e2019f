/*
 * Abstract wine store that supplies wine, note and tag providers and copies tags and wines into
 * another store. start and end are no-op hooks that LocalDataSource's transfer calls on the
 * destination.
 */
package com.evnora.swirl.lib.data;

import com.evnora.swirl.lib.tag.TagInfo;
import com.evnora.swirl.lib.wine.WineInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseWineAdapter {
	public void start() { }
	public abstract WineProvider getWineProvider();
	public abstract NoteProvider getNoteProvider();
	public abstract TagProvider getTagProvider();
	public void end() { } 
	public abstract TransferResult transferTo(BaseWineAdapter pDest, List<TagInfo> pTags, List<WineInfo> pWines) throws Exception;
	public class TransferResult {
		public int tags=0;
		public ArrayList<String> wines = new ArrayList<String>();
	}

}
