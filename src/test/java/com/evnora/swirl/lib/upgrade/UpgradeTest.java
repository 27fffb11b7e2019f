/*
 * Follows the upgrade screen opened from the home menu. Opening it records the current version.
 * "Upgrade now" writes a backup, then opens the store page for the pro package and finishes.
 * "Later" just finishes and starts nothing. The static config is cleared first so no config cached
 * by another test is reused.
 */
package com.evnora.swirl.lib.upgrade;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.evnora.swirl.lib.R;
import com.evnora.swirl.lib.SwirlHome;
import com.evnora.swirl.lib.data.xml.XMLDataAdapter;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void upgradeBacksUpThenOpensTheLinkOrLater() {
		ReflectionHelpers.setStaticField(SwirlHome.class, "config", null);
		SwirlHome home = Robolectric.buildActivity(SwirlHome.class).setup().get();
		shadowOf(home).clickMenuItem(3);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Upgrade.class.getName(), intent.getComponent().getClassName());
		Upgrade u = Robolectric.buildActivity(Upgrade.class, intent).setup().get();
		// The version is stored as soon as the upgrade screen opens, before any button is pressed.
		assertEquals("2.5.0", app.getSharedPreferences(SwirlHome.PREF_NAME, 0).getString(Upgrade.UPGRADE_REQUEST_PREF, null));
		u.findViewById(R.id.upgrade_now).performClick();
		// The backup file must exist at the XML adapter's location before the store page is
		// opened.
		assertTrue(new File(new XMLDataAdapter(app).getLocation()).exists());
		Intent market = shadowOf(u).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.evnora.swirl.pro", market.getDataString());
		assertTrue(u.isFinishing());

		// A fresh screen is built from the same intent to test the later path.
		u = Robolectric.buildActivity(Upgrade.class, intent).setup().get();
		u.findViewById(R.id.upgrade_later).performClick();
		assertTrue(u.isFinishing());
		assertNull(shadowOf(u).getNextStartedActivity());
	}
}
