/*
 * Launches SwirlHome after ServiceStub.start(), prints the action bar texts and each home grid
 * entry, then draws the window into target/home.png. It makes no assertions; its output is for
 * reading.
 */
package com.evnora.swirl.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host with the wine search service's stand-in running: the launcher
 * activity, as the README's start command runs it. It prints what the home screen shows and
 * writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		ServiceStub.start();
		SwirlHome home = Robolectric.buildActivity(SwirlHome.class).setup().get();
		View bar = home.findViewById(R.id.actionbar);
		// The ids come from the action bar package's own R, not the app's.
		System.out.println("title: " + ((TextView) bar.findViewById(com.evnora.widget.actionbar.R.id.actionbar_title)).getText());
		System.out.println("subtitle: " + ((TextView) bar.findViewById(com.evnora.widget.actionbar.R.id.actionbar_subtitle)).getText());
		GridView grid = (GridView) home.findViewById(R.id.home_table);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) grid.getAdapter().getItem(i);
			// The size appears in parentheses only when the row carries one.
			System.out.println("grid: " + row.get("action") + (row.get("size") != null ? " (" + row.get("size") + ")" : ""));
		}
		View screen = home.getWindow().getDecorView();
		// The decor view has been laid out by setup(), so its width and height are usable.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// try-with-resources closes the file even if compress throws.
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/home.png");
	}
}
