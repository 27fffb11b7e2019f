package com.evnora.swirl.lib.wine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnora.swirl.lib.R;
import com.evnora.swirl.lib.SwirlHome;
import com.evnora.swirl.lib.data.localdb.NoteDataSource;
import com.evnora.swirl.lib.data.localdb.TagDataSource;
import com.evnora.swirl.lib.data.localdb.WineDataSource;
import com.evnora.swirl.lib.model.Note;
import com.evnora.swirl.lib.tag.TagInfo;
import com.evnora.swirl.lib.tag.TagsActivity;
import com.evnora.swirl.lib.upgrade.Upgrade;
import com.evnora.swirl.lib.wine.search.WineListAdapter;
import com.evnora.swirl.lib.wine.detail.WineDetail;
import com.evnora.widget.actionbar.ActionBar;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Before
	public void sortAsHomeDoes() {
		WineListAdapter.comparator = new WineInfoComparator(0, 1);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void setText(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	private static CheckBox tagBox(Editor editor, String tag) {
		ListView list = (ListView) editor.findViewById(R.id.newwine_tagslist);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (tag.equals(((TextView) row.findViewById(R.id.property_name)).getText().toString()))
				return (CheckBox) row.findViewById(R.id.property_value);
		}
		return null;
	}

	private static String[] tagsOf(Context c, String key) {
		TagInfo[] tags = new TagDataSource(c).tagQuery("winekey", "=", key);
		String[] names = new String[tags.length];
		for (int i = 0; i < tags.length; i++) names[i] = tags[i].tagdisplay;
		return names;
	}

	private String addWine(String name) {
		WineInfo wine = new WineInfo();
		wine.setKey(WineInfo.generateKey());
		wine.name = name;
		wine.source = "local";
		new WineDataSource(mContext).wineCreate(wine);
		return wine.getKey();
	}

	@Test
	public void addWineFromMyWinesOpensItInDetail() {
		TagsActivity tags = Robolectric.buildActivity(TagsActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(tags);
		((ActionBar) tags.findViewById(R.id.actionbar)).asMenu().performIdentifierAction(R.id.item_addwine, 0);
		ShadowActivity.IntentForResult add = shadow.getNextStartedActivityForResult();
		Editor editor = Robolectric.buildActivity(Editor.class, add.intent).setup().get();

		editor.findViewById(R.id.newwine_buttonsave).performClick();
		assertEquals("Wine name is a required field", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());

		setText(editor, R.id.tagwines_winename, "Old Vine Zinfandel");
		editor.findViewById(R.id.newwine_buttonNV).performClick();
		((RatingBar) editor.findViewById(R.id.tagwines_mystars)).setRating(4f);
		tagBox(editor, "want it").performClick();
		editor.findViewById(R.id.newwine_buttonsave).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		String key = shadowOf(editor).getResultIntent().getStringExtra("code");
		assertEquals(90.0, new NoteDataSource(mContext).noteRead(key).rating, 0.001);
		assertArrayEquals(new String[] { "want it" }, tagsOf(mContext, key));

		shadow.receiveResult(add.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		Intent detail = shadow.getNextStartedActivity();
		assertEquals(WineDetail.class.getName(), detail.getComponent().getClassName());
		WineInfo saved = detail.getParcelableExtra("com.evnora.swirl.lib.winedetail");
		assertEquals("Old Vine Zinfandel", saved.name);
		assertEquals("NV", saved.vintage);
	}

	@Test
	public void editWineFillsInAndUpdatesNoteAndTags() {
		String key = addWine("Estate Merlot");
		Note note = new Note();
		note.wineKey = key;
		note.rating = 80;
		note.price = 18.5;
		note.body = "soft plums";
		new NoteDataSource(mContext).noteCreate(note);
		new TagDataSource(mContext).tagAssign(100, key);
		WineListAdapter wines = new WineDataSource(mContext).wineRead(new WineListAdapter(mContext), key);

		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("wine_ratingstyle", "points").commit();
		Intent edit = new Intent().setClassName(mContext, Editor.class.getName()).putExtra("wineid", key)
				.putExtra("wineinfo", wines.findWine(key)).putExtra("source", "local").putExtra("starttab", 1);
		Editor editor = Robolectric.buildActivity(Editor.class, edit).setup().get();
		assertEquals("Estate Merlot", text(editor, R.id.tagwines_winename));
		assertEquals("18.5", text(editor, R.id.tagwines_wineprice));
		assertEquals("soft plums", text(editor, R.id.tagwines_notes));
		SeekBar points = (SeekBar) editor.findViewById(R.id.tagwines_mypoints);
		assertEquals(30, points.getProgress());
		assertEquals(View.VISIBLE, points.getVisibility());
		assertTrue(tagBox(editor, "like it").isChecked());

		setText(editor, R.id.tagwines_notes, "soft plums, long finish");
		points.setProgress(37);
		tagBox(editor, "like it").performClick();
		tagBox(editor, "have it").performClick();
		editor.findViewById(R.id.newwine_buttonsave).performClick();
		assertEquals(key, shadowOf(editor).getResultIntent().getStringExtra("code"));
		assertEquals(1, new WineDataSource(mContext).wineCount());
		Note saved = new NoteDataSource(mContext).noteRead(key);
		assertEquals("soft plums, long finish", saved.body);
		assertEquals(87.0, saved.rating, 0.001);
		assertArrayEquals(new String[] { "have it" }, tagsOf(mContext, key));
	}

	@Test
	public void freeEditionLimitLeadsToUpgrade() throws Exception {
		Field config = SwirlHome.class.getDeclaredField("config");
		config.setAccessible(true);
		config.set(null, null);
		String key = null;
		for (int i = 0; i < 24; i++) key = addWine("Wine " + i);
		Intent add = new Intent().setClassName(mContext, Editor.class.getName()).putExtra("starttab", 0)
				.putExtra("source", "local");
		Robolectric.buildActivity(Editor.class, add).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		addWine("Wine 24");
		Robolectric.buildActivity(Editor.class, new Intent(add).putExtra("wineid", key)).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Editor editor = Robolectric.buildActivity(Editor.class, add).setup().get();
		AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You have exceeded the maximum number of wines allowed in this version.",
				shadowOf(limit).getMessage().toString());
		limit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent upgrade = shadowOf(editor).getNextStartedActivity();
		assertEquals(Upgrade.class.getName(), upgrade.getComponent().getClassName());
		assertTrue(upgrade.getBooleanExtra("showFullScreen", false));
		assertTrue(editor.isFinishing());
	}
}
