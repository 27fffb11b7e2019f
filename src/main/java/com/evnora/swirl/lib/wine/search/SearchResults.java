/*
 * Shows a list of wines and keeps it sorted, filling it from results saved in the intent or from a
 * new search picked by the intent's action. executeSearch builds the adapter, and for searches it
 * hands mHandler to WineInfoFactory, which posts the MSG_* codes back. When a search finishes, the
 * handler attaches local notes and resorts the list using the saved sort preferences. The sort
 * dialog only writes those preferences; the activity listens for preference changes and resorts
 * the list. The WineDetail and editor screens report back through onActivityResult, which updates,
 * removes or reopens wines.
 */
package com.evnora.swirl.lib.wine.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.evnora.swirl.lib.R;
import com.evnora.swirl.lib.SearchSuggestionProvider;
import com.evnora.swirl.lib.SwirlHome;
import com.evnora.swirl.lib.data.NoteProvider;
import com.evnora.swirl.lib.data.WineProvider;
import com.evnora.swirl.lib.data.localdb.NoteDataSource;
import com.evnora.swirl.lib.data.localdb.WineDataSource;
import com.evnora.swirl.lib.data.snooth.SnoothDataAdapter;
import com.evnora.swirl.lib.wine.WineInfo;
import com.evnora.swirl.lib.wine.WineInfoComparator;
import com.evnora.swirl.lib.wine.WineInfoFactory;
import com.evnora.swirl.lib.wine.detail.WineDetail;
import com.evnora.util.BackgroundManager;
import com.evnora.widget.actionbar.ActionBar;

import java.util.Arrays;
import java.util.TreeMap;

public class SearchResults extends ListActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{

	/**
	 * Request code for WineDetail launched from a list tap; onActivityResult matches on it.
	 */
	private static final int ACTIVITY_VIEWDETAIL = 1000;

	/**
	 * Values of msg.what read by mHandler; MSG_FIRST_RESULT and MSG_SEARCH_UPDATED lead to no
	 * action there.
	 */
	public static final int MSG_SEARCH_STARTED = 100;
	public static final int MSG_FIRST_RESULT = 101;
	public static final int MSG_SEARCH_FINISHED = 102;
	public static final int MSG_IMAGE_UPDATED = 103;
	public static final int MSG_SEARCH_UPDATED = 104;
	public static final int MSG_SEARCH_FINISHED_WITH_ERROR = 105;

	/**
	 * Preference keys for the sort option and its direction, read at creation, after a search, in
	 * the sort dialog and in the change listener.
	 */
	private static final String PREF_MYWINESORT = "mywine_sort";
	private static final String PREF_MYWINESORTDIRECTION = "mywine_sortdirection";
	/**
	 * MENU_SORT and MENU_ADDWINE are options-menu ids sharing branches with the action bar ids;
	 * ACTION_CREATE is the request code for the wine editor.
	 */
	private static final int MENU_SORT = 2001;
	private static final int MENU_ADDWINE = 2002;
	private static final int ACTION_CREATE = 2000;

	/**
	 * Modal progress dialog, shown only for async searches and dropped on finish, pause, state
	 * save and destroy.
	 */
	private ProgressDialog mDialog = null;

	/**
	 * Adapter behind the list; each executeSearch branch that runs replaces it.
	 */
	public WineListAdapter wineAdapter = null;

	/**
	 * Sort option that was in effect before the latest selection; choosing
	 * the same option again reverses the sort direction.
	 */
	private int prevSort = -1;

	/**
	 * mSearching is true from MSG_SEARCH_STARTED to MSG_SEARCH_FINISHED and decides what
	 * onSaveInstanceState stores. asyncSearch starts true and only source and tag searches clear
	 * it, which swaps the modal dialog for the title-bar spinner.
	 */
	private boolean mSearching = false;
	private boolean asyncSearch = true;

