package com.evnora.swirl.lib.varietals;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.evnora.swirl.lib.R;
import com.evnora.swirl.lib.SwirlHome;
import com.evnora.util.BackgroundManager;
import com.evnora.widget.actionbar.ActionBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists varietals grouped by wine type, with every group expanded. Tapping a varietal opens
 * VarietalDetail for that type and varietal.
 */
public class VarietalsList extends ExpandableListActivity {
	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		
		FlurryAgent.onEvent("VarietalsList.List");
		
		// Android requires window features to be requested before setContentView; calling this
		// afterwards throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.varietalslist_main);
		this.setupActionBar();

		AdView adView = (AdView)this.findViewById(R.id.adView);
		// The ad loads only when the config enables ads and the screen is in portrait. In every
		// other case the view is hidden, so it takes no space.
		if (SwirlHome.getConfig(getApplicationContext()).getBoolean("supportAds"))
		{
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				adView.setVisibility(View.VISIBLE);
		        adView.loadAd(new AdRequest());
			}
			else
			{
				adView.setVisibility(View.GONE);
			}
		}
		else
		{
			adView.setVisibility(View.GONE);
		}

		// Groups and children are built in the order VarietalsData returns them. onChildClick maps
		// positions back through the same calls, so both must keep returning a stable order.
		SimpleExpandableListAdapter expListAdapter =
			new SimpleExpandableListAdapter(
				this,
				createGroupList(), // Creating group List.
				R.layout.varietalslist_group, // Group item layout
				new String[] { "type" }, // the key of group item.
				new int[] { R.id.groupname }, // ID of each group item.- Data
												// under
												// the key goes into this TextView.
				createChildList(), // childData describes second-level entries.
				R.layout.varietalslist_child, // Layout for sub-level entries(second level).
				new String[] {"varietal" }, // Keys in childData maps to
												// display.
				new int[] { R.id.childname } // Data under the keys above go
												// into these TextViews.
			);

		setListAdapter(expListAdapter); // setting the adapter in the list.
		
		ExpandableListView list = this.getExpandableListView();
		// Every group is expanded on open, so all varietals show without tapping a type.
		for(int i = 0; i < expListAdapter.getGroupCount(); i++)
		{
			list.expandGroup(i);
		}
		
		this.getWindow().setBackgroundDrawable(BackgroundManager.getPlainBackground(this, this.getWindowManager()));
	}
	
	private void setupActionBar() {
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		
	    if (actionBar != null) {
			// Build the action bar menu.
			MenuInflater inflater = getMenuInflater();
			
			inflater.inflate(R.menu.varietallist, actionBar.asMenu());
			
		    actionBar.setDisplayShowTitleEnabled(true);
		    actionBar.setTitle(SwirlHome.APP_NAME);
		    actionBar.setSubtitle("Varietals");
		    actionBar.setDisplayShowHomeEnabled(true);
	    }
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.item_search:
	    	this.onSearchRequested();
			break;
	    }
	    // Search is also handed to the superclass, so the item is not reported as consumed here.
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * This method creates the Group list, one entry per wine type.
	 *
	 * @return List<Map<String,String>> -> List of the group names
	 */
	private List<Map<String, String>> createGroupList() {
		String[] types = VarietalsData.getTypes();
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for( int i=0 ; i < types.length; ++i ) {
			// Each group row is a one-entry map under "type", the key the adapter binds to
			// R.id.groupname.
			Map<String, String> m = new TreeMap<String, String>();
			m.put( "type", types[i]); // the key and its value.
			result.add( m );
		}
		return result;
	}

	/**
	 * This method creates the child list which has the varietal names for each
	 * type. We loop through all the groups and add the child entries from each
	 * group to the list.
	 *
	 * @return List<List<Map<String,String>>> -> List of child list items for each
	 *         group.
	 */
	private List<List<Map<String, String>>> createChildList() {
		String[] types = VarietalsData.getTypes();

		List<List<Map<String, String>>> result = new ArrayList<List<Map<String, String>>>();
		for( int i=0 ; i < types.length; ++i ) { // add data for each
			// group(type).

			// Each entry in this list represents one group.
			ArrayList<Map<String, String>> secList = new ArrayList<Map<String, String>>();
			String[] varietals = VarietalsData.getVarietals(types[i]); // child data for "ith"
														// group.

			for( int n=0 ; n < varietals.length; ++n ) {// Each item represents
				// one
				// child.
				Map<String, String> child = new TreeMap<String, String>();
				child.put( "varietal", varietals[n]);
				secList.add( child );
			}
			result.add( secList );
		}
		return result;
	}

	@Override
	public boolean onChildClick( ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Positions are turned back into names by calling VarietalsData again rather than reading
		// the adapter. This only works while the list still matches that data.
		String lType = VarietalsData.getTypes()[groupPosition];
		
		Intent i = new Intent(this, VarietalDetail.class);
		i.putExtra("type", lType);
		i.putExtra("varietal", VarietalsData.getVarietals(lType)[childPosition]);
		startActivity(i);
		
		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}
	
	@Override
	protected void onStart()
	{
	    super.onStart();
	    // The analytics session opens in onStart and closes in onStop, so the two calls stay
	    // paired across the activity's visible lifetime.
	    FlurryAgent.onStartSession(this, SwirlHome.getConfig(getApplicationContext()).getString("flurryid"));
	}
	@Override
	protected void onStop()
	{
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
}
