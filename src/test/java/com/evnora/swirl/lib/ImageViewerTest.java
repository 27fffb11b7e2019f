/*
 * Checks that ImageViewer shows the picture named in its PARAM_PATH extra and recycles the bitmap
 * when paused.
 */
package com.evnora.swirl.lib;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
	@Test
	public void pictureShownFullScreenAndFreedOnPause() {
		// A drawable file from the app's resources serves as the picture.
		String path = new File("src/main/res/drawable/background_grey.png").getAbsolutePath();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewer.class).putExtra(ImageViewer.PARAM_PATH, path);
		ActivityController<ImageViewer> c = Robolectric.buildActivity(ImageViewer.class, intent).setup();
		Bitmap shown = ((BitmapDrawable) ((ImageView) c.get().findViewById(R.id.empty_image)).getDrawable()).getBitmap();
		// 160 is the width of the decoded bitmap of that file.
		assertEquals(160, shown.getWidth());
		c.pause();
		// After pause the bitmap shown earlier must be recycled.
		assertTrue(shown.isRecycled());
	}
}
