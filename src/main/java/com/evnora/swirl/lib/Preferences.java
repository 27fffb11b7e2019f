/*
 * Settings screen for the app, built from the preferences XML resource. onCreate looks up the
 * Preference objects it needs, and removes or disables some of them depending on SwirlHome's
 * config flags. updateSummary rewrites one preference's summary from its stored value. onResume
 * runs it for every stored key, then registers this activity as a change listener; onPause
 * unregisters it. onPreferenceTreeClick handles clear-history, backup, restore and reset, some of
 * them behind yes/no dialogs, and logs each click as a FlurryAgent event named "preference." plus
 * the key.
 */
package com.evnora.swirl.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.SearchRecentSuggestions;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.evnora.swirl.lib.data.BaseWineAdapter;
import com.evnora.swirl.lib.data.TagProvider;
import com.evnora.swirl.lib.data.localdb.LocalDataSource;
import com.evnora.swirl.lib.data.xml.XMLDataAdapter;
import com.evnora.swirl.lib.tag.TagInfo;

import java.util.Set;
import java.util.TreeMap;

public class Preferences extends PreferenceActivity implements OnSharedPreferenceChangeListener {

	/**
	 * Application context, set in onCreate; every string resource lookup goes through it.
	 */
	Context mContext = null;

	/**
	 * Maps a stored search_sort value to its display label; getSortString supplies the fallback
	 * for values that are not in the map.
	 */
	TreeMap<String, String> mSortStrings = new TreeMap<String,String>();
	/**
	 * Maps a background color resource value to its display name. updateSummary looks up the
	 * upper-cased stored value, so an entry is found only when its resource value is itself upper
	 * case.
	 */
	TreeMap<String, String> mColorStrings = new TreeMap<String,String>();

	/**
	 * Kept after onCreate removes it from the screen, so updateSummary still sets its summary even
	 * though it is not shown.
	 */
	Preference sortPreference = null;
	Preference resultCountPreference = null;
	Preference versionPreference = null;
	Preference localImagePreference = null;

	Preference showBackgroundPreference = null;

	Preference storeLocatorPreference = null;
    Preference backgroundPreference = null;
    Preference ratingStylePreference = null;

    Preference showMywinesPreference = null;
    Preference showValueRedsPreference = null;
    Preference showValueWhitesPreference = null;
    Preference showVarietalsPreference = null;
    Preference showStoresPreference = null;

