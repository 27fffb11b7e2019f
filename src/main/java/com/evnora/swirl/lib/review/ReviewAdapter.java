/*
 * Binds a list of reviews to rows of the review_listitem layout, showing reviewer name, body and a
 * rating. Reviews reach the adapter through addReviews and are read back by getCount and getView
 * in insertion order. Rows whose reviewer name is "Me" show either a star bar or a text score,
 * chosen by the wine_ratingstyle preference read once in the constructor. All other rows use the
 * plain rating bar. Because rows are recycled, getView sets every rating view's visibility on each
 * call.
 */
package com.evnora.swirl.lib.review;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnora.swirl.lib.R;
import com.evnora.swirl.lib.data.localdb.NoteDataSource;
import com.evnora.swirl.lib.model.Review;

import java.util.ArrayList;
import java.util.List;

public class ReviewAdapter extends BaseAdapter {
	/**
	 * Positions passed to getView index straight into this list, so row order is the order in
	 * which addReviews received the reviews.
	 */
	protected ArrayList<Review> mReviews = new ArrayList<Review>();
	protected final LayoutInflater mInflater;

	public int mNumResults;
	public String mRatingStyle = null;

	public ReviewAdapter(Context pContext) {
		mInflater = LayoutInflater.from(pContext);
		mNumResults = 0;
		SharedPreferences lPrefs = PreferenceManager.getDefaultSharedPreferences(pContext);
		// Read once at construction with "stars" as the default, so a later preference change only
		// shows in a new adapter; any other stored value selects the numeric text display.
		mRatingStyle = lPrefs.getString("wine_ratingstyle","stars");
	}
	
	/**
	 * Skips a null list and null elements, so getView never meets a null Review; duplicates are
	 * kept. The method only appends and does not notify observers itself.
	 */
	public void addReviews(List<Review> pReviews) {
		if (pReviews != null) {
			for (Review lReview : pReviews) {
				if (lReview != null) {
					mReviews.add(lReview);
				}
			}
		}
	}
	
	/**
	 * Builds a fresh array on each call, so reviews added afterwards do not appear in an array
	 * already returned.
	 */
	public Review[] getReviews() {
		return mReviews.toArray(new Review[0]);
	}

	@Override
	public int getCount() {
		return mReviews.size();
	}

	@Override
	public Object getItem(int pPosition) {
		// Returns the position boxed as an Integer; the Review at that position is reachable
		// through getReviews.
		return pPosition;
	}

	@Override
	public long getItemId(int pPosition) {
		return pPosition;
	}

	@Override
	public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
		Review lReview = mReviews.get(pPosition);
		// A recycled row may still carry the visibility settings of another review, which is why
		// both branches below set every rating view explicitly.
		View lReturnView = pConvertView;
		if (lReturnView == null) {
			lReturnView = mInflater.inflate(R.layout.review_listitem, pParent, false);
		}
		TextView lReviewer = (TextView)lReturnView.findViewById(R.id.review_reviewer);
		String lReviewerName = lReview.name;
		lReviewer.setText(lReviewerName);
		TextView lReviewBody = (TextView)lReturnView.findViewById(R.id.review_body);
		String lBody = lReview.body;
		// A null, empty or whitespace-only body is hidden with GONE so it takes no space in the
		// row.
		if (lBody != null && lBody.trim().length() != 0) {
			lReviewBody.setVisibility(View.VISIBLE);
			lReviewBody.setText(lBody);
		} else {
			lReviewBody.setVisibility(View.GONE);
		}
		// Case-sensitive exact match, so "me" or "Me " takes the other-reviewer branch.
		if (lReviewerName != null && lReviewerName.equals("Me")) {
			lReturnView.findViewById(R.id.review_rating).setVisibility(View.GONE);
			RatingBar lBar = (RatingBar)lReturnView.findViewById(R.id.review_myrating);
			TextView lMyRatingStringView = (TextView)lReturnView.findViewById(R.id.review_myRatingValue);
			if (mRatingStyle.equals("stars")) {
				lMyRatingStringView.setVisibility(View.GONE);
				lBar.setVisibility(View.VISIBLE);
				try {
					// A rating that cannot be converted to a double throws, and the catch below
					// hides the bar instead of failing the row.
					double lRatingVal = Double.valueOf(lReview.rating);
					// Zero or negative counts as unrated; INVISIBLE keeps the bar's space so rows
					// keep the same height.
					if (lRatingVal > 0.0) {
						// Only the own rating goes through NoteDataSource.getStarRating; other
						// reviewers' values are set on the bar unchanged.
						lBar.setRating((float)NoteDataSource.getStarRating(lRatingVal));
					} else {
						lBar.setVisibility(View.INVISIBLE);
					}
				} catch (Exception e1) {
					lBar.setVisibility(View.INVISIBLE);
				}
			} else { // Otherwise, we're using numeric scores
				lBar.setVisibility(View.GONE);
				lMyRatingStringView.setVisibility(View.VISIBLE);
				// Numeric style shows the rating's string form as it is, with no conversion.
				lMyRatingStringView.setText(String.valueOf(lReview.rating));
			}
		} else {
			lReturnView.findViewById(R.id.review_myrating).setVisibility(View.GONE);
			lReturnView.findViewById(R.id.review_myRatingValue).setVisibility(View.GONE);
			RatingBar lBar = (RatingBar)lReturnView.findViewById(R.id.review_rating);
			lBar.setVisibility(View.VISIBLE);
			try {
				double lRatingVal = Double.valueOf(lReview.rating);
				if (lRatingVal > 0.0) {
					lBar.setRating((float)(lRatingVal));
				} else {
					lBar.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e1) {
				lBar.setVisibility(View.INVISIBLE);
			}
		}
		return lReturnView;
	}
}
