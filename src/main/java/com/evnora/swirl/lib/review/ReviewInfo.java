/*
 * Extends Review with the key names of its reviewer, date, rating and body fields, adding no
 * behaviour.
 */
package com.evnora.swirl.lib.review;

import com.evnora.swirl.lib.model.Review;

public class ReviewInfo extends Review {
	private static final long serialVersionUID = -575674912234634856L;

	public static final String 	FIELD_REVIEWER 		= "name",
								FIELD_DATE			= "date",
								FIELD_RATING		= "rating",
								FIELD_BODY			= "body";

}
