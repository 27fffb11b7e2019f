/*
 * Displays one image in a titleless window: onCreate keeps the path from the intent's "path" extra
 * in a static field, onResume tags the image view with it and has ImageLoader display it, and
 * onPause recycles the shown bitmap to release its memory.
 */
package com.evnora.swirl.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.evnora.util.ImageLoader;

public class ImageViewer extends Activity {
	public static final String PARAM_PATH="path";
	private static String path;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent data = getIntent();
        path = data.getExtras().getString(PARAM_PATH);
        setContentView(R.layout.imageviewer);
    }
	
	@Override
	public void onResume() {
		ImageView image = (ImageView) findViewById(R.id.empty_image);
		// The path reaches the loader only through the view's tag, since displayImage receives
		// just the view and a flag.
		image.setTag(path);
		ImageLoader imageloader = new ImageLoader(this);
		imageloader.displayImage(image, false);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		ImageView image = (ImageView) findViewById(R.id.empty_image);
		image.destroyDrawingCache();
		((BitmapDrawable)image.getDrawable()).getBitmap().recycle();
		super.onPause();
	}
}
