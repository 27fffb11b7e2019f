/*
 * Runs the app's home screen and sets up process-wide state that other screens read through static
 * fields: the config, the pictures directory, the handwriting typeface, the scaled background
 * bitmap and the local-images flag. Setup in onCreate follows a set order: window and config, then
 * action bar, storage folders, preferences, background and billboard, then the data and image
 * factories, the run count, the shared sort comparator and ads. The home entries are rebuilt as
 * option maps from preference toggles and pinned tags. Preference changes either rebuild the
 * background or the list. Each resume requests location updates again, refreshes the list and may
 * force the about screen once per version.
 */
package com.evnora.swirl.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.evnora.component.billboard.Billboard;
import com.evnora.swirl.lib.data.DataHelper;
import com.evnora.swirl.lib.data.localdb.LocalDataSource;
import com.evnora.swirl.lib.data.localdb.TagDataSource;
import com.evnora.swirl.lib.pairings.PairingsData;
import com.evnora.swirl.lib.tag.TagInfo;
import com.evnora.swirl.lib.varietals.VarietalsData;
import com.evnora.swirl.lib.wine.WineInfoComparator;
import com.evnora.swirl.lib.wine.WineInfoFactory;
import com.evnora.swirl.lib.wine.search.WineListAdapter;
import com.evnora.util.BackgroundManager;
import com.evnora.util.ImageFactory;
import com.evnora.widget.actionbar.ActionBar;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TreeMap;

