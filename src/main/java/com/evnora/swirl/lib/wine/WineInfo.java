package com.evnora.swirl.lib.wine;

import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evnora.swirl.lib.SwirlHome;
import com.evnora.swirl.lib.model.Note;
import com.evnora.swirl.lib.model.Wine;
import com.evnora.util.ImageFactory;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.UUID;

/**
 * WineInfo is the wine metadata model object. This is
 * the structure that is used to represent a wine object
 * in the application.
 */
public class WineInfo extends Wine implements Parcelable {
	// field names and key prefixes
	public final static String FIELD_CODE = "code";
	public final static String FIELD_RATING = "rating";
	public final static String FIELD_NOTES = "notes";
	public final static String FIELD_QUANTITY = "quantity";
	public final static String FIELD_SOURCE = "source";
	public final static String FIELD_LOCATION= "location";
	public final static String PREFIX_NOTE= "note.";
	public final static String PREFIX_WINE= "wine.";
	
	/**
	 * Transient image fields are left out of the parcel JSON, so a wine read back from a parcel
	 * has no bitmaps and must load them again.
	 */
	public transient BitmapDrawable labelImage = null;
	public transient BitmapDrawable labelImageFull = null;
	public String imagePath = null;
	/**
	 * This field is not transient, so the details flag and a cached imagePath survive parceling.
	 */
	public boolean mDetails = false;
	
	/**
	 * Append the non-null fields from the argument to this object.
	 * 
	 * @param pWine wine whose non-null name, keywords and reviews are copied
	 */
	public void append(Wine pWine) {
		// Only non-null fields overwrite; a null in the argument keeps the current value.
		if (pWine.name != null)
			name = pWine.name;
		if (pWine.keywords != null)
			keywords = pWine.keywords;
		if (pWine.reviews != null)
			reviews = pWine.reviews;
	}
	/**
	 * Generate a new key. This is just a UUID
	 * 
	 * @return a string representing the key.
	 */
	public static String generateKey() {
		String lRet = UUID.randomUUID().toString();
		return lRet;
	}
	
	public String getDisplayName() {
		return name;
	}
	public String getPriceCode() {
		String prices = "$$$$$";
		int intPrice = 0;
		int intPrices = 0;
		int maxIntPrices = 5;
		try {
			intPrice = Double.valueOf(this.price).intValue();
		}
		catch (Exception err) {
			intPrice = 0;
		}
		// The price is counted in 10-dollar steps offset by 5: 1-14 gives "$", 15-24 gives "$$",
		// and 23 gives (23-5)/10+1 = 2. Values of 45 and above are capped at five. A zero,
		// negative or unparseable price yields an empty string.
		if (intPrice > 0) {
			// calculate steps the $$$$ (10 dollar chunks)
			intPrices = ((intPrice - maxIntPrices) / 10) + 1;
			if (intPrices > maxIntPrices)
				intPrices = maxIntPrices;
		}
		return prices.substring(prices.length() - intPrices);
	}
	public String getKey() {
		return key;
	}
	public void setKey(String pKey) {
		key = pKey;
	}
	public BitmapDrawable getLabelImage() {
		BitmapDrawable lRetValue;
		if (labelImage == null) {
			lRetValue = ImageFactory.getInstance().getDefaultImage();
		}
		else {
			lRetValue = labelImage;
		}
		return lRetValue;
	}
	public String getLocalImageLocation() {
		String lRetValue = null;

		// Null is returned when local images are off or when the wine comes from the "local"
		// source.
		if (!SwirlHome.showLocalImages) {
			// NOOP: skip local images
		}
		else if ("local".equals(this.source)) {
			// NOOP: source is non-product
		}
		else {
			// The path is looked up once and kept. While no 1.jpg exists, each call checks the
			// disk again and returns null.
			if (imagePath == null) {
				// image folder is named after the wine key
				File lImgDir = new File(SwirlHome.getImageDir().getAbsolutePath() + 
						File.separator + this.getKey());
				File lImgFile = new File(lImgDir, "1.jpg");
				if (lImgFile.exists()) {
					imagePath = lImgFile.getAbsolutePath();
				}
			}
			lRetValue = imagePath;
		}
		return lRetValue;
	}
	/**
	 * Indicates that this object has been filled out with more
	 * fields than present on the original object.
	 * ----
	 * This is just a hint that someone loaded the object up
	 * with more details than would be on an object queried at
	 * the server.
	 */
	public void setDetailsLoaded() {
		mDetails = true;
	}
	public boolean isDetailed() {
		return mDetails;
	}
	public void setLabelImage(BitmapDrawable labelImage) {
		this.labelImage = labelImage;
	}
	public String getLabelImageLocation() {
		return image_URI;
	}
	public Note getNote() {
		return note;
	}

	public int describeContents() {
		return 0;
	}
	/**
	 * This is our serialization mode for the object when writing to Intents and 
	 * other serialization sources. This tells the object how to write itself.
	 */
	public void writeToParcel(Parcel out, int flags) {
		// use GSON to persist this object
		GsonBuilder builder = new GsonBuilder();
		// do not include transient fields
		builder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
		Gson gson = builder.create();			
		String sval = gson.toJson(this);
		out.writeString(sval);
	}
	/**
	 * No-op: the parcel contents are read as JSON by CREATOR.
	 */
	public void readFromParcel(Parcel in) {
	}
	// this is part of parcelable requirement
	public static final Parcelable.Creator<WineInfo> CREATOR =
		new Parcelable.Creator<WineInfo>() {
		public WineInfo createFromParcel(Parcel in) {
			WineInfo lRet = new WineInfo();
			// This call does nothing. The instance made above is replaced by the one Gson builds
			// from the single JSON string written by writeToParcel.
			lRet.readFromParcel(in);

			GsonBuilder builder = new GsonBuilder();
			Gson gson = builder.create();			
			lRet = gson.fromJson(in.readString(), 
					WineInfo.class);
			return lRet;
		}
		
		public WineInfo[] newArray(int size) {
		    return new WineInfo[size];
		}
	};

	public String toString() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}
}
