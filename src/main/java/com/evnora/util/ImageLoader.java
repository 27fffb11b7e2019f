package com.evnora.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows the image that an ImageView's tag names: an http URL through ImageFactory, anything else
 * a file path; ImageFactory's default image where nothing loads.
 */
public class ImageLoader {
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context pContext) {
		mContext = pContext;
	}

	public void displayImage(ImageView pView) {
		displayImage(pView, true);
	}

	public void displayImage(final ImageView pView, boolean pInBackground) {
		final Object lLocation = pView.getTag();
		if (!pInBackground) {
			pView.setImageDrawable(load(lLocation));
			return;
		}
		new Thread(ImageFactory.asyncLoaderThreads, new Runnable() {
			public void run() {
				final Drawable lImage = load(lLocation);
				mHandler.post(new Runnable() {
					public void run() {
						// List rows are reused: the view may name another image by now.
						if (lLocation == pView.getTag() || lLocation != null && lLocation.equals(pView.getTag())) {
							pView.setImageDrawable(lImage);
						}
					}
				});
			}
		}).start();
	}

	private Drawable load(Object pLocation) {
		if (pLocation != null) {
			String lLocation = pLocation.toString();
			if (lLocation.startsWith("http")) {
				return ImageFactory.getInstance().get(lLocation);
			}
			Bitmap lBitmap = ImageFactory.decodeFile(new File(lLocation.replaceFirst("^file://", "")));
			if (lBitmap != null) {
				return new BitmapDrawable(mContext.getResources(), lBitmap);
			}
		}
		return ImageFactory.getInstance().getDefaultImage();
	}
}
