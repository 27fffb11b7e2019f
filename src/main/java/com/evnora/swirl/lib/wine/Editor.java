/*
 * Creates a new wine or edits an existing one across three tabs (wine info, notes, tags), then
 * writes the wine, its note and its tag assignments to local storage. onCreate reads the "wineid"
 * extra; with no id, it first checks the local wine limit. With an id, it loads the wine from the
 * local store, or from the "wineinfo" parcelable when the store has no match, and fills the note,
 * rating and identity fields. The fields set in onCreate are shared state: setupTagsTab reads
 * wineInfo, and the save listener reads wineID, source and mTagAdapter, so setupTagsTab must run
 * before saving is possible. Saving returns the wine key to the caller as the "code" extra.
 */
package com.evnora.swirl.lib.wine;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.Toast;

import com.evnora.swirl.lib.R;
import com.evnora.swirl.lib.SwirlHome;
import com.evnora.swirl.lib.data.AutoCompleteCache;
import com.evnora.swirl.lib.data.NoteProvider;
import com.evnora.swirl.lib.data.TagProvider;
import com.evnora.swirl.lib.data.WineProvider;
import com.evnora.swirl.lib.data.localdb.LocalDataSource;
import com.evnora.swirl.lib.data.localdb.NoteDataSource;
import com.evnora.swirl.lib.data.localdb.TagDataSource;
import com.evnora.swirl.lib.data.localdb.WineDataSource;
import com.evnora.swirl.lib.model.Note;
import com.evnora.swirl.lib.tag.TagInfo;
import com.evnora.swirl.lib.wine.search.WineListAdapter;
import com.evnora.util.BackgroundManager;
import com.evnora.util.CheckboxListAdapter;

import java.util.ArrayList;
import java.util.TreeMap;

public class Editor extends TabActivity  {
	TabHost mTabHost;
	/**
	 * Key of the wine being edited; null means a new wine, for which save generates a fresh key.
	 */
	String wineID = null;
	WineInfo wineInfo = null;
	/**
	 * One row per tag, built by setupTagsTab: "property" is the display text, "extra" the tag id
	 * and "value" whether the tag is already assigned to this wine.
	 */
	ArrayList<TreeMap<String, Object>> listOfTags = new ArrayList<TreeMap<String, Object>>();
	/**
	 * Values copied from wineInfo in onCreate, used only to pre-fill the form fields.
	 */
	String name = null;
	String varietal = null;
	String price = null;
	String vintage = null;
	String tags = null;
	String rating = null;
	String notes = null;
	String winery = null;
	String region = null;
	String barcode = null;
	/**
	 * Origin of the wine; only "local" leaves the identity fields (name, varietal, vintage,
	 * winery, region, barcode, NV button) editable.
	 */
	String source = null;
	/**
	 * Either "points" or the default "stars", taken from the "wine_ratingstyle" preference; it
	 * decides which rating widget is shown.
	 */
	String mRatingStyle = null;
	/**
	 * Its checkedItems set is the tag selection that the save handler writes out.
	 */
	CheckboxListAdapter mTagAdapter = null;
	
