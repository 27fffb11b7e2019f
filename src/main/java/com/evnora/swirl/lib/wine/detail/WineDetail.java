/*
 * Shows one wine in tabbed lists and lets the user edit, photograph, share or delete it. onCreate
 * reads the parcelled wine, builds the action bar and tabs, and draws the wine at once with
 * showWine. loadWine then asks WineInfoFactory for fuller data. Each MSG_SEARCH_FINISHED on
 * mHandler looks the wine up again by mKey, redraws, and counts mPending down until the progress
 * dialog goes. Editor and camera results come back through onActivityResult, which reloads or
 * redraws and sets the caller's result code. mKey is the one key shared by the note, the tags, the
 * image folder and the cache.
 */
package com.evnora.swirl.lib.wine.detail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.evnora.swirl.lib.Config;
import com.evnora.swirl.lib.ImageViewer;
import com.evnora.swirl.lib.R;
import com.evnora.swirl.lib.SwirlHome;
import com.evnora.swirl.lib.data.DataHelper;
import com.evnora.swirl.lib.data.localdb.NoteDataSource;
import com.evnora.swirl.lib.data.localdb.TagDataSource;
import com.evnora.swirl.lib.data.localdb.WineDataSource;
import com.evnora.swirl.lib.model.Note;
import com.evnora.swirl.lib.pairings.PairingsAdapter;
import com.evnora.swirl.lib.properties.PropertiesAdapter;
import com.evnora.swirl.lib.review.ReviewAdapter;
import com.evnora.swirl.lib.review.ReviewInfo;
import com.evnora.swirl.lib.varietals.VarietalsData;
import com.evnora.swirl.lib.wine.WineInfo;
import com.evnora.swirl.lib.wine.WineInfoFactory;
import com.evnora.swirl.lib.wine.search.SearchResults;
import com.evnora.swirl.lib.wine.search.WineListAdapter;
import com.evnora.util.BackgroundManager;
import com.evnora.util.ImageFactory;
import com.evnora.widget.actionbar.ActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Tabs (details, notes, reviews, pairings) for the wine in the "com.evnora.swirl.lib.winedetail"
 * extra. The caller gets 200 when the wine changed, 201 with "code" when a service wine was saved
 * locally, and 204 with "code" when the wine was deleted.
 */
public class WineDetail extends TabActivity
{
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	private static final int ACTION_EDIT = 3000;
	private static final int ACTION_CAMERA = 3001;
	/**
	 * Id of the delete item, which onCreateOptionsMenu adds in code rather than from the menu
	 * resource.
	 */
	private static final int MENU_DELETE = 3002;
	/**
	 * Cap in pixels on the longer side of the thumbnail that createThumbnail writes.
	 */
	private static final int THUMBNAIL_SIZE = 96;

	/**
	 * Details tab rows in display order. Each pairs a label resource with a key that getProperty
	 * maps to a field of mWine; rows whose value comes back empty are dropped by addRow.
	 */
	private static final PropertyMap[] PROPERTIES = {
			new PropertyMap(R.string.field_winery, "winery"),
			new PropertyMap(R.string.field_vintage, "vintage"),
			new PropertyMap(R.string.field_varietal, "varietal"),
			new PropertyMap(R.string.field_region, "region"),
			new PropertyMap(R.string.field_type, "type"),
			new PropertyMap(R.string.field_pricecode, "pricecode"),
			new PropertyMap(R.string.field_snoothrank, "snoothrank"),
			new PropertyMap(R.string.field_tags, "keywords"),
			new PropertyMap(R.string.field_wm_notes, "wm_notes"),
			new PropertyMap(R.string.field_label, "label") };

	/**
	 * Notes tab rows, read from mNote; showWine walks them only when a note exists, because
	 * getProperty dereferences mNote for these keys.
	 */
	private static final PropertyMap[] NOTE_PROPERTIES = {
			new PropertyMap(R.string.field_rating, "rating"),
			new PropertyMap(R.string.field_price, "price"),
			new PropertyMap(R.string.field_quantity, "quantity"),
			new PropertyMap(R.string.field_location, "location"),
			new PropertyMap(R.string.field_notes, "notes") };

