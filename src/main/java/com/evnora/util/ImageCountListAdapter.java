package com.evnora.util;

import android.content.Context;

import com.evnora.swirl.lib.pairings.PairingsAdapter;

import java.util.List;
import java.util.Map;

/**
 * The home grid's and the tag list's adapter: "image" is a drawable resource id or an asset path
 * under images/, and a row without a count leaves it blank.
 */
public class ImageCountListAdapter extends PairingsAdapter {
	public ImageCountListAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
