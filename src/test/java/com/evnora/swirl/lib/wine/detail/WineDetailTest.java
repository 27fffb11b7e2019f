/*
 * Exercises the wine detail screen end to end: wines are stored locally or served by ServiceStub,
 * listed through SearchResults, and a row click yields the intent that starts WineDetail. Helpers
 * flatten the property, note and review lists into text such as "Winery=Home Cellars;" so each
 * screen is checked with one string compare. The tests then use the action bar and options menu to
 * edit, share, photograph and delete, feed the started activities' results back by hand, and
 * assert on the result code and intent WineDetail returns to the list. The static config is
 * cleared before and after each test because several tests change the settings it is built from.
 */
package com.evnora.swirl.lib.wine.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evnora.swirl.lib.Config;
import com.evnora.swirl.lib.ImageViewer;
import com.evnora.swirl.lib.R;
import com.evnora.swirl.lib.ServiceStub;
import com.evnora.swirl.lib.SwirlHome;
import com.evnora.swirl.lib.data.localdb.NoteDataSource;
import com.evnora.swirl.lib.data.localdb.TagDataSource;
import com.evnora.swirl.lib.data.localdb.WineDataSource;
import com.evnora.swirl.lib.model.Note;
import com.evnora.swirl.lib.wine.WineInfo;
import com.evnora.swirl.lib.wine.search.SearchResults;
import com.evnora.widget.actionbar.ActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WineDetailTest {
	private final android.app.Application app = RuntimeEnvironment.getApplication();

	/**
	 * Clears the static config and then starts SwirlHome once, so each test begins from the home
	 * screen's own setup rather than a leftover state.
	 */
	@Before
	public void startApp() throws Exception {
		resetConfig();
		Robolectric.buildActivity(SwirlHome.class).setup();
	}

	@After
	public void resetConfig() throws Exception {
		java.lang.reflect.Field f = SwirlHome.class.getDeclaredField("config");
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Stores one local wine with a full note (rating 80, price 12.5, quantity 2, location, body)
	 * so every note row appears; returns its key.
	 */
	private String saveLocalWine() throws Exception {
		WineInfo w = new WineInfo();
		w.key = WineInfo.generateKey();
		w.name = "House Red";
		w.varietal = "Merlot";
		w.winery = "Home Cellars";
		w.source = "local";
		new WineDataSource(app).wineCreate(w);
		Note n = new Note();
		n.wineKey = w.key;
		n.rating = 80;
		n.body = "Soft and round";
		n.price = 12.5;
		n.quantity = 2;
		n.location = "Rack 3";
		new NoteDataSource(app).noteCreate(n);
		return w.key;
	}

	/**
	 * Creates the parent folders, then writes a real 400 by 300 JPEG so later decoding and
	 * thumbnail code get a readable picture.
	 */
	private static void writePicture(File f) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	private static SearchResults list(Intent i) {
		return Robolectric.buildActivity(SearchResults.class, i).setup().get();
	}

	private static SearchResults myWines() {
		// The local source with display name "Me" lists the user's own wines.
		return list(new Intent("SOURCE_SEARCH").putExtra("source", "local").putExtra("sourcedisplay", "Me"));
	}

	/**
	 * Set by open and read when results are later fed back to the list, which must match the
	 * intent it started the detail with.
	 */
	private Intent detailIntent;

	/**
	 * Clicks the list row, takes the intent the list started for a result and starts WineDetail
	 * with it, then idles the main looper so work posted during setup has run before the caller
	 * asserts.
	 */
	private WineDetail open(SearchResults list, int position) {
		shadowOf(list.getListView()).performItemClick(position);
		detailIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		WineDetail d = Robolectric.buildActivity(WineDetail.class, detailIntent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	/**
	 * Walks every adapter item: map items become "property=value;", any other item is rendered to
	 * a row view and its reviewer text is appended. Example: a properties list with Winery and
	 * Varietal gives "Winery=Home Cellars;Varietal=Merlot;".
	 */
	private static String rows(Activity a, int id) {
		ListView v = (ListView) a.findViewById(id);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < v.getAdapter().getCount(); i++) {
			Object o = v.getAdapter().getItem(i);
			if (o instanceof Map)
				b.append(((Map<?, ?>) o).get("property")).append('=').append(((Map<?, ?>) o).get("value")).append(';');
			else
				b.append(((TextView) v.getAdapter().getView(i, null, v).findViewById(R.id.review_reviewer)).getText()).append(';');
		}
		return b.toString();
	}

	private static String subtitle(Activity a) {
		return ((TextView) a.findViewById(com.evnora.widget.actionbar.R.id.actionbar_subtitle)).getText().toString();
	}

	/**
	 * Lists, in a fixed order, which of the four known tab tags the tab host actually has, each
	 * followed by a space, so a hidden tab simply drops out of the string.
	 */
	private static String tabs(WineDetail d) {
		String b = "";
		for (String t : new String[] { "tab_properties", "tab_notes", "tab_reviews", "tab_pairings" })
			if (shadowOf(d.getTabHost()).getSpecByTag(t) != null)
				b += t + " ";
		return b;
	}

	/** Stands in for the system's media store, which turns a file to share into a content uri. */
	public static class Media extends ContentProvider {
		/**
		 * Answers the call by wrapping the given path as a file uri under EXTRA_STREAM; the other
		 * methods return empty values because only call is needed.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Fires a menu item through the action bar and returns the next intent the detail started, or
	 * null when it started none.
	 */
	private static Intent tap(WineDetail d, int item) {
		((ActionBar) d.findViewById(R.id.actionbar)).asMenu().performIdentifierAction(item, 0);
		return shadowOf(d).getNextStartedActivity();
	}

	/**
	 * Sleeps 50 ms and idles the main looper until the list holds at least count rows, giving up
	 * after 200 rounds (about 10 s) without failing; the caller's asserts then report any
	 * shortfall.
	 */
	private static void waitFor(Activity a, int list, int count) throws Exception {
		for (int i = 0; i < 200 && ((ListView) a.findViewById(list)).getAdapter().getCount() < count; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void localWineShowsDetailsNotesPictureAndOwnReview() throws Exception {
		String key = saveLocalWine();
		// The picture goes under the image folder at key/1.jpg, the same path the camera step in
		// another test expects.
		File pic = new File(SwirlHome.getImageDir(), key + "/1.jpg");
		writePicture(pic);
		WineDetail d = open(myWines(), 0);

		assertEquals("House Red", subtitle(d));
		assertEquals("Winery=Home Cellars;Varietal=Merlot;", rows(d, R.id.wine_properties));
		assertEquals("Rating=80.0;Price=12.5;Quantity=2;Location=Rack 3;Notes=Soft and round;picture1=" + pic.getAbsolutePath() + ";",
				rows(d, R.id.wine_notes));
		assertEquals("Me;", rows(d, R.id.wine_reviews));
		assertEquals("tab_properties tab_notes tab_reviews tab_pairings ", tabs(d));

		// Position 5 is the picture row, after Rating, Price, Quantity, Location and Notes;
		// clicking it opens ImageViewer on that file.
		shadowOf((ListView) d.findViewById(R.id.wine_notes)).performItemClick(5);
		Intent viewer = shadowOf(d).getNextStartedActivity();
		assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals(pic.getAbsolutePath(), viewer.getStringExtra(ImageViewer.PARAM_PATH));
	}

	@Test
	public void tabsFollowSettingsAndTheLastTabOpensAgain() throws Exception {
		saveLocalWine();
		// Hides the reviews tab and turns off image attaching, then clears config so the new
		// settings take effect when the screen opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tabshow_reviews", false).commit();
		app.getSharedPreferences(Config.SETNAME, 0).edit().putBoolean("attachImage", false).commit();
		resetConfig();
		WineDetail d = open(myWines(), 0);
		assertEquals("tab_properties tab_notes tab_pairings ", tabs(d));
		assertEquals(View.GONE, d.findViewById(R.id.wine_reviews).getVisibility());
		ActionBar bar = (ActionBar) d.findViewById(R.id.actionbar);
		// With attachImage off the camera action is hidden while sharing stays available.
		assertFalse(bar.asMenu().findItem(R.id.item_camera).isVisible());
		assertTrue(bar.asMenu().findItem(R.id.item_share).isVisible());

		// The tab chosen last is the one the next detail opens on.
		d.getTabHost().setCurrentTabByTag("tab_notes");
		assertEquals("tab_notes", open(myWines(), 0).getTabHost().getCurrentTabTag());
		// Once the remembered tab is hidden by settings, the screen falls back to the properties
		// tab.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tabshow_notes", false).commit();
		assertEquals("tab_properties", open(myWines(), 0).getTabHost().getCurrentTabTag());
	}

	@Test
	public void serviceWineShowsReviewsThenIsEditedSharedAndSavedLocally() throws Exception {
		// The typed search reaches the stub service; both the list and the reviews load
		// asynchronously, so each is waited for.
		ServiceStub.start();
		SearchResults list = list(new Intent(Intent.ACTION_SEARCH).putExtra("query", "Ridge"));
		waitFor(list, android.R.id.list, 1);
		WineDetail d = open(list, 0);
		waitFor(d, R.id.wine_reviews, 2);

		assertEquals("Anna Berg;Tom Keller;", rows(d, R.id.wine_reviews));
		String props = rows(d, R.id.wine_properties);
		assertTrue(props, props.contains("Rank=4.6;") && props.contains("Winemaker's Notes=Blackberry"));
		assertTrue(props, props.contains("Label=http://api.snooth.com/images/label-red.png;"));
		// A service wine offers no options-menu items; the delete item checked in the last test
		// belongs to local wines.
		RoboMenu options = new RoboMenu(d);
		d.onCreateOptionsMenu(options);
		assertEquals(0, options.size());

		// Sharing starts a chooser whose wrapped intent carries name, vintage, winery and the
		// wine's service link, one per line.
		Intent share = tap(d, R.id.item_share).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Ridge Geyserville\n2007\nRidge Vineyards\nhttp://api.snooth.com/wine?id=ridge-geyserville-2007\n",
				share.getStringExtra(Intent.EXTRA_TEXT));

		Intent edit = tap(d, R.id.item_edit);
		assertEquals("ridge-geyserville-2007", edit.getStringExtra("wineid"));
		assertEquals("snooth.com", edit.getStringExtra("source"));
		WineInfo saved = edit.getParcelableExtra("wineinfo");
		// The test stores the parcelled wine itself to stand for the editor's save, then returns
		// the key as the editor would.
		new WineDataSource(app).wineCreate(saved);
		shadowOf(d).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("code", saved.getKey()));
		// After a service wine is saved locally the detail returns 201 and closes, so the list can
		// reopen the local copy.
		assertEquals(201, shadowOf(d).getResultCode());
		assertTrue(d.isFinishing());

		// Given 201, the list starts a new detail whose parcelled wine is the saved one.
		shadowOf(list).receiveResult(detailIntent, 201, shadowOf(d).getResultIntent());
		WineInfo reopened = shadowOf(list).getNextStartedActivity().getParcelableExtra("com.evnora.swirl.lib.winedetail");
		assertEquals("Ridge Geyserville", reopened.name);
	}

	@Test
	public void localWineIsEditedPicturedAndDeleted() throws Exception {
		String key = saveLocalWine();
		TagDataSource tags = new TagDataSource(app);
		// One tag is assigned so the delete step can prove tags go with the wine.
		tags.tagAssign(tags.tagReadAll()[0].tagid, key);
		SearchResults list = myWines();
		WineDetail d = open(list, 0);

		Intent edit = tap(d, R.id.item_edit);
		assertEquals(key, edit.getStringExtra("wineid"));
		WineInfo w = edit.getParcelableExtra("wineinfo");
		w.name = "House Red Reserve";
		new WineDataSource(app).wineUpdate(w);
		// An edit result of OK makes the detail reload, showing the new name in the subtitle and
		// setting result code 200.
		shadowOf(d).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("code", key));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("House Red Reserve", subtitle(d));
		assertEquals(200, shadowOf(d).getResultCode());

		// Registers the fake media provider so the camera action can obtain a file uri for its
		// output.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Intent camera = tap(d, R.id.item_camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File pic = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(new File(SwirlHome.getImageDir(), key + "/1.jpg"), pic);
		// The first capture returns OK but no file was written, so the save error toast is shown.
		shadowOf(d).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(app.getString(R.string.camera_save_error), ShadowToast.getTextOfLatestToast());
		camera = tap(d, R.id.item_camera);
		// With a real JPEG in place, the second result writes thumbnail.jpg beside it and adds the
		// picture row to the notes.
		writePicture(pic);
		shadowOf(d).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(new File(pic.getParentFile(), "thumbnail.jpg").length() > 0);
		assertTrue(rows(d, R.id.wine_notes).endsWith("picture1=" + pic.getAbsolutePath() + ";"));
		// A thumbnail cannot be made from a file that does not exist.
		assertFalse(WineDetail.createThumbnail(new File(pic.getParentFile(), "2.jpg")));

		RoboMenu options = new RoboMenu(d);
		d.onCreateOptionsMenu(options);
		// For a local wine the first options item is delete, which asks for confirmation before
		// acting.
		assertEquals(app.getString(R.string.menu_delete_wine), options.getItem(0).getTitle());
		d.onOptionsItemSelected(options.getItem(0));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming returns 204 with the key and removes the wine, its note, its tags and its
		// picture folder.
		assertEquals(204, shadowOf(d).getResultCode());
		assertEquals(key, shadowOf(d).getResultIntent().getStringExtra("code"));
		assertFalse(new WineDataSource(app).wineExists(key));
		assertFalse(new NoteDataSource(app).noteExists(key));
		assertEquals(0, tags.tagQuery("winekey", "=", key).length);
		assertFalse(pic.getParentFile().exists());
		// Given 204, the list drops the deleted wine and is left empty.
		shadowOf(list).receiveResult(detailIntent, 204, shadowOf(d).getResultIntent());
		assertEquals(0, list.getListAdapter().getCount());
	}
}
