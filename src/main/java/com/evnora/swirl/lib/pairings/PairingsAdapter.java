/*
 * List adapter that adds a per-row image and an optional shared typeface to SimpleAdapter's usual
 * text binding. Each row's map stores, under the image key, either a drawable resource id written
 * as text or a file name in the assets images folder. getView tries the value as a resource id
 * first, then falls back to the asset file, and hides the image if both fail. The typeface applies
 * only to rows rendered after setTypeface is called.
 */
package com.evnora.swirl.lib.pairings;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evnora.swirl.lib.R;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PairingsAdapter extends SimpleAdapter {

    Context mContext = null;
    Typeface mTypeface = null;

    public PairingsAdapter(Context context, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mContext = context;
    }

    public void setTypeface(Typeface pTypeface) {
        mTypeface = pTypeface;
    }

    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View lView = super.getView(position, convertView, parent);
        // The cast assumes each data item is a TreeMap of strings; any other map type throws
        // ClassCastException here, outside the try.
        TreeMap<String, String> item = (TreeMap<String, String>)getItem(position);
        ImageView limage = (ImageView) lView.findViewById(R.id.listitem_image);
        try {
            // A non-numeric or missing value makes parseInt throw, which sends control to the
            // asset fallback. The blank drawable hides the image but keeps its space, because
            // INVISIBLE, unlike GONE, still takes layout room.
            if (Integer.parseInt(item.get(IMAGE_KEY)) == R.drawable.blank) {
                limage.setVisibility(View.INVISIBLE);
            } else {
                limage.setVisibility(View.VISIBLE);
            }
            limage.setImageResource(Integer.parseInt(item.get(IMAGE_KEY)));
        } catch (Exception e) {
            // not a resource id: try loading the image from the assets folder
            try {
                // For example, a value of rose.png opens images/rose.png from the assets.
                InputStream lStream = mContext.getResources().getAssets().open(
                        "images" + File.separator + item.get(IMAGE_KEY));
                limage.setImageBitmap(BitmapFactory.decodeStream(lStream));
                lStream.close();
                limage.setVisibility(View.VISIBLE);
            } catch (Exception e1) {
                // A missing asset or a failed read leaves the row without a visible image.
                limage.setVisibility(View.INVISIBLE);
            }
        }
        TextView ltext = (TextView) lView.findViewById(R.id.listitem_text);
        if (mTypeface != null) {
            ltext.setTypeface(mTypeface);
        }
        return lView;
    }

    protected static final String IMAGE_KEY = "image";
}
