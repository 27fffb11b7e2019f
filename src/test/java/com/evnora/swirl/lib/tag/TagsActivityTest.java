package com.evnora.swirl.lib.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.evnora.swirl.lib.R;
import com.evnora.swirl.lib.wine.search.SearchResults;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TagsActivityTest {
	private static int row(ListView list, String action) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (action.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("action"))) return i;
		return -1;
	}

	@Test
	public void myWinesListsOpensAndCreatesTags() {
		TagsActivity tags = Robolectric.buildActivity(TagsActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(tags);
		ListView list = (ListView) tags.findViewById(R.id.home_list);
		assertEquals(6, list.getAdapter().getCount());
		int like = row(list, "like it");
		TextView size = (TextView) list.getAdapter().getView(like, null, list).findViewById(R.id.listitem_size);
		assertEquals("0", size.getText().toString());
		assertEquals(5, row(list, "Upgrade"));

		list.performItemClick(null, like, 0);
		Intent open = shadow.getNextStartedActivity();
		assertEquals("TAG_SEARCH", open.getAction());
		assertEquals(100, open.getIntExtra("tagid", 0));

		shadow.clickMenuItem(101);
		Intent all = shadow.getNextStartedActivity();
		assertEquals(SearchResults.class.getName(), all.getComponent().getClassName());
		assertEquals("local", all.getStringExtra("source"));

		shadow.clickMenuItem(102);
		ShadowActivity.IntentForResult create = shadow.getNextStartedActivityForResult();
		TagEditorActivity editor = Robolectric.buildActivity(TagEditorActivity.class, create.intent).setup().get();
		((EditText) editor.findViewById(R.id.tagname)).setText("cellar");
		((Gallery) editor.findViewById(R.id.iconselector)).setSelection(13);
		editor.findViewById(R.id.button_ok).performClick();
		shadow.receiveResult(create.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		int cellar = row(list, "cellar");
		assertTrue(cellar >= 0);
		assertEquals("tags/14.png", ((Map<?, ?>) list.getAdapter().getItem(cellar)).get("image"));
	}

	@Test
	public void tagEditorFillsInAndRefusesAnEmptyName() {
		Intent edit = new Intent().setClassName("com.evnora.swirl", TagEditorActivity.class.getName())
				.putExtra("description", "Edit Tag").putExtra("hint", "Tag Name").putExtra("icon", "29")
				.putExtra("value", "like it").putExtra("key", "100");
		TagEditorActivity editor = Robolectric.buildActivity(TagEditorActivity.class, edit).setup().get();
		EditText name = (EditText) editor.findViewById(R.id.tagname);
		Gallery gallery = (Gallery) editor.findViewById(R.id.iconselector);
		assertEquals("like it", name.getText().toString());
		assertEquals(200, gallery.getAdapter().getCount());
		assertEquals(28, gallery.getSelectedItemPosition());
		assertNotNull(gallery.getAdapter().getView(199, null, gallery));

		name.setText("");
		editor.findViewById(R.id.button_ok).performClick();
		assertFalse(editor.isFinishing());

		name.setText("love it");
		editor.findViewById(R.id.button_ok).performClick();
		Intent result = shadowOf(editor).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals("love it", result.getStringExtra("value"));
		assertEquals("29", result.getStringExtra("icon"));
		assertEquals("100", result.getStringExtra("key"));
	}
}
