/*
 * Orders WineInfo objects by one chosen field (vintage, winery, rating, price or varietal), then
 * multiplies the result by the direction so that 1 ascends and -1 descends. When the chosen field
 * ties, or the sort code matches no case, the wines are compared by name joined with key.
 */
package com.evnora.swirl.lib.wine;

import java.util.Comparator;

public class WineInfoComparator implements Comparator<WineInfo> {
	public static final int SORT_NONE = 0;
	public static final int SORT_VINTAGE = 1;
	public static final int SORT_WINERY = 2;
	public static final int SORT_VARIETAL = 3;
	public static final int SORT_RATING = 4;
	public static final int SORT_PRICE = 5;
	
	public static final int DIRECTION_ASC = 1;
	public static final int DIRECTION_DESC = -1;
	
	/**
	 * One of the SORT_ constants; any other value, SORT_NONE included, leaves the result at 0 so
	 * only the name and key order applies.
	 */
	private int mSortBy;
	/**
	 * Multiplies the final result, so DIRECTION_DESC reverses the tie-break as well as the chosen
	 * field.
	 */
	private int mDirection;
	
	public WineInfoComparator(int pSortBy, int pDirection) {
		super();
		mSortBy = pSortBy;
		mDirection = pDirection;
	}

	@Override
	public int compare(WineInfo pWine0, WineInfo pWine1) {
		int lRetValue = 0;
		String lWineKey0;
		String lWineKey1;
		
		switch (mSortBy) {
			// handle vintage up
			// return value(0) [low] to value(1) [high]
			case SORT_VINTAGE:
				// these may be "nv"/"NV" - non-vintage
				// treat them as -1 so they sort before all vintages;
				// unparseable vintages count as 1
				String lVintage0 = pWine0.vintage;
				String lVintage1 = pWine1.vintage;
				Integer lIntVintage0 = 0;
				Integer lIntVintage1 = 0;
				try {
					// "nv" in any case becomes -1, so "NV" against "2005" compares -1 to 2005 and
					// sorts first when ascending; a null vintage throws here and is caught,
					// counting as 1.
					if (lVintage0.equalsIgnoreCase("nv"))
						lVintage0 = "-1";
					lIntVintage0 = Integer.parseInt(lVintage0);
				}
				catch (Exception err) {
					lIntVintage0 = 1;
				}
				try {
					if (lVintage1.equalsIgnoreCase("nv"))
						lVintage1 = "-1";
					lIntVintage1 = Integer.parseInt(lVintage1);
				}
				catch (Exception err) {
					lIntVintage1 = 1;
				}
				lRetValue = lIntVintage0.compareTo(lIntVintage1);
				break;
			// handle winery up, case-insensitive
			case SORT_WINERY:
				lRetValue = pWine0.winery.toLowerCase().compareTo(pWine1.winery.toLowerCase());
				break;
			// Ratings compare wine 1 against wine 0, the reverse of the other cases, so with
			// DIRECTION_ASC a rating of 4.0 sorts before 3.5.
			case SORT_RATING:
				String lRating0 = "";
				String lRating1 = "";
				
				// always respect the user's rating in front of snooth's
				if (pWine0.note != null)
					lRating0 = String.valueOf(pWine0.note.rating);
				// A wine without a note keeps the empty string and falls back to its snoothrank.
				if ((lRating0 == null) || (lRating0.length() == 0))
					lRating0 = String.valueOf(pWine0.snoothrank);
				
				if (pWine1.note != null)
					lRating1 = String.valueOf(pWine1.note.rating);
				if ((lRating1 == null) || (lRating1.length() == 0))
					lRating1 = String.valueOf(pWine1.snoothrank);
				
				// highest rating first
				lRetValue = Double.valueOf(lRating1).compareTo(Double.valueOf(lRating0));
				break;
			case SORT_PRICE:
				String lPrice0 = "";
				String lPrice1 = "";
				Float lPriceValue0 = 0f;
				Float lPriceValue1 = 0f;
				
				// prefer the price from the user's note, where it has one
				if (pWine0.note != null && pWine0.note.price != 0)
					lPrice0 = String.valueOf(pWine0.note.price);

				// A note price of 0 counts as absent, so a note price of 0 with a wine price of
				// 12.5 compares as 12.5.
				if ((lPrice0 == null) || (lPrice0.length() == 0))
					lPrice0 = String.valueOf(pWine0.price);
				
				if (pWine1.note != null && pWine1.note.price != 0)
					lPrice1 = String.valueOf(pWine1.note.price);

				if ((lPrice1 == null) || (lPrice1.length() == 0))
					lPrice1 = String.valueOf(pWine1.price);

				// A price that fails to parse becomes 0 and sorts first when ascending.
				try {
					lPriceValue0 = Float.parseFloat(lPrice0);
				}
				catch (Exception err) {
					lPriceValue0 = 0f;
				}
				try {
					lPriceValue1 = Float.parseFloat(lPrice1);
				}
				catch (Exception err) {
					lPriceValue1 = 0f;
				}
				
				// unparseable prices count as 0
				lRetValue = lPriceValue0.compareTo(lPriceValue1);
				break;
			case SORT_VARIETAL:
				lRetValue = pWine0.varietal.toLowerCase().compareTo(pWine1.varietal.toLowerCase());
				break;
		}
		
		// ties are broken by name and key
		if (lRetValue == 0){
			// Appending the key keeps two wines with the same name from comparing equal unless
			// their keys also match.
			lWineKey0 = pWine0.name + pWine0.getKey();
			lWineKey1 = pWine1.name + pWine1.getKey();
			lRetValue = lWineKey0.compareTo(lWineKey1);
		}
		
		return lRetValue * mDirection;
	}
}
