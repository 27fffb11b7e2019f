/*
 * Base activity for a home screen: it shows a grid of options, routes taps to searches, editors
 * and other screens, and handles long-press menus for tag rows and preference-backed rows.
 * Subclasses fill mOptions in setupSelectionOptions, and setupList binds that list to the grid.
 * Each row's "action" text decides what a tap does. Rows carrying a "tagid" get tag menus that
 * change the tag store, and rows carrying a "pref" toggle a boolean preference. Tag creation, tag
 * editing and wine adding go out through startActivityForResult, and onActivityResult matches the
 * request code to finish the work, then rebuilds the grid.
 */
package com.evnora.swirl.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.evnora.swirl.lib.data.DataHelper;
import com.evnora.swirl.lib.data.WineProvider;
import com.evnora.swirl.lib.data.localdb.LocalDataSource;
import com.evnora.swirl.lib.data.localdb.TagDataSource;
import com.evnora.swirl.lib.data.localdb.WineDataSource;
import com.evnora.swirl.lib.data.xml.XMLDataAdapter;
import com.evnora.swirl.lib.tag.TagEditorActivity;
import com.evnora.swirl.lib.tag.TagInfo;
import com.evnora.swirl.lib.upgrade.Upgrade;
import com.evnora.swirl.lib.varietals.VarietalsData;
import com.evnora.swirl.lib.wine.WineInfo;
import com.evnora.swirl.lib.wine.detail.WineDetail;
import com.evnora.swirl.lib.wine.search.ActiveWineList;
import com.evnora.swirl.lib.wine.search.WineListAdapter;
import com.evnora.util.ImageCountListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public abstract class NavigationActivity extends
		Activity implements OnItemClickListener,
			OnSharedPreferenceChangeListener {

	/**
	 * Request code used when doPreferences opens the preferences screen.
	 */
	protected static final int RESULT_PREFERENCES = 100;
	protected static final int RESULT_SEARCH = 101;
	protected static final int MENU_VIEWALL = 101;
	/**
	 * Context-menu item ids. MENU_TAGCREATE and MENU_EDITTAG are also used as request codes for
	 * the tag editor, so onActivityResult switches on them too.
	 */
	protected static final int MENU_TAGCREATE = 102;
	protected static final int MENU_TAGDELETE = 103;
	protected static final int MENU_EDITTAG = 104;
	protected static final int MENU_CLEARTAG = 105;
	protected static final int MENU_SENDTAG = 106;
	protected static final int MENU_PINHOME = 107;
	protected static final int MENU_UNPINHOME = 108;

	/**
	 * Request code for the wine editor started by doAddWine and handled in onActivityResult.
	 */
	protected static final int ACTION_ADDWINE = 100;

	protected static final int ID_ADDWINE = -1;
	protected static final int ID_SHOWUPGRADE = -2;

	/**
	 * Sent as the "m=" criterion in the red and white saved searches built in onItemClick.
	 */
	public static final String STOREID = "62";

	/**
	 * One map per grid cell, built by the subclass. "image", "action" and "size" feed the adapter,
	 * and "action" is the visible text that taps are dispatched on. Optional "tagid" or "pref"
	 * keys pick the context menu. Positions in the grid index straight into this list, so it must
	 * be rebuilt before the adapter is replaced.
	 */
	protected ArrayList<TreeMap<String, String>> mOptions = null;
	/**
	 * Passed unchanged to the about or upgrade screen as the "runcount" extra.
	 */
	protected int runcount = 0;
	
	/**
	 * Must fill mOptions; setupList calls it before building the adapter.
	 */
	protected abstract void setupSelectionOptions();
	
	/**
	 * Called again after every data change, so cell counts and pinned tags are re-read from the
	 * subclass each time.
	 */
	protected void setupList() {
		
		setupSelectionOptions();

		GridView lv = (GridView)findViewById(R.id.home_table);
		// The from-keys and to-view ids pair up by position: image to listitem_image, action to
		// listitem_text, size to listitem_size.
		ListAdapter adapter = new ImageCountListAdapter(
					this, 
					mOptions, 
					R.layout.home_menu, 
					new String[] { "image", "action", "size" }, 
					new int[] { R.id.listitem_image, R.id.listitem_text, R.id.listitem_size });		
		lv.setAdapter( adapter );
		lv.clearFocus();
		lv.setOnItemClickListener(this);
		// Makes long presses on the grid call onCreateContextMenu.
		registerForContextMenu(lv);		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// The upgrade row gets no items. A tag row gets items chosen by config flags and the tag's
		// current state. Any other row only gets the remove-from-homepage item when customHome is
		// on. For example, with all flags on and a tag that has numAssigned 0 and pinhome 0, the
		// menu is Edit Tag, Delete Tag and Add To Homepage, with no Send List or Clear Tag.
		super.onCreateContextMenu(menu, v, menuInfo);
		TreeMap<String, String> selection = mOptions.get(((AdapterContextMenuInfo) menuInfo).position);
		if( selection.get("action").equals( getString(R.string.title_upgrade) ) == false ) {
			if( selection.containsKey("tagid") ) {
				// The tag is read fresh from the store so numAssigned reflects current
				// assignments. If the read returns null, no items are added.
				TagDataSource tagProvider = new TagDataSource( getApplicationContext() );
				TagInfo tag = tagProvider.tagRead( Integer.valueOf(selection.get("tagid")) );
				if( tag != null ) {
					if( SwirlHome.getConfig( getApplicationContext() ).getBoolean("shareWine") &&
							tag.numAssigned > 0 )
						menu.add(Menu.NONE, MENU_SENDTAG, Menu.NONE, "Send List");
					if( SwirlHome.getConfig( getApplicationContext() ).getBoolean("customTags") ) {
						menu.add(Menu.NONE, MENU_EDITTAG, Menu.NONE, "Edit Tag");
						menu.add(Menu.NONE, MENU_TAGDELETE, Menu.NONE, "Delete Tag");
					}
					if( tag.numAssigned > 0 )
						menu.add(Menu.NONE, MENU_CLEARTAG, Menu.NONE, "Clear Tag");
					if( SwirlHome.getConfig( getApplicationContext() ).getBoolean("customHome") ) {
						// A pinhome of 0 means the tag is not on the homepage, so the menu offers
						// to add it.
						if( tag.pinhome == 0 )
							menu.add(Menu.NONE, MENU_PINHOME, Menu.NONE, "Add To Homepage");
						else
							menu.add(Menu.NONE, MENU_UNPINHOME, Menu.NONE, "Remove from Homepage");
					}
				}
			}
			else {
				if( SwirlHome.getConfig( getApplicationContext() ).getBoolean("customHome") )
					menu.add(Menu.NONE, MENU_UNPINHOME, Menu.NONE, "Remove from Homepage");
			}
		}
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Subclass layouts may use either the home_table or the home_list id, so both are tried.
		// The row map comes from the adapter at the menu's position.
		AbsListView lv = (AbsListView)findViewById(R.id.home_table);
		if( lv == null )
			lv = (AbsListView)findViewById(R.id.home_list);
		final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		final Map data = (Map)lv.getAdapter().getItem(info.position);
		
		if( data.containsKey("tagid") ) {
			// Tag ids are kept as strings in the row map and parsed back here.
			final int tagid = Integer.valueOf( (String)data.get("tagid"));
			final TagDataSource tagProvider = new TagDataSource( getApplicationContext() );
			final TagInfo selectedTag = tagProvider.tagRead( tagid );
			switch (item.getItemId()) {
				// Nothing changes unless the user confirms. The yes handler unassigns the tag from
				// every wine and rebuilds the grid.
				case MENU_CLEARTAG: {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(SwirlHome.APP_NAME);
					builder.setMessage("Are you sure you want to untag all the wines with this tag?");
					builder.setPositiveButton(R.string.dialog_option_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							tagProvider.tagUnassign( tagid );						
							setupList();
							Toast.makeText(NavigationActivity.this, "All wines have been removed from " + selectedTag.tagdisplay + " (but not deleted)", Toast.LENGTH_SHORT).show();
						}
					});
					builder.setNegativeButton(R.string.dialog_option_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					builder.create().show();
					break;
		    	}
		    	// The current name and the tag id, as a string in "key", go to the editor. The
		    	// edited values come back in onActivityResult under MENU_EDITTAG, which parses
		    	// "key" to find the tag again.
		    	case MENU_EDITTAG: {
					Intent myIntent = new Intent();
					myIntent.setClassName(getApplicationContext(), TagEditorActivity.class.getName());
					myIntent.putExtra("description", "Edit Tag");
					myIntent.putExtra("hint", "Tag Name");
					myIntent.putExtra("icon", selectedTag.tagImage);
					myIntent.putExtra("value", (String)data.get("action") );
					myIntent.putExtra("key", String.valueOf(tagid) );
					startActivityForResult(myIntent, MENU_EDITTAG);
		    		break;
		    	}
		    	// On confirmation the tag is deleted and the grid rebuilt. Declining only
		    	// dismisses the dialog.
		    	case MENU_TAGDELETE: {		    		
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(SwirlHome.APP_NAME);
					builder.setMessage("Are you sure you want to delete this tag?");
					builder.setPositiveButton(R.string.dialog_option_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							tagProvider.tagDelete( tagid );						
							setupList();
							Toast.makeText(NavigationActivity.this, "All wines have been removed from " + selectedTag.tagdisplay + " (but not deleted)", Toast.LENGTH_SHORT).show();
						}
					});
					builder.setNegativeButton(R.string.dialog_option_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					builder.create().show();
		    		break;
		    	}
		    	case MENU_SENDTAG: {
					// Exports the tagged wines and the tag to wines.xml, then shares that file
					// with a text message. If the export throws, the exception is swallowed and
					// the share intent is still sent with the same file URI.
					Intent lSendIntent = new Intent(android.content.Intent.ACTION_SEND);
			        StringBuffer txt = new StringBuffer();

					LocalDataSource src = new LocalDataSource( getApplicationContext() );

					XMLDataAdapter dest = new XMLDataAdapter( getApplicationContext() );
					dest.filename = "wines.xml";

					try {
						// Looks up the keys of the wines assigned to this tag, loads those wines
						// into lAdapter, and writes them with the single selected tag.
						String [] assignedKeys = tagProvider.readAssignedKeys(tagid);
						
						// sending multiple wines but in xml format
						WineProvider wineProvider = new WineDataSource(this);
						WineListAdapter lAdapter = new WineListAdapter(this);
						wineProvider.wineRead( lAdapter , assignedKeys );
						src.transferTo(dest, Arrays.asList( new TagInfo [] { selectedTag } ), Arrays.asList( lAdapter.getWines() ) );
					}
					catch(Exception e) {
						// cannot attach anything as intent
					}
					
					txt.append("Here are some wines that I tagged '" + selectedTag.tagdisplay + "'");
					lSendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Take a look at these wines using Swirl");
					lSendIntent.putExtra(android.content.Intent.EXTRA_TEXT, txt.toString());
					lSendIntent.setType("application/vnd.swirl");
					lSendIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + dest.mDataDir + File.separator + dest.filename));
					FlurryAgent.onEvent("Tag.send");
					Intent lChooserIntent = Intent.createChooser(lSendIntent, "Send Wine");
					startActivity(lChooserIntent);	
					
		    		break;					
		    	}
		    	case MENU_PINHOME: {
		   			// Pinning stores the tag's own id in pinhome, and unpinning stores 0, which is
		   			// the value onCreateContextMenu treats as not pinned.
		   			selectedTag.pinhome = selectedTag.tagid;
		   			tagProvider.tagUpdate( selectedTag );
	   				Toast.makeText(this, String.format("%s has been attached to the homepage", selectedTag.tagdisplay), Toast.LENGTH_SHORT).show();		    		
		    		break;
		    	}
		    	case MENU_UNPINHOME: {
	   				selectedTag.pinhome = 0;
	   				tagProvider.tagUpdate( selectedTag );
	   				Toast.makeText(this, String.format("%s has been removed from the homepage", selectedTag.tagdisplay), Toast.LENGTH_SHORT).show();		    		
		    		break;
		    	}
			}			
		}
		else {
			// Rows without a tag id but with a "pref" key hold a boolean preference that decides
			// whether the row appears on the homepage. The commit runs even when the item id
			// matches neither case, in which case nothing was changed.
			if( data.containsKey("pref") ) {
				String pref = (String)data.get("pref");
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		   		SharedPreferences.Editor editor = prefs.edit();
				
				switch (item.getItemId()) {
					case MENU_PINHOME: {
						editor.putBoolean(pref,  true);
						Toast.makeText(this, String.format("Selection has been attached to the homepage"), Toast.LENGTH_SHORT).show();		    		
			    		break;
			    	}
			    	case MENU_UNPINHOME: {
						editor.putBoolean(pref,  false);						
						Toast.makeText(this, String.format("Selection has been removed from the homepage"), Toast.LENGTH_SHORT).show();		    		
			    		break;
			    	}
				}
				editor.commit();
			}
		}
		// Rebuilds the grid so pin changes show at once. For the two dialog cases this runs before
		// the user answers, and the yes handlers rebuild again afterwards.
		setupList();
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		WineInfo lInfo = null;
		switch(requestCode) {
			case ACTION_ADDWINE: {
				if( resultCode == Activity.RESULT_OK ) {
					// The editor returns the new wine's key in "code". That wine is read into a
					// fresh ActiveWineList, and the detail screen opens at the index of the last
					// wine in the list, for example position 0 when the list holds one wine.
					String wineKey = data.getStringExtra("code");
					ActiveWineList wineList = ActiveWineList.createInstance(this);
					new WineDataSource(this).getWineProvider().wineRead( wineList , wineKey );
					lInfo = wineList.getWineInfo(0);
					Intent myIntent = new Intent(this, WineDetail.class);
					myIntent.putExtra("position", ActiveWineList.getInstance().getWines().length - 1);
					myIntent.putExtra( "com.evnora.swirl.lib.winedetail" , lInfo);
					startActivity(myIntent);
				}
				break;
			}
			case MENU_TAGCREATE: {
				if( resultCode == Activity.RESULT_OK ) {
					// The name and icon come back in the "value" and "icon" extras filled by the
					// tag editor started from doAddTag.
					String tagname = data.getStringExtra("value");
					String tagicon = data.getStringExtra("icon");
					
					TagDataSource tagProvider = new TagDataSource(this);
					tagProvider.tagCreate( new TagInfo(0, tagname, 0, 0, tagicon) );
					setupList();
				}
				break;
			}
			case MENU_EDITTAG: {
				if( resultCode == Activity.RESULT_OK ) {
					String tagname = data.getStringExtra("value");
					String tagid = data.getStringExtra("key");
					String tagicon = data.getStringExtra("icon");					
					TagDataSource tagProvider = new TagDataSource(this);
					// "key" echoes the String.valueOf(tagid) sent from the edit menu item, so
					// parsing it finds the same tag. Only the display name and image are replaced
					// before saving.
					TagInfo lTag = tagProvider.tagRead( Integer.valueOf(tagid) );
					lTag.tagdisplay = tagname;
					lTag.tagImage = tagicon;					
					tagProvider.tagUpdate( lTag );
					setupList();
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row's "action" text is compared against string resources in order. Text that matches
		// none of them is treated as a tag name. If no tag has that name, the tap does nothing.
		String key = mOptions.get(position).get("action");
		if( key.equals( getString(R.string.title_search)) )
			doSearch();
		else if( key.equals( getString(R.string.title_varietals)) )			
			doVarietals();
		else if( key.equals( getString(R.string.title_upgrade)) )			
			doAbout(false);
		else if( key.equals( getString(R.string.title_tags)) )
			doTags();
		else if( key.equals( getString(R.string.title_reds)) )
			doSearch( getApplicationContext().getString(R.string.title_reds), new String [] { "q=red wine", "m="+STOREID, "mp=8", "xp=16", "n=20", "a=1" } );
		else if( key.equals( getString(R.string.title_whites)) )
			doSearch( getApplicationContext().getString(R.string.title_whites), new String [] { "q=white wine", "m="+STOREID, "mp=8", "xp=16", "n=20" ,  "a=1" } );
		else if( key.equals( getString(R.string.title_stores)) )
			doStoresNearMe();
		else if( key.equals( getString(R.string.title_addwine)) )
			doAddWine();
		else if( key.equals( getString(R.string.title_addtag)) )
			doAddTag();
		else {
			Intent myIntent = new Intent();
			TagDataSource tagProvider = new TagDataSource( this );
			TagInfo tag = tagProvider.tagRead( key );			
			if( tag != null ) {
				myIntent.setClassName(getApplicationContext(), "com.evnora.swirl.lib.wine.search.SearchResults");
				myIntent.setAction("TAG_SEARCH");
				myIntent.putExtra("tagdisplay", tag.tagdisplay);
				myIntent.putExtra("tagid", tag.tagid);
				startActivity(myIntent);
			}			
		}
	}

	/**
	 * The "starttab" and "source" extras set up the wine editor. Its result is handled under
	 * ACTION_ADDWINE.
	 */
	protected void doAddWine() {
		Intent myIntent = new Intent();
		myIntent.setClassName(getApplicationContext(), "com.evnora.swirl.lib.wine.Editor");
		myIntent.putExtra("starttab", 0);
		myIntent.putExtra("source", "local");
		startActivityForResult(myIntent, ACTION_ADDWINE);		
	}

	/**
	 * Starts the tag editor with an empty key and no icon; the new tag's values return under
	 * MENU_TAGCREATE.
	 */
	protected void doAddTag() {
		Intent myIntent = new Intent();
		myIntent.setClassName(getApplicationContext(), "com.evnora.swirl.lib.tag.TagEditorActivity");
		myIntent.putExtra("description", "Enter the name of the tag you would like to create");
		myIntent.putExtra("hint", "Tag Name");
		myIntent.putExtra("key", "");
		startActivityForResult(myIntent, MENU_TAGCREATE);		
	}	
	
	protected void doSearch() {
		// Opens the activity's search interface through the framework's onSearchRequested.
		onSearchRequested();
	}	
	
	protected void doPreferences() {
		FlurryAgent.onEvent("preferences");
		Intent launchPreferencesIntent = new Intent().setClass(this,  Preferences.class);
        startActivityForResult(launchPreferencesIntent, RESULT_PREFERENCES);
	}
	
	protected void doSearch(String name, String [] criteria) {
		Intent myIntent = new Intent();
		myIntent.setClassName(getApplicationContext(), "com.evnora.swirl.lib.wine.search.SearchResults");
		myIntent.setAction("SAVED_SEARCH");
		myIntent.putExtra("query", name);
		myIntent.putExtra("criteria", criteria);
		startActivity(myIntent);
	}
	
	protected void doVarietals() {
		// Varietal data is initialised before the list screen starts.
		VarietalsData.init(this);
		Intent myIntent = new Intent();
		myIntent.setClassName(getApplicationContext(), "com.evnora.swirl.lib.varietals.VarietalsList");
		startActivity(myIntent);		
	}
	
	protected void doTags() {
		FlurryAgent.onEvent("Home.Tags");
		Intent myIntent = new Intent();
		myIntent.setClassName(getApplicationContext(), "com.evnora.swirl.lib.tag.TagsActivity");
		startActivity(myIntent);		
	}
	
	protected void doAbout(boolean fullScreen) {
		Intent myIntent = new Intent();
		// The "canUpgrade" config flag picks the upgrade screen over the announcement screen. Both
		// receive the same extras, and a tap from the grid passes fullScreen false.
		if( SwirlHome.getConfig( getApplicationContext() ).getBoolean("canUpgrade") ) {
			FlurryAgent.onEvent("Home.Upgrade");
			myIntent.setClassName(getApplicationContext(), Upgrade.class.getName());
		}
		else {
			FlurryAgent.onEvent("Home.About");
			myIntent.setClassName(getApplicationContext(), Announcement.class.getName());
		}
		myIntent.putExtra("showFullScreen", fullScreen);
		myIntent.putExtra("runcount", runcount);
		startActivity(myIntent);		
	}	
	
	protected void doFeedback() {

		Intent msg = new Intent("android.intent.action.SEND");
		String recipients[] = { "feedback@mail.example" };
		msg.putExtra( android.content.Intent.EXTRA_EMAIL, recipients );

		// If the package lookup fails, the subject carries "unknown" as the version instead of
		// failing the send.
		String lVersion = "unknown";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(SwirlHome.APP_PACKAGE, PackageManager.GET_META_DATA);
			lVersion = pInfo.versionName;
		}
		catch(Exception e) {}
		
		msg.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback about Swirl - " + lVersion );
		
		// The message/rfc822 type narrows the chooser to apps that handle email.
		msg.setType("message/rfc822");
		startActivity(Intent.createChooser(msg, "Select an email application"));		
	}	
	
	
	protected void doStoresNearMe() {
		// build loc query
		double lat = 0;
		double lon = 0;
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if( loc == null ) {
			try {
				loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} catch(Exception e) {
				// permission denied so don't try to use it
			}
		}
		if( loc != null ) {
			lat = loc.getLatitude();
			lon = loc.getLongitude();
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The store-locator query comes from preferences, or the default string resource, and is
		// passed through DataHelper.formatString. With lat 1.5 and lon -2.0 the URI is
		// "geo:1.5,-2.0?z=16&q=" followed by that query.
		String locator = prefs.getString("search_storelocator", getString(R.string.defaultsetting_storelocator));
		locator = DataHelper.formatString(locator);
		FlurryAgent.onEvent("Home.Location");
		Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:"+(lat)+","+(lon)+"?z="+16+"&q=" + locator));
		startActivity(myIntent);		
	}

}
