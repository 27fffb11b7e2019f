package com.evnora.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The home grid's and the tag list's adapter: "image" is a drawable resource id or an asset path
 * under images/, and a row without a count leaves it blank.
 */
public class ImageCountListAdapter extends SimpleAdapter {
	private final Context mContext;

	public ImageCountListAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		mContext = context;
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		try {
			v.setImageResource(Integer.parseInt(value));
		} catch (NumberFormatException e) {
			try {
				v.setImageBitmap(BitmapFactory.decodeStream(mContext.getResources().getAssets().open(
						"images" + File.separator + value)));
			} catch (Exception e1) {
				v.setImageDrawable(null);
			}
		}
	}
}
