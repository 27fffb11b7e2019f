/*
 * Local SQLite-backed store that hands out note, tag and wine providers, copies its data to
 * another store, gathers usage statistics, fills AutoCompleteCache and keeps the run counter. Each
 * database method here wraps its work in a counted open, with close in a finally block. Table and
 * column names repeat those DatabaseHelper uses to build the schema and must match them.
 */
package com.evnora.swirl.lib.data.localdb;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.evnora.swirl.lib.data.AutoCompleteCache;
import com.evnora.swirl.lib.data.BaseWineAdapter;
import com.evnora.swirl.lib.data.NoteProvider;
import com.evnora.swirl.lib.data.TagProvider;
import com.evnora.swirl.lib.data.WineProvider;
import com.evnora.swirl.lib.model.Note;
import com.evnora.swirl.lib.tag.TagInfo;
import com.evnora.swirl.lib.wine.WineInfo;
import com.evnora.swirl.lib.wine.search.WineListAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class LocalDataSource extends BaseWineAdapter {
    public static final String KEY_ROWID = "_id";
    public static final String KEY_WINEID = "winekey";

	// tags db
	public static final String TAGS_TABLE = "tags";
	public static final String TAG_TAGID = "tagid";
	public static final String TAG_TAGDISPLAY = "tagdisplay";
	public static final String TAG_SHORTCUT = "shortcut";
	public static final String TAG_PINHOME = "pinhome";
	public static final String TAG_IMAGE = "tagimage";
	public static final String[] TAGS_FIELDS = new String[] { "_id", "tagid", "tagdisplay", "shortcut", TAG_PINHOME, TAG_IMAGE };

	// tags-wines db
	public static final String TAGSWINES_TABLE = "tags_wines";
	public static final String ADDED = "createddate";

	// wines db
	public static final String WINES_TABLE = "wines";
	public static final String WINE_WINEID = "winekey";
	public static final String WINE_NAME = "winename";
	public static final String WINE_VARIETAL = "winevarietal";
	public static final String WINE_VINTAGE = "winevintage";
	public static final String WINE_SOURCE = "source";
	public static final String WINE_WINERY = "winery";
	public static final String WINE_REGION = "region";
	public static final String WINE_BARCODE = "barcode";

	// notes db
	public static final String NOTES_TABLE = "notes";
	public static final String WINE_PRICE = "wineprice";
	public static final String WINE_RATING = "winerating";
	public static final String WINE_NOTES = "winenotes";
	public static final String WINE_LOCATION = "location";
	public static final String WINE_QUANTITY = "quantity";
	
	protected final Context context;
	private DatabaseHelper mDbHelper;
	/**
	 * Static, so it counts opens across all instances, while the helper and database below belong
	 * to this instance.
	 */
	private static int opencount = 0;
	protected SQLiteDatabase mDb;
	protected Handler mHandler = null;

	public LocalDataSource(Context ctx) {
		this.context = ctx;
	}
	
	public LocalDataSource(Context ctx, Handler pHandler) {
		this.context = ctx;
		setHandler(pHandler);
	}
	
	public void setHandler(Handler pHandler) {
		mHandler = pHandler;
	}

	/**
	 * Every call raises the count, but only a call made while this instance has no helper opens
	 * the database. Each call must be paired with one close.
	 */
	public LocalDataSource open() throws SQLException {
		opencount++;
		if (mDbHelper == null) {
			mDbHelper = new DatabaseHelper(context);
			mDbHelper.close();
			mDb = mDbHelper.getWritableDatabase();
		}
		return this;
	}
	
	public void close() {
		opencount--;
		// The helper is released only when the shared count returns to zero.
		if (opencount == 0) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}

	/**
	 * Builds a sorted map of counts as strings: runcount, vruncount, pruncount, tags, notes,
	 * taggedWines, and one wines.<source> entry per distinct source. Each query opens and closes
	 * the database on its own, and where a query returns several rows the last row's values win.
	 */
	public TreeMap<String, String> getStatistics() {    	    	
	    // open db
	    TreeMap<String, String> stats = new TreeMap<String, String>();
	    Cursor mCursor;
	    try {
	    	this.open();

	    	// run count
			String mStatementF = "select runs, vruns, pruns from runcount";
			mCursor = mDb.rawQuery(mStatementF, new String[] { });
			if (mCursor.moveToFirst()) {
				do {
					stats.put("runcount", String.valueOf(mCursor.getInt(0)));
					stats.put("vruncount", String.valueOf(mCursor.getInt(1)));
					stats.put("pruncount", String.valueOf(mCursor.getInt(2)));
				} while (mCursor.moveToNext());
			}
			mCursor.close();
	    } finally {
	    	this.close();
	    }

	    // number of tags defined
	    try {
	    	this.open();
			String mStatementF = "select count(*) from "+TAGS_TABLE;
			mCursor = mDb.rawQuery(mStatementF, new String[] { });
			if (mCursor.moveToFirst()) {
				do {
					stats.put("tags", String.valueOf(mCursor.getInt(0)));
				} while (mCursor.moveToNext());
			}
			mCursor.close();
	    } finally {
	    	this.close();
	    }

	    // number of wines with notes
	    try {
	    	this.open();
			String mStatementF = "select count(*) from "+NOTES_TABLE;
			mCursor = mDb.rawQuery(mStatementF, new String[] { });
			if (mCursor.moveToFirst()) {
				do {
					stats.put("notes", String.valueOf(mCursor.getInt(0)));
				} while (mCursor.moveToNext());
			}
			mCursor.close();
	    } finally {
	    	this.close();
	    }

	    // times assigned tags to wines
	    try {
	    	this.open();
			String mStatementF = "select count(*) from "+TAGSWINES_TABLE;
			mCursor = mDb.rawQuery(mStatementF, new String[] { });
			if (mCursor.moveToFirst()) {
				do {
					stats.put("taggedWines", String.valueOf(mCursor.getInt(0)));
				} while (mCursor.moveToNext());
			}
			mCursor.close();
	    } finally {
	    	this.close();
	    }

	    // number of wines by source
	    try {
	    	this.open();
			String mStatementF = "select "+WINE_SOURCE+", count(*) from "+WINES_TABLE+" group by "+WINE_SOURCE;
			mCursor = mDb.rawQuery(mStatementF, new String[] { });
			if (mCursor.moveToFirst()) {
				do {
					// A null source produces the key "wines.null" through string concatenation.
					stats.put("wines."+mCursor.getString(0), String.valueOf(mCursor.getInt(1)));
				} while (mCursor.moveToNext());
			}
			mCursor.close();
	    } finally {
	    	this.close();
	    }

		return stats;
	}

	/**
	 * Loads the name, varietal, vintage, winery and region of every wine row into
	 * AutoCompleteCache, ordered by name.
	 */
	public void initCaches() {
		// open db
		try {
			this.open();
			// wine names, varietals, vintages, wineries and regions
			Cursor mCursor = mDb.query(WINES_TABLE, new String[] { WINE_NAME, WINE_VARIETAL, WINE_VINTAGE, WINE_WINERY, WINE_REGION }, null, null, null, null, WINE_NAME);
			if (mCursor.moveToFirst()) {
				// Reset runs only when at least one row exists, so an empty wines table leaves the
				// earlier cache contents in place.
				AutoCompleteCache.reset();
				do {
					// The column index follows the projection order above; add trims each value
					// and skips nulls.
					int lColumn = 0;
					AutoCompleteCache.add(AutoCompleteCache.FIELD_NAME, mCursor.getString(lColumn++));
					AutoCompleteCache.add(AutoCompleteCache.FIELD_VARIETAL, mCursor.getString(lColumn++));
					AutoCompleteCache.add(AutoCompleteCache.FIELD_VINTAGE, mCursor.getString(lColumn++));
					AutoCompleteCache.add(AutoCompleteCache.FIELD_WINERY, mCursor.getString(lColumn++));
					AutoCompleteCache.add(AutoCompleteCache.FIELD_REGION, mCursor.getString(lColumn++));
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		} finally {
			this.close();
		}
	}

	@Override
	public void start() {
		
	}
	@Override
	public void end() {
		
	}

	/**
	 * Copies tags, wines, their notes and their tag assignments into pDest, bracketed by its start
	 * and end calls. A null pTags is replaced by this store's tagReadAll result, and a null pWines
	 * by the result of a wine query with an empty string. The result counts the created tags and
	 * lists the key of each created wine.
	 */
	@Override
	public TransferResult transferTo(BaseWineAdapter pDest, List<TagInfo> pTags, List<WineInfo> pWines) throws Exception {
		TransferResult lResult = new TransferResult();
		WineProvider wdb = pDest.getWineProvider();
		NoteProvider ndb = pDest.getNoteProvider();
		TagProvider tdb = pDest.getTagProvider();
		pDest.start();
		
		if (pTags == null) pTags = Arrays.asList(this.getTagProvider().tagReadAll());
		if (pWines == null) {
			WineListAdapter lAdapter = new WineListAdapter(this.context);
			this.getWineProvider().wineQuery(lAdapter, "");
			pWines = Arrays.asList(lAdapter.getWines());
		}
		
		// Each tag is recreated from its id, display text, shortcut and image, with 0 as the
		// remaining constructor argument.
		for (TagInfo l : pTags) {
			tdb.tagCreate(new TagInfo(l.tagid, l.tagdisplay, l.shortcut, 0, l.tagImage));
			lResult.tags++;
		}
		NoteProvider lNDB = this.getNoteProvider();
		for (WineInfo l : pWines) {
			wdb.wineCreate(l);
			lResult.wines.add(l.getKey());
			// Notes are read from this store by wine key and given that same key before being
			// created at the destination.
			Note lNote = lNDB.noteRead(l.getKey());
			if (lNote != null) {
				lNote.wineKey = l.getKey();
				ndb.noteCreate(lNote);
			}
		}
		TagProvider lTDB = this.getTagProvider();
		// Assignments are copied in a second pass, after every tag and wine has been created at
		// the destination. Only tags found in pTags by TagInfo equality are copied.
		for (WineInfo l : pWines) {
			TagInfo[] lAssigned = lTDB.tagQuery("winekey", "=", l.getKey());
			for (TagInfo k : lAssigned) {
				if (pTags.contains(k)) {
					tdb.tagAssign(k.tagid, l.getKey());
				}
			}
		}
		
		pDest.end();
		return lResult;
	}
	/**
	 * Each provider getter returns a new instance that shares this store's context and handler.
	 */
	@Override
	public NoteProvider getNoteProvider() {
		return new NoteDataSource(context, mHandler);
	}
	@Override
	public TagProvider getTagProvider() {
		return new TagDataSource(context, mHandler);
	}
	@Override
	public WineProvider getWineProvider() {
		WineProvider obj = new WineDataSource(context);
		obj.setHandler(mHandler);
		return obj;
	}
	/**
	 * Removes every row from the four data tables, assignments first. The runcount table is left
	 * untouched.
	 */
	public void clear() {
		try {
			this.open();
			mDb.delete(LocalDataSource.TAGSWINES_TABLE, null, null);
			mDb.delete(LocalDataSource.WINES_TABLE, null, null);
			mDb.delete(LocalDataSource.NOTES_TABLE, null, null);
			mDb.delete(LocalDataSource.TAGS_TABLE, null, null);
		} finally {
			this.close();
		}
	}

	/**
	 * Adds one to runs and vruns and returns the new vruns. For example, stored values 41 and 2
	 * become 42 and 3, and 3 is returned. Because every create or upgrade moves vruns into pruns
	 * and zeroes it, vruns counts calls since the last create or upgrade. With no runcount row,
	 * both values stay 0.
	 */
	public int incrementRunCount() {
		// open db
		int runcount = 0;
		int vruncount = 0;
		try {
			this.open();

			// run count
			String mStatementF = "select runs, vruns from runcount";
			Cursor mCursor = mDb.rawQuery(mStatementF, new String[] { });
			if (mCursor.moveToFirst()) {
				do {
					runcount = mCursor.getInt(0) + 1;
					vruncount = mCursor.getInt(1) + 1;
				} while (mCursor.moveToNext());
			}
			mCursor.close();

			// Updates every row of runcount, which DatabaseHelper seeds with one row.
			mStatementF = "update runcount set runs="+runcount+", vruns="+vruncount;
			mDb.execSQL(mStatementF);
		} finally {
			this.close();
		}
		return vruncount;
	}
}
