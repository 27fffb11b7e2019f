/*
 * Keeps tags, wines, notes and tag assignments in static in-memory TreeMaps and serves them
 * through the tag, note and wine provider interfaces. The maps are shared by every instance and
 * are reset by the constructor and by start(). end() serializes them into an XML backup file under
 * external storage. transferTo parses such a file with a SAX BackupHandler and pushes its tags,
 * wines, notes and assignments into another adapter. Tag assignments are held in two maps, one per
 * direction, which the assign and unassign methods update together.
 */
package com.evnora.swirl.lib.data.xml;

import android.content.Context;
import android.database.SQLException;
import android.os.Environment;
import android.os.Handler;
import android.util.Xml;

import com.evnora.swirl.lib.data.BaseWineAdapter;
import com.evnora.swirl.lib.data.NoteProvider;
import com.evnora.swirl.lib.data.TagProvider;
import com.evnora.swirl.lib.data.WineProvider;
import com.evnora.swirl.lib.model.Note;
import com.evnora.swirl.lib.tag.TagInfo;
import com.evnora.swirl.lib.wine.WineInfo;
import com.evnora.swirl.lib.wine.search.WineListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

/**
 * Each get*Provider method returns this object, so one instance acts as all three providers of a
 * BaseWineAdapter.
 */
