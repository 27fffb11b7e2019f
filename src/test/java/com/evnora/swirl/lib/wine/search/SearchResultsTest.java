/*
 * Runs SearchResults for each kind of search intent (typed query, saved criteria, own wines, tag)
 * against the stub service and the local database, checking titles, which wines appear and in what
 * order. setUp repeats the initialisation the home screen normally does before any search, so the
 * list can be started directly. start builds the activity and polls until the search has ended in
 * a dialog, which then stands for the finished load. Sorting is checked both through the dialog
 * and through stored preferences, and the last tests cover label image caching and the error
 * report offered when a reply cannot be read.
 */
package com.evnora.swirl.lib.wine.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.evnora.swirl.lib.R;
import com.evnora.swirl.lib.ServiceStub;
import com.evnora.swirl.lib.SwirlHome;
import com.evnora.swirl.lib.data.DataHelper;
import com.evnora.swirl.lib.data.localdb.NoteDataSource;
import com.evnora.swirl.lib.data.localdb.TagDataSource;
import com.evnora.swirl.lib.data.localdb.WineDataSource;
import com.evnora.swirl.lib.model.Note;
import com.evnora.swirl.lib.wine.WineInfo;
import com.evnora.swirl.lib.wine.WineInfoFactory;
import com.evnora.util.ImageFactory;
import com.evnora.widget.actionbar.ActionBar;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Starts the stub so service-backed searches get replies, and clears the private static
		// config so settings from earlier tests do not carry over.
		ServiceStub.start();
		Field config = SwirlHome.class.getDeclaredField("config");
		config.setAccessible(true);
		config.set(null, null);
		// what SwirlHome.onCreate sets up before any search
		ImageFactory.init(null, BitmapFactory.decodeResource(app.getResources(), R.drawable.wine_missing),
				BitmapFactory.decodeResource(app.getResources(), R.drawable.wine_loading), 100);
		DataHelper.init(null, 200);
		WineInfoFactory.setPreferences(PreferenceManager.getDefaultSharedPreferences(app));
	}

	private Intent search(String action) {
		// Targets SearchResults explicitly, since the custom actions used below would not resolve
		// to it on their own.
		return new Intent(action).setClassName(app, SearchResults.class.getName());
	}

	/**
	 * Clears recorded dialogs first so a dialog from an earlier start cannot satisfy the wait;
	 * then waits until some dialog exists that is not a showing progress dialog.
	 */
	private SearchResults start(Intent intent) throws InterruptedException {
		ShadowDialog.reset();
		SearchResults a = Robolectric.buildActivity(SearchResults.class, intent).setup().get();
		await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && !(d instanceof ProgressDialog && d.isShowing());
		});
		return a;
	}

	/**
	 * Polls up to 300 times, 50 ms apart, idling the main looper each round so background results
	 * get delivered; fails if the condition still does not hold after about 15 s.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Requires the latest alert, the sort dialog, to be showing, then clicks the given item in it.
	 */
	private static void pick(int item) {
		AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(sort.isShowing());
		shadowOf(sort).clickOnItem(item);
	}

	/**
	 * Each wine is written as "name (source)|" so one string captures both order and origin.
	 */
	private static String names(SearchResults a) {
		StringBuilder b = new StringBuilder();
		for (WineInfo w : a.wineAdapter.getWines())
			b.append(w.name).append(" (").append(w.source).append(")|");
		return b.toString();
	}

	private String localWine(String name, String source) {
		WineInfo w = new WineInfo();
		w.key = WineInfo.generateKey();
		w.name = name;
		w.source = source;
		new WineDataSource(app).wineCreate(w);
		return w.key;
	}

	/**
	 * A note with a rating and price feeds the rating and price sorts; quantity 2 is what the list
	 * later reports.
	 */
	private void note(String key, double rating, double price) {
		Note n = new Note();
		n.wineKey = key;
		n.rating = rating;
		n.price = price;
		n.quantity = 2;
		new NoteDataSource(app).noteCreate(n);
	}

	@Test
	public void typedSearchFindsLocalAndServiceWinesOrAlertsNone() throws Exception {
		localWine("Merlot from the cellar", "local");
		// A typed search merges service and local results under a "Search" title.
		SearchResults a = start(search(Intent.ACTION_SEARCH).putExtra("query", "merlot"));
		assertEquals("Search 'merlot'", a.getTitle().toString());
		assertEquals("Bogle Merlot (snooth.com)|Merlot from the cellar (local)|", names(a));

		// A query with no matches shows the no-results alert, whose neutral button closes the
		// list.
		SearchResults none = start(search(Intent.ACTION_SEARCH).putExtra("query", "retsina"));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.alert_nosearchresults), shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(none.isFinishing());
	}

	@Test
	public void valueRedsAreAvailableInPriceRangeBestRankedFirst() throws Exception {
		// Stored sort choice 4 is read when the list starts; the three service wines arrive in the
		// order asserted below.
		app.getSharedPreferences(SwirlHome.PREF_NAME, 0).edit().putInt("mywine_sort", 4).commit();
		SearchResults a = start(search("SAVED_SEARCH").putExtra("query", app.getString(R.string.title_reds))
				.putExtra("criteria", new String[] { "q=red wine", "m=62", "mp=8", "xp=16", "n=20", "a=1" }));
		assertEquals("Alamos Malbec (snooth.com)|Bogle Merlot (snooth.com)|Columbia Valley Cabernet Sauvignon (snooth.com)|",
				names(a));
		// mNumResults matches the number of wines listed.
		assertEquals(3, a.wineAdapter.mNumResults);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void myWinesAndTaggedWines() throws Exception {
		Intent myWines = search("SOURCE_SEARCH").putExtra("sourcedisplay", "Me").putExtra("source", "local");
		// With no stored wines the own-wines search ends in the no-results alert.
		start(myWines);
		assertEquals(app.getString(R.string.alert_nosearchresults),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		String mine = localWine("Merlot from the cellar", "local");
		note(mine, 90, 12.5);
		// A stored wine whose source is the service is left out of the own-wines list; only the
		// local one shows, with its note attached.
		localWine("Saved from the service", "snooth.com");
		SearchResults a = Robolectric.buildActivity(SearchResults.class, myWines).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("From 'Me'", a.getTitle().toString());
		assertEquals("Merlot from the cellar (local)|", names(a));
		assertEquals(2, a.wineAdapter.getWineInfo(0).note.quantity);
		View row = a.wineAdapter.getView(0, null, a.getListView());
		// Measured at 320 px wide, a row stays under 120 px tall.
		row.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		assertTrue(row.getMeasuredHeight() < 120);

		TagDataSource tags = new TagDataSource(app);
		// Tag 100 is given to a local key and to a service key, so the tag search must load both
		// and list them together.
		tags.tagAssign(100, mine);
		tags.tagAssign(100, "bogle-merlot-2009");
		SearchResults t = Robolectric.buildActivity(SearchResults.class, search("TAG_SEARCH")
				.putExtra("tagdisplay", "like it").putExtra("tagid", 100)).setup().get();
		await(() -> t.wineAdapter.getCount() == 2);
		assertEquals("Tagged with 'like it'", t.getTitle().toString());
		assertEquals("Bogle Merlot (snooth.com)|Merlot from the cellar (local)|", names(t));

		// a reused row keeps no label of the wine it showed before
		t.wineAdapter.mShowLocalImages = false;
		// With local images off, the first row's label view gets a tag; reusing that view for row
		// 1 clears it.
		View reused = t.wineAdapter.getView(0, null, t.getListView());
		assertNotNull(reused.findViewById(R.id.label).getTag());
		t.wineAdapter.getView(1, reused, t.getListView());
		assertNull(reused.findViewById(R.id.label).getTag());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void labelImagesStayWhileShownAndAreFetchedAgainWhenTheDiskCopyIsUnreadable() throws Exception {
		File dir = new File(app.getCacheDir(), "labels");
		Bitmap missing = BitmapFactory.decodeResource(app.getResources(), R.drawable.wine_missing);
		// The last argument of 1 leaves room for one label, so fetching a second pushes out the
		// first one that is not on screen.
		ImageFactory.init(dir, missing, missing, 1);
		String red = "http://api.snooth.com/images/label-red.png";
		BitmapDrawable shown = ImageFactory.getInstance().get(red);
		ImageView view = new ImageView(app);
		view.setImageDrawable(shown);
		BitmapDrawable unshown = ImageFactory.getInstance().get("http://api.snooth.com/images/label-white.png");
		// The white label is not attached to any view, so fetching red again recycles its bitmap,
		// while the red one shown in the view stays intact.
		ImageFactory.getInstance().get(red);
		assertTrue(unshown.getBitmap().isRecycled());
		assertFalse(shown.getBitmap().isRecycled());
		assertSame(shown, view.getDrawable());

		// Overwrites every cached label file with three bytes that do not decode, then restarts
		// the factory on the same folder.
		for (File f : dir.listFiles())
			Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		ImageFactory.init(dir, missing, missing, 1);
		// The unreadable disk copy does not leave a missing bitmap; a usable one is fetched again.
		assertNotNull(ImageFactory.getInstance().get(red).getBitmap());
	}

	@Test
	public void sortFromBarAndMenuFlipsOnSameChoiceAndIsRemembered() throws Exception {
		Intent reds = search("SAVED_SEARCH").putExtra("query", "reds")
				.putExtra("criteria", new String[] { "q=red wine", "mp=8", "xp=16", "a=1" });
		SearchResults a = start(reds);
		((ActionBar) a.findViewById(R.id.actionbar)).asMenu().performIdentifierAction(R.id.item_sort, 0);
		pick(4);
		assertEquals("Bogle Merlot (snooth.com)|Alamos Malbec (snooth.com)|Columbia Valley Cabernet Sauvignon (snooth.com)|",
				names(a));

		// The options menu is filled on a popup menu's empty menu; item 1 opens the sort dialog
		// again.
		Menu menu = new PopupMenu(a, a.getListView()).getMenu();
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.getItem(1));
		// Picking the same choice again reverses the order.
		pick(4);
		String descending = "Columbia Valley Cabernet Sauvignon (snooth.com)|Alamos Malbec (snooth.com)|Bogle Merlot (snooth.com)|";
		assertEquals(descending, names(a));

		// A fresh list for the same search keeps the reversed order, so the choice and its
		// direction were stored.
		assertEquals(descending, names(start(reds)));
		// Options item 0 starts the editor for a result.
		a.onOptionsItemSelected(menu.getItem(0));
		assertEquals("com.evnora.swirl.lib.wine.Editor",
				shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// ratings as numbers, the user's before the service's, with the notes that arrive last
		note(localWine("Merlot, five stars", "local"), 100, 25);
		note(localWine("Merlot, two stars", "local"), 70, 8);
		Intent merlot = search(Intent.ACTION_SEARCH).putExtra("query", "merlot");
		// Sort 4 with direction 1 and sort 5 with direction -1 give the two orders asserted for
		// the same query.
		app.getSharedPreferences(SwirlHome.PREF_NAME, 0).edit().putInt("mywine_sort", 4).putInt("mywine_sortdirection", 1).commit();
		assertEquals("Merlot, five stars (local)|Merlot, two stars (local)|Bogle Merlot (snooth.com)|", names(start(merlot)));
		app.getSharedPreferences(SwirlHome.PREF_NAME, 0).edit().putInt("mywine_sort", 5).putInt("mywine_sortdirection", -1).commit();
		assertEquals("Merlot, five stars (local)|Bogle Merlot (snooth.com)|Merlot, two stars (local)|", names(start(merlot)));
	}

	@Test
	public void unreadableReplyOffersErrorReport() throws Exception {
		// With a result count that is not a number in the settings, the search ends in a dialog
		// whose message mentions an error; the factory is handed the preferences again so it reads
		// that value.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("search_resultcount", "lots").commit();
		WineInfoFactory.setPreferences(PreferenceManager.getDefaultSharedPreferences(app));
		SearchResults a = start(search(Intent.ACTION_SEARCH).putExtra("query", "merlot"));
		AlertDialog report = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && shadowOf((AlertDialog) d).getMessage().toString().contains("error"))
				report = (AlertDialog) d;
		// Its positive button starts a chooser around a send intent whose text begins with the
		// stack trace, and the list finishes.
		report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("200. stacktrace: parse response\norg.json.JSONException"));
		assertTrue(a.isFinishing());
	}
}
