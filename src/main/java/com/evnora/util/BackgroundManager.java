package com.evnora.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.evnora.swirl.lib.R;

/**
 * The plain window background of every screen but home, in the colour of the ui_backgroundcolor
 * setting; kept until clearPlainBackground() or until that setting names another colour.
 */
public class BackgroundManager {
	private static ColorDrawable mPlainBackground = null;

	public static Drawable getPlainBackground(Context pContext, WindowManager pWindowManager) {
		int lColor = 0x888B0000;
		try {
			// An ARGB hex string such as 888B0000 exceeds the int range, so it is read as a Long.
			lColor = Long.valueOf(PreferenceManager.getDefaultSharedPreferences(pContext).getString("ui_backgroundcolor",
					pContext.getResources().getText(R.string.background_colorred).toString()), 16).intValue();
		} catch (Exception e) {
		}
		if (mPlainBackground == null || mPlainBackground.getColor() != lColor) {
			mPlainBackground = new ColorDrawable(lColor);
		}
		return mPlainBackground;
	}

	public static void clearPlainBackground() {
		mPlainBackground = null;
	}
}
