/*
 * Checks that a search run through the search results activity is offered back as a suggestion,
 * and that clearing history in settings removes it. The suggestions helper queries the suggestion
 * content provider the way the search box does: the typed text goes in as the only selection
 * argument, and the query column of each row is collected. Before the search activity is launched,
 * the test starts the local search service and initialises the data helpers. It then polls,
 * because the recorded query may not be readable at once.
 */
package com.evnora.swirl.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.evnora.swirl.lib.data.DataHelper;
import com.evnora.swirl.lib.wine.WineInfoFactory;
import com.evnora.swirl.lib.wine.search.SearchResults;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionProviderTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/** What the search box asks the authority that searchable.xml names, as it is typed. */
	private List<String> suggestions(String typed) {
		List<String> found = new ArrayList<String>();
		// The URI is the search authority followed by the platform's standard suggest-query path.
		Uri uri = Uri.parse("content://" + SwirlHome.SEARCH_AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		// The selection " ?" with a single argument carries the typed prefix, as the search box
		// sends it.
		Cursor c = app.getContentResolver().query(uri, null, " ?", new String[] { typed }, null);
		while (c.moveToNext())
			found.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
		c.close();
		return found;
	}

	@Test
	public void recentQueryIsSuggestedUntilClearedInSettings() throws Exception {
		ServiceStub.start();
		DataHelper.init(null, 200);
		WineInfoFactory.setPreferences(PreferenceManager.getDefaultSharedPreferences(app));
		Robolectric.buildActivity(SearchResults.class, new Intent(Intent.ACTION_SEARCH)
				.setClassName(app, SearchResults.class.getName()).putExtra(SearchManager.QUERY, "Bogle")).setup();
		// Polls up to 100 times at 50 ms, about five seconds in all; if the query never shows up,
		// the assertion below fails.
		for (int i = 0; i < 100 && suggestions("bog").isEmpty(); i++)
			Thread.sleep(50);
		assertEquals("[Bogle]", suggestions("bog").toString());
		// Suggestions are matched on the typed prefix: "bog" finds Bogle, "merlot" finds nothing.
		assertTrue(suggestions("merlot").isEmpty());

		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("search_clearhistory"));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation must show the clear-history message before its positive button is
		// pressed.
		assertEquals(app.getString(R.string.alert_clear_search_history), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is idled so the clearing completes before the provider is queried again.
		ShadowLooper.idleMainLooper();
		assertTrue(suggestions("bog").isEmpty());
	}
}