public class XMLDataAdapter extends BaseWineAdapter implements TagProvider,
		NoteProvider, WineProvider {
	
	/**
	 * The constructor always points mDataFile at this name, even if filename is changed
	 * afterwards.
	 */
	public static final String DEFAULT_FILENAME = "backup.swirl";
	
	// in-memory data, written out to the XML backup file on end()
	
	private static TreeMap<Integer,ArrayList<String>> mTagxWines = null; 
	/**
	 * Mirror of mTagxWines: wine key to assigned tag ids, while mTagxWines maps tag id to wine
	 * keys; tagAssign and the unassign methods edit both so the two directions agree.
	 */
	private static TreeMap<String, ArrayList<Integer>> mWinexTags = null; 
	/**
	 * Wines keyed by getKey(); being a TreeMap, writeWines emits them in key order.
	 */
	private static TreeMap<String, WineInfo> mWines = null;
	private static TreeMap<Integer, TagInfo> mTags = null;
	/**
	 * Notes keyed by wine key, so a wine holds at most one note.
	 */
	private static TreeMap<String, Note> mNotes = null;

	private static final String NAMESPACE ="";
	
	/**
	 * Computed once per instance when it is constructed; writeFile creates this directory if it is
	 * missing.
	 */
	public String mDataDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "com.evnora.swirl"+File.separator+"backup";
	File mDataFile = null; 
	
	/**
	 * Name used by clearData, transferTo and writeFile.
	 */
	public String filename = DEFAULT_FILENAME;
		
	/**
	 * Resets the shared static maps, so constructing a new adapter discards data held through any
	 * earlier instance.
	 */
	public XMLDataAdapter(Context pContext) {
		mDataFile = new File(mDataDir,DEFAULT_FILENAME);
		init();
	}

	@Override
	public void setHandler(Handler pHandler) {

	}

	/**
	 * Reflects whichever file was set last: the default name after construction, or filename after
	 * clearData or transferTo.
	 */
	public String getLocation() {
		return mDataFile != null ? (mDataFile.getAbsolutePath()) : null;
	}

	@Override
	public void start() {
		// Fresh maps first, then the old file is deleted, so the backup written by end() contains
		// only data added after this call.
		init();
		clearData();
	}

	@Override
	public void end() {
		// Write failures are printed and swallowed; the caller is not told that the backup failed.
		try { 
			updateFile();
		} catch(Exception e) { 
			e.printStackTrace();
		}
	}

	/**
	 * The result of delete() is ignored, so a missing file is not an error.
	 */
	public void clearData() {
		open();
		try { 
			mDataFile = new File(mDataDir,filename);
			mDataFile.delete();
		} finally { 
			close();
		}
	}

	/**
	 * Reads the backup file named by filename into a BackupHandler and copies it into pDest. A
	 * null pTags or pWines means every tag or wine in the file. The result counts the created tags
	 * and lists the keys of the created wines.
	 */
	@Override
	public TransferResult transferTo(BaseWineAdapter pDest, List<TagInfo> pTags,
			List<WineInfo> pWines) throws Exception {
		
		TransferResult result = new TransferResult();
		TreeMap<Integer, Integer> tagMap = new TreeMap<Integer, Integer>();
		WineProvider wineProvider = pDest.getWineProvider();
        NoteProvider noteProvider = pDest.getNoteProvider();
        TagProvider tagProvider = pDest.getTagProvider();
        // pDest is started before any writes and ended after them; if pDest is an XMLDataAdapter,
        // start() wipes its maps and file.
        pDest.start();
        
        XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		try {
			// Turns off external entity loading so parsing does not pull in outside resources
			// named by the file; a parser without these features keeps its defaults.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch(SAXException e) {
			// the parser does not support switching these features
		}
		BackupHandler backupHandler = new BackupHandler();
		xr.setContentHandler(backupHandler);
		mDataFile = new File(mDataDir + File.separator + filename);
		if(mDataFile!=null) {
			// FileInputStream throws if the file is absent, so the method then exits without
			// calling pDest.end().
			InputStream in = new FileInputStream(mDataFile);
			try {
				xr.parse(new InputSource(in));
			} finally {
				in.close();
			}
			
			// first, from the backup data provider, go thru the tags and map them
			// to existing tags in the new data provider or create the new ones 
			// making a map is important for associating existing tags with wines later
			if(pTags==null) pTags = backupHandler.mTags;
			// Assignments are later applied for every wine in the backup's assignment map, not
			// only the wines in pWines, but only for tags that got an entry in tagMap.
			if(pWines==null) pWines = backupHandler.mWines;
			for(TagInfo lTag : pTags) {
				TagInfo existingTag = tagProvider.tagRead(lTag.tagdisplay);
				if(existingTag!=null) {
					// if we have this tag, then map it to ours, but don't create it
					tagMap.put(lTag.tagid, existingTag.tagid);
				} else {
					// if we don't, create it, then put in the map
					tagMap.put(lTag.tagid, lTag.tagid);
					// result.tags counts only the tags created here, not the ones matched by
					// display text.
					tagProvider.tagCreate(new TagInfo(lTag.tagid,lTag.tagdisplay,lTag.shortcut,0,lTag.tagImage));
					result.tags++;
				}
			}
			// next, take the wines and push them into the new data provider 
			// if the wines already exist, then don't do anything
			// if the wines are new, create them, then go thru the notes and 
			// attach them as well
			for(WineInfo lWine : pWines) {
				// don't do anything if it exists
				if(!wineProvider.wineExists(lWine.getKey())) {
					// Wines already in the destination are skipped along with their notes; only
					// new keys go into result.wines.
					wineProvider.wineCreate(lWine);
					result.wines.add(lWine.getKey());
					// if the wine does not exist, check for notes and apply them
					Note lNote = lWine.note;
					if(lNote!=null) {
						// The note is stored under its wine's key, so wineKey is set from the wine
						// before creation.
						lNote.wineKey = lWine.getKey();
						noteProvider.noteCreate(lNote);
					}
				} 
			}
			
			// finally, now that we have created tags and wines, 
			// we associate the backed up wines with tags based on the
			// map we created earlier
			for(String lWineKey : backupHandler.mAssignedTags.keySet())
				for(Integer lTagID : backupHandler.mAssignedTags.get(lWineKey))
					// a tag left out of the tag list has no mapping, so it is not assigned
					if(tagMap.containsKey(lTagID))
						tagProvider.tagAssign(tagMap.get(lTagID), lWineKey);
		}
		
		// Lets the destination persist what was written; for an XMLDataAdapter this writes its
		// backup file.
		pDest.end();
		
		return result;
		
	}
	
	/**
	 * Replaces the static maps with empty ones, dropping all held data.
	 */
	private void init() { 		
		mTagxWines = new TreeMap<Integer,ArrayList<String>>(); 
		mWinexTags = new TreeMap<String, ArrayList<Integer>>(); 
		mWines = new TreeMap<String, WineInfo>();
		mTags = new TreeMap<Integer, TagInfo>();
		mNotes = new TreeMap<String, Note>();
	}
	
	private XMLDataAdapter open() throws SQLException {
		
		return this;
		
	}
	
	private void close() {
		
	}
	
	// updateFile - we write the whole XML to a file
	
	private String updateFile() throws Exception {
		// Builds the whole document in memory as a string, tags before wines, and only then writes
		// it to disk.
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag(NAMESPACE, "swirl");
		serializer.attribute("", "version", "12");
		
		writeTags(serializer);
		writeWines(serializer);

		serializer.endTag(NAMESPACE, "swirl");
		serializer.endDocument();
		return writeFile(writer);
	}
	
	/**
	 * Returns the absolute path of the file written; end() ignores it.
	 */
	private String writeFile(StringWriter writer) throws Exception {
		File backupDir = new File(mDataDir);
		backupDir.mkdirs();
		File backupFile = new File(backupDir.getAbsolutePath(), filename);
		// createNewFile returns false when the file exists; the FileWriter below truncates it
		// either way.
		backupFile.createNewFile();
		PrintWriter out = new PrintWriter(new FileWriter(backupFile));
		out.write(writer.toString());			
		out.flush();
		out.close();
		return backupFile.getAbsolutePath();
	}
	
	/**
	 * One tag element per stored tag in id order, with the display text as element content; the
	 * image attribute is omitted when null.
	 */
	private void writeTags(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag(NAMESPACE, "tags");
		for( TagInfo lTag : mTags.values()) {
			serializer.startTag(NAMESPACE, "tag");
			serializer.attribute("", "id", String.valueOf(lTag.tagid));
			serializer.attribute("", "shortcut", String.valueOf(lTag.shortcut));
			if(lTag.tagImage!=null)
				serializer.attribute("", "image", lTag.tagImage);
			serializer.text(lTag.tagdisplay);
			serializer.endTag(NAMESPACE, "tag");
		}
		serializer.endTag(NAMESPACE, "tags");
	}
	
	private void writeWines(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		// Iterates over an array copy of the wine values.
		WineInfo[] pWines = mWines.values().toArray(new WineInfo[0]);
		serializer.startTag(NAMESPACE, "wines");
		for( WineInfo lWine : pWines ) {
		serializer.startTag(NAMESPACE, "wine");
		serializer.attribute("", "id", lWine.getKey());
	
		// The chosen source is stored back on the WineInfo, so it stays set for later writes. A
		// key such as "wine-42" has too few dash-separated parts, so UUID.fromString throws and
		// the remote source string is used.
		if(lWine.source==null) { 
			// if not set - then determine the source: UUID keys are local wines
			try { 
			UUID.fromString(lWine.getKey());
			lWine.source = "local";
			} catch( java.lang.IllegalArgumentException e) { 
				lWine.source = "snooth.com";
			}
		}

		serializer.attribute("", "source", lWine.source);
		// Each field becomes a property element named by its attribute; a null field yields an
		// empty element.
		serializer.startTag(NAMESPACE, "wine_properties");
		serializer.startTag(NAMESPACE, "property");
		serializer.attribute("", "name", "wine.name");
			if(lWine.name!=null) {
				serializer.text(lWine.name);
			}
		serializer.endTag(NAMESPACE, "property");
		serializer.startTag(NAMESPACE, "property");
		serializer.attribute("", "name", "wine.barcode");
			if(lWine.barcode!=null)
				serializer.text(lWine.barcode);
		serializer.endTag(NAMESPACE, "property");
		serializer.startTag(NAMESPACE, "property");
		serializer.attribute("", "name", "wine.region");
			if(lWine.region!=null)
				serializer.text(lWine.region);
		serializer.endTag(NAMESPACE, "property");
		serializer.startTag(NAMESPACE, "property");
		serializer.attribute("", "name", "wine.varietal");
			if(lWine.varietal!=null)
				serializer.text(lWine.varietal);
		serializer.endTag(NAMESPACE, "property");
		serializer.startTag(NAMESPACE, "property");
		serializer.attribute("", "name", "wine.vintage");
			if(lWine.vintage!=null)
				serializer.text(lWine.vintage);
		serializer.endTag(NAMESPACE, "property");
		serializer.startTag(NAMESPACE, "property");
		serializer.attribute("", "name", "wine.winery");
			if(lWine.winery!=null)
				serializer.text(lWine.winery);
		serializer.endTag(NAMESPACE, "property");
		serializer.startTag(NAMESPACE, "property");
		serializer.attribute("", "name", "wine.name");
			if(lWine.name!=null)
				serializer.text(lWine.name);
		serializer.endTag(NAMESPACE, "property");
		serializer.endTag(NAMESPACE, "wine_properties");
				
		// The code query reads this wine's tag ids from mWinexTags; assignedtags is written only
		// when at least one tag is found.
		TagInfo[] lTags = this.tagQuery("code", "=", lWine.getKey());
		if(lTags!=null && lTags.length>0) {
			serializer.startTag(NAMESPACE, "assignedtags");
			for( TagInfo lTag : lTags ) {
				serializer.startTag(NAMESPACE, "assignedtag");
				serializer.attribute("", "tagid", String.valueOf(lTag.tagid));
				serializer.endTag(NAMESPACE, "assignedtag");
			}
			serializer.endTag(NAMESPACE, "assignedtags");
		}
		
		// note_properties appears only when a note is stored; rating, quantity and price are
		// numbers written with String.valueOf, so they always have text.
		Note lNote = this.noteRead(lWine.getKey());
		if(lNote!=null) {
			serializer.startTag(NAMESPACE, "note_properties");
			serializer.startTag(NAMESPACE, "property");
			serializer.attribute("", "name", "note.notes");
				if(lNote.body!=null)
					serializer.text(lNote.body);
			serializer.endTag(NAMESPACE, "property");
			serializer.startTag(NAMESPACE, "property");
			serializer.attribute("", "name", "note.location");
				if(lNote.location!=null)
					serializer.text(lNote.location);
			serializer.endTag(NAMESPACE, "property");
			serializer.startTag(NAMESPACE, "property");
			serializer.attribute("", "name", "note.rating");
				serializer.text(String.valueOf(lNote.rating));
			serializer.endTag(NAMESPACE, "property");
			serializer.startTag(NAMESPACE, "property");
			serializer.attribute("", "name", "note.quantity");
				serializer.text(String.valueOf(lNote.quantity));
			serializer.endTag(NAMESPACE, "property");
			serializer.startTag(NAMESPACE, "property");
			serializer.attribute("", "name", "note.price");
				serializer.text(String.valueOf(lNote.price));
			serializer.endTag(NAMESPACE, "property");
			serializer.startTag(NAMESPACE, "property");
			serializer.attribute("", "name", "note.date");
				if(lNote.date!=null)
					serializer.text(String.valueOf(lNote.date));
			serializer.endTag(NAMESPACE, "property");
			serializer.startTag(NAMESPACE, "property");
			serializer.attribute("", "name", "note.key");
				if(lNote.key!=null)
					serializer.text(lNote.key);
			serializer.endTag(NAMESPACE, "property");
			serializer.endTag(NAMESPACE, "note_properties");
		}
		serializer.endTag(NAMESPACE, "wine");
		}
		serializer.endTag(NAMESPACE, "wines");
	}
	
	/**
	 * Returns a new array of the keys; a tag that was never assigned gives an empty array.
	 */
	@Override
	public String[] readAssignedKeys(long pTagID) {

		// remember the key string maps to an integer value !

		ArrayList<String> wineIDs = mTagxWines.get((int) pTagID);
		if(wineIDs==null) return new String[0];
		return wineIDs.toArray(new String[0]);
	}
	
	@Override
	public long tagAssign(int pTagID, String pWineID) {

		// 1. lookup pTagID -> wineID list and add pWineID 
		//     if there is no list, create one, set it, and thn add 
		
		ArrayList<String> lWines = mTagxWines.get(pTagID);
		
		if(lWines==null) { 
			lWines = new ArrayList<String>();
			mTagxWines.put(pTagID, lWines);
		}
		lWines.add(pWineID);
		
		// 2. lookup pWineID -> tagID list and add pTagID 
		//    if there is no list, create one, set it, and thn add
		
		ArrayList<Integer> lTags = mWinexTags.get(pWineID);
		
		if(lTags==null) {
		  lTags = new ArrayList<Integer>();
		  mWinexTags.put(pWineID, lTags);
		}
		lTags.add(pTagID);
		
		return 0L;
	}
	
	@Override
	public boolean tagIsAssigned(int pTagID, String pWineID) {
		// False when the wine has no assignment list at all.
		boolean found = false; 
		ArrayList<Integer> assignedTags = mWinexTags.get(pWineID);
		if(assignedTags!=null) 				
			found = assignedTags.contains(pTagID);			
		return found;
	}
	
	@Override
	public TagInfo[] tagQuery(String key, String OP, String value) {
		
		ArrayList<TagInfo> tags = new ArrayList<TagInfo>(); 
		
		// in this domain -- code where pBase = value is the same
		// as wine key == code
		// any other key is unsupported and yields no tags
		
		if(key.equals("code")) { 
			ArrayList<Integer> tagids = mWinexTags.get(value);
			if(tagids!=null)
				for(Integer tagid : tagids) { 
					tags.add(mTags.get(tagid));
				}
		}
		
		return tags.toArray(new TagInfo[0]);
	}
	
	// remove tag from a particular wine
	
	@Override
	public int tagUnassign(int pTagID, String pWineID) { 
		
		// remove tag from wine 
		ArrayList<Integer> tagids = mWinexTags.get(pWineID);
		if(tagids==null) return 0;
		tagids.remove(Integer.valueOf(pTagID));
		// remove wine from tag 
		ArrayList<String> wineids = mTagxWines.get(pTagID);
		if(wineids!=null)
			wineids.remove(pWineID);
		
		return tagids.size();
		
	}
	
	@Override
	public int tagUnassign(int pTagID) {

		ArrayList<String> assignedWines = mTagxWines.get(pTagID);
		if(assignedWines==null) return 0;
		for(String wine : assignedWines)
			mWinexTags.get(wine).remove(Integer.valueOf(pTagID));
		// and this one, just clears it
		mTagxWines.put(pTagID, new ArrayList<String>());
		return assignedWines.size();
	}

	@Override
	public int tagUnassignKey(String pWineID) {
		
		ArrayList<Integer> tagids = mWinexTags.get(pWineID);
		if(tagids==null) return 0;
		for(Integer tagid : tagids) { 
			ArrayList<String> wines = mTagxWines.get(tagid);
			wines.remove(pWineID);
		}
		// and this one, just clears it
		mWinexTags.remove(pWineID);
		return tagids.size();
	}

	@Override
	public long tagCreate(TagInfo pTagInfo) {
		
		TagInfo lTag = new TagInfo();
		lTag.tagid = pTagInfo.tagid;
		lTag.tagdisplay = pTagInfo.tagdisplay;
		lTag.shortcut = pTagInfo.shortcut;		
		lTag.tagImage = pTagInfo.tagImage;
		
		mTags.put(pTagInfo.tagid, lTag);
		return 0L;
	}

	@Override
	public boolean tagDelete(int pTagID) {
		
			mTags.remove(pTagID);
			
			ArrayList<String> wines = mTagxWines.get(pTagID);			
			if(wines!=null)
				for(String wine : wines) { 
					ArrayList<Integer> tags = mWinexTags.get(wine);
					tags.remove(Integer.valueOf(pTagID));				
				}			
			mTagxWines.remove(pTagID);			
			return true;
		}

	@Override
	public TagInfo tagRead(int pTagID) throws SQLException {

		return mTags.get(pTagID);		
	}

	@Override
	public TagInfo tagRead(String pTagDisplay) throws SQLException {
		
		TagInfo matchingTag = null; 
		for( TagInfo lTag : mTags.values()) { 
			if(lTag.tagdisplay.equals(pTagDisplay)) {
				matchingTag = lTag;
				break;
			}
		}
		return matchingTag;
	}

	@Override
	public TagInfo[] tagReadAll() {

		return mTags.values().toArray(new TagInfo[0]);
	}

	@Override
	public boolean tagUpdate(TagInfo pTagInfo) {

		TagInfo tag = mTags.get(pTagInfo.tagid);
		tag.tagdisplay = pTagInfo.tagdisplay;
						
		return true;
	}

	@Override
	public WineListAdapter wineQuery(WineListAdapter pAdapter,
			String... params) {
		
		// params are "key=value" pairs; "source" and "q" (name) are used as filters
		HashMap<String, String> props = new HashMap<String, String>();
		for(String param : params) {
			int lEQ = param.indexOf('=');
			if(lEQ!=-1) {
				String lKey = param.substring(0,lEQ);
				String lVal = param.substring(lEQ+1);
				props.put(lKey,lVal);
			}
		}
		
		String source = props.get("source");
		String name = props.get("q"); 

		for (WineInfo wineInfo : mWines.values()) {
			if (source == null || source.length() <= 0
					|| (wineInfo.source != null && wineInfo.source.toLowerCase().contains(source.toLowerCase()))) {
			if(name==null || name.length()<=0 || (wineInfo.name != null && wineInfo.name.toLowerCase().contains(name.toLowerCase()))) {
				pAdapter.addWines(new WineInfo[]{wineInfo});
			}
			}
		}
		
		return pAdapter;
	}

	@Override
	public void wineDelete(String pWineID) {
		
		tagUnassignKey(pWineID);
		mWines.remove(pWineID);
	}
	
	@Override
	public boolean wineExists(String pWineKey) {
		
		return mWines.containsKey(pWineKey);
	}

	@Override
	public WineListAdapter update(WineListAdapter pAdapter) {
		
		WineInfo[] pWines = pAdapter.getWines();		
		ArrayList<String> wineKeysToUpdate = new ArrayList<String>();		
		for (WineInfo wineInfo : pWines) {
			wineKeysToUpdate.add(wineInfo.getKey());
		}		
		return wineRead(pAdapter,(wineKeysToUpdate.toArray(new String[0])));
	}

	@Override
	public WineListAdapter wineRead(WineListAdapter pAdapter,
			String... pWineID) {
		for(String wineID : pWineID) {
			WineInfo wine = mWines.get(wineID);
			if(wine!=null)
				pAdapter.addWines(new WineInfo[]{wine});
		}
		return pAdapter;
	}

	@Override
	public void wineUpdate(WineInfo pInfo) {
		mWines.put(pInfo.getKey(), pInfo);
	}

	@Override
	public void noteCreate(Note pNote) {

		mNotes.put(pNote.wineKey, pNote);
	}

	@Override
	public void noteUpdate(Note pNote) {

		mNotes.put(pNote.wineKey, pNote);
	}

	@Override
	public void noteDelete(String pWineKey) {
		
		mNotes.remove(pWineKey);
	}

	@Override
	public boolean noteExists(String pWineKey) {

		return mNotes.containsKey(pWineKey);
	}

	@Override
	public Note noteRead(String pWineID) {

		return mNotes.get(pWineID);
	}

	@Override
	public void wineCreate(WineInfo pInfo) {
		mWines.put(pInfo.getKey(), pInfo);
	}

	@Override
	public NoteProvider getNoteProvider() {

		return this;
	}

	@Override
	public TagProvider getTagProvider() {

		return this;
	}

	@Override
	public WineProvider getWineProvider() {

		return this;
	}

}
