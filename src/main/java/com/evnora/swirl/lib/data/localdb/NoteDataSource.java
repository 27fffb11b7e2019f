/*
 * Keeps one note row per wine key in the "notes" table, with create, read, update, delete and
 * existence checks. Ratings pass through checkRatingValue, which maps star values below 50 onto a
 * 50-based scale, and getStarRating maps them back. noteCreate skips a note left at its defaults,
 * and noteUpdate deletes the row instead, so an emptied note leaves no row behind. Each method
 * opens the database first and closes it in a finally block.
 */
package com.evnora.swirl.lib.data.localdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.evnora.swirl.lib.data.NoteProvider;
import com.evnora.swirl.lib.model.Note;

public class NoteDataSource extends LocalDataSource implements NoteProvider {

	public NoteDataSource(Context pContext, Handler pHandler)
	{
		super(pContext, pHandler);
	}
	
	public NoteDataSource(Context pContext)
	{
		super(pContext);
	}
	
	/**
	 * Counts rows for the key and returns true when the count is above zero, or false if the
	 * cursor has no row.
	 */
	public boolean noteExists(String pWineKey) {
		int numrecs = 0;
		boolean retval = false;
		
		try
		{
			open();
			Cursor cursor = mDb.query("notes",
						new String[] { "count(*)" }, "winekey=?", 
						new String[] { pWineKey }, null, null, null);
			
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
	
	public void noteDelete(String pWineKey)
	{
		try
		{
			open();
			mDb.delete("notes", "winekey=?", new String[] { pWineKey });
		}
		finally
		{
			close();
		}
	}
	
	public void noteCreate(Note pNote)
	{
		try
		{
			// Every value is turned into text with String.valueOf, so an int quantity of 0 becomes
			// "0", which the default test below compares against.
			String lPrice = String.valueOf(pNote.price);
			String lRating = String.valueOf(pNote.rating);
			String lNotes = pNote.body;
			String lLocation = pNote.location;
			String lQuantity = String.valueOf(pNote.quantity);
			
			// A note left at its defaults (no price, notes or location, zero stars, which is 50 on
			// the 50-based scale, and quantity 0) is not stored.
			if ( pNote.price == 0 && ((lNotes+lLocation).length() == 0) && checkRatingValue(lRating).equals("50.0") && lQuantity.equals("0") )
				return;
			
			lRating = checkRatingValue(lRating);
			open();
			ContentValues lArgs = new ContentValues();
			lArgs.put("winekey", pNote.wineKey);
			lArgs.put("wineprice", lPrice);
			lArgs.put("winerating", lRating);
			lArgs.put("winenotes", lNotes);
			lArgs.put("location", lLocation);
			lArgs.put("quantity", lQuantity);
			// "winenotes" is the column SQLite may set to NULL if the values were ever empty.
			mDb.insert("notes", "winenotes", lArgs);
		}
		finally
		{
			close();
		}
	}
	
	public void noteUpdate(Note pNote)
	{
		try
		{
			String lPrice = String.valueOf(pNote.price);
			String lRating = String.valueOf(pNote.rating);
			String lNotes = pNote.body;
			String lLocation = pNote.location;
			String lQuantity = String.valueOf(pNote.quantity);
			
			// Uses the same default test as noteCreate, but clears the stored row rather than
			// skipping.
			if ( pNote.price == 0 && ((lNotes+lLocation).length() == 0) && checkRatingValue(lRating).equals("50.0") && lQuantity.equals("0"))
			{
				noteDelete(pNote.wineKey);
				return;
			}

			lRating = checkRatingValue(lRating);			
			open();
			ContentValues lArgs = new ContentValues();
			lArgs.put("wineprice", lPrice);
			lArgs.put("winerating", lRating);
			lArgs.put("winenotes", lNotes);
			lArgs.put("location", lLocation);
			lArgs.put("quantity", lQuantity);			
			// Rows are matched by wine key only; if no row exists, nothing is written and no row
			// is inserted.
			mDb.update("notes", lArgs, "winekey=?", new String[] { pNote.wineKey });
		}
		finally
		{
			close();
		}
	}
	
	/**
	 * Example: "3.0" gives 3*10+50 = "80.0", "0.0" gives "50.0", and "75.0" stays as it is; null
	 * returns null.
	 */
	public static String checkRatingValue(String pRating)
	{
		String lRatingOut = pRating;
		
		if ( pRating != null )
		{
			try
			{
				//ratings below 50 are star values; convert them to the 50-based scale
				float lRatingVal = Float.valueOf(pRating);
				if (lRatingVal < 50)
					lRatingOut = String.valueOf((lRatingVal * 10) + 50);
			}
			catch(Exception e)
			{
				//if rating is not a number, then maintain current val.
			}
		}
		
		return lRatingOut;		
	}
	
	/**
	 * Inverse of checkRatingValue: 80 gives (80-50)/10 = 3.0 stars.
	 */
	public static double getStarRating( double pScaleRating )
	{
		return (pScaleRating - 50) / 10;
	}
	
	/**
	 * Returns null when the key has no row; if several rows match, the last one read wins.
	 */
	public Note noteRead(String pWineKey) {
		Note lNote = null;
		
		try
		{
			open();
			Cursor cursor = mDb.query("notes", 
					new String[] { "wineprice", "winerating", "winenotes", "location", "quantity" }, "winekey=?", 
					new String[] { pWineKey }, null, null, null);
		
			if (cursor.moveToFirst()) {
			  do {
				  lNote = new Note();
				  int idx = 0;
				  lNote.price = cursor.getDouble(idx++);
				  lNote.rating = cursor.getInt(idx++);
				  lNote.body = cursor.getString(idx++);
				  lNote.location = cursor.getString(idx++);
				  lNote.quantity = cursor.getInt(idx++);
			  } while (cursor.moveToNext());
			}
			cursor.close();
		}
		finally
		{
			close();
		}

		return lNote;
	}
}
