/*
 * Drives the wine editor activity under Robolectric against the real local data sources, checking
 * what each save writes to wines, notes and tags and what result it hands back. Each test creates
 * its rows through WineDataSource, NoteDataSource and TagDataSource, starts Editor with the intent
 * extras a caller would pass, works its widgets, then reads back the stored note, the tags and the
 * result intent. The saved key comes back in the result extra "code", which later steps use to
 * look the wine up again.
 */
package com.evnora.swirl.lib.wine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.*;

import com.evnora.swirl.lib.R;
import com.evnora.swirl.lib.SwirlHome;
import com.evnora.swirl.lib.data.localdb.*;
import com.evnora.swirl.lib.model.Note;
import com.evnora.swirl.lib.tag.*;
import com.evnora.swirl.lib.upgrade.Upgrade;
import com.evnora.swirl.lib.wine.detail.WineDetail;
import com.evnora.swirl.lib.wine.search.WineListAdapter;
import com.evnora.widget.actionbar.ActionBar;

import java.lang.reflect.Field;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	private final Context c = RuntimeEnvironment.getApplication();

	@Before
	public void sortAsHomeDoes() {
		// The comparator is a static field of WineListAdapter, so it is set before every test to
		// keep list order the same whichever test ran first.
		WineListAdapter.comparator = new WineInfoComparator(0, 1);
	}

	private static TextView field(Activity a, int id) {
		return (TextView) a.findViewById(id);
	}

	/**
	 * Asks the tag list's adapter for the row view at that position, passing no view to reuse, and
	 * returns its check box; clicking it toggles that tag for the wine being edited.
	 */
	private static CheckBox tagBox(Editor editor, int row) {
		ListView list = (ListView) editor.findViewById(R.id.newwine_tagslist);
		return (CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.property_value);
	}

	/**
	 * Fails unless exactly one tag is stored for the wine key, so a save that kept an old tag
	 * alongside the new one is caught; returns that tag's id.
	 */
	private int onlyTag(String key) {
		TagInfo[] tags = new TagDataSource(c).tagQuery("winekey", "=", key);
		assertEquals(1, tags.length);
		return tags[0].tagid;
	}

	/**
	 * Stores a bare wine with a fresh key and a fixed barcode, with no note or tags, and returns
	 * the key.
	 */
	private String addWine(String name) {
		WineInfo wine = new WineInfo();
		wine.setKey(WineInfo.generateKey());
		wine.name = name;
		wine.barcode = "0871234500017";
		new WineDataSource(c).wineCreate(wine);
		return wine.getKey();
	}

	@Test
	public void addWineFromMyWinesOpensItInDetail() {
		// Starts the add flow as a user would: the add-wine action in the tags screen's action bar
		// launches Editor for a result, and that recorded intent is what starts the editor here.
		TagsActivity tags = Robolectric.buildActivity(TagsActivity.class).setup().get();
		((ActionBar) tags.findViewById(R.id.actionbar)).asMenu().performIdentifierAction(R.id.item_addwine, 0);
		ShadowActivity.IntentForResult add = shadowOf(tags).getNextStartedActivityForResult();
		Editor editor = Robolectric.buildActivity(Editor.class, add.intent).setup().get();

		// Saving with an empty name only warns; the editor stays open so nothing typed is lost.
		editor.findViewById(R.id.newwine_buttonsave).performClick();
		assertEquals("Wine name is a required field", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());

		field(editor, R.id.tagwines_winename).setText("Old Vine Zinfandel");
		editor.findViewById(R.id.newwine_buttonNV).performClick();
		((RatingBar) editor.findViewById(R.id.tagwines_mystars)).setRating(4f);
		// Four stars are stored as a rating of 90.0, and ticking the row at position 2 assigns tag
		// id 102, as the asserts below check.
		tagBox(editor, 2).performClick();
		editor.findViewById(R.id.newwine_buttonsave).performClick();
		String key = shadowOf(editor).getResultIntent().getStringExtra("code");
		assertEquals(90.0, new NoteDataSource(c).noteRead(key).rating, 0.001);
		assertEquals(102, onlyTag(key));

		// Handing the editor's result back to the tags screen makes it open the new wine in
		// WineDetail; the non-vintage button left the vintage as NV.
		shadowOf(tags).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		Intent detail = shadowOf(tags).getNextStartedActivity();
		assertEquals(WineDetail.class.getName(), detail.getComponent().getClassName());
		WineInfo saved = detail.getParcelableExtra("com.evnora.swirl.lib.winedetail");
		assertEquals("Old Vine Zinfandel NV", saved.name + " " + saved.vintage);
	}

	@Test
	public void editWineFillsInAndUpdatesNoteAndTags() {
		// Sets up a stored wine with a note rated 80 and tag 100, then switches ratings to points
		// so the editor shows a seek bar instead of stars.
		String key = addWine("Estate Merlot");
		Note note = new Note();
		note.wineKey = key;
		note.rating = 80;
		note.body = "soft plums";
		new NoteDataSource(c).noteCreate(note);
		new TagDataSource(c).tagAssign(100, key);
		WineListAdapter wines = new WineDataSource(c).wineRead(new WineListAdapter(c), key);
		PreferenceManager.getDefaultSharedPreferences(c).edit().putString("wine_ratingstyle", "points").commit();

		// The edit intent carries the key, the parcelled wine, its source and a start tab, as a
		// caller opening an existing wine would.
		Intent edit = new Intent().setClassName(c, Editor.class.getName()).putExtra("wineid", key)
				.putExtra("wineinfo", wines.findWine(key)).putExtra("source", "local").putExtra("starttab", 1);
		Editor editor = Robolectric.buildActivity(Editor.class, edit).setup().get();
		assertEquals("Estate Merlot", field(editor, R.id.tagwines_winename).getText().toString());
		assertEquals("0871234500017", field(editor, R.id.tagwines_barcode).getText().toString());
		assertEquals("soft plums", field(editor, R.id.tagwines_notes).getText().toString());
		SeekBar points = (SeekBar) editor.findViewById(R.id.tagwines_mypoints);
		// The seek bar is offset from the stored rating: a rating of 80 shows as progress 30, and
		// below, progress 37 saves as 87.0.
		assertEquals(30, points.getProgress());
		assertTrue(tagBox(editor, 0).isChecked());

		field(editor, R.id.tagwines_notes).setText("long finish");
		points.setProgress(37);
		// Unticking row 0 and ticking row 3 replaces tag 100 with 103, so onlyTag finds a single
		// tag.
		tagBox(editor, 0).performClick();
		tagBox(editor, 3).performClick();
		editor.findViewById(R.id.newwine_buttonsave).performClick();
		assertEquals(key, shadowOf(editor).getResultIntent().getStringExtra("code"));
		// Saving an existing wine keeps its key and updates in place, so the count stays at one
		// and the barcode is unchanged.
		assertEquals(1, new WineDataSource(c).wineCount());
		assertEquals("0871234500017", new WineDataSource(c).wineRead(new WineListAdapter(c), key).findWine(key).barcode);
		Note saved = new NoteDataSource(c).noteRead(key);
		assertEquals("long finish 87.0", saved.body + " " + saved.rating);
		assertEquals(103, onlyTag(key));

		// A second edit with empty notes and progress 0 removes the note entirely rather than
		// storing an empty one.
		editor = Robolectric.buildActivity(Editor.class, edit).setup().get();
		field(editor, R.id.tagwines_notes).setText("");
		((SeekBar) editor.findViewById(R.id.tagwines_mypoints)).setProgress(0);
		editor.findViewById(R.id.newwine_buttonsave).performClick();
		assertFalse(new NoteDataSource(c).noteExists(key));
	}

	@Test
	public void editorWithNoExtrasAddsLocalWineWithoutEmptyNote() {
		// An editor started with no extras still lets a name be typed and saves the wine with
		// source local and no note.
		Editor editor = Robolectric.buildActivity(Editor.class, new Intent(c, Editor.class)).setup().get();
		assertTrue(field(editor, R.id.tagwines_winename).isEnabled());
		field(editor, R.id.tagwines_winename).setText("House Red");
		editor.findViewById(R.id.newwine_buttonsave).performClick();
		String key = shadowOf(editor).getResultIntent().getStringExtra("code");
		assertEquals("local", new WineDataSource(c).wineRead(new WineListAdapter(c), key).findWine(key).source);
		assertFalse(new NoteDataSource(c).noteExists(key));
	}

	@Test
	public void freeEditionLimitLeadsToUpgrade() throws Exception {
		// Clears SwirlHome's private static config through reflection so no value set by an
		// earlier test carries into this one.
		Field config = SwirlHome.class.getDeclaredField("config");
		config.setAccessible(true);
		config.set(null, null);
		String key = null;
		// With 24 stored wines, opening the editor to add shows no dialog.
		for (int i = 0; i < 24; i++) key = addWine("Wine " + i);
		Intent add = new Intent().setClassName(c, Editor.class.getName()).putExtra("source", "local");
		Robolectric.buildActivity(Editor.class, add).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		addWine("Wine 24");
		// At 25 wines, opening an existing wine by its wineid still shows no dialog.
		Robolectric.buildActivity(Editor.class, new Intent(add).putExtra("wineid", key)).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Opening the editor to add at 25 wines shows the limit dialog; its positive button, once
		// the main looper runs the posted work, starts Upgrade and finishes the editor.
		Editor editor = Robolectric.buildActivity(Editor.class, add).setup().get();
		AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
		limit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent upgrade = shadowOf(editor).getNextStartedActivity();
		assertEquals(Upgrade.class.getName(), upgrade.getComponent().getClassName());
		assertTrue(editor.isFinishing());
	}
}
