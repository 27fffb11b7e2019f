/*
 * Tests the home activity: action bar, billboard, home grid, background, ads, options menu, the
 * about screen forced on a later launch, the store map, the tag context menu and live preference
 * changes. Before each test, the static config is nulled through reflection so flags written to
 * shared preferences are read again. entries flattens each grid row into one string, so a whole
 * grid can be compared at once. statisticsSent counts log lines under one logging tag that start
 * with "event statistics". The helpers contextItem and confirm drive the grid's context menu and
 * its confirmation dialogs without any touch events.
 */
package com.evnora.swirl.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.evnora.swirl.lib.data.localdb.TagDataSource;
import com.evnora.swirl.lib.tag.TagEditorActivity;
import com.evnora.swirl.lib.tag.TagInfo;
import com.evnora.swirl.lib.tag.TagsActivity;
import com.evnora.swirl.lib.upgrade.Upgrade;
import com.evnora.widget.actionbar.ActionBar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import android.app.AlertDialog;
import android.content.DialogInterface;

@RunWith(RobolectricTestRunner.class)
public class SwirlHomeTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void freshConfig() throws Exception {
		// Reflection clears the private static config; setAccessible is required because the field
		// is not public.
		Field config = SwirlHome.class.getDeclaredField("config");
		config.setAccessible(true);
		config.set(null, null);
	}

	private static List<String> entries(SwirlHome home) {
		GridView grid = (GridView) home.findViewById(R.id.home_table);
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) grid.getAdapter().getItem(i);
			// A tag called "like it" holding one wine becomes "like it:1", while rows without a
			// size, such as "My Wines", stay bare.
			list.add(row.get("action") + (row.containsKey("size") ? ":" + row.get("size") : ""));
		}
		return list;
	}

	private static int statisticsSent() {
		int sent = 0;
		// Each matching log line counts as one statistics send.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
			if (item.msg.startsWith("event statistics")) sent++;
		return sent;
	}

	@Test
	public void homeShowsBarBillboardGridWithCountsAndAd() {
		TagDataSource tags = new TagDataSource(app);
		tags.tagReadAll();
		TagInfo like = tags.tagRead(100);
		// Setting pinhome to the tag's own id puts the tag on the home grid. The wine assigned
		// next gives it size 1.
		like.pinhome = like.tagid;
		tags.tagUpdate(like);
		tags.tagAssign(100, "w1");

		SwirlHome home = Robolectric.buildActivity(SwirlHome.class).setup().get();
		ActionBar bar = (ActionBar) home.findViewById(R.id.actionbar);
		// The expected title keeps its trailing space.
		assertEquals("Swirl ", ((TextView) bar.findViewById(com.evnora.widget.actionbar.R.id.actionbar_title)).getText().toString());
		assertEquals("A Wine Guide", ((TextView) bar.findViewById(com.evnora.widget.actionbar.R.id.actionbar_subtitle)).getText().toString());
		assertTrue(bar.asMenu().findItem(R.id.item_search).isVisible());
		assertTrue(bar.asMenu().findItem(R.id.item_addwine).isVisible());
		assertTrue(bar.asMenu().findItem(R.id.item_upgrade).isVisible());
		assertEquals(5, ((android.widget.Gallery) home.findViewById(R.id.billboard)).getAdapter().getCount());
		// The pinned tag appears between "Stores Near Me" and "Upgrade".
		assertEquals("[My Wines, Value Reds, Value Whites, Varietals, Stores Near Me, like it:1, Upgrade]", entries(home).toString());
		assertNotNullColorFilter((ImageView) home.findViewById(R.id.background));
		// With default config the ad view is shown.
		assertEquals(View.VISIBLE, home.findViewById(R.id.adView).getVisibility());
		// The first launch sends statistics exactly once.
		assertEquals(1, statisticsSent());

		// the run count is kept: statistics go out on the first run only
		Robolectric.buildActivity(SwirlHome.class).setup();
		// A second launch in the same test sends nothing more, so the count still reads 1.
		assertEquals(1, statisticsSent());
	}

	private static void assertNotNullColorFilter(ImageView background) {
		assertEquals(View.VISIBLE, background.getVisibility());
		// With no colour stored, the background image's filter carries this colour.
		assertEquals(0x888B0000, ((PorterDuffColorFilter) background.getColorFilter()).getColor());
	}

	@Test
	public void configHidesAddWineUpgradeAndAds() {
		// Turning off local wines, upgrades and ads hides the add-wine and upgrade actions, the
		// Upgrade grid row and the ad view, while search stays.
		app.getSharedPreferences(Config.SETNAME, 0).edit().putBoolean("supportLocalWines", false)
				.putBoolean("canUpgrade", false).putBoolean("supportAds", false).commit();
		SwirlHome home = Robolectric.buildActivity(SwirlHome.class).setup().get();
		ActionBar bar = (ActionBar) home.findViewById(R.id.actionbar);
		assertTrue(bar.asMenu().findItem(R.id.item_search).isVisible());
		assertFalse(bar.asMenu().findItem(R.id.item_addwine).isVisible());
		assertFalse(bar.asMenu().findItem(R.id.item_upgrade).isVisible());
		assertFalse(entries(home).contains("Upgrade"));
		assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void optionsMenuOpensAboutSettingsAndFeedback() {
		SwirlHome home = Robolectric.buildActivity(SwirlHome.class).setup().get();
		// Menu item 3 opens the about screen. From the menu it is not full screen, unlike on the
		// forced fifth launch.
		shadowOf(home).clickMenuItem(3);
		Intent about = shadowOf(home).getNextStartedActivity();
		assertEquals(Upgrade.class.getName(), about.getComponent().getClassName());
		assertFalse(about.getBooleanExtra("showFullScreen", true));
		shadowOf(home).clickMenuItem(4);
		assertEquals(Preferences.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Menu item 5 starts an intent whose EXTRA_INTENT holds the feedback mail.
		shadowOf(home).clickMenuItem(5);
		Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The subject ends with the app version.
		assertEquals("Feedback about Swirl - 2.5.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("message/rfc822", mail.getType());
	}

	private Intent launchFiveTimes() {
		// Launches 1 to 4 must start nothing. The launch count persists between builds, so the
		// fifth build returns whatever it starts, or null if it starts nothing.
		for (int run = 1; run < 5; run++)
			assertNull(shadowOf(Robolectric.buildActivity(SwirlHome.class).setup().get()).getNextStartedActivity());
		return shadowOf(Robolectric.buildActivity(SwirlHome.class).setup().get()).getNextStartedActivity();
	}

	@Test
	public void aboutIsForcedOnTheFifthRun() {
		Intent about = launchFiveTimes();
		assertEquals(Upgrade.class.getName(), about.getComponent().getClassName());
		assertTrue(about.getBooleanExtra("showFullScreen", false));
	}

	@Test
	public void aboutIsNotForcedWhenThisVersionWasSeen() {
		// Storing the current version under UPGRADE_REQUESTED_VERSION marks the about screen as
		// already seen, so the fifth launch starts nothing.
		app.getSharedPreferences(SwirlHome.PREF_NAME, 0).edit().putString("UPGRADE_REQUESTED_VERSION", "2.5.0").commit();
		assertNull(launchFiveTimes());
	}

	@Test
	public void storesNearMeOpensTheMapAtTheLastLocation() {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(47.5);
		here.setLongitude(-122.25);
		// The map uses the network provider's last known location.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		SwirlHome home = Robolectric.buildActivity(SwirlHome.class).setup().get();
		GridView grid = (GridView) home.findViewById(R.id.home_table);
		// The position is looked up by label, so the test keeps working if the grid order changes.
		grid.performItemClick(null, entries(home).indexOf("Stores Near Me"), 0);
		Intent map = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The geo URI carries latitude, longitude, zoom 16 and a query whose words are joined with
		// plus signs.
		assertEquals("geo:47.5,-122.25?z=16&q=wine+store+shop", map.getDataString());
	}

	/**
	 * Builds the grid's context menu for the row labelled entry and returns the item with the
	 * given title, or null when the menu does not offer it.
	 */
	private static MenuItem contextItem(SwirlHome home, String entry, String title) {
		GridView grid = (GridView) home.findViewById(R.id.home_table);
		int position = entries(home).indexOf(entry);
		// The grid position is used as both position and id of the menu info.
		AdapterContextMenuInfo info = new AdapterContextMenuInfo(null, position, position);
		ContextMenuBuilder menu = new ContextMenuBuilder(home);
		menu.setCurrentMenuInfo(info);
		home.onCreateContextMenu(menu, grid, info);
		// Titles are compared exactly; a missing item returns null instead of failing here.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(title)) return menu.getItem(i);
		return null;
	}

	/**
	 * Presses the positive button of the latest dialog, then idles the main looper so the
	 * confirmed action finishes.
	 */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void contextMenuSendsEditsClearsUnpinsAndDeletesTags() throws Exception {
		TagDataSource tags = new TagDataSource(app);
		tags.tagReadAll();
		TagInfo like = tags.tagRead(100);
		like.pinhome = like.tagid;
		tags.tagUpdate(like);
		com.evnora.swirl.lib.wine.WineInfo wine = new com.evnora.swirl.lib.wine.WineInfo();
		wine.key = "w1";
		wine.name = "Hillside Red";
		new com.evnora.swirl.lib.data.localdb.WineDataSource(app).wineCreate(wine);
		tags.tagAssign(100, "w1");
		SwirlHome home = Robolectric.buildActivity(SwirlHome.class).setup().get();

		// Send List writes the tag's wines to a file and shares it with the vnd.swirl type. The
		// file is read back through the EXTRA_STREAM path to check it contains the wine.
		home.onContextItemSelected(contextItem(home, "like it:1", "Send List"));
		Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/vnd.swirl", send.getType());
		String list = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
				((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())), "UTF-8");
		assertTrue(list, list.contains("Hillside Red"));

		home.onContextItemSelected(contextItem(home, "like it:1", "Edit Tag"));
		Intent edit = shadowOf(home).getNextStartedActivity();
		assertEquals(TagEditorActivity.class.getName(), edit.getComponent().getClassName());
		// The editor receives the tag id as a string under "key".
		assertEquals("100", edit.getStringExtra("key"));

		home.onContextItemSelected(contextItem(home, "like it:1", "Clear Tag"));
		confirm();
		// After Clear Tag, the tag shows size 0.
		assertTrue(entries(home).contains("like it:0"));
		// Clear Tag is no longer offered for an empty tag.
		assertNull(contextItem(home, "like it:0", "Clear Tag"));

		home.onContextItemSelected(contextItem(home, "like it:0", "Remove from Homepage"));
		// Removing a tag from the homepage drops its row from the grid.
		assertFalse(entries(home).contains("like it:0"));

		home.onContextItemSelected(contextItem(home, "Value Reds", "Remove from Homepage"));
		assertFalse(entries(home).contains("Value Reds"));
		// Removing a built-in entry instead stores its uishow_ preference as false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("uishow_valuereds", true));

		// The tag is re-pinned in the store only. The Value Whites removal runs before the tag's
		// context menu is built, so the tag is back in the grid when it is looked up.
		like.pinhome = like.tagid;
		tags.tagUpdate(like);
		home.onContextItemSelected(contextItem(home, "Value Whites", "Remove from Homepage"));
		home.onContextItemSelected(contextItem(home, "like it:0", "Delete Tag"));
		confirm();
		// Confirming Delete Tag removes tag 100 from the store.
		assertNull(tags.tagRead(100));
	}

	@Test
	public void backgroundSettingsTakeEffectAtOnce() {
		SwirlHome home = Robolectric.buildActivity(SwirlHome.class).setup().get();
		ImageView background = (ImageView) home.findViewById(R.id.background);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ui_backgroundcolor", "88FFFFFF").commit();
		// A colour change reaches the running home screen's background filter at once, with no
		// relaunch.
		assertEquals(0x88FFFFFF, ((PorterDuffColorFilter) background.getColorFilter()).getColor());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ui_showbackground", false).commit();
		// Turning the background image off hides it and paints the window with the colour instead.
		assertEquals(View.GONE, background.getVisibility());
		assertEquals(0x88FFFFFF, ((ColorDrawable) home.getWindow().getDecorView().getBackground()).getColor());
		// Another activity is built in between, and the next colour change must still reach the
		// home window.
		Robolectric.buildActivity(TagsActivity.class).setup();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ui_backgroundcolor", "888B0000").commit();
		assertEquals(0x888B0000, ((ColorDrawable) home.getWindow().getDecorView().getBackground()).getColor());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ui_localimages", false).commit();
		// The local-images setting is mirrored into the static showLocalImages.
		assertFalse(SwirlHome.showLocalImages);
	}
}
