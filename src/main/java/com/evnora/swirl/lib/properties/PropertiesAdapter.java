/*
 * Property list adapter that extends SimpleAdapter so each row shows its value in the widget that
 * suits its property. Each row map holds a property name and a value. getView hides the text,
 * rating, image and checkbox views, then shows one chosen by matching the property against string
 * resources. The cases are: rating bars for the snooth rank and rating, colored price symbols for
 * the price code, currency text for the price, a remote label through ImageLoader, and a local
 * picture decoded by decodeFile and cached by path. The constructor builds the symbols and colors
 * that the price code case uses.
 */
package com.evnora.swirl.lib.properties;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evnora.swirl.lib.R;
import com.evnora.swirl.lib.data.localdb.NoteDataSource;
import com.evnora.util.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.SoftReference;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropertiesAdapter extends SimpleAdapter {
    Context mContext = null;
    String priceString = null;
    String priceActive = null;
    String priceInactive = null;
    Handler mHandler = null;
    private HashMap<String, SoftReference<Bitmap>> imageCache =
                    new HashMap<String, SoftReference<Bitmap>>();
    public ImageLoader imageLoader;

    public PropertiesAdapter(Context context, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mContext = context;
        imageLoader = new ImageLoader(mContext.getApplicationContext());
        // Only the first character is kept and repeated five times, so a symbol of $ gives $$$$$,
        // the scale the price code draws from.
        String priceChar = context.getString(R.string.price_char);
        if (priceChar == null) priceChar = "$";
        if (priceChar.length() > 1) priceChar = priceChar.substring(0,1);
        StringBuffer price = new StringBuffer();
        for (int i = 0; i < 5; i++) {
            price.append(priceChar);
        }
        priceString = price.toString();
        priceActive = context.getString(R.string.price_color_active);
        if (priceActive == null) priceActive = "#FFFFFF";
        priceInactive = context.getString(R.string.price_color_inactive);
        if (priceInactive == null) priceInactive = "#BBBBBB";
    }

    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every optional view is hidden first, because recycled rows keep the visibility set for
        // their previous property.
        View lView = super.getView(position, convertView, parent);
        View viewString = lView.findViewById(R.id.property_value);
        View viewRating = lView.findViewById(R.id.property_rating);
        View viewImage = lView.findViewById(R.id.property_image);
        View viewCheckbox = lView.findViewById(R.id.property_checkbox);
        if (viewString != null) {
            viewString.setVisibility(View.GONE);
        }
        if (viewRating != null) {
            viewRating.setVisibility(View.GONE);
        }
        if (viewImage != null) {
            viewImage.setVisibility(View.GONE);
        }
        if (viewCheckbox != null) {
            viewCheckbox.setVisibility(View.GONE);
        }
        // Values are read as strings. A missing property key makes prop null, and the first
        // equalsIgnoreCase call then throws.
        Map<String, String> lItem = (Map<String, String>)getItem(position);
        String prop = lItem.get("property");
        Object val = lItem.get("value");
        if (prop.equalsIgnoreCase(mContext.getString(R.string.field_snoothrank)) && (null != val)) {
            {
                RatingBar lBar = (RatingBar)viewRating;
                lBar.setVisibility(View.VISIBLE);
                try {
                    // The rank is used directly as the rating, so the text 3.5 sets 3.5; text that
                    // does not parse sets 0.
                    lBar.setRating(Float.valueOf((String)val));
                } catch (Exception e) {
                    lBar.setRating(0);
                }
            }
        } else if (prop.equalsIgnoreCase(mContext.getString(R.string.field_rating)) && (null != val)) {
            // The rating style comes from the wine_ratingstyle preference and defaults to stars.
            // Any other style shows the raw text instead of the bar.
            String lRatingStyle = PreferenceManager.getDefaultSharedPreferences(
                    mContext).getString("wine_ratingstyle", "stars");
            RatingBar lBar = (RatingBar)viewRating;
            lBar.setVisibility(View.VISIBLE);
            if (lRatingStyle.equals("stars")) {
                viewString.setVisibility(View.GONE);
                lBar.setVisibility(View.VISIBLE);
                try {
                    double lRatingVal = Double.valueOf((String)val);
                    // Positive values are converted by NoteDataSource.getStarRating. Zero,
                    // negative or unparsable values hide the bar but keep its space.
                    if (lRatingVal > 0)
                        lBar.setRating((float)NoteDataSource.getStarRating(lRatingVal));
                    else
                        lBar.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    lBar.setVisibility(View.INVISIBLE);
                }
            } else {
                lBar.setVisibility(View.GONE);
                viewString.setVisibility(View.VISIBLE);
                TextView lText = (TextView) viewString;
                lText.setText((String)val);
            }
        } else if (prop.equalsIgnoreCase(mContext.getString(R.string.field_pricecode)) && (null != val)) {
            // The value's length sets how many symbols appear bold in the active color, with the
            // rest in the inactive color. With $$$$$ and a value of $$, two bold symbols are
            // followed by three dim ones. The value must be at most five characters long, or
            // substring throws.
            viewString.setVisibility(View.VISIBLE);
            TextView lText = (TextView) viewString;
            lText.setText(Html.fromHtml(
                    "<b><font color=\"" + priceActive + "\">"
                    + priceString.substring(0, ((String)val).length()) + "</font></b>"
                    + "<font color=\"" + priceInactive + "\">"
                    + priceString.substring(((String)val).length(), priceString.length()) + "</font>"));
        } else if (prop.equalsIgnoreCase(mContext.getString(R.string.field_price)) && (null != val)) {
            String formattedPrice = null;
            String price = (String)val;
            // An empty or unparsable price leaves formattedPrice null, so the text is cleared.
            // Otherwise the default locale's currency format applies; for example, 12.5 becomes
            // $12.50 in a US locale.
            if (null != price && price.length() > 0 ) {
                try {
                    NumberFormat nf = NumberFormat.getCurrencyInstance();
                    formattedPrice = nf.format(Float.parseFloat(price));
                } catch (Exception e) {
                }
            }
            TextView lText = (TextView) viewString;
            lText.setVisibility(View.VISIBLE);
            lText.setText(formattedPrice);
        } else if (prop.equalsIgnoreCase(mContext.getString(R.string.field_label)) && (null != val)) {
            ImageView image = (ImageView)viewImage;
            image.setVisibility(View.VISIBLE);
            String labelLocation = (String)val;
            // replace the _search / _detail suffix with _full to load the full-size label
            int search = labelLocation.indexOf("_search");
            if (search != -1)
                labelLocation = labelLocation.substring(0, search) + "_full"
                                    + labelLocation.substring(search+"_search".length());
            int detail = labelLocation.indexOf("_detail");
            if (detail != -1)
                labelLocation = labelLocation.substring(0, detail) + "_full"
                                    + labelLocation.substring(detail+"_detail".length());
            image.setTag(labelLocation);
            imageLoader.displayImage(image);
        } else if (prop.startsWith("picture")) {
            String pictureLocation = (String)val;
            if (null != pictureLocation && pictureLocation.length() > 0) {
                ImageView image = (ImageView)viewImage;
                image.setVisibility(View.VISIBLE);
                image.setTag("file://" + pictureLocation);
                Bitmap bmp = null;
                // Bitmaps are cached by path behind soft references, so the garbage collector may
                // clear them under memory pressure, and they are then decoded again.
                SoftReference<Bitmap> ref = imageCache.get(pictureLocation);
                if (ref != null) bmp = ref.get();
                if (null == bmp) {
                    bmp = decodeFile(new File(pictureLocation));
                    // A failed decode caches a null reference and sets no image; the next call
                    // sees null and tries again.
                    imageCache.put(pictureLocation, new SoftReference<Bitmap>(bmp));
                }
                image.setImageBitmap(bmp);
            }
        } else {
            (lView.findViewById(R.id.property_value)).setVisibility(View.VISIBLE);
        }
        return lView;
    }

    // decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(File f){
        Bitmap b = null;
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the image size and allocates no pixels.
            o.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            int scale = 1;
            if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
                // Picks the power of two nearest, in log terms, to the ratio of the larger side to
                // 512. For example, a 3000-pixel side gives log2(3000/512) ≈ 2.55, which rounds to
                // 3, so the scale is 8 and the decoded side is about 375 pixels.
                scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE /
                   (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // A new stream is needed because the first pass consumed the previous one; the decoder
            // keeps one pixel in every scale pixels in each direction.
            o2.inSampleSize = scale;
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (Exception e) {
        }
        // Returns null when the file is missing or cannot be decoded, since every exception is
        // swallowed.
        return b;
    }

    /**
     * Largest side, in pixels, that loads without subsampling; images up to 512 on both sides
     * decode at full size.
     */
    private static final int IMAGE_MAX_SIZE = 512;
}
