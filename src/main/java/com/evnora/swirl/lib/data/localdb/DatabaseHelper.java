/*
 * Creates and upgrades the SQLite schema for tags, wines, tag assignments, notes and a run-count
 * table. onCreate runs the full upgrade path from version 0, so a new database is built by the
 * same ordered steps that an old one passes through. Each step is gated by a version threshold and
 * applies only to databases older than that threshold. The steps must stay in ascending order
 * because later ones alter tables made by earlier ones. Every create or upgrade ends by copying
 * vruns into pruns and zeroing vruns.
 */
package com.evnora.swirl.lib.data.localdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evnora.swirl.lib.tag.TagInfo;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "swirl.db";
    /**
     * The stored version is compared to this value on open, and a database below it passes through
     * onUpgrade. The last upgrade step is gated at this same value.
     */
    private static final int CURRENT_DATABASE_VERSION = 20500;

    public static final String KEY_ROWID = "_id";
    public static final String KEY_WINEID = "winekey";

	// tags db
	public static final String TAGS_TABLE = "tags";
	public static final String TAG_TAGID = "tagid";
	public static final String TAG_TAGDISPLAY = "tagdisplay";
	public static final String TAG_SHORTCUT = "shortcut";
	public static final String TAG_PINHOME = "pinhome";
	public static final String TAG_IMAGE = "tagimage";
	public static final String[] TAGS_FIELDS = new String[] { "_id", "tagid", "tagdisplay", "shortcut", TAG_IMAGE };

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
	
	DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, CURRENT_DATABASE_VERSION);
	}

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Passing 0 as the old version runs every step except the two gated on oldVersion >= 12,
        // which add tags that the first step has already inserted.
        this.onUpgrade(db, 0, CURRENT_DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Drops the existing tables, so data in a database older than 12 is lost. The tables made
    	// here have only base columns; later steps add the rest.
    	if (oldVersion < 12) {  // drop and recreate all tables
    		 db.execSQL("DROP TABLE IF EXISTS " + TAGS_TABLE);
    		 db.execSQL("DROP TABLE IF EXISTS " + TAGSWINES_TABLE);
    		 db.execSQL("DROP TABLE IF EXISTS " + WINES_TABLE);
    		 db.execSQL("DROP TABLE IF EXISTS " + NOTES_TABLE);

	    	 db.execSQL("create table "+TAGS_TABLE+" ("+KEY_ROWID+" integer primary key autoincrement, "+TAG_TAGID+" integer not null, "+TAG_TAGDISPLAY+" text not null, "+TAG_SHORTCUT+" integer);");
	    	 db.execSQL("create table "+WINES_TABLE+" ("+KEY_ROWID+" integer primary key autoincrement, "+WINE_WINEID+" text not null, "+WINE_NAME+" text, "+WINE_VARIETAL+" text, "+WINE_VINTAGE+" text);");
	    	 db.execSQL("create table "+TAGSWINES_TABLE+" ("+KEY_ROWID+" integer primary key autoincrement, "+TAG_TAGID+" integer not null, "+WINE_WINEID+" text not null, "+ADDED+" datetime);");
	    	 db.execSQL("create table "+NOTES_TABLE+" ("+KEY_ROWID+" integer primary key autoincrement, "+WINE_WINEID+" text not null, "+WINE_PRICE+" text, "+WINE_RATING+" real, "+WINE_NOTES+" blob);");
	    	 
	    	 // Seeds one row per predefined tag, so new databases start with the full predefined
	    	 // set.
	    	 for (TagInfo mVal : TagInfo.predefinedTags.values()) {
	    		 String mInsertValues = "insert into "+LocalDataSource.TAGS_TABLE+" ("+LocalDataSource.TAG_TAGID+", "+LocalDataSource.TAG_TAGDISPLAY+", "+LocalDataSource.TAG_SHORTCUT+") values ("+mVal.tagid+", \""+mVal.tagdisplay+"\", "+mVal.shortcut+")";
	    		 db.execSQL(mInsertValues);
	    	 }
    	 }
		if (oldVersion < 188) {
			db.execSQL("alter table "+WINES_TABLE+" add column "+WINE_SOURCE+" text");
			// Every existing wine row gets the same fixed source value.
			db.execSQL("update "+WINES_TABLE+" set "+WINE_SOURCE+"='snooth.com'");
		}
    	if (oldVersion < 192) {
    		db.execSQL("alter table "+WINES_TABLE+" add column "+WINE_WINERY+" text");
    		db.execSQL("alter table "+WINES_TABLE+" add column "+WINE_REGION+" text");
    		db.execSQL("alter table "+WINES_TABLE+" add column "+WINE_BARCODE+" text");
		
			// A database made in the first step already has every predefined tag.
			if (oldVersion >= 12) {
				// The key must be present in predefinedTags; otherwise mVal is null and reading
				// its fields throws.
				TagInfo mVal = TagInfo.predefinedTags.get("have it");
				String mInsertValues = "insert into "+TAGS_TABLE+" ("+TAG_TAGID+", "+TAG_TAGDISPLAY+", "+TAG_SHORTCUT+") values ("+mVal.tagid+", \""+mVal.tagdisplay+"\", "+mVal.shortcut+")";
				db.execSQL(mInsertValues);
			}
    	}
		if (oldVersion < 194) {
			// Sets the source of every wine row again, so rows stored by a version from 188 to 193
			// end up with the same value.
			db.execSQL("update "+WINES_TABLE+" set "+WINE_SOURCE+"='snooth.com'");
		}

		if (oldVersion < 20008) { // add runcount table
			// Creates the single row that incrementRunCount reads and updates.
			db.execSQL("create table runcount (runs integer)");
			db.execSQL("insert into runcount (runs) values (0)");
		}

		if (oldVersion < 20102) { // add versioned runcount column
			// Existing rows get null here; the final statement of onUpgrade sets the column to 0.
			db.execSQL("alter table runcount add column vruns integer");
		}

		if (oldVersion < 20106) { // add versioned runcount column
			db.execSQL("alter table runcount add column pruns integer");
		}
            
		// A database made in the first step already has this tag too.
		if (oldVersion < 20202 && oldVersion >= 12) {
			// For example, a database at version 20105 gets this tag, while a new one (old version
			// 0) skips it.
			TagInfo mVal = TagInfo.predefinedTags.get("received it");
			String mInsertValues = "insert into "+TAGS_TABLE+" ("+TAG_TAGID+", "+TAG_TAGDISPLAY+", "+TAG_SHORTCUT+") values ("+mVal.tagid+", \""+mVal.tagdisplay+"\", "+mVal.shortcut+")";
			db.execSQL(mInsertValues);
    	}
		
		if (oldVersion < 20209) {
			db.execSQL("alter table "+TAGS_TABLE+" add column "+TAG_PINHOME+" integer");
			// Gives existing tags 0 instead of null.
			db.execSQL("update "+TAGS_TABLE+" set "+TAG_PINHOME+"=0");
		}
		
		if (oldVersion < 20303) {
			// Rescales only ratings of 5 or less. For example, 3 becomes 50 + 30 = 80 and 4.5
			// becomes 95, while larger values stay as they are.
			db.execSQL("update "+NOTES_TABLE+" set "+WINE_RATING+" = 50 + ("+WINE_RATING+"*10) where "+WINE_RATING+" is not null and "+WINE_RATING+"<=5");
		}
		
		if (oldVersion < 20400) {
			db.execSQL("alter table "+NOTES_TABLE+" add column location text");
			db.execSQL("alter table "+NOTES_TABLE+" add column quantity integer");
		}
		
		if (oldVersion < 20500) {
			db.execSQL("alter table "+TAGS_TABLE+" add column "+TAG_IMAGE+" text");
			for (TagInfo mVal : TagInfo.predefinedTags.values()) {
				// tagImage is placed into the SQL without quotes. Only rows whose tagid matches a
				// predefined tag are updated; other rows keep a null image.
				String mUpdateValues = "update " + TAGS_TABLE + " set " + TAG_IMAGE + " = "+mVal.tagImage+" where " + TAG_TAGID + " = " + mVal.tagid;
				db.execSQL(mUpdateValues);
			}
		}
		
		// move data between versioned runcount columns
		db.execSQL("update runcount set pruns=vruns, vruns=0");
    }

}