	/**
	 * Compares the number of stored wines with the config value "maxLocalWines"; for example, with
	 * a max of 25 and 25 wines stored, the dialog appears. OK starts the Upgrade activity by class
	 * name in full-screen mode and closes the editor. The dialog does not block, so onCreate keeps
	 * building the form underneath it.
	 */
	private void checkCount()
	{
		WineDataSource wineRead = new WineDataSource(this.getApplicationContext());
		int count = wineRead.wineCount();
		int max = (SwirlHome.getConfig(this.getApplicationContext()).getInt("maxLocalWines"));
		if (count >= max)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SwirlHome.APP_NAME);
			builder.setMessage("You have exceeded the maximum number of wines allowed in this version.");
			builder.setPositiveButton(R.string.dialog_option_ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
					Intent myIntent = new Intent();
					myIntent.setClassName(Editor.this.getApplicationContext(), "com.evnora.swirl.lib.upgrade.Upgrade");
					myIntent.putExtra("showFullScreen", true);
					startActivity(myIntent);
					dialog.dismiss();
					Editor.this.finish();
					
			     }
			 });
	
			AlertDialog lDialog = builder.create();
			lDialog.show();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Extras are read before super.onCreate so the limit check can tell whether this is a new
		// wine.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			wineID = extras.getString("wineid");
		}
		
		// Only new wines are counted; editing an existing wine never triggers the limit.
		if (wineID == null)
		{
			this.checkCount();
		}

		mRatingStyle = PreferenceManager.getDefaultSharedPreferences(Editor.this).getString("wine_ratingstyle", "stars");

	  	super.onCreate(savedInstanceState);
	  	this.requestWindowFeature(Window.FEATURE_NO_TITLE);

	  	// The autocomplete adapters built further down read from AutoCompleteCache, so it must be
	  	// filled first.
	  	if (!AutoCompleteCache.isReady())
	  	{
	  		new LocalDataSource(Editor.this).initCaches();
	  	}
		setContentView(R.layout.wine_editor);
		this.getWindow().setBackgroundDrawable(BackgroundManager.getPlainBackground(this, this.getWindowManager()));

		mTabHost = getTabHost();

		// Tabs are added in this order, which fixes their indexes at 0, 1 and 2, the values
		// "starttab" selects.
		mTabHost.addTab(mTabHost.newTabSpec("newwine_basictab")
	    	.setIndicator("Wine Info")
	    	.setContent(R.id.newwine_basictab));

		mTabHost.addTab(mTabHost.newTabSpec("newwine_notestab")
	    	.setIndicator("Notes")
	    	.setContent(R.id.newwine_notestab));

		mTabHost.addTab(mTabHost.newTabSpec("newwine_tagstab")
	    	.setIndicator("Tags")
	    	.setContent(R.id.newwine_tagstab));

		// A wine opened with no extras at all is a new local wine.
		boolean localWine = (extras == null);
		// Default origin; it is replaced below whenever extras are present.
		this.source = "local";

		if (extras != null) {
			wineID = extras.getString("wineid");
			try
			{
				// Bundle.getInt returns 0 when "starttab" is absent, which selects the first tab.
				int starttab = extras.getInt("starttab");
				mTabHost.setCurrentTab(starttab);
			}
			catch(Exception e)
			{
				mTabHost.setCurrentTab(0);
			}
		  	if (wineID != null)
			{
		  		WineProvider wineSource = new WineDataSource(Editor.this);
				WineListAdapter lWines = new WineListAdapter(getApplicationContext());
				// The data source fills the adapter with the wine for this key, and findWine then
				// picks it out, or yields null when it is not stored locally.
				lWines = wineSource.wineRead(lWines, wineID);
				wineInfo = lWines.findWine(wineID);
				if (wineInfo == null)
				{
					// A wine that is not stored locally, such as one passed in from a search,
					// comes from the caller as a parcelable.
					wineInfo = extras.getParcelable("wineinfo");
					source = wineInfo.source;
				}
				this.varietal = wineInfo.varietal;
				this.name = wineInfo.name;
				this.vintage = wineInfo.vintage;
				this.tags = wineInfo.keywords;
				this.winery = wineInfo.winery;
				this.region = wineInfo.region;
				this.barcode = wineInfo.barcode;
				this.source = wineInfo.source;
				// Source precedence: the wine's own source, then the "source" extra, then
				// "snooth.com".
				if (this.source == null)
				{
					this.source = extras.getString("source");
				}
				if (this.source == null)
				{
					this.source = "snooth.com";
				}
			
		  		NoteProvider noteSource = new NoteDataSource(Editor.this);
				// With no saved note, the price, notes, location, quantity and rating fields stay
				// empty.
				Note lNote = noteSource.noteRead(wineID);
				if (lNote != null)
				{
					EditText priceField = (EditText) findViewById(R.id.tagwines_wineprice);
					priceField.setText(String.valueOf(lNote.price));
	
			        EditText notesField = (EditText) findViewById(R.id.tagwines_notes);
			        notesField.setText(lNote.body);
			        
			        EditText locationField = (EditText) findViewById(R.id.tagwines_location);
			        locationField.setText(lNote.location);
			        
			        EditText quantityField = (EditText) findViewById(R.id.tagwines_quantity);
			        quantityField.setText(String.valueOf(lNote.quantity));
					
					// Ratings below 50 are star ratings; convert them to points
					double ratingValue = 0;
					try
					{
					    ratingValue = lNote.rating;
					    if (ratingValue<50)
					    {
					    	// Example: a stored 3.5 becomes 50 + 35 = 85 points, while a stored 87
					    	// stays 87.
					    	ratingValue = 50+(ratingValue*10);
					    }
					}
					catch(Exception e){}
					SeekBar seekBar = (SeekBar) findViewById(R.id.tagwines_mypoints);
					// The seek bar covers points above 50, so 85 points sets progress 35.
					seekBar.setProgress((int)ratingValue-50);
					RatingBar rating = (RatingBar) findViewById(R.id.tagwines_mystars);
			        rating.setRating((float)NoteDataSource.getStarRating(ratingValue));
			        EditText value = (EditText) findViewById(R.id.tagwines_ratingvalue);
			        // The hidden or visible value field always holds the rating in points; the
			        // save handler parses it from here.
			        value.setText(String.valueOf(ratingValue));
				}
			}
			else
			{
				// Extras without a wine id are treated as a new local wine.
				this.source = "local";
			}
			
			// For an existing wine, identity fields become editable only if its source is "local".
			localWine = ("local".equals(this.source));
		}

		// Runs after wineInfo is loaded, because the tag adapter is given that wine when a key
		// exists.
		setupTagsTab(wineID);
		
		if (mRatingStyle.equals("points"))
		{
			final SeekBar rating = (SeekBar) findViewById(R.id.tagwines_mypoints);
			rating.setVisibility(View.VISIBLE);
			findViewById(R.id.tagwines_mystars).setVisibility(View.GONE);
			final EditText value = (EditText) findViewById(R.id.tagwines_ratingvalue);
			value.setVisibility(View.VISIBLE);
			// Points mode maps the slider to 50 plus progress; for example, progress 37 shows 87.
			rating.setOnSeekBarChangeListener(
				    	new SeekBar.OnSeekBarChangeListener() {
				    		public void onStopTrackingTouch(SeekBar seekBar) {
				    		}
					    	public void onStartTrackingTouch(SeekBar seekBar) {
							}
					    	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					    		int val = progress+50;
					    		value.setText(String.valueOf(val));
							}
			});
		}
		else
		{
			RatingBar rating = (RatingBar) findViewById(R.id.tagwines_mystars);
			rating.setVisibility(View.VISIBLE);
			findViewById(R.id.tagwines_mypoints).setVisibility(View.GONE);
			final EditText value = (EditText) findViewById(R.id.tagwines_ratingvalue);
			value.setVisibility(View.GONE);

			// Stars mode hides the value field but still keeps it updated in points; for example,
			// 4 stars gives 40 + 50 = 90, and 2.5 stars gives 75.
			rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener(){  
			    public void onRatingChanged(RatingBar ratingBar, final float rating,boolean fromUser) {
					int val = (int) (rating*10) + 50;
			    	value.setText(String.valueOf(val));
			    }  
		    });
		}
		
		AutoCompleteTextView varietalField = (AutoCompleteTextView) findViewById(R.id.tagwines_varietal);
		ArrayAdapter<String> varietalAdapter = new ArrayAdapter<String>(this,R.layout.editor_listitem,AutoCompleteCache.get("varietal"));
		// Suggestions start after 1 typed character for varietal and vintage, and after 2 for
		// name, winery and region.
		varietalField.setThreshold(1);
		// Remote wines keep their identity fields read-only; only the note, rating and tags can
		// change.
		varietalField.setEnabled(localWine);
		varietalField.setText(varietal);
		varietalField.setAdapter(varietalAdapter);
		
		AutoCompleteTextView nameField = (AutoCompleteTextView) findViewById(R.id.tagwines_winename);
		ArrayAdapter<String> nameAdapter = new ArrayAdapter<String>(this,R.layout.editor_listitem,AutoCompleteCache.get("name"));
		nameField.setThreshold(2);
		nameField.setEnabled(localWine);
		nameField.setText(name);
		nameField.setAdapter(nameAdapter);

		AutoCompleteTextView vintageField = (AutoCompleteTextView) findViewById(R.id.tagwines_winevintage);
		ArrayAdapter<String> vintageAdapter = new ArrayAdapter<String>(this,R.layout.editor_listitem,AutoCompleteCache.get("vintage"));
		vintageField.setThreshold(1);
		vintageField.setEnabled(localWine);
		vintageField.setText(vintage);
		vintageField.setAdapter(vintageAdapter);

		AutoCompleteTextView wineryField = (AutoCompleteTextView) findViewById(R.id.tagwines_winery);
		ArrayAdapter<String> wineryAdapter = new ArrayAdapter<String>(this,R.layout.editor_listitem,AutoCompleteCache.get("winery"));
		wineryField.setThreshold(2);
		wineryField.setEnabled(localWine);
		wineryField.setText(winery);
		wineryField.setAdapter(wineryAdapter);

		AutoCompleteTextView regionField = (AutoCompleteTextView) findViewById(R.id.tagwines_region);
		ArrayAdapter<String> regionAdapter = new ArrayAdapter<String>(this,R.layout.editor_listitem,AutoCompleteCache.get("region"));
		regionField.setThreshold(2);
		regionField.setEnabled(localWine);
		regionField.setText(region);
		regionField.setAdapter(regionAdapter);

		EditText barcodeField = (EditText) findViewById(R.id.tagwines_barcode);
		barcodeField.setEnabled(localWine);
		barcodeField.setText(barcode);

		Button btnNV = (Button) findViewById(R.id.newwine_buttonNV);
		btnNV.setEnabled(localWine);
		btnNV.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				EditText tv = (EditText) findViewById(R.id.tagwines_winevintage);
				tv.setText("NV");
			}
		});

		Button btnSave = (Button) findViewById(R.id.newwine_buttonsave);
		btnSave.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				WineInfo lInfo = new WineInfo();
				EditText nameField = (EditText) findViewById(R.id.tagwines_winename);
				// A blank or whitespace-only name shows a toast and leaves the editor open, with
				// nothing saved.
				if (nameField.getText().toString().trim().length()==0)
				{
					Toast.makeText(getApplicationContext(),"Wine name is a required field", Toast.LENGTH_LONG).show();
				}
				else
				{
					// The name is stored as typed; trimming is used only for the emptiness test.
					lInfo.name = nameField.getText().toString();
	
					EditText varietalField = (EditText) findViewById(R.id.tagwines_varietal);
					if (varietalField != null)
					{
						lInfo.varietal = varietalField.getText().toString();
					}
					EditText vintageField = (EditText) findViewById(R.id.tagwines_winevintage);
					if (vintageField != null)
					{
						lInfo.vintage = vintageField.getText().toString();
					}
					EditText wineryField = (EditText) findViewById(R.id.tagwines_winery);
					if (wineryField != null)
					{
						lInfo.winery = wineryField.getText().toString();
					}
					EditText regionField = (EditText) findViewById(R.id.tagwines_region);
					if (regionField != null)
					{
						lInfo.region = regionField.getText().toString();
					}
					EditText barcodeField = (EditText) findViewById(R.id.tagwines_barcode);
					if (barcodeField != null)
					{
						lInfo.barcode = barcodeField.getText().toString();
					}
	
					if (lInfo.note==null)
					{
						lInfo.note = new Note();
					}
					
					EditText notesField = (EditText) findViewById(R.id.tagwines_notes);
					if (notesField != null)
					{
						lInfo.note.body = notesField.getText().toString();
					}
					EditText locationField = (EditText) findViewById(R.id.tagwines_location);
					if (locationField != null)
					{
						lInfo.note.location = locationField.getText().toString();
					}
	
					try
					{
						EditText quantityField = (EditText) findViewById(R.id.tagwines_quantity);
						if (quantityField != null)
						{
							// Empty or non-numeric quantity text falls into the catch and is
							// stored as 0; rating and price below follow the same rule.
							lInfo.note.quantity = Integer.valueOf(quantityField.getText().toString()).intValue();
						}
					}
					catch(Exception e){lInfo.note.quantity=0;}

					try
					{
						EditText ratingField = (EditText) findViewById(R.id.tagwines_ratingvalue);
						// For example, "85" or "85.0" gives 85.0 points, and an untouched empty
						// field gives 0.
						lInfo.note.rating = Double.valueOf(ratingField.getText().toString()).doubleValue();
					}
					catch(Exception e){lInfo.note.rating=0;}

					try
					{
						EditText priceField = (EditText) findViewById(R.id.tagwines_wineprice);
						if (priceField != null)
						{
							lInfo.note.price = Double.valueOf(priceField.getText().toString()).doubleValue();
						}
					}
					catch(Exception e){lInfo.note.price=0;}
					
					// The original source is kept, so a remote wine keeps its origin when
					// re-saved.
					lInfo.source = source;
					// New wines get a generated key; edits reuse the incoming id, so the same
					// record is overwritten.
					if (wineID == null)
					{
						lInfo.setKey(WineInfo.generateKey());
					}
					else
					{
						lInfo.setKey(wineID);
					}

					String lKey = lInfo.getKey();
			  		WineProvider wineAdapter = new WineDataSource(Editor.this);
			  		// Create-or-update on the key; the note below follows the same pattern and is
			  		// linked through wineKey.
			  		if (wineAdapter.wineExists(lKey))
					{
			  			wineAdapter.wineUpdate(lInfo);
					}
					else
					{
				  		wineAdapter.wineCreate(lInfo);
					}
			  		
			  		NoteProvider noteAdapter = new NoteDataSource(Editor.this);
			  		lInfo.note.wineKey = lInfo.getKey();
			  		if (noteAdapter.noteExists(lKey))
					{
						noteAdapter.noteUpdate(lInfo.note);
					}
					else
					{
						noteAdapter.noteCreate(lInfo.note);
					}
			  		
					TagProvider tagProvider = new TagDataSource(Editor.this);
					// All tags are removed from this wine first, then the checked ones are
					// reassigned, so unchecked tags are dropped.
					tagProvider.tagUnassignKey(lInfo.getKey());
					for (Integer tagID : mTagAdapter.checkedItems) {
						tagProvider.tagAssign(tagID, lInfo.getKey());
					}

					Intent results = new Intent();
					// The caller receives the saved key, which is the generated key for a new
					// wine.
					results.putExtra("code", lInfo.getKey());
					setResult(RESULT_OK,results);
					finish();

				}
			}
		});

		Button btnCancel = (Button) findViewById(R.id.newwine_buttoncancel);
		btnCancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Cancelling writes nothing to storage.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

	}
	
	/**
	 * Builds one checkbox row per existing tag, checked when that tag's id is among those assigned
	 * to pKey. With a null key, the assigned list stays empty, so every row starts unchecked. Each
	 * tag is matched by a linear scan over the assigned tags.
	 */
	private void setupTagsTab(String pKey)
	{
		TagProvider tagProvider = new TagDataSource(Editor.this);
		TagInfo[] assignedTags = new TagInfo[]{};
		if (pKey != null)
		{
			assignedTags = tagProvider.tagQuery("winekey", "=", pKey);
		}
		TagInfo[] allTags = tagProvider.tagReadAll();
		for (int i = 0; i < allTags.length; i++) {
			Boolean assigned = false;
			TreeMap<String, Object> item = new TreeMap<String, Object>();
			item.put("property", allTags[i].tagdisplay);
			for (int j = 0; j < assignedTags.length; j++) {
				if (assignedTags[j].tagid==allTags[i].tagid)
				{
					assigned=true;
					break;
				}
			}
			item.put("extra", allTags[i].tagid);
			item.put("value", assigned);
			listOfTags.add(item);
		}
		
		mTagAdapter = new CheckboxListAdapter(this,pKey,listOfTags,R.layout.checkbox_text_listitem, new String[] { "property", "value" , "extra" }, new int[] { R.id.property_name,R.id.property_value,R.id.property_extra });
		// autoCommit is switched off here; the save handler writes tag assignments itself from
		// checkedItems.
		mTagAdapter.autoCommit = false;
		if (pKey != null)
		{
			// The adapter receives wineInfo only when editing an existing key.
			mTagAdapter.setWineInfo(wineInfo);
		}
		ListView lList = (ListView) findViewById(R.id.newwine_tagslist);
		 lList.setAdapter(mTagAdapter);
		
	}
	
}