// SwirlHome handles all the main menus
public class SwirlHome extends NavigationActivity implements AdapterView.OnItemClickListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

  private static final int MENU_ABOUT = 3;
  private static final int MENU_PREFERENCES = 4;
  private static final int MENU_FEEDBACK = 5;

  private static final String PREF_MYWINESORT = "mywine_sort";
  private static final String PREF_MYWINESORTDIRECTION = "mywine_sortdirection";

  private static Config config = null;

  public static String APP_NAME = "Swirl ";
  public static String PREF_NAME = "swirl";
  public static String APP_PACKAGE = "com.evnora.swirl";
  public static String SEARCH_AUTHORITY = "com.evnora.swirl.lib.SearchSuggestionProvider";
  public static String APPID_FLURRY;
  public static boolean showLocalImages = true;
  private static File imgDir = null;
  public static Typeface face = null;
  private static boolean mShowBackground = true;

  private static Bitmap mBackground = null;
  /**
   * Assigned in onCreate; requested in onResume and released in onPause with the same listener
   * instance.
   */
  LocationManager mLocationManager; // echo "locationupdate" |
                                    // telnet localhost 5554

  public static File getImageDir() {
    // The path is built once and cached in the static. If building it throws, the data directory
    // is tried instead. If that also throws, the cache stays null, so the next call tries again.
    if (imgDir == null) {
      try {
        imgDir = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "com.evnora.swirl" + File.separator + "pictures");
        imgDir.mkdirs();
      } catch (Exception exc) {
        imgDir = new File(android.os.Environment.getDataDirectory().getAbsolutePath() + File.separator
            + "com.evnora.swirl" + File.separator + "pictures");
        try {
          imgDir.mkdirs();
        } catch (Exception exc1) {
          imgDir = null;
        }
      }
    }
    return imgDir;

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // The platform requires window features to be requested before setContentView, so this line
    // must stay ahead of the layout call.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getConfig(getApplicationContext());
    setContentView(R.layout.new_home);
    setupActionBar("A Wine Guide");
    mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    // Fills the static imgDir that the two blocks below use as their parent directory.
    getImageDir();

    // prevent android from scanning these directories for media files
    try
    {
      File noMedia = new File(imgDir, ".noMedia");
      noMedia.createNewFile();
    }
    catch (Exception exc)
    {
    }
    
    try
    {
      File cacheDir = new File(imgDir, "LocalCache");
      // The cache folder is deleted and recreated on each creation of this screen. Failures are
      // ignored so that storage problems never stop the home screen from opening.
      cacheDir.delete();
      cacheDir.mkdirs();
    }
    catch (Exception exc)
    {
    }

    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    settings.registerOnSharedPreferenceChangeListener(this);

    // These statics are also updated by onSharedPreferenceChanged, so the values stay current
    // without recreating the activity.
    showLocalImages = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ui_localimages", true);
    mShowBackground = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ui_showbackground", true);

    if (null == face)
    {
      // Loaded only once per process because face is static and kept after the activity is
      // destroyed.
      face = Typeface.createFromAsset(getAssets(), "fonts/hanshand.ttf");
    }

    setupBackground(R.id.background, R.drawable.background_grey);

    try
    {
      // A missing billboard view or a failed cast is swallowed, so the rest of onCreate still
      // runs.
      Billboard billboard = (Billboard) findViewById(R.id.billboard);
      BillboardAdapter oAdapter = new BillboardAdapter(getApplicationContext());
      billboard.setAdapter(oAdapter);
    }
    catch (Exception exc)
    {
    }

    // A null base directory is passed to both ImageFactory and DataHelper.
    File basedir = null;
    // The static data sets and factories are initialised before the list is built and before the
    // local database is opened below.
    PairingsData.init(this);
    VarietalsData.init(this);
    ImageFactory.init(basedir,
        BitmapFactory.decodeResource(getResources(), R.drawable.wine_missing),
        BitmapFactory.decodeResource(getResources(), R.drawable.wine_loading), 100);
    DataHelper.init(basedir, 200);
    WineInfoFactory.init(this);

    WineInfoFactory.setPreferences(PreferenceManager
        .getDefaultSharedPreferences(getApplicationContext()));
    setupList();

    LocalDataSource ds = new LocalDataSource(this);
    // runcount holds the stored launch count after this launch is added. onResume compares it with
    // the forced-about threshold and then increments it.
    runcount = ds.incrementRunCount();

    ds.initCaches();

    // The sort settings live in the PREF_NAME file, not the default preferences. The defaults are
    // SORT_NONE and DIRECTION_ASC, and the comparator is static, so every WineListAdapter shares
    // it.
    SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    int sortby = prefs.getInt(PREF_MYWINESORT, WineInfoComparator.SORT_NONE);
    int sortdirection = prefs.getInt(PREF_MYWINESORTDIRECTION, WineInfoComparator.DIRECTION_ASC);
    WineListAdapter.comparator = new WineInfoComparator(sortby, sortdirection);

    // The ad is loaded only when the config enables ads and the screen is in portrait. In every
    // other case the view is removed from layout.
    AdView adView = (AdView) findViewById(R.id.adView);

    // Initiate a generic request to load it with an ad
    if (!getConfig(getApplicationContext()).getBoolean("supportAds")
        || getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
    {
      adView.setVisibility(View.GONE);
    }
    else
    {
      adView.setVisibility(View.VISIBLE);
      adView.loadAd(new AdRequest());
    }

    // Statistics are sent only on the first recorded run.
    if (runcount == 1)
    {
      FlurryAgent.onEvent("statistics", ds.getStatistics());
    }
  }

  protected void setupActionBar(String subTitle)
  {
    // If the layout has no action bar view, this method does nothing.
    ActionBar actionBar=(ActionBar)findViewById(R.id.actionbar);

    if (null!=actionBar)
    {
      MenuInflater inflater = getMenuInflater();
      // The tag-list menu supplies the search, add-wine and upgrade actions. The two config flags
      // below hide the add-wine and upgrade actions.
      inflater.inflate(R.menu.taglist, actionBar.asMenu());
      
      if (!getConfig(getApplicationContext()).getBoolean("supportLocalWines"))
      {
        ActionBar.Action mi = actionBar.findAction(R.id.item_addwine);
        mi.setVisible(false);
      }

      if (!getConfig(getApplicationContext()).getBoolean("canUpgrade"))
      {
        ActionBar.Action mi = actionBar.findAction(R.id.item_upgrade);
        mi.setVisible(false);
      }

      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setTitle(APP_NAME);
      actionBar.setSubtitle(subTitle);
      actionBar.setHomeLogo(R.drawable.icon36);
      actionBar.setDisplayUseLogoEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }

  }

  @Override
  protected void onDestroy()
  {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    // Undoes the registration done in onCreate, so later preference changes are no longer sent to
    // a destroyed activity.
    settings.unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }

  protected boolean setupBillboardOptions()
  {
    // Always returns false. The billboard here gets its adapter directly in onCreate.
    return false;
  }

  @Override
  protected void setupSelectionOptions()
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    TagDataSource tds = new TagDataSource(this);
    // All tags are read even though only the pinned ones are added below.
    TagInfo tags[] = tds.tagReadAll();

    // Entries are built in a fixed order: up to five built-in entries, then pinned tags in the
    // order tagReadAll returns them, then the upgrade entry. Each entry is a map whose "action"
    // key holds the label and whose "image" key holds an image reference.
    mOptions=new ArrayList<TreeMap<String,String>>();
    
    if (prefs.getBoolean("uishow_mywines", true))
    {
      // Built-in entries also store their preference key under "pref". The same "uishow_" key that
      // decides whether the entry appears can be found from the entry itself.
      mOptions.add(new TreeMap<String, String>()
      {
        {
          put("action", getString(R.string.title_tags));
          put("image", "tags" + File.separator + "15.png");
          put("pref", "uishow_mywines");
        }
      });
    }

    if (prefs.getBoolean("uishow_valuereds", true))
    {
      mOptions.add(new TreeMap<String, String>()
      {
        {
          put("action", getString(R.string.title_reds));
          put("image", "tags" + File.separator + "142.png");
          put("pref", "uishow_valuereds");
        }
      });
    }

    if (prefs.getBoolean("uishow_valuewhites", true))
    {
      mOptions.add(new TreeMap<String, String>()
      {
        {
          put("action", getString(R.string.title_whites));
          put("image", "tags" + File.separator + "87.png");
          put("pref", "uishow_valuewhites");
        }
      });
    }

    if (prefs.getBoolean("uishow_varietals", true))
    {
      mOptions.add(new TreeMap<String, String>()
      {
        {
          put("action", getString(R.string.title_varietals));
          put("image", "tags" + File.separator + "136.png");
          put("pref", "uishow_varietals");
        }
      });
    }

    if (prefs.getBoolean("uishow_stores", true))
    {
      mOptions.add(new TreeMap<String, String>()
      {
        {
          put("action", getString(R.string.title_stores));
          put("image", "tags" + File.separator + "73.png");
          put("pref", "uishow_stores");
        }
      });
    }

    for (final TagInfo tag : tags)
    {
      // Only tags with a positive pinhome are shown. Their maps carry "size" and "tagid" instead
      // of "pref".
      if (tag.pinhome > 0)
      {
        mOptions.add(new TreeMap<String, String>()
        {
          {
            put("action", tag.tagdisplay);
            put("image", "tags" + File.separator + tag.tagImage + ".png");
            put("size", String.valueOf(tag.numAssigned));
            put("tagid", String.valueOf(tag.tagid));
          }
        });
      }
    }

    if (getConfig(getApplicationContext()).getBoolean("canUpgrade"))
    {
      mOptions.add(new TreeMap<String, String>()
      {
        {
          put("action", getString(R.string.title_upgrade));
          // This entry's "image" holds a drawable resource id written as a string, not an asset
          // path like the other entries.
          put("image", String.valueOf(R.drawable.ic_menu_upgrade));
        }
      });

    }

  }  
  
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle item selection
    switch (item.getItemId())
    {
    case R.id.item_search:
      doSearch();
      break;
    case R.id.item_addwine:
      doAddWine();
      break;
    case R.id.item_upgrade:
      // The upgrade action opens the same non-forced about screen as the About menu item.
      doAbout(false);
      break;
    case MENU_ABOUT:
      doAbout(false);
      break;
    case MENU_PREFERENCES:
      doPreferences();
      break;
    case MENU_FEEDBACK:
      doFeedback();
      break;
    }

    // Every selection, handled or not, still returns the base class result.
    return super.onOptionsItemSelected(item);

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The ids 3, 4 and 5 added here are the MENU_ constants handled in onOptionsItemSelected.
    menu.add(0, MENU_ABOUT, 0, getString(R.string.menu_about)).setIcon(
        android.R.drawable.ic_menu_info_details);
    menu.add(0, MENU_PREFERENCES, 0, getString(R.string.menu_settings)).setIcon(
        android.R.drawable.ic_menu_preferences);

    menu.add(0, MENU_FEEDBACK, 0, getString(R.string.menu_feedback)).setIcon(
        android.R.drawable.ic_menu_send);
    return super.onCreateOptionsMenu(menu);

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
    // Returning from the settings reloads the preferences into WineInfoFactory.
    case RESULT_PREFERENCES:
      WineInfoFactory.setPreferences(PreferenceManager
          .getDefaultSharedPreferences(getApplicationContext()));
      break;
    case RESULT_SEARCH:
    {
      // a cancelled search returns no data
      if (data != null && data.getExtras() != null)
      {
        String name = data.getExtras().getString("name");
        String[] criteria = data.getExtras().getStringArray("criteria");
        // The name and criteria returned by the search screen are passed on to the two-argument
        // doSearch.
        doSearch(name, criteria);
      }
      break;
    }
    }
    // The base class receives every result, including the two request codes handled above.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    if (mLocationManager != null)
    {
      // Stops updates while the screen is hidden. onResume requests them again.
      mLocationManager.removeUpdates(onLocationChange);
    }
  }

  /**
   * All four callbacks are empty, so location updates change no state here.
   */
  LocationListener onLocationChange = new LocationListener()
  {
    public void onLocationChanged(Location loc)
    {
    }

    public void onProviderDisabled(String provider)
    {
    }

    public void onProviderEnabled(String provider)
    {
    }

    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }
  };

  @Override
  protected void onResume()
  {
    super.onResume();
    try{
      // The network provider is asked for updates no more than every 60000 ms and 10000 m. If that
      // call throws, GPS is tried with the same limits. If GPS also throws, nothing else happens.
      mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10000,
          onLocationChange);
    }
    catch(Exception exc)
    {
      try
      {
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10000,
          onLocationChange);
      }
      catch (Exception exc1)
      {
      }
    }
    // The list is rebuilt on every resume, so changes made on other screens show up when the user
    // returns.
    setupList();

    String currentVersion = "unknown";
    try
    {
      PackageInfo pInfo = getPackageManager().getPackageInfo(APP_PACKAGE, PackageManager.GET_META_DATA);
      // If the package lookup fails, the version stays "unknown". That value is compared like any
      // other version name.
      currentVersion = pInfo.versionName;
    }
    catch (Exception exc)
    {
    }

    SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    String alreadySeenUpgradeRequestVersion = settings.getString("UPGRADE_REQUESTED_VERSION", "never");

    // The about screen is forced only when the count equals Config.forceAboutCount exactly and the
    // stored version differs from the current one. Because runcount also grows on every resume, a
    // launch counted one below the threshold matches on its second resume.
    if (runcount == Config.forceAboutCount && !currentVersion.equals(alreadySeenUpgradeRequestVersion))
      doAbout(true);
    runcount++;
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // The analytics session starts here and ends in onStop, so each visible period is one session.
    FlurryAgent.onStartSession(this, getConfig(getApplicationContext()).getString("flurryid"));
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }

  private void setupBackground(int backgroundContainer, int backgroundImage)
  {
    if (mShowBackground)
    {
      // The scaled bitmap is static. It is decoded and scaled once, then reused by later
      // activities until a preference change clears it.
      if (null == mBackground)
      {
        Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(), backgroundImage);


        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();
        int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
        int displayHeight = getWindowManager().getDefaultDisplay().getHeight();

        // The scale fits the image to the display's longer side. Portrait 480x800 with a 320x480
        // image gives 800/480 = 1.67; an image 1200 high on an 800-high display gives 0.67.
        float scale = 0;
        if (displayWidth > displayHeight)
          scale = ((float) displayWidth) / width;
        else
          scale = ((float) displayHeight) / height;

        // Setup matrix for scaling
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // Filtering is turned on for the scaled copy, which smooths the image when the scale is
        // not 1.
        mBackground = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
      }

      BitmapDrawable bmd = new BitmapDrawable(mBackground);

      ImageView imageView = (ImageView) findViewById(backgroundContainer);
      imageView.setVisibility(View.VISIBLE);

      // try to get numeric value from preferences (converted from user preferred string)
      int backgroundcolor = 0x888B0000;
      try
      {
        // The preference string is parsed as base-16 into a Long and then cut to an int, so
        // eight-digit ARGB values with the top bit set still parse. For example, "FF000000" gives
        // 4278190080, which becomes -16777216, opaque black.
        backgroundcolor = java.lang.Long.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("ui_backgroundcolor", getResources().getText(R.string.background_colorred).toString()), 16).intValue();
      }
      catch (Exception exc)
      {
      }

      // SRC_ATOP tints only the image's own pixels and leaves transparent areas untouched.
      imageView.setColorFilter(backgroundcolor, PorterDuff.Mode.SRC_ATOP);
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      imageView.setImageDrawable(bmd);
    }
    else
    {
      // With the background turned off, the image view is removed from layout and the window gets
      // the plain background instead.
      ImageView imageView = (ImageView) findViewById(backgroundContainer);
      imageView.setVisibility(View.GONE);
      getWindow().setBackgroundDrawable(BackgroundManager.getPlainBackground(this, getWindowManager()));
    }
  }

  /**
   * Setup preference listener so that we can change other components based on
   * preferences that the user changes
   */
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    // if the background color was changed, refresh the background images
    if (key.equals("ui_backgroundcolor"))
    {
      // clear the cached background so that setup rebuilds it
      mBackground = null;
      // The plain background is also cleared, so it is rebuilt with the new color the next time it
      // is needed.
      setupBackground(R.id.background, R.drawable.background_grey);
      BackgroundManager.clearPlainBackground();
    }
    else if (key.equals("ui_localimages"))
      showLocalImages = sharedPreferences.getBoolean("ui_localimages", true);
    else if (key.equals("ui_showbackground"))
    {
      // The value is read again from the default preferences, not from the sharedPreferences
      // argument.
      mShowBackground = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ui_showbackground", true);
      if (false == mShowBackground)
      {
        // make sure that when turning this back on it will re-initialize
        // background image
        mBackground = null;
      }
      setupBackground(R.id.background, R.drawable.background_grey);
      BackgroundManager.clearPlainBackground();
    }
    else
      setupList();
  }

  public static Config getConfig(Context context)
  {
    // Created lazily from the first context passed in and kept for the whole process. Callers here
    // pass the application context.
    if (null == config)
    {
      config = new Config(context);
    }

    return config;
  }

  /**
   * Feeds the billboard a fixed number of generated tiles. Each tile is a white rounded card with
   * a tag image drawn in its centre.
   */
  public class BillboardAdapter extends BaseAdapter
  {
    private Context context;
    private int itemBackground;
    /**
     * Count of tiles. getView loads assets 1.png through maxid.png, so this must not be larger
     * than the number of those assets.
     */
    private int maxid = 5;
    private Paint mPaint = new Paint();

    public BillboardAdapter(Context ctx)
    {
      context = ctx;
      mPaint.setDither(true);
      mPaint.setAntiAlias(true);
      mPaint.setColor(Color.WHITE);
      mPaint.setStyle(Paint.Style.FILL);
      mPaint.setStrokeJoin(Paint.Join.ROUND);
      mPaint.setStrokeCap(Paint.Cap.ROUND);
      mPaint.setStrokeWidth(3);

      // The gallery item background is read from the theme. If the attribute is absent, 0 is used.
      TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
      itemBackground = a.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
      a.recycle();
    }

    //---returns the number of images---

    public int getCount()
    {
      return maxid;
    }

    //---returns the ID of an item---

    public Object getItem(int position)
    {
      return position;
    }

    public long getItemId(int position)
    {
      return position;
    }

    //---returns an ImageView view---

    public View getView(int position, View convertView, ViewGroup parent)
    {
      // A new view and a new bitmap are made on every call, because convertView is never reused.
      ImageView imageView = new ImageView(context);
      try
      {
        // The card is drawn at 180x90 into a bitmap without alpha, with 7-pixel corner radii,
        // using the shared white paint.
        Bitmap btxtBackground = Bitmap.createBitmap(180, 90, Bitmap.Config.RGB_565);
        Canvas btxtCanvas = new Canvas(btxtBackground);
        btxtCanvas.drawRoundRect(new RectF(0, 0, btxtCanvas.getWidth(),
            btxtCanvas.getHeight()), 7, 7, mPaint);

        InputStream featureStream = context.getResources().getAssets()
            .open("images" + File.separator + "tags" + File.separator + (position + 1) + ".png");
        Bitmap bmFeature = BitmapFactory.decodeStream(featureStream);
        featureStream.close();
        // The image is centered by halving the leftover space. A 64x64 image is placed at
        // (180-64)/2 = 58 and (90-64)/2 = 13.
        btxtCanvas.drawBitmap(bmFeature, (btxtBackground.getWidth() - bmFeature.getWidth()) / 2,
            (btxtBackground.getHeight() - bmFeature.getHeight()) / 2, mPaint);
        // The decoded image is freed right after being copied into the card. Only the card bitmap
        // stays on the view.
        bmFeature.recycle();
        imageView.setImageBitmap(btxtBackground);

        imageView.setBackgroundResource(itemBackground);

        // The 180x90 card is shown inside a 150x150 gallery cell.
        imageView.setLayoutParams(new Gallery.LayoutParams(150, 150));
      }
      catch (Exception e)
      {
        e.printStackTrace();
        // Any failure, such as a missing asset, prints the trace and returns null for this
        // position.
        imageView = null;
      }
      return imageView;
    }
  }

}
