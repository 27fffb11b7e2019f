package com.evnora.swirl.lib.wine.detail;

import android.app.TabActivity;

import java.io.File;

// PLACEHOLDER so that the build compiles: the wine detail screen replaces this file whole.
public class WineDetail extends TabActivity {
	public static boolean createThumbnail(File full) {
		return false;
	}
}