	private TabHost mTabHost = null;
	private ActionBar mActionBar = null;
	private ProgressDialog mDialog = null;
	/**
	 * Starts as the parcelled wine; the handler replaces it whenever the latest list holds a copy
	 * under mKey.
	 */
	private WineInfo mWine = null;
	/**
	 * Fixed in onCreate, so a refreshed mWine is always looked up under the same key.
	 */
	private String mKey = null;
	/**
	 * Re-read on every showWine, so edits appear; null when the wine has no note.
	 */
	private Note mNote = null;
	/**
	 * The list the latest WineInfoFactory.get call fills; handleMessage searches whichever list is
	 * current when a message arrives.
	 */
	private WineListAdapter mWineList = null;
	/**
	 * Target file of the pending camera request, set in doCamera and read in onActivityResult.
	 */
	private File mPicture = null;
	/**
	 * The MSG_SEARCH_FINISHED messages still to come: one from WineInfoFactory.get, and one more
	 * from the web service when get asked it.
	 */
	private int mPending = 0;

	/**
	 * Created while the activity is built on the main thread, so messages are handled on the main
	 * looper and may touch views.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == SearchResults.MSG_SEARCH_FINISHED)
			{
				// findWine gives null while the list lacks the key; the wine already on screen
				// then stays.
				WineInfo lInfo = mWineList.findWine(mKey);
				if (lInfo != null)
				{
					mWine = lInfo;
					showWine();
				}
				// The dialog closes on the last expected message. With mPending 2, the first
				// message redraws with local data and keeps the dialog, and the second dismisses
				// it. Using <= 0 also covers any extra message.
				if (--mPending <= 0 && mDialog != null)
				{
					try
					{
						// An IllegalArgumentException here is swallowed, so a message arriving
						// after the dialog's window is gone does not end the activity.
						mDialog.dismiss();
					} catch (IllegalArgumentException ie)
					{
					}
					mDialog = null;
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.winedetail_tabhost);

		// The extra must be present; neither getExtras() nor the parcelable is checked for null.
		mWine = getIntent().getExtras().getParcelable("com.evnora.swirl.lib.winedetail");
		mKey = mWine.getKey();

		setupActionBar();
		setupTabs();
		// Drawing before loadWine fills the tabs with the parcelled data while the fuller details
		// load.
		showWine();
		loadWine();

		getWindow().setBackgroundDrawable(
				BackgroundManager.getPlainBackground(this, getWindowManager()));
	}

	private void setupActionBar()
	{
		// The layout may lack the bar; every later use of mActionBar checks for null.
		mActionBar = (ActionBar) findViewById(R.id.actionbar);
		if (mActionBar != null)
		{
			// The menu resource is inflated into the bar itself, whose listener forwards taps to
			// onOptionsItemSelected.
			getMenuInflater().inflate(R.menu.winedetail, mActionBar.asMenu());
			// Configuration flags hide the camera and share actions.
			if (!SwirlHome.getConfig(getApplicationContext()).getBoolean("attachImage"))
			{
				mActionBar.findAction(R.id.item_camera).setVisible(false);
			}
			if (!SwirlHome.getConfig(getApplicationContext()).getBoolean("shareWine"))
			{
				mActionBar.findAction(R.id.item_share).setVisible(false);
			}
			mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setTitle(SwirlHome.APP_NAME);
			mActionBar.setDisplayShowHomeEnabled(true);
		}
	}

	/**
	 * The notes, reviews and pairings tabs follow their settings; a list whose tab is left out is
	 * hidden, as the tab host only hides the contents of its own tabs.
	 */
	private void setupTabs()
	{
		SharedPreferences lPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mTabHost = getTabHost();

		mTabHost.addTab(mTabHost.newTabSpec("tab_properties")
				.setIndicator(getString(R.string.tab_properties))
				.setContent(R.id.wine_properties));
		// Each optional tab defaults to shown when its setting has never been saved.
		addTab(lPrefs.getBoolean("tabshow_notes", true), "tab_notes", R.string.tab_notes, R.id.wine_notes);
		addTab(lPrefs.getBoolean("tabshow_reviews", true), "tab_reviews", R.string.tab_reviews, R.id.wine_reviews);
		addTab(lPrefs.getBoolean("tabshow_pairings", true), "tab_pairings", R.string.tab_pairings, R.id.wine_pairings);

		// An unknown or hidden tab leaves the first one open.
		mTabHost.setCurrentTabByTag(lPrefs.getString(Config.PREF_DETAILTAB, "tab_properties"));
		// Stores the last chosen tab, so the next detail screen opens on it.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			public void onTabChanged(String tabId)
			{
				PreferenceManager.getDefaultSharedPreferences(WineDetail.this).edit()
						.putString(Config.PREF_DETAILTAB, tabId).commit();
			}
		});

		// Only rows labelled pictureN by showWine open ImageViewer; their value is the image
		// file's path.
		ListView lNotes = (ListView) findViewById(R.id.wine_notes);
		lNotes.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Map<String, String> lItem = (Map<String, String>) parent.getItemAtPosition(position);
				if (lItem.get("property").startsWith("picture"))
				{
					Intent myIntent = new Intent(WineDetail.this, ImageViewer.class);
					myIntent.putExtra(ImageViewer.PARAM_PATH, lItem.get("value"));
					startActivity(myIntent);
				}
			}
		});
	}

	private void addTab(boolean pShow, String pTag, int pLabel, int pContent)
	{
		if (pShow)
		{
			mTabHost.addTab(mTabHost.newTabSpec(pTag).setIndicator(getString(pLabel)).setContent(pContent));
		}
		else
		{
			findViewById(pContent).setVisibility(View.GONE);
		}
	}

	/**
	 * Asks for the wine's details. The local part is there at the first MSG_SEARCH_FINISHED, the
	 * web service's part at a later one.
	 */
	private void loadWine()
	{
		// mPending is 2 when no detailed cached copy exists and searchSnooth is on, otherwise 1.
		// For example, no cache entry with searchSnooth true gives 2, and a detailed cached copy
		// gives 1.
		WineInfo lCached = DataHelper.getFromCache(mKey);
		mPending = ((lCached == null || !lCached.isDetailed())
				&& SwirlHome.getConfig(getApplicationContext()).getBoolean("searchSnooth")) ? 2 : 1;
		// An open dialog is reused, so a reload after an edit does not stack a second one.
		if (mDialog == null)
		{
			mDialog = ProgressDialog.show(this, getString(R.string.progress_wait),
					getString(R.string.progress_action_loadingdetails), true);
			// The user may cancel the dialog; the handler still counts down and redraws.
			mDialog.setCancelable(true);
		}
		// Each call gives a new list, and later messages search that list.
		mWineList = new WineInfoFactory(this, mHandler).get(null, mKey);
	}

	private void showWine()
	{
		mNote = new NoteDataSource(this).noteRead(mKey);
		if (mActionBar != null)
		{
			mActionBar.setSubtitle(mWine.name);
		}

		ArrayList<TreeMap<String, String>> lRows = new ArrayList<TreeMap<String, String>>();
		for (PropertyMap lMap : PROPERTIES)
		{
			addRow(lRows, getString(lMap.fieldID), getProperty(lMap.fieldKey));
		}
		setProperties(R.id.wine_properties, lRows);

		lRows = new ArrayList<TreeMap<String, String>>();
		if (mNote != null)
		{
			for (PropertyMap lMap : NOTE_PROPERTIES)
			{
				addRow(lRows, getString(lMap.fieldID), getProperty(lMap.fieldKey));
			}
		}
		// The image folder is named by mKey; listFiles returns null when it does not exist, and no
		// picture rows are added.
		File[] lFiles = new File(SwirlHome.getImageDir(), mKey).listFiles();
		if (lFiles != null)
		{
			// Sorting is by name, so numbering follows name order: 1.jpg, 10.jpg and 2.jpg become
			// picture1, picture2 and picture3.
			Arrays.sort(lFiles);
			int lCount = 0;
			for (File lFile : lFiles)
			{
				// The generated thumbnail is kept out of the picture rows.
				if (lFile.getName().endsWith(".jpg") && !lFile.getName().equals("thumbnail.jpg"))
				{
					addRow(lRows, "picture" + (++lCount), lFile.getAbsolutePath());
				}
			}
		}
		setProperties(R.id.wine_notes, lRows);

		// The user's own note is listed first as a review by "Me", ahead of the wine's reviews.
		ReviewAdapter lReviews = new ReviewAdapter(this);
		if (mNote != null)
		{
			ReviewInfo lMine = new ReviewInfo();
			lMine.name = "Me";
			lMine.rating = String.valueOf(mNote.rating);
			lMine.body = mNote.body;
			lReviews.addReviews(Arrays.asList(lMine));
		}
		lReviews.addReviews(mWine.reviews);
		((ListView) findViewById(R.id.wine_reviews)).setAdapter(lReviews);

		setupPairingsTab();
	}

	/**
	 * Rows without a value are left out.
	 */
	private void addRow(ArrayList<TreeMap<String, String>> pRows, String pName, String pValue)
	{
		// Null and empty values are both left out.
		if (pValue != null && pValue.length() > 0)
		{
			TreeMap<String, String> lItem = new TreeMap<String, String>();
			lItem.put("property", pName);
			lItem.put("value", pValue);
			pRows.add(lItem);
		}
	}

	/**
	 * Binds each row's "property" and "value" to the name and value views of property_listitem.
	 */
	private void setProperties(int pViewID, ArrayList<TreeMap<String, String>> pRows)
	{
		((ListView) findViewById(pViewID)).setAdapter(new PropertiesAdapter(this, pRows,
				R.layout.property_listitem, new String[] { "property", "value" }, new int[] {
						R.id.property_name, R.id.property_value }));
	}

	/**
	 * Zero numbers count as no value.
	 */
	private String getProperty(String pKey)
	{
		// The note keys dereference mNote, so they need a note. Any unknown key gives null, and
		// addRow drops the row.
		if ("winery".equals(pKey))
			return mWine.winery;
		if ("vintage".equals(pKey))
			return mWine.vintage;
		if ("varietal".equals(pKey))
			return mWine.varietal;
		if ("region".equals(pKey))
			return mWine.region;
		if ("type".equals(pKey))
			return mWine.type;
		if ("pricecode".equals(pKey))
			return mWine.getPriceCode();
		if ("snoothrank".equals(pKey))
			return number(mWine.snoothrank);
		if ("keywords".equals(pKey))
			return mWine.keywords;
		if ("wm_notes".equals(pKey))
			return mWine.wm_notes;
		if ("label".equals(pKey))
			return mWine.getLabelImageLocation();
		if ("rating".equals(pKey))
			return number(mNote.rating);
		if ("price".equals(pKey))
			return number(mNote.price);
		if ("quantity".equals(pKey))
			return (mNote.quantity != 0) ? String.valueOf(mNote.quantity) : null;
		if ("location".equals(pKey))
			return mNote.location;
		if ("notes".equals(pKey))
			return mNote.body;
		return null;
	}

	private static String number(double pValue)
	{
		// For example, 0 gives null and 4.5 gives "4.5".
		return (pValue != 0) ? String.valueOf(pValue) : null;
	}

	private void setupPairingsTab()
	{
		String[] dataKey = { "pairing", "image" };
		// getPairings gives two parallel arrays, dish names in [0] and image names in [1]. A wine
		// without a varietal gets an empty array and no rows.
		final String[][] dataArray = (mWine.varietal != null) ? VarietalsData.getPairings(mWine.varietal)
				: new String[][] {};

		final ArrayList<TreeMap<String, String>> listOfItems = new ArrayList<TreeMap<String, String>>();
		// The length check keeps an empty result from indexing dataArray[0].
		for (int i = 0; dataArray.length > 0 && i < dataArray[0].length; i++)
		{
			final TreeMap<String, String> item = new TreeMap<String, String>();
			item.put(dataKey[0], dataArray[0][i]);
			// Image names become asset paths such as food/<name>.png.
			item.put(dataKey[1], "food" + File.separator + dataArray[1][i] + ".png");
			listOfItems.add(item);
		}

		final ListView view = (ListView) findViewById(R.id.wine_pairings);
		view.setAdapter(new PairingsAdapter(this, listOfItems, R.layout.image_text_listitem, dataKey,
				new int[] { R.id.listitem_text, R.id.listitem_image }));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.item_edit:
				doEdit();
				break;
			case R.id.item_camera:
				doCamera();
				break;
			case R.id.item_share:
				doShare();
				break;
			case MENU_DELETE:
				confirmDelete();
				break;
		}
		// Every item is passed on to super, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Delete is offered only for wines stored in the local database.
		if (new WineDataSource(this).wineExists(mKey))
		{
			menu.add(0, MENU_DELETE, 0, R.string.menu_delete_wine).setIcon(android.R.drawable.ic_menu_delete);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The editor opens on its notes tab when the notes are shown here.
	 */
	private void doEdit()
	{
		Intent myIntent = new Intent();
		myIntent.setClassName(getApplicationContext(), "com.evnora.swirl.lib.wine.Editor");
		myIntent.putExtra("wineid", mKey);
		myIntent.putExtra("wineinfo", mWine);
		myIntent.putExtra("source", mWine.source);
		// Start tab 1 opens the editor's notes; anything else opens tab 0.
		myIntent.putExtra("starttab", "tab_notes".equals(mTabHost.getCurrentTabTag()) ? 1 : 0);
		startActivityForResult(myIntent, ACTION_EDIT);
	}

	/**
	 * The picture goes to the first free <n>.jpg in the wine's image folder.
	 */
	private void doCamera()
	{
		// mkdirs makes the folder the camera writes into. The loop takes the lowest free number:
		// with 1.jpg and 2.jpg present it picks 3.jpg, and with only 2.jpg present it picks 1.jpg.
		File lDir = new File(SwirlHome.getImageDir(), mKey);
		lDir.mkdirs();
		int lNumber = 1;
		while (new File(lDir, lNumber + ".jpg").exists())
		{
			lNumber++;
		}
		mPicture = new File(lDir, lNumber + ".jpg");
		Intent myIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full image to mPicture rather than return it in
		// the result intent.
		myIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPicture));
		try
		{
			startActivityForResult(myIntent, ACTION_CAMERA);
		} catch (Exception e)
		{
			// No camera app, or the system refuses to hand a file to one.
			Toast.makeText(this, R.string.camera_launch_error, Toast.LENGTH_LONG).show();
		}
	}

	private void doShare()
	{
		StringBuilder lText = new StringBuilder();
		// Name, vintage, winery and link are joined one per line, skipping empty ones.
		for (String lPart : new String[] { mWine.name, mWine.vintage, mWine.winery, mWine.link_URI })
		{
			if (lPart != null && lPart.length() > 0)
			{
				lText.append(lPart).append("\n");
			}
		}
		Intent myIntent = new Intent(Intent.ACTION_SEND);
		myIntent.setType("text/plain");
		myIntent.putExtra(Intent.EXTRA_SUBJECT, mWine.name);
		myIntent.putExtra(Intent.EXTRA_TEXT, lText.toString());
		startActivity(Intent.createChooser(myIntent, "Share this wine"));
	}

	private void confirmDelete()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(SwirlHome.APP_NAME);
		builder.setMessage(R.string.alert_clear_wine);
		builder.setPositiveButton(R.string.dialog_option_yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				deleteWine();
			}
		});
		builder.setNegativeButton(R.string.dialog_option_no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void deleteWine()
	{
		// Removes the database record, note and tag links first. Files go before their folder,
		// because File.delete removes only an empty directory. The cache entry goes last so later
		// lookups miss the wine.
		new WineDataSource(this).wineDelete(mKey);
		new NoteDataSource(this).noteDelete(mKey);
		new TagDataSource(this).tagUnassignKey(mKey);
		File lDir = new File(SwirlHome.getImageDir(), mKey);
		File[] lFiles = lDir.listFiles();
		if (lFiles != null)
		{
			for (File lFile : lFiles)
			{
				lFile.delete();
			}
		}
		lDir.delete();
		DataHelper.removeFromCache(mKey);

		Intent results = new Intent();
		// Result 204 with the key tells the caller which wine to drop.
		results.putExtra("code", mKey);
		setResult(204, results);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case ACTION_EDIT:
				if (resultCode == RESULT_OK)
				{
					// A local wine is reloaded in place and the caller gets 200. For any other
					// source, the editor saved a local copy, so the caller gets 201 with the new
					// code and this screen closes.
					if ("local".equals(mWine.source))
					{
						// Clearing the cache makes loadWine find no cached copy, so it waits for
						// two messages when searchSnooth is on.
						DataHelper.removeFromCache(mKey);
						loadWine();
						setResult(200);
					}
					else
					{
						Intent results = new Intent();
						// A non-local edit needs the editor to return data carrying "code".
						results.putExtra("code", data.getStringExtra("code"));
						setResult(201, results);
						finish();
					}
				}
				break;
			case ACTION_CAMERA:
				// The system may create the file empty before the camera starts, so an empty one
				// counts as no picture.
				if (resultCode == RESULT_OK && mPicture.length() > 0)
				{
					// The thumbnail is always made from 1.jpg, so the first picture stays the
					// wine's thumbnail as more are added.
					createThumbnail(new File(mPicture.getParentFile(), "1.jpg"));
					showWine();
					setResult(200);
				}
				else
				{
					// Deleting the empty or cancelled file frees its number for the next doCamera.
					mPicture.delete();
					if (resultCode == RESULT_OK)
					{
						// The error toast appears only when the camera reported success but wrote
						// nothing.
						Toast.makeText(this, R.string.camera_save_error, Toast.LENGTH_LONG).show();
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Writes thumbnail.jpg beside the given picture, its longer side THUMBNAIL_SIZE pixels at
	 * most.
	 * @return false when the picture is missing or no thumbnail was written
	 */
	public static boolean createThumbnail(File full)
	{
		if (!full.exists())
		{
			return false;
		}
		Bitmap lImage = ImageFactory.decodeFile(full);
		if (lImage == null)
		{
			return false;
		}
		// The scale never exceeds 1. For example, 400x300 scales by 96/400 = 0.24 to 96x72, while
		// 50x40 stays 50x40.
		float lScale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(lImage.getWidth(), lImage.getHeight()));
		// Math.max keeps each side at least 1: 2000x3 scales to 96 by round(0.144) = 0, which
		// becomes 1.
		Bitmap lThumbnail = Bitmap.createScaledBitmap(lImage, Math.max(1, Math.round(lImage.getWidth() * lScale)),
				Math.max(1, Math.round(lImage.getHeight() * lScale)), true);
		File lFile = new File(full.getParentFile(), "thumbnail.jpg");
		try
		{
			FileOutputStream out = new FileOutputStream(lFile);
			lThumbnail.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
		} catch (Exception e)
		{
			return false;
		}
		// An empty file also counts as failure.
		return lFile.length() > 0;
	}

	@Override
	protected void onDestroy()
	{
		// Dismissing here keeps a still-loading dialog from outliving its activity.
		if (mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Each start and stop of the screen opens and closes an analytics session under the
		// configured flurryid.
		FlurryAgent.onStartSession(this, SwirlHome.getConfig(getApplicationContext()).getString("flurryid"));
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
