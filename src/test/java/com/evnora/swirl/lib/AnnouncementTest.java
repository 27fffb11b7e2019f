/*
 * Robolectric tests of the announcement screen, both from the home menu and when it is forced at
 * start. Each test clears SwirlHome's static config so it is reloaded from the preferences written
 * just before, and clears it again after home is built. The second test checks that only the
 * forced screen offers to restore the backup file.
 */
package com.evnora.swirl.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.evnora.swirl.lib.data.localdb.WineDataSource;
import com.evnora.swirl.lib.data.xml.XMLDataAdapter;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void aboutFromHomeMenu() {
		// Clearing the static config makes SwirlHome read the preferences written on the next
		// line.
		ReflectionHelpers.setStaticField(SwirlHome.class, "config", null);
		// canUpgrade is off so that no upgrade prompt interferes at startup.
		app.getSharedPreferences(Config.SETNAME, 0).edit().putBoolean("canUpgrade", false).commit();
		SwirlHome home = Robolectric.buildActivity(SwirlHome.class).setup().get();
		// Menu item 3 opens the announcement.
		shadowOf(home).clickMenuItem(3);
		ReflectionHelpers.setStaticField(SwirlHome.class, "config", null);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Announcement.class.getName(), intent.getComponent().getClassName());
		Announcement a = Robolectric.buildActivity(Announcement.class, intent).setup().get();
		assertEquals(app.getText(R.string.announcement_body), ((TextView) a.findViewById(R.id.about_body)).getText().toString());
		a.findViewById(R.id.about_ok).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void forcedAboutOnRunOneOffersTheAutomaticBackup() throws Exception {
		// Writes a backup with one local wine, b1, and no tags into the data folder.
		File dir = new File(new XMLDataAdapter(app).mDataDir);
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "backup.swirl"));
		w.write("<swirl><tags/><wines><wine id=\"b1\" source=\"local\"/></wines></swirl>");
		w.close();
		ReflectionHelpers.setStaticField(SwirlHome.class, "config", null);
		// FORCEABOUT makes home start the announcement by itself at launch.
		app.getSharedPreferences(Config.SETNAME, 0).edit().putBoolean("canUpgrade", false).putString(Config.FORCEABOUT, "1").commit();
		SwirlHome home = Robolectric.buildActivity(SwirlHome.class).setup().get();
		ReflectionHelpers.setStaticField(SwirlHome.class, "config", null);
		// The first started activity is the forced announcement, saved for later use.
		Intent forced = shadowOf(home).getNextStartedActivity();
		shadowOf(home).clickMenuItem(3);
		Robolectric.buildActivity(Announcement.class, shadowOf(home).getNextStartedActivity()).setup();
		// An announcement opened from the menu shows no restore dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Robolectric.buildActivity(Announcement.class, forced).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper completes the restore, so the toast and database can be checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("restored 1 wines and 0 tags", ShadowToast.getTextOfLatestToast());
		assertTrue(new WineDataSource(app).wineExists("b1"));
	}
}
