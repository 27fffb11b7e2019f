/*
 * Tests the tag list activity and the tag editor. The first test goes from the list to opening a
 * tag, to listing local wines, to creating a tag through the editor. Along the way it hands the
 * editor's result intent back to the list by hand, as the framework would. The second test gives
 * the editor an intent for editing an existing tag and checks the prefilled fields, the icon
 * gallery and name validation.
 */
package com.evnora.swirl.lib.tag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.*;

import com.evnora.swirl.lib.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TagsActivityTest {
	/**
	 * Each list row is a map; tests read its "action" and "image" keys.
	 */
	private static Map<?, ?> row(ListView list, int i) {
		return (Map<?, ?>) list.getAdapter().getItem(i);
	}

	@Test
	public void myWinesListsOpensAndCreatesTags() {
		TagsActivity tags = Robolectric.buildActivity(TagsActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(tags);
		ListView list = (ListView) tags.findViewById(R.id.home_list);
		// Six rows: the tags, with Upgrade as the last row.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("like it", row(list, 0).get("action"));
		// The size is read from a rendered row view, so it checks what is actually shown.
		assertEquals("0", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.listitem_size)).getText().toString());
		assertEquals("Upgrade", row(list, 5).get("action"));

		// Clicking a tag row starts a TAG_SEARCH for that tag's id, 100 here.
		list.performItemClick(null, 0, 0);
		Intent open = shadow.getNextStartedActivity();
		assertEquals("TAG_SEARCH", open.getAction());
		assertEquals(100, open.getIntExtra("tagid", 0));
		// Menu item 101 lists wines whose source is local.
		shadow.clickMenuItem(101);
		assertEquals("local", shadow.getNextStartedActivity().getStringExtra("source"));

		// Menu item 102 starts the editor for a result, and the editor is built from that same
		// intent.
		shadow.clickMenuItem(102);
		ShadowActivity.IntentForResult create = shadow.getNextStartedActivityForResult();
		TagEditorActivity editor = Robolectric.buildActivity(TagEditorActivity.class, create.intent).setup().get();
		((EditText) editor.findViewById(R.id.tagname)).setText("cellar");
		((Gallery) editor.findViewById(R.id.iconselector)).setSelection(13);
		// Gallery positions start at 0 while icon numbers start at 1, so position 13 saves as
		// "tags/14.png".
		editor.findViewById(R.id.button_ok).performClick();
		// The editor's result is delivered to the list, which adds the tag; "cellar" then appears
		// as the first row.
		shadow.receiveResult(create.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("cellar tags/14.png", row(list, 0).get("action") + " " + row(list, 0).get("image"));
	}

	@Test
	public void tagEditorFillsInAndRefusesAnEmptyName() {
		// Extras as for editing tag 100: title, icon number, current name and key.
		Intent edit = new Intent().putExtra("description", "Edit Tag").putExtra("icon", "29")
				.putExtra("value", "like it").putExtra("key", "100");
		TagEditorActivity editor = Robolectric.buildActivity(TagEditorActivity.class, edit).setup().get();
		EditText name = (EditText) editor.findViewById(R.id.tagname);
		Gallery gallery = (Gallery) editor.findViewById(R.id.iconselector);
		assertEquals("like it", name.getText().toString());
		// The gallery offers 200 icons, and the view for the last index, 199, must build.
		assertEquals(200, gallery.getAdapter().getCount());
		assertNotNull(gallery.getAdapter().getView(199, null, gallery));
		// Icon "29" selects position 28, the same off-by-one as when creating a tag.
		assertEquals(28, gallery.getSelectedItemPosition());

		name.setText("");
		editor.findViewById(R.id.button_ok).performClick();
		// An empty name is refused, and the editor stays open.
		assertFalse(editor.isFinishing());

		name.setText("love it");
		editor.findViewById(R.id.button_ok).performClick();
		Intent result = shadowOf(editor).getResultIntent();
		// Only the name changes; icon and key come back as they were passed in.
		assertEquals("love it 29 100", result.getStringExtra("value") + " " + result.getStringExtra("icon") + " " + result.getStringExtra("key"));
	}
}
