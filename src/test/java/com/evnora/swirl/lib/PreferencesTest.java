/*
 * Tests the settings screen, opened from the home menu or built directly, including its backup,
 * reset and restore actions. SwirlHome caches a static config, so it is cleared before each test;
 * config flags written to shared preferences are then read afresh. The click helper delivers a
 * preference click through the screen and, when asked, presses the positive button of the
 * confirmation dialog. It then runs the main looper so posted work and toasts are done before the
 * assertions. The last test drives the XML data adapter directly rather than through the screen.
 */
package com.evnora.swirl.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.evnora.swirl.lib.data.localdb.*;
import com.evnora.swirl.lib.data.xml.XMLDataAdapter;
import com.evnora.swirl.lib.model.Note;
import com.evnora.swirl.lib.tag.TagInfo;
import com.evnora.swirl.lib.wine.WineInfo;
import com.evnora.swirl.lib.wine.search.WineListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void freshConfig() {
		// Reflection nulls the cached config. Without this, a config loaded in an earlier test
		// would mask the flags the next test writes.
		ReflectionHelpers.setStaticField(SwirlHome.class, "config", null);
	}

	private Preferences openFromHome() {
		SwirlHome home = Robolectric.buildActivity(SwirlHome.class).setup().get();
		// Menu item 4 starts the settings activity; the started intent is reused to build it, so
		// it opens just as it would from the home screen.
		shadowOf(home).clickMenuItem(4);
		return Robolectric.buildActivity(Preferences.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	private void click(Preferences p, String key, boolean confirm) {
		p.onPreferenceTreeClick(p.getPreferenceScreen(), p.getPreferenceScreen().findPreference(key));
		// Pass true only for actions that ask for confirmation; otherwise the action waits on an
		// unanswered dialog.
		if (confirm) ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the work queued by the click, and the toast it shows,
		// complete.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsShowSummariesAndVersion() {
		// A stored background colour must show up as a readable name in the preference summary.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ui_backgroundcolor", "88ffffff").commit();
		PreferenceScreen s = openFromHome().getPreferenceScreen();
		// The search_sort preference is expected to be removed from the screen altogether.
		assertNull(s.findPreference("search_sort"));
		assertEquals("2.5.0", s.findPreference("software_version").getSummary());
		assertEquals("Background colour: White", s.findPreference("ui_backgroundcolor").getSummary());
	}

	@Test
	public void configGreysHomeOptionsAndRemovesRatingStyle() {
		// With these two flags false, the rating-style preference is removed and the My Wines home
		// option is disabled rather than hidden.
		app.getSharedPreferences(Config.SETNAME, 0).edit()
				.putBoolean("supportPoints", false).putBoolean("customHome", false).commit();
		PreferenceScreen s = Robolectric.buildActivity(Preferences.class).setup().get().getPreferenceScreen();
		// The config loaded from these flags is dropped again as soon as the screen is built.
		freshConfig();
		assertNull(s.findPreference("wine_ratingstyle"));
		assertFalse(s.findPreference("uishow_mywines").isEnabled());
	}

	@Test
	public void backupResetRestoreRoundTrip() {
		// Five tags exist before this test adds anything, which is why the backup below reports
		// six.
		assertEquals("5", new LocalDataSource(app).getStatistics().get("tags"));
		TagDataSource tags = new TagDataSource(app);
		int picnic = (int) tags.tagCreate(new TagInfo(0, "picnic & party", 0, 1, "7"));
		assertEquals(1, tags.tagRead(picnic).pinhome);
		WineInfo wine = new WineInfo();
		wine.setKey("w1");
		// The ampersand checks that escaping survives the round trip; the empty varietal and
		// winery must come back as empty strings.
		wine.name = "Smith & Hook";
		wine.varietal = "";
		wine.winery = "";
		wine.source = "local";
		new WineDataSource(app).wineCreate(wine);
		Note note = new Note();
		note.wineKey = "w1";
		note.body = "cherry";
		new NoteDataSource(app).noteCreate(note);
		tags.tagAssign(picnic, "w1");
		Preferences p = openFromHome();

		// Restoring before any backup exists fails, and the toast begins with "restore failed: ".
		click(p, "backup_restore", true);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("restore failed: "));
		click(p, "backup_backup", false);
		// Six tags are counted: the five present at the start plus picnic & party.
		assertEquals("backed up 6 tags and 1 wines", ShadowToast.getTextOfLatestToast());
		// Reset removes every wine but leaves the five starting tags in place.
		click(p, "backup_reset", true);
		assertEquals(0, new WineDataSource(app).wineCount());
		assertEquals(5, tags.tagReadAll().length);

		click(p, "backup_restore", true);
		// Restore reports one tag, not six, with the five starting tags already present after the
		// reset.
		assertEquals("restored 1 tags and 1 wines", ShadowToast.getTextOfLatestToast());
		WineInfo back = new WineDataSource(app).wineRead(new WineListAdapter(app), "w1").findWine("w1");
		assertEquals("Smith & Hook", back.name);
		assertEquals("", back.varietal);
		assertEquals("", back.winery);
		assertEquals("cherry", new NoteDataSource(app).noteRead("w1").body);
		TagInfo restored = tags.tagRead("picnic & party");
		assertTrue(tags.tagIsAssigned(restored.tagid, "w1"));
		// The tag image value "7" given at creation must survive backup and restore.
		assertEquals("7", restored.tagImage);
	}

	@Test
	public void backupDataUnassignsOneTagOrAllAndSkipsWinesWithoutSource() {
		// The adapter is used on its own here, with no screen involved.
		XMLDataAdapter data = new XMLDataAdapter(app);
		WineInfo wine = new WineInfo();
		wine.setKey("w1");
		wine.name = "Red";
		data.wineCreate(wine);
		data.tagAssign(1, "w1");
		data.tagAssign(2, "w1");
		// Unassigning from a wine that never had the tag returns 0.
		assertEquals(0, data.tagUnassign(1, "w2"));
		data.tagUnassign(1, "w1");
		assertFalse(data.tagIsAssigned(1, "w1"));
		assertArrayEquals(new String[] { "w1" }, data.readAssignedKeys(2));
		// The one-argument form removes a tag from every wine. Tag 3 was never assigned, so it
		// returns 0, while tag 2 disappears from w1.
		assertEquals(0, data.tagUnassign(3));
		data.tagUnassign(2);
		assertFalse(data.tagIsAssigned(2, "w1"));
		// This wine was created without a source, so a query for source=local finds nothing.
		assertEquals(0, data.wineQuery(new WineListAdapter(app), "source=local").getCount());
	}
}