	/**
	 * Created with no Looper argument, so it handles messages on the thread that built the
	 * activity, letting search code post updates that touch views.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			// Copied into a final local because the error-report listener below puts it in the
			// mail text.
			final int arg = msg.arg2;

			switch (msg.what)
			{
			case MSG_SEARCH_STARTED:
				mSearching = true;
				if (asyncSearch)
				{
					// Indeterminate and cancelable, so the user can close it while the search
					// keeps running.
					mDialog = ProgressDialog.show(SearchResults.this, getApplicationContext().getString(
							R.string.progress_wait), getApplicationContext().getString(
							R.string.progress_action_searching), true);
					mDialog.setCancelable(true);
				} else
				{
					setProgressBarIndeterminateVisibility(true);
				}
				break;
			case MSG_SEARCH_FINISHED:
				mSearching = false;
				if (mDialog != null)
				{
					// Dismissing can throw IllegalArgumentException when the dialog's window is
					// gone; it is ignored so the rest of the finish handling still runs.
					try
					{
						mDialog.dismiss();
					} catch (IllegalArgumentException ie)
					{
					}
					mDialog = null;
				}
				setProgressBarIndeterminateVisibility(false);

				// An empty result shows an alert whose OK button closes this screen.
				if (getListAdapter().getCount() == 0)
				{
					FlurryAgent.onEvent("search.noResults");
					AlertDialog.Builder builder = new AlertDialog.Builder(SearchResults.this);
					builder.setTitle(SwirlHome.APP_NAME);
					builder.setMessage(getApplicationContext().getString(R.string.alert_nosearchresults));

					builder.setNeutralButton(getApplicationContext().getString(R.string.dialog_option_ok),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.dismiss();
									SearchResults.this.finish();
								}
							});

					AlertDialog lDialog = builder.create();
					lDialog.show();
				}

				// Each wine's note is loaded by its key from the local note store before
				// resorting.
				NoteProvider noteProvider = new NoteDataSource(getApplicationContext());
				WineInfo[] wines = wineAdapter.getWines();
				for (WineInfo wine : wines)
				{
					wine.note = noteProvider.noteRead(wine.getKey());
				}
				// the notes may change the order of the saved sort
				SharedPreferences settings = getSharedPreferences(SwirlHome.PREF_NAME, MODE_PRIVATE);
				wineAdapter.resort(settings.getInt(PREF_MYWINESORT, WineInfoComparator.SORT_NONE),
						settings.getInt(PREF_MYWINESORTDIRECTION, WineInfoComparator.DIRECTION_ASC));
				wineAdapter.notifyDataSetChanged();

				break;
			// The user is asked whether to mail an error report; both buttons close this screen.
			case MSG_SEARCH_FINISHED_WITH_ERROR:
				FlurryAgent.onEvent("search.noResults");
				AlertDialog.Builder builder = new AlertDialog.Builder(SearchResults.this);
				builder.setTitle(SwirlHome.APP_NAME);
				builder
						.setMessage("There was an error while performing the search.  We are trying to resolve this situation.  Would you like to send an error report?");

				builder.setPositiveButton(getApplicationContext().getString(R.string.dialog_option_yes),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								// The stacktrace and location come from the message's data bundle,
								// captured when the message was handled.
								String stacktrace = bundle.getString("stacktrace");
								String location = bundle.getString("location");
								final Intent intent = new Intent(Intent.ACTION_SEND);
								String[] recipients = new String[] { "feedback@mail.example" };
								intent.putExtra(Intent.EXTRA_EMAIL, recipients);
								// Body is arg2, then the location, then the stack trace on a new
								// line.
								intent.putExtra(Intent.EXTRA_TEXT, "" + arg + ". stacktrace: " + location + "\n"
										+ stacktrace);
								// Stays "unknown" if the package lookup fails for any reason.
								String lVersion = "unknown";
								try
								{
									PackageInfo pInfo = getPackageManager().getPackageInfo(
											SwirlHome.APP_PACKAGE, PackageManager.GET_META_DATA);
									lVersion = pInfo.versionName;
								} catch (Exception e)
								{
								}

								intent.putExtra(Intent.EXTRA_SUBJECT, "Error report about Swirl - " + lVersion);
								// The rfc822 type makes the chooser offer mail apps.
								intent.setType("message/rfc822");
								startActivity(Intent.createChooser(intent, "Select an email application"));

								dialog.dismiss();
								SearchResults.this.finish();
							}
						});
				builder.setNegativeButton(getApplicationContext().getString(R.string.dialog_option_no),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();
								SearchResults.this.finish();
							}
						});

				AlertDialog lDialog = builder.create();
				lDialog.show();

				wineAdapter.notifyDataSetChanged();

				break;
			case MSG_FIRST_RESULT:
				break;
			case MSG_IMAGE_UPDATED:
				wineAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs only if the layout has an action bar widget; the subtitle uses the activity title, so
	 * it must run after executeSearch has set that title.
	 */
	private void setupActionBar()
	{
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		if (actionBar != null)
		{
			this.getMenuInflater().inflate(R.menu.winelist, actionBar.asMenu());
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle("Swirl Pro");
			actionBar.setSubtitle("Wines: " + this.getTitle());
			actionBar.setDisplayShowHomeEnabled(true);
		}
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		Intent intent = getIntent();

		// Window features must be requested before setContentView or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.winesearch_list);

		this.getWindow().setBackgroundDrawable(
				BackgroundManager.getPlainBackground(SearchResults.this, this.getWindowManager()));

		// Registered so sort changes resort the list; onDestroy unregisters it.
		SharedPreferences prefs = getSharedPreferences(SwirlHome.PREF_NAME, MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);

		/* Start ad banner */
		AdView adView = (AdView) findViewById(R.id.adView);
		// The ad loads only when the config enables ads and the screen is portrait; otherwise the
		// view is removed from layout.
		if ((SwirlHome.getConfig(getApplicationContext()).getBoolean("supportAds"))
				&& (SearchResults.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT))
		{
			adView.setVisibility(View.VISIBLE);
			adView.loadAd(new AdRequest());
		} else
		{
			adView.setVisibility(View.GONE);
		}

		SharedPreferences settings = getSharedPreferences(SwirlHome.PREF_NAME, MODE_PRIVATE);
		// With nothing saved, SORT_NONE and DIRECTION_ASC are used.
		int sortBy = settings.getInt(PREF_MYWINESORT, WineInfoComparator.SORT_NONE);
		int sortDirection = settings.getInt(PREF_MYWINESORTDIRECTION, WineInfoComparator.DIRECTION_ASC);

		// Static comparator on WineListAdapter, shared by every adapter, set from the saved sort
		// before any search runs.
		WineListAdapter.comparator = new WineInfoComparator(sortBy, sortDirection);

		// After recreation the saved state is merged into the intent extras, so executeSearch
		// finds "wineinfolist" and reuses the wines instead of searching again.
		if (bundle != null)
		{
			intent.putExtras(bundle);
		}

		// Must come before setupActionBar, which builds its subtitle from the title set here.
		executeSearch(intent);

		setupActionBar();

	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// During a search only the criteria are stored; otherwise the current wines are stored
		// under "wineinfolist", the key executeSearch reads back.
		outState.putBoolean("currentlySearching", mSearching);
		if (this.mSearching)
		{
			outState.putStringArray("searchCriteria", wineAdapter.getCriteria());
		} else
		{
			if (this.wineAdapter != null)
			{
				Bundle info = new Bundle();
				outState.putParcelable("info", info);
				Parcelable[] toParcel = wineAdapter.getWines();
				outState.putParcelableArray("wineinfolist", toParcel);
			}

		}

		// The dialog is dropped here so the recreated activity does not carry it over.
		if (mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null;
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause()
	{
		if (mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		if (this.mDialog != null)
		{
			this.mDialog.dismiss();
			this.mDialog = null;
		}
		getSharedPreferences(SwirlHome.PREF_NAME, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	/**
	 * Saved wines in the extras take priority; otherwise the action string picks one of four
	 * search kinds, each building a new adapter.
	 */
	private void executeSearch(Intent intent)
	{
		WineInfo[] previousSearchResults = null;
		TreeMap<String, String> props = new TreeMap<String, String>();

		String queryAction = intent.getAction();

		try
		{
			// A failed read or cast counts as no saved results, and a fresh search runs.
			// A parcelled state gives back a plain Parcelable[], so the wines are copied over.
			Parcelable[] lSaved = intent.getParcelableArrayExtra("wineinfolist");
			previousSearchResults = Arrays.copyOf(lSaved, lSaved.length, WineInfo[].class);
		} catch (Exception e)
		{
			// no saved results in the extras
		}

		// Restored wines go into a fresh ActiveWineList, and the extra is removed so a later call
		// with this intent runs a real search.
		if (previousSearchResults != null)
		{
			this.wineAdapter = ActiveWineList.createInstance(this);
			wineAdapter.addWines(previousSearchResults);
			intent.removeExtra("wineinfolist");

			this.setListAdapter(wineAdapter);
		} else
		{

			String lSearchKeywords = intent.getStringExtra("query");

			// A keyword search is saved to recent suggestions and sent as two criteria; for
			// "merlot" they are "q=merlot" and "a=0".
			if (queryAction.equals(Intent.ACTION_SEARCH))
			{
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SwirlHome.SEARCH_AUTHORITY,
						SearchSuggestionProvider.DATABASE_MODE_QUERIES);
				suggestions.saveRecentQuery(lSearchKeywords, null);

				props.put("criteria", lSearchKeywords);
				FlurryAgent.onEvent("Search.Dynamic", props);

				setTitle(getApplicationContext().getString(R.string.title_dynamicsearch) + " '" + lSearchKeywords
						+ "'");

				//execute search
				String[] lSearchCriteria =
				{ "q=" + lSearchKeywords, "a=0" };
				wineAdapter = new WineInfoFactory(SearchResults.this, mHandler).search(SearchResults.this,
						lSearchCriteria);

			} else if (queryAction.equals("SAVED_SEARCH")) // criteria passed in the Intent extras
			{
				// Each criterion is logged under a 1-based key: "criteria: 1", "criteria: 2", and
				// so on.
				String[] lCriteria = intent.getStringArrayExtra("criteria");

				int i = 0;
				for (String lItem : lCriteria)
				{
					i++;
					props.put("criteria: " + i, lItem);
				}
				FlurryAgent.onEvent("Search.Static", props);

				// The title is the "query" extra, not built from the criteria.
				setTitle(lSearchKeywords);
				// This search is limited to a single provider list holding only the Snooth
				// adapter.
				wineAdapter = new WineInfoFactory(SearchResults.this, mHandler).search(SearchResults.this, lCriteria,
						Arrays.asList(new WineProvider[]
						{ new SnoothDataAdapter(SearchResults.this) }));

			} else if (queryAction.equals("SOURCE_SEARCH")) // wines from a given source
			{
				// Source searches run with the spinner instead of the modal dialog; the source id
				// and its display text both go into props, which is also the search input.
				asyncSearch = false;

				props.put("criteria", intent.getStringExtra("sourcedisplay"));
				props.put("source", intent.getStringExtra("source"));
				FlurryAgent.onEvent("Search.Source", props);

				setTitle("From '" + props.get("criteria") + "'");
				wineAdapter = new WineInfoFactory(SearchResults.this, mHandler).searchBySource(SearchResults.this,
						props);

			} else if (queryAction.equals("TAG_SEARCH")) // wines with a given tag
			{
				asyncSearch = false;

				props.put("criteria", intent.getStringExtra("tagdisplay"));
				// A missing tag id becomes 0 and is stored as text, since props holds strings
				// only.
				props.put("tagid", String.valueOf(intent.getIntExtra("tagid", 0)));
				FlurryAgent.onEvent("Search.Tags", props);

				setTitle("Tagged with '" + props.get("criteria") + "'");
				wineAdapter = new WineInfoFactory(SearchResults.this, mHandler).searchByTag(SearchResults.this, props);
			}

			// Shared by all four search branches; an unmatched action leaves wineAdapter as it
			// was.
			this.setListAdapter(wineAdapter);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		ActiveWineList wineList;
		WineInfo lInfo;

		switch (requestCode)
		{
		case (ACTIVITY_VIEWDETAIL):
			switch (resultCode)
			{
			// 200 means the detail screen changed the wine; the whole adapter is passed to the
			// local database to update.
			case (200):
				wineAdapter.notifyDataSetChanged();
				//tell db to update this item's values
				WineProvider db = new WineDataSource(this);
				db.update(wineAdapter);
				break;

			// 204 means the wine was deleted; it is removed by its "code" extra.
			case (204):
				Bundle extras = data.getExtras();
				wineAdapter.removeWine(extras.getString("code"));
				wineAdapter.notifyDataSetChanged();
				break;

			// 201 replaces the ActiveWineList singleton, reads the wine with the returned key into
			// it and opens its detail view; with one wine read, position is 1 - 1 = 0.
			case (201):
				/* Fetch the data from database and load the view */

				String wineKey = data.getStringExtra("code");

				wineList = ActiveWineList.createInstance(this);
				WineDataSource lDB = new WineDataSource(this);
				lDB.getWineProvider().wineRead(wineList, wineKey);

				lInfo = wineList.getWineInfo(0);
				Intent myIntent = new Intent(this, WineDetail.class);
				myIntent.putExtra("position", ActiveWineList.getInstance().getWines().length - 1);
				myIntent.putExtra("com.evnora.swirl.lib.winedetail", lInfo);
				startActivity(myIntent);
				break;
			}
			break;

		// A new wine saved in the editor is opened the same way as result 201, then the list is
		// refreshed.
		case (ACTION_CREATE):
			switch (resultCode)
			{
			case (Activity.RESULT_OK):
				/* Fetch the data from database and load the view */

				String wineKey = data.getStringExtra("code");

				wineList = ActiveWineList.createInstance(this);
				WineDataSource lDB = new WineDataSource(this);
				lDB.getWineProvider().wineRead(wineList, wineKey);

				lInfo = wineList.getWineInfo(0);
				Intent myIntent = new Intent(this, WineDetail.class);
				myIntent.putExtra("position", ActiveWineList.getInstance().getWines().length - 1);
				myIntent.putExtra("com.evnora.swirl.lib.winedetail", lInfo);
				startActivity(myIntent);
				wineAdapter.notifyDataSetChanged();
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// A new intent reaching this running activity, such as another search, goes through the
		// same setup as onCreate.
		executeSearch(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Reads the adapter the list is showing, which hides the field of the same name.
		WineListAdapter wineAdapter = (WineListAdapter) this.getListAdapter();
		WineInfo lInfo = wineAdapter.getWineInfo(position);

		Intent myIntent = new Intent(this, WineDetail.class);
		myIntent.putExtra("com.evnora.swirl.lib.winedetail", lInfo);
		// Started for a result so edits and deletes come back as ACTIVITY_VIEWDETAIL.
		this.startActivityForResult(myIntent, ACTIVITY_VIEWDETAIL);

		super.onListItemClick(l, v, position, id);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The analytics session uses the id from config and is closed in onStop.
		FlurryAgent.onStartSession(this, SwirlHome.getConfig(getApplicationContext()).getString("flurryid"));
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// The action bar ids and the options menu ids lead to the same branch.
		case R.id.item_addwine:
		case MENU_ADDWINE:
			Intent myIntent = new Intent();
			// The editor is started by class name with source "local"; its result arrives as
			// ACTION_CREATE.
			myIntent.setClassName(getApplicationContext(), "com.evnora.swirl.lib.wine.Editor");
			myIntent.putExtra("source", "local");
			SearchResults.this.startActivityForResult(myIntent, ACTION_CREATE);

			break;
		case R.id.item_search:
			onSearchRequested();
			break;
		case R.id.item_sort:
		case MENU_SORT:
			AlertDialog lDialog = new AlertDialog.Builder(SearchResults.this).setTitle(R.string.pref_sort).setItems(
					R.array.mywines_sortoptions, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The 'which' argument contains the index
							// position of the selected item
							int i = which + 1;

							SharedPreferences settings = getSharedPreferences(SwirlHome.PREF_NAME, MODE_PRIVATE);
							prevSort = settings.getInt(PREF_MYWINESORT, WineInfoComparator.SORT_NONE);
							int sortDirection = settings.getInt(PREF_MYWINESORTDIRECTION, WineInfoComparator.DIRECTION_ASC);
							SharedPreferences.Editor editor = settings.edit();
							// Picking the stored option again negates the direction, so choosing 3
							// twice flips the order of sort 3.
							if (i == prevSort)
							{
								sortDirection = -1 * sortDirection;
							}
							// Negating 0 leaves 0, so a stored 0 is reset to DIRECTION_ASC.
							if (sortDirection == 0)
							{
								sortDirection = WineInfoComparator.DIRECTION_ASC;
							}

							editor.putInt(PREF_MYWINESORT, i);
							editor.putInt(PREF_MYWINESORTDIRECTION, sortDirection);
							// The commit fires onSharedPreferenceChanged, which does the resort;
							// this dialog never touches the adapter itself.
							editor.commit();
						}
					}).create();
			lDialog.show();

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Adding wines is offered only when the config allows local wines; sorting is always
		// offered.
		if (SwirlHome.getConfig(getApplicationContext()).getBoolean("supportLocalWines"))
		{
			menu.add(0, MENU_ADDWINE, 0, R.string.menu_add_wine).setIcon(android.R.drawable.ic_menu_add);
		}

		menu.add(0, MENU_SORT, 1, R.string.menu_sort_tags).setIcon(android.R.drawable.ic_menu_sort_by_size);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// The sort key or its direction triggers a resort (the same choice again changes only the
		// direction), and both values are read fresh from preferences.
		if (key.equals(PREF_MYWINESORT) || key.equals(PREF_MYWINESORTDIRECTION))
		{
			// Reads from the named preferences file, so the listener's argument is not needed.
			SharedPreferences settings = getSharedPreferences(SwirlHome.PREF_NAME, MODE_PRIVATE);
			int sortBy = settings.getInt(PREF_MYWINESORT, WineInfoComparator.SORT_NONE);
			int sortDirection = settings.getInt(PREF_MYWINESORTDIRECTION, WineInfoComparator.DIRECTION_ASC);

			//resort
			wineAdapter.resort(sortBy, sortDirection);
			wineAdapter.notifyDataSetChanged();
		}

	}

}