    Preference showNotesTabPreference = null;
    Preference showPairingsTabPreference = null;
    Preference showReviewsTabPreference = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// addPreferencesFromResource must run before getPreferenceScreen and every findPreference
		// below, or the screen would have no preferences to find.
		mContext = getApplicationContext();

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);

		PreferenceScreen preferenceScreen = getPreferenceScreen();

		mSortStrings.put("sr", mContext.getString(R.string.sort_rank));
		mSortStrings.put("qpr", mContext.getString(R.string.sort_qualitypriceratio));
		mSortStrings.put("vintage desc", mContext.getString(R.string.sort_vintage));
		mSortStrings.put("price asc", mContext.getString(R.string.sort_price));

		mColorStrings.put(getResources().getText(R.string.background_colornone).toString(), mContext.getString(R.string.background_colorname_none));
		mColorStrings.put(getResources().getText(R.string.background_colorwhite).toString(), mContext.getString(R.string.background_colorname_white));
		mColorStrings.put(getResources().getText(R.string.background_colorred).toString(), mContext.getString(R.string.background_colorname_red));

		sortPreference = preferenceScreen.findPreference("search_sort");
		// Hides the sort option from the screen while keeping the reference in sortPreference.
		preferenceScreen.removePreference(sortPreference);

		resultCountPreference = preferenceScreen.findPreference("search_resultcount");
		versionPreference = preferenceScreen.findPreference("software_version");
		storeLocatorPreference = preferenceScreen.findPreference("search_storelocator");
        backgroundPreference = preferenceScreen.findPreference("ui_backgroundcolor");
        localImagePreference = preferenceScreen.findPreference("ui_localimages");
        showBackgroundPreference = preferenceScreen.findPreference("ui_showbackground");

        ratingStylePreference = preferenceScreen.findPreference("wine_ratingstyle");

        // Without the supportPoints config flag, the rating style option is removed. The field
        // stays set, so updateSummary still writes a summary to it.
        if (!SwirlHome.getConfig(getApplicationContext()).getBoolean("supportPoints")) {
            ratingStylePreference.setEnabled(false);
            preferenceScreen.removePreference(ratingStylePreference);
        }

        showMywinesPreference = preferenceScreen.findPreference("uishow_mywines");
        showValueRedsPreference = preferenceScreen.findPreference("uishow_valuereds");
        showValueWhitesPreference = preferenceScreen.findPreference("uishow_valuewhites");
        showVarietalsPreference = preferenceScreen.findPreference("uishow_varietals");
        showStoresPreference = preferenceScreen.findPreference("uishow_stores");

        // Without customHome, the five home-page toggles stay visible but cannot be changed, and
        // their stored values are left as they are.
        if (!SwirlHome.getConfig(getApplicationContext()).getBoolean("customHome")) {
            showMywinesPreference.setEnabled(false);
            showValueRedsPreference.setEnabled(false);
            showValueWhitesPreference.setEnabled(false);
            showVarietalsPreference.setEnabled(false);
            showStoresPreference.setEnabled(false);
        }

        showNotesTabPreference = preferenceScreen.findPreference("tabshow_notes");
        showPairingsTabPreference = preferenceScreen.findPreference("tabshow_pairings");
        showReviewsTabPreference = preferenceScreen.findPreference("tabshow_reviews");
	}

	/**
	 * Returns the label for a stored sort key. Any key not in mSortStrings gets the
	 * sort_recommended label. For example, "qpr" maps to the sort_qualitypriceratio text, while
	 * the default "Recommended" passed by updateSummary is not a map key and so falls back to the
	 * recommended label.
	 */
	private String getSortString(String key) {
		String retVal = mSortStrings.get(key);

		if (retVal == null) { retVal = mContext.getString(R.string.sort_recommended); }
		if (retVal == null) { retVal = ""; }

		return retVal;
	}

	/**
	 * Dispatches on the clicked preference's key, and every branch logs an analytics event.
	 * Afterwards it always returns the superclass result, so default handling such as opening
	 * nested screens still happens.
	 */
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {

        if (preference.getKey().equals("search_clearhistory")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SwirlHome.APP_NAME);
			builder.setMessage(R.string.alert_clear_search_history);
			builder.setPositiveButton(R.string.dialog_option_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// On yes, logs "ok" and then clears the stored recent queries. The authority
					// and mode given to SearchRecentSuggestions must match those the suggestion
					// provider was set up with, or the wrong history store is addressed.
					FlurryAgent.onEvent("preference." + preference.getKey(), new TreeMap<String,String>() {{ put("value","ok");}});
					SearchRecentSuggestions suggestions = new SearchRecentSuggestions(Preferences.this, SwirlHome.SEARCH_AUTHORITY, SearchSuggestionProvider.DATABASE_MODE_QUERIES);
					suggestions.clearHistory();
				}
			});
			builder.setNegativeButton(R.string.dialog_option_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					FlurryAgent.onEvent("preference." + preference.getKey(), new TreeMap<String,String>() {{ put("value","cancel");}});
					dialog.dismiss();
				}
			});
			AlertDialog lDialog = builder.create();
			lDialog.show();
			// The dialog-shown event is logged after show here; the restore and reset branches log
			// it just before show.
			FlurryAgent.onEvent("preference." + preference.getKey(), new TreeMap<String,String>() {{ put("value","show");}});
		} else if (preference.getKey().equals("backup_backup")) {
            // Backup runs right away, with no confirmation, and copies from the local database
            // source into the XML adapter. The toast reports result.tags as it is and the wine
            // count from result.wines.size().
            LocalDataSource src = new LocalDataSource(getApplicationContext());
            XMLDataAdapter dest = new XMLDataAdapter(getApplicationContext());
            try {
                BaseWineAdapter.TransferResult result = src.transferTo(dest, null, null);
                Toast.makeText(getApplicationContext(), "backed up " + result.tags + " tags and " + result.wines.size() + " wines", Toast.LENGTH_LONG).show();
                FlurryAgent.onEvent("preference." + preference.getKey(), new TreeMap<String,String>() {{ put("value","ok");}});
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.backup_failed).toString() + " " + e.getMessage(), Toast.LENGTH_LONG).show();
                FlurryAgent.onEvent("preference." + preference.getKey(), new TreeMap<String,String>() {{ put("value","failed");}});
            }
        } else if (preference.getKey().equals("backup_restore")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(SwirlHome.APP_NAME);
            builder.setMessage(R.string.alert_restore_append);
            // On yes, copies in the reverse direction, from the XML adapter into the local
            // database. Nothing here clears the local data first.
            builder.setPositiveButton(R.string.dialog_option_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        BaseWineAdapter src = new XMLDataAdapter(getApplicationContext());
                        LocalDataSource dest = new LocalDataSource(getApplicationContext());
                        // The same transferTo call as backup, with the source and destination
                        // swapped; any exception becomes a toast and a "failed" event.
                        BaseWineAdapter.TransferResult result = src.transferTo(dest, null, null);
                        Toast.makeText(getApplicationContext(), "restored " + result.tags + " tags and " + result.wines.size() + " wines", Toast.LENGTH_LONG).show();
                        FlurryAgent.onEvent("preference." + preference.getKey(), new TreeMap<String,String>() {{ put("value","ok");}});
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "restore failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        FlurryAgent.onEvent("preference." + preference.getKey(), new TreeMap<String,String>() {{ put("value","failed");}});
                    }
                }
            });
            builder.setNegativeButton(R.string.dialog_option_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    FlurryAgent.onEvent("preference." + preference.getKey(), new TreeMap<String,String>() {{ put("value","cancel");}});
                    dialog.dismiss();
                }
            });
            AlertDialog lDialog = builder.create();
            FlurryAgent.onEvent("preference." + preference.getKey(), new TreeMap<String,String>() {{ put("value","show");}});
            lDialog.show();
        } else if (preference.getKey().equals("backup_reset")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(SwirlHome.APP_NAME);
            builder.setMessage("Are you really sure that you want to reset all the data?  Please do a backup first! (just in case you aren't sure)");
            builder.setPositiveButton(R.string.dialog_option_yes, new DialogInterface.OnClickListener() {
                // On yes, wipes the local data source and then recreates every entry in
                // TagInfo.predefinedTags through its tag provider. After a reset the predefined
                // tags therefore exist again, and all other data is gone. No exception is caught
                // in this handler.
                public void onClick(DialogInterface dialog, int id) {
                    FlurryAgent.onEvent("preference." + preference.getKey(), new TreeMap<String,String>() {{ put("value","ok");}});
                    LocalDataSource src = new LocalDataSource(getApplicationContext());
                    src.clear();
                    TagProvider tagProvider = src.getTagProvider();
                    for (TagInfo tagInfo : TagInfo.predefinedTags.values()) {
                        tagProvider.tagCreate(tagInfo);
                    }
                }
            });
            builder.setNegativeButton(R.string.dialog_option_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    FlurryAgent.onEvent("preference." + preference.getKey(), new TreeMap<String,String>() {{ put("value","cancel");}});
                    dialog.dismiss();
                }
            });
            AlertDialog lDialog = builder.create();
            FlurryAgent.onEvent("preference." + preference.getKey(), new TreeMap<String,String>() {{ put("value","show");}});
            lDialog.show();
		} else {
			FlurryAgent.onEvent("preference." + preference.getKey());
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Sets the summary for one key from its current stored value and ignores keys not listed here.
	 * Callers are onResume, for every stored key, and onSharedPreferenceChanged, for each changed
	 * key.
	 */
	private void updateSummary(SharedPreferences sharedPreferences, String key) {

		if (key.equals("search_sort") && sortPreference != null) {
			// The default "Recommended" is not a mSortStrings key, so an unset sort shows the
			// recommended label.
			sortPreference.setSummary(mContext.getString(R.string.pref_sort) + " " + getSortString(sharedPreferences.getString("search_sort", "Recommended")));
		} else if (key.equals("search_resultcount")) {
			// The result count is read as a string, and an unset value shows "20".
			resultCountPreference.setSummary(mContext.getString(R.string.pref_results) + " " + sharedPreferences.getString("search_resultcount", "20"));
		} else if (key.equals("search_storelocator")) {
			storeLocatorPreference.setSummary(mContext.getString(R.string.pref_stores) + " '" + sharedPreferences.getString("search_storelocator", "wine store shop") + "'");
		} else if (key.equals("ui_backgroundcolor")) {
            // Used only when getString throws, for instance when the stored value has another
            // type; otherwise it is replaced by the stored or default value.
            String backgroundColor = "888B0000";
            try {
                backgroundColor = sharedPreferences.getString("ui_backgroundcolor", getResources().getText(R.string.background_colorred).toString()).toUpperCase();
            } catch (Exception e) { /* stored value may not be a string; keep the default */ }
            // A value with no entry in mColorStrings gets null from the map, which string
            // concatenation prints as "null".
            backgroundPreference.setSummary(mContext.getString(R.string.pref_theme) + " " + mColorStrings.get(backgroundColor));
        } else if (key.equals("wine_ratingstyle") && ratingStylePreference != null) {
            // An unset rating style shows "stars". The null check matters only if findPreference
            // found no such preference.
            ratingStylePreference.setSummary("Rate wines using  " + sharedPreferences.getString("wine_ratingstyle", "stars") + ".");
        } else if (key.equals("ui_localimages")) {
            // Every boolean toggle defaults to true, so an unset key reads "Show". For example, a
            // stored false for ui_localimages gives "Don't show local images in lists".
            localImagePreference.setSummary(((sharedPreferences.getBoolean("ui_localimages", true) ? "Show" : "Don't show") + " local images in lists"));
        } else if (key.equals("ui_showbackground")) {
            showBackgroundPreference.setSummary(((sharedPreferences.getBoolean("ui_showbackground", true) ? "Show" : "Don't show") + " background on home page."));
        } else if (key.equals("uishow_mywines")) {
            showMywinesPreference.setSummary(((sharedPreferences.getBoolean("uishow_mywines", true) ? "Show" : "Don't show") + " my wines option."));
        } else if (key.equals("uishow_valuereds")) {
            showValueRedsPreference.setSummary(((sharedPreferences.getBoolean("uishow_valuereds", true) ? "Show" : "Don't show") + " value reds option."));
        } else if (key.equals("uishow_valuewhites")) {
            showValueWhitesPreference.setSummary(((sharedPreferences.getBoolean("uishow_valuewhites", true) ? "Show" : "Don't show") + " value whites option."));
        } else if (key.equals("uishow_varietals")) {
            showVarietalsPreference.setSummary(((sharedPreferences.getBoolean("uishow_varietals", true) ? "Show" : "Don't show") + " varietals option."));
        } else if (key.equals("uishow_stores")) {
            showStoresPreference.setSummary(((sharedPreferences.getBoolean("uishow_stores", true) ? "Show" : "Don't show") + " stores option."));
        } else if (key.equals("tabshow_notes")) {
            showNotesTabPreference.setSummary(((sharedPreferences.getBoolean("tabshow_notes", true) ? "Show" : "Don't show") + " notes tab."));
        } else if (key.equals("tabshow_pairings")) {
            showPairingsTabPreference.setSummary(((sharedPreferences.getBoolean("tabshow_pairings", true) ? "Show" : "Don't show") + " pairings tab."));
        } else if (key.equals("tabshow_reviews")) {
            showReviewsTabPreference.setSummary(((sharedPreferences.getBoolean("tabshow_reviews", true) ? "Show" : "Don't show") + " reviews tab."));
        }

	}

	/**
	 * Called by SharedPreferences only while registered, between onResume and onPause. It logs the
	 * change, then refreshes just that key's summary.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		FlurryAgent.onEvent("preference." + key);
		updateSummary(sharedPreferences, key);
	}

	/**
	 * Refreshes summaries for keys that already have a stored value; keys never written keep the
	 * summary from the XML resource. It then shows the app's version name. The change listener is
	 * registered last, after the initial refresh, and only the changes made while the screen is in
	 * the foreground update summaries.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		Set<String> mapKeys = sharedPreferences.getAll().keySet();
		for (String key : mapKeys) {
			updateSummary(sharedPreferences, key);
		}

		try {
			// Looks up SwirlHome.APP_PACKAGE. Any failure, not just a missing package, shows
			// "unknown" in the version summary.
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(SwirlHome.APP_PACKAGE, PackageManager.GET_META_DATA);
			versionPreference.setSummary(pInfo.versionName);
		} catch (Exception e) {
			versionPreference.setSummary("unknown");
		}

		// Set up a listener for preference changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Unregisters the listener that onResume registered, so no summary updates or change events
	 * are handled while the screen is in the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Stop listening for preference changes
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
}
