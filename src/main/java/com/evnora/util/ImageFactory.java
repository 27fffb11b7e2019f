/*
 * Loads images by URL through three tiers, an in-memory LRU cache of soft references, files in a
 * cache directory named by the MD5 hex of the URL, and the network, and falls back to a default
 * image. init must run first: it sets the cache directory, the default image and the cache, and
 * starts the single instance as a looper thread. Requests arrive as messages to that thread's
 * handler, which pairs the heads of the static wine and handler queues, loads the label image and
 * notifies the handler. Images fetched from the network are written to disk as PNGs scaled so
 * their longer side is 480 pixels.
 */
package com.evnora.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.evnora.swirl.lib.wine.WineInfo;
import com.evnora.swirl.lib.wine.search.SearchResults;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ImageFactory extends Thread {

	// Singleton
	private static ImageFactory mInstance = null;

	/**
	 * Null turns the disk tier off, since both disk methods check it before touching files.
	 */
	private static File mCacheDir = null;
	/**
	 * Returned by get whenever no tier yields an image; set by init.
	 */
	private static BitmapDrawable mDefaultImage = null;

	/**
	 * Keyed by the hashed file name rather than the URL; it stays null until init, and each cache
	 * method skips the memory tier while it is.
	 */
	private static LRUCache<String, SoftReference<BitmapDrawable>> mCache = null;

	public static ThreadGroup asyncLoaderThreads = new ThreadGroup(
			"imageLoaderThreads");

	/**
	 * Created inside run on this thread's looper, so it stays null until the thread has started,
	 * and every request it handles runs on this thread.
	 */
	public Handler mHandler;

	/**
	 * Paired by position with mWineInfoList: the n-th handler gets the update for the n-th wine,
	 * so entries must be added to both queues in the same order.
	 */
	private static Queue<Handler> mHandlerList = new LinkedList<Handler>();
	private static Queue<WineInfo> mWineInfoList = new LinkedList<WineInfo>();

	private ImageFactory() {
	}

	public static void init(File pCacheDir, Bitmap pDefaultImage,
			Bitmap pLoadingImage, int pCacheSize) {
		mCacheDir = pCacheDir;
		// mkdirs also returns false when the directory already exists, so the warning can appear
		// on every later start.
		if (mCacheDir != null && !mCacheDir.mkdirs()) {
			Log.w("ImageFactory", "couldn't create directories for "
					+ mCacheDir.getAbsolutePath());
		}
		mDefaultImage = new BitmapDrawable(pDefaultImage);
		// Evicted entries recycle their bitmap, unless the soft reference was already cleared by
		// the collector or a view still shows the drawable.
		mCache = new LRUCache<String, SoftReference<BitmapDrawable>>(pCacheSize) {

			private static final long serialVersionUID = -7309736576575772527L;

			@Override
			public void cleanupEntry(
					Map.Entry<String, SoftReference<BitmapDrawable>> entry) {
				// the soft reference may already have been cleared
				BitmapDrawable lDrawable = entry.getValue().get();
				if (lDrawable != null && lDrawable.getCallback() == null) {
					lDrawable.getBitmap().recycle();
				}
				super.cleanupEntry(entry);
			}

		};

		// Checking isAlive keeps a repeated init from calling start again while the loader thread
		// runs.
		if (!getInstance().isAlive()) {
			getInstance().start();
		}
	}

	public BitmapDrawable getDefaultImage() {
		return mDefaultImage;
	}

	/**
	 * Turns the URL into the 32-character lowercase hex MD5 used both as cache key and file name.
	 * Or'ing each byte with 0x100 forces three hex digits and substring(1) drops the leading 1, so
	 * 0x0A becomes 10a and then 0a and no byte loses its leading zero.
	 */
	private String generateHash(String pPath) {
		String lHash = "";

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(pPath.getBytes());
			byte[] lHashBytes = md.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < lHashBytes.length; i++) {
				hexString.append(Integer.toHexString(0x100 | (0xFF & lHashBytes[i])).substring(1));
			}
			lHash = hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return lHash;
	}

	/**
	 * Requires mCacheDir to be set; callers check it for null first.
	 */
	private File getCacheFile(String pFilename) {
		return new File(mCacheDir.getPath() + File.separator + pFilename);
	}

	public static ImageFactory getInstance() {
		if (mInstance == null) {
			mInstance = new ImageFactory();
		}
		return mInstance;
	}

	/**
	 * check in-mem cache first, then fs, then the network
	 */
	public BitmapDrawable get(String pURL) {

		String lCachedFilename = generateHash(pURL);

		BitmapDrawable lImage = getFromCache(lCachedFilename);
		if (lImage == null) {
			lImage = getFromFilesystem(lCachedFilename);
			if (lImage != null) {
				addToCache(lCachedFilename, lImage);
			}
		}
		if (lImage == null) {
			lImage = getFromURL(pURL);
			if (lImage != null) {
				addToCache(lCachedFilename, lImage);
				addToFilesystem(lCachedFilename, lImage);
			}
		}

		// On any hit the image is put again under the same key, which replaces the soft reference
		// and moves the entry to the most recently used end of the access-ordered cache. The
		// default image is never put in the cache, so eviction never recycles it.
		if (lImage == null) {
			lImage = mDefaultImage;
		} else {
			if (mCache != null) {
				lImage.setCallback(null);
				mCache.put(lCachedFilename,
						new SoftReference<BitmapDrawable>(lImage));
			}
		}

		return lImage;
	}

	private BitmapDrawable getFromCache(String pFilename) {
		BitmapDrawable lImage = null;
		if (mCache != null) {
			SoftReference<BitmapDrawable> lResult = mCache.get(pFilename);
			if (lResult != null) {
				lImage = lResult.get();
			}
		}
		return lImage;
	}

	private void addToCache(String pFilename, BitmapDrawable pImage) {
		if (mCache != null) {
			pImage.setCallback(null);
			mCache.put(pFilename, new SoftReference<BitmapDrawable>(pImage));
		}
	}

	/**
	 * Scales so the longer side becomes exactly 480 pixels with the aspect ratio kept, shrinking
	 * or enlarging: 960x720 gives scale 0.5 and 480x360, while 240x100 gives scale 2 and 480x200.
	 */
	private Bitmap resizeBitmap(Bitmap pInput) {
		int largestAxis = Math.max(pInput.getWidth(), pInput.getHeight());
		int newSize = 480;
		float scale = (float) newSize / largestAxis;
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		Bitmap resizedBitmap = Bitmap.createBitmap(pInput, 0, 0, pInput
				.getWidth(), pInput.getHeight(), matrix, true);
		return resizedBitmap;
	}

	private void addToFilesystem(String pFilename, BitmapDrawable pImage) {
		if (mCacheDir != null) {
			Log.d("Swirl.ImageFactory", "writing image to disk " + pFilename);
			try {
				File lCachedFile = getCacheFile(pFilename);
				FileOutputStream out = new FileOutputStream(lCachedFile);
				try {
					// The file holds the resized copy, so a later disk hit returns a 480-pixel
					// image although the first network load returned the full-size one.
					resizeBitmap(pImage.getBitmap()).compress(
							Bitmap.CompressFormat.PNG, 100, out);
				} finally {
					out.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private BitmapDrawable getFromFilesystem(String pFilename) {
		BitmapDrawable lImage = null;
		if (mCacheDir != null) {
			File lCachedFile = getCacheFile(pFilename);
			if (lCachedFile.exists()) {
				InputStream lInStream = null;

				try {
					lInStream = new FileInputStream(lCachedFile);
					Bitmap lBmp = BitmapFactory.decodeStream(lInStream, null,
							null);
					// An unreadable file counts as not cached, so the image is fetched again.
					if (lBmp != null) {
						lImage = new BitmapDrawable(lBmp);
					}
				} catch (FileNotFoundException e) {
				} finally {
					try {
						if (lInStream != null) {
							lInStream.close();
						}
					} catch (IOException e) {
					}
				}
			}
		}

		return lImage;
	}

	/**
	 * Returns null on any exception or undecodable body, which leaves get to fall back to the
	 * default image.
	 */
	private BitmapDrawable getFromURL(String pURL) {
		Log.d("Swirl.ImageFactory", "Loading from url " + pURL);
		InputStream lInStream = null;
		HttpURLConnection lConn = null;
		Bitmap lBmp = null;
		try {

			lConn = (HttpURLConnection) new URL(pURL).openConnection();
			lConn.setDoInput(true);
			lConn.connect();

			lInStream = lConn.getInputStream();
			lBmp = BitmapFactory.decodeStream(lInStream);
			// On success both are closed here and set to null, so the cleanup below only runs when
			// an exception skipped these lines.
			lInStream.close();
			lConn.disconnect();
			lInStream = null;
			lConn = null;

		} catch (Exception e) {
		}

		if (lInStream != null) {
			try {
				lInStream.close();
			} catch (Exception e) {
			}
		}
		if (lConn != null) {
			lConn.disconnect();
		}

		return lBmp != null ? new BitmapDrawable(lBmp) : null;
	}

	public void run() {
		// prepare must come before the Handler is built, since a Handler made with no arguments
		// binds to the current thread's looper; loop then blocks for the thread's life.
		Looper.prepare();

		setName("ImageFactory");

		mHandler = new Handler() {

			public void handleMessage(Message msg) {
				// Both queues are polled together, so each message serves the oldest pending
				// request and replies MSG_IMAGE_UPDATED to its handler.
				WineInfo lInfo = mWineInfoList.poll();
				Handler lHandler = mHandlerList.poll();
				if (lHandler != null) {
					// get may reach the network, so this message blocks the queue until the image
					// is loaded, and the reply goes out only after setLabelImage.
					lInfo.setLabelImage(get(lInfo.getLabelImageLocation()));
					lHandler.sendEmptyMessage(SearchResults.MSG_IMAGE_UPDATED);
				}
			}

		};

		Looper.loop();
	}

	/**
	 * Decodes in two passes: the first reads only the bounds, the second samples by a power of two
	 * that keeps both sides at least 480 where the image allows. A 2000x1500 file halves once to
	 * 1000x750, since another halving would give 375, so scale is 2. Returns null on I/O failure.
	 */
	public static Bitmap decodeFile(File f) {
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			// Find the correct scale value. It should be the power of 2.
			// We do not scale beyond 480x480 for now
			final int REQUIRED_SIZE = 480;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			Bitmap b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
			return b;
		} catch (IOException e) {
		}
		return null;
	}

}
