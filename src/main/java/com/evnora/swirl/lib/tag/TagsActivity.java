/*
 * Home screen that lists every stored tag with its image and assigned count. onCreate builds the
 * layout, action bar, optional ad and background. onStart rebuilds the list each time the screen
 * becomes visible, reading all tags from TagDataSource into maps with keys action, image, size and
 * tagid. Option selections run the action-bar ids through an if-chain and then fall back to a
 * switch over the added menu constants. The activity registers itself as the list's item click
 * listener.
 */
package com.evnora.swirl.lib.tag;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.evnora.swirl.lib.NavigationActivity;
import com.evnora.swirl.lib.R;
import com.evnora.swirl.lib.SwirlHome;
import com.evnora.swirl.lib.data.TagProvider;
import com.evnora.swirl.lib.data.localdb.TagDataSource;
import com.evnora.util.BackgroundManager;
import com.evnora.util.ImageCountListAdapter;
import com.evnora.widget.actionbar.ActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class TagsActivity extends NavigationActivity implements AdapterView.OnItemClickListener {
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    /* 1st set the context view */
        setContentView(R.layout.tags_home);

        setupActionBar("My Wines");

        /* Now deal with advertisments! */
        AdView adView = (AdView) findViewById(R.id.adView);
        // Ads are requested only when the configuration supports them and the screen is in
        // portrait; otherwise the container is set to GONE so the list uses its space.
        if (SwirlHome.getConfig(getApplicationContext()).getBoolean("supportAds")
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        /* if ads are supported & we are in portrait mode, initiate an ad request */
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(new AdRequest());
        } else {
        /* else remove the ad container from the view altogether */
            adView.setVisibility(View.GONE);
        }

        getWindow().setBackgroundDrawable(BackgroundManager.getPlainBackground(this, getWindowManager()));
    }

    /**
     * Skips everything when the layout has no action bar view. Otherwise it inflates the taglist
     * menu into the bar and hides the add-wine and upgrade actions that the configuration does not
     * enable.
     */
    protected void setupActionBar(String pSubTitle) {
        ActionBar lActionBar = (ActionBar) findViewById(R.id.actionbar);
        if (lActionBar != null) {
            getMenuInflater().inflate(R.menu.taglist, lActionBar.asMenu());
            // Hide the actions the configuration doesn't support
            if (!SwirlHome.getConfig(getApplicationContext()).getBoolean("supportLocalWines")) {
                // The taglist menu must contain item_addwine and item_upgrade, because the found
                // actions are used without a null check.
                ActionBar.Action lAddWineAction = lActionBar.findAction(R.id.item_addwine);
                lAddWineAction.setVisible(false);
            }
            if (!SwirlHome.getConfig(getApplicationContext()).getBoolean("canUpgrade")) {
                ActionBar.Action lUpgradeAction = lActionBar.findAction(R.id.item_upgrade);
                lUpgradeAction.setVisible(false);
            }
            lActionBar.setDisplayShowTitleEnabled(true);
            lActionBar.setTitle(SwirlHome.APP_NAME);
            lActionBar.setSubtitle(pSubTitle);
            lActionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
    /* Menu Item -- View all wines */
        if (SwirlHome.getConfig(getApplicationContext()).getBoolean("supportLocalWines")) {
            // MENU_VIEWALL and MENU_TAGCREATE are handled in the switch in onOptionsItemSelected.
            // They are tested only after the action-bar resource ids, so those ids take precedence.
            pMenu.add(Menu.NONE, MENU_VIEWALL, Menu.NONE, R.string.menu_view_all).setIcon(android.R.drawable.ic_menu_agenda);
        }

    /* Menu Item -- Add a Tag */
        if (SwirlHome.getConfig(getApplicationContext()).getBoolean("customTags")) {
            // Order 1 places "Create Tag" after the view-all item, which is added with order
            // Menu.NONE (0).
            pMenu.add(Menu.NONE, MENU_TAGCREATE, 1, "Create Tag").setIcon(android.R.drawable.ic_menu_add);
        }

        return super.onCreateOptionsMenu(pMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The upgrade action opens the about screen by calling doAbout with false.
        if (item.getItemId() == R.id.item_upgrade) {
            doAbout(false);
        } else if (item.getItemId() == R.id.item_addwine) {
            doAddWine();
        } else if (item.getItemId() == R.id.item_search) {
            doSearch();
        } else {
            // An id that matches none of the cases is ignored here and only passed on to super
            // below.
            switch (item.getItemId()) {
                case MENU_VIEWALL:
                /*
                 * Bring up search screen with all of the wines from the journal
                 */
                    Intent myIntent = new Intent();
                    // Starts the search screen by class name, with source "local", display name
                    // "Me" and action SOURCE_SEARCH, to list every locally stored wine.
                    myIntent.setClassName(getApplicationContext(), "com.evnora.swirl.lib.wine.search.SearchResults");
                    myIntent.putExtra("sourcedisplay", "Me");
                    myIntent.putExtra("source", "local");
                    myIntent.setAction("SOURCE_SEARCH");
                    startActivity(myIntent);
                    break;
                case MENU_TAGCREATE:
                /*
                 * Create a new tag
                 */
                    doAddTag();
                    break;
            }
        }
        // Super is called for every item, handled or not, and its result is what this method
        // returns.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Need to setup the list
        setupList();
    }

    @Override
    protected void setupList() {
        // Must fill mOptions first, because the adapter built next is given that list.
        setupSelectionOptions();
        ListView menu_list = (ListView) findViewById(R.id.home_list);
        // The from and to arrays pair by index: image to listitem_image, action to listitem_text
        // and size to listitem_size. The tagid entry in each map is not bound to any view.
        ListAdapter adapter = new ImageCountListAdapter(this, mOptions, R.layout.tags_listitem, new String[]{"image",
                "action","size"}, new int[]{R.id.listitem_image, R.id.listitem_text, R.id.listitem_size});
        menu_list.setAdapter(adapter);
        menu_list.clearFocus();
        // Listener for sources selection
        menu_list.setOnItemClickListener(this);
        registerForContextMenu(menu_list);
    }

    @Override
    protected void setupSelectionOptions() {
        // Replaces the list instead of appending to it, so repeated onStart calls do not duplicate
        // rows.
        mOptions = new ArrayList<TreeMap<String, String>>();
        TagProvider tagProvider = new TagDataSource(this);
        // Rows follow the order that tagReadAll returns, and the optional Upgrade row is always
        // appended last.
        final TagInfo[] alltags = tagProvider.tagReadAll();
        for (final TagInfo tag : alltags) {
            mOptions.add(new TreeMap<String, String>() {
                {
                    put("action", tag.tagdisplay);
                    // A tag with image "40" gives "tags/40.png" where the separator is '/'; a null
                    // tagImage gives "tags/null.png".
                    put("image", "tags" + File.separator + tag.tagImage + ".png");
                    // Count is stored as a string because every value in the row map is a string.
                    put("size", String.valueOf(tag.numAssigned));
                    put("tagid", String.valueOf(tag.tagid));
                }
            });
        }
        if (SwirlHome.getConfig(getApplicationContext()).getBoolean("canUpgrade")) {
            // Create an "Upgrade" option

            final TagInfo tag = new TagInfo();
            // The Upgrade row carries tagid ID_SHOWUPGRADE and has no "size" entry, so nothing is
            // bound to its count view.
            tag.tagid = ID_SHOWUPGRADE;
            tag.tagdisplay = "Upgrade";
            // Fixed image number for the Upgrade row, in the same form as a stored tag's.
            tag.tagImage = "30";
            mOptions.add(new TreeMap<String, String>() {
                {
                    put("action", tag.tagdisplay);
                    put("image", "tags" + File.separator + tag.tagImage + ".png");
                    put("tagid", String.valueOf(tag.tagid));
                }
            });
        }
    }

    /**
     * Preference changes trigger nothing here; the list is refreshed only by setupList in onStart.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
