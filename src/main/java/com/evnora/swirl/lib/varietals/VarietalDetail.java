/*
 * Shows one varietal, named by the "varietal" intent extra, in three tabs: description, flavors
 * and food pairings, each filled from VarietalsData. The action bar menu offers search, a wine
 * search for the varietal and its Wikipedia article. onCreate reads the extra before it builds the
 * action bar and tabs, because all of them use mVarietal. A Flurry session spans onStart to
 * onStop, and opening the screen logs the varietal as an event.
 */
package com.evnora.swirl.lib.varietals;

import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.evnora.swirl.lib.NavigationActivity;
import com.evnora.swirl.lib.R;
import com.evnora.swirl.lib.SwirlHome;
import com.evnora.swirl.lib.pairings.PairingsAdapter;
import com.evnora.util.BackgroundManager;
import com.evnora.widget.actionbar.ActionBar;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TreeMap;

public class VarietalDetail extends TabActivity
{
	/**
	 * Tab host of this TabActivity, set in onCreate before any tab is added.
	 */
	private TabHost mTabHost = null;
	/**
	 * Varietal name from the intent extra; stays null when the intent carries no extras.
	 */
	private String mVarietal = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android throws if a window feature is requested after setContentView, so this call has
		// to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.varietaldetail_tabhost);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			mVarietal = extras.getString("varietal");
		}

		// Runs after mVarietal is read, because the subtitle includes it.
		setupActionBar();
		
	    final TreeMap<String, String> props = new TreeMap<String, String>();
	    props.put("varietal", mVarietal);
	    FlurryAgent.onEvent("Varietals.Detail", props);

		mTabHost = getTabHost();

		// Tab for Description
		mTabHost.addTab(mTabHost
				.newTabSpec("tab_general")
				.setIndicator(
						getApplicationContext().getString(R.string.pairings_description))
				.setContent(R.id.desctab));

		// Each tab's content is filled right after the tab is added. The ids passed to setContent
		// must exist in the tabhost layout.
		setupDescriptionTab();
		

		// Tab for Flavors
		mTabHost
				.addTab(mTabHost
						.newTabSpec("tab_flavors")
						.setIndicator(
								getApplicationContext().getString(R.string.pairings_flavors))
						.setContent(R.id.flavors_content));

		setupFlavorsTab();

		// Tab for Pairings
		mTabHost.addTab(mTabHost
				.newTabSpec("tab_pairings")
				.setIndicator(
						getApplicationContext().getString(R.string.pairings_varietals))
				.setContent(R.id.pairings_content));

		setupPairingsTab();

		getWindow().setBackgroundDrawable(
				BackgroundManager.getPlainBackground(this, getWindowManager()));
	}

	private void setupActionBar()
	{
		final ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		if (actionBar != null)
		{
			getMenuInflater().inflate(R.menu.varietaldetail, actionBar.asMenu());
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(SwirlHome.APP_NAME);
			actionBar.setSubtitle("Varietal: " + mVarietal);
			actionBar.setDisplayShowHomeEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every branch falls through to the superclass call, so the return value is whatever super
		// reports, even for an item handled here.
		switch (item.getItemId())
		{
			case R.id.item_search:
				onSearchRequested();
				break;
			case R.id.item_wines:
				doFindWines();
				break;
			case R.id.item_wikipedia:
				doMoreInfo();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Starts the search results screen by class name with the SAVED_SEARCH action. The varietal is
	 * passed both as the raw query and, URL-encoded, inside the criteria list.
	 */
	private void doFindWines()
	{
        Intent myIntent = new Intent();
        myIntent.setClassName(getApplicationContext(), "com.evnora.swirl.lib.wine.search.SearchResults");
        myIntent.setAction("SAVED_SEARCH");
        myIntent.putExtra("query", mVarietal);

        String lFormattedQuery = "";
        try
        {
            // Example: "Pinot Noir" encodes to "Pinot+Noir", giving the criterion "q=Pinot+Noir".
            // Every Java platform must support UTF-8, so the fallback only satisfies the checked
            // exception.
            lFormattedQuery = URLEncoder.encode(mVarietal, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            lFormattedQuery = URLEncoder.encode(mVarietal);
        }
        
        // Apart from the query and the store id, the criteria are fixed values.
        myIntent.putExtra("criteria", new String[]{"q="+lFormattedQuery, "m="+NavigationActivity.STOREID, "mp=8", "xp=32", "n=20", "a=1"});

        startActivity(myIntent);
  }
    
	/**
	 * A null or empty article shows a toast instead of opening the browser.
	 */
	private void doMoreInfo()
	{
		final String articleLink = VarietalsData.getWikipediaArticle(mVarietal);
		if (articleLink == null || articleLink.length() == 0)
		{
			Toast.makeText(this, "No more information available", Toast.LENGTH_SHORT).show();
		}
		else
		{
	        FlurryAgent.onEvent("Varietals.wikipedia", new TreeMap<String, String>() {{ put("varietal", mVarietal); }});
			// The stored article name is appended to the mobile Wikipedia article path with no
			// further encoding.
			final Uri articleURI = Uri.parse("http://en.m.wikipedia.org/wiki/" + articleLink);
			Intent myIntent = new Intent(Intent.ACTION_VIEW, articleURI);
			startActivity(myIntent);
		}
	}

	private void setupDescriptionTab()
	{
		// General Description
		TextView general = (TextView) findViewById(R.id.desc_content);
		// A null or unknown varietal gives an empty description.
		general.setText(VarietalsData.getGeneralInfo(mVarietal));
	}

	private void setupPairingsTab()
	{

		// The key order matches the view-id array passed to the adapter: pairing text goes to
		// listitem_text and the image path to listitem_image.
		String[] dataKey = { "pairing", "image" };
		final String[][] dataArray = VarietalsData.getPairings(mVarietal);
		int viewID = R.id.pairings_content;

		final ArrayList<TreeMap<String, String>> listOfItems = new ArrayList<TreeMap<String, String>>();
		// An unknown varietal yields an empty outer array, so the length check avoids indexing row
		// 0.
		for (int i = 0; dataArray.length > 0 && i < dataArray[0].length; i++)
		{
			final TreeMap<String, String> item = new TreeMap<String, String>();

			item.put(dataKey[0], dataArray[0][i]);
			// The image path is built from the pairing's img value. For example, "beef" becomes
			// "food/beef.png" where the separator is "/".
			item.put(dataKey[1], "food" + File.separator + dataArray[1][i] + ".png");
			listOfItems.add(item);
		}

		final ListView view = (ListView) findViewById(viewID);
		final PairingsAdapter adapter = new PairingsAdapter(this, listOfItems,
				R.layout.image_text_listitem, dataKey, new int[] { R.id.listitem_text,
						R.id.listitem_image });
		view.setAdapter(adapter);
	}

	private void setupFlavorsTab()
	{

		// The "pairing" key is reused for flavor text, so the same adapter and row layout serve
		// both tabs.
		String[] dataKey = { "pairing", "image" };
		final String[] dataArray = VarietalsData.getFlavors(mVarietal);
		int viewID = R.id.flavors_content;

		final ArrayList<TreeMap<String, String>> listOfItems = new ArrayList<TreeMap<String, String>>();
		for (int i = 0; i < dataArray.length; i++)
		{
			final TreeMap<String, String> item = new TreeMap<String, String>();

			item.put(dataKey[0], dataArray[i]);
			// Each row's image is the blank drawable's resource id as a string, not an asset path
			// as in the pairings tab.
			item.put(dataKey[1], String.valueOf(R.drawable.blank));
			listOfItems.add(item);
		}

		final ListView view = (ListView) findViewById(viewID);
		final PairingsAdapter adapter = new PairingsAdapter(this, listOfItems,
				R.layout.image_text_listitem, dataKey, new int[] { R.id.listitem_text,
						R.id.listitem_image });
		view.setAdapter(adapter);
	}

    @Override
    protected void onStart()
    {
        super.onStart();
        // The session key comes from the app config's flurryid value. onStop ends the session, so
        // each start is paired with an end.
        FlurryAgent.onStartSession(this, SwirlHome.getConfig(getApplicationContext()).getString("flurryid"));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

}
