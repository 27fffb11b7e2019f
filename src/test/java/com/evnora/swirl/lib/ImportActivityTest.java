/*
 * Checks how the import screen handles a file handed to it through an ACTION_VIEW intent, and what
 * ends up in the local tag and wine stores. The share helper writes the given text to a cache file
 * and opens the activity on that file's URI. It then presses OK and requires the activity to
 * finish, so each test only has to inspect the toast and the stores afterwards.
 */
package com.evnora.swirl.lib;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evnora.swirl.lib.data.localdb.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	private void share(String content) throws Exception {
		new TagDataSource(app).tagReadAll();
		File file = new File(app.getCacheDir(), "shared.swirl");
		FileWriter w = new FileWriter(file);
		w.write(content);
		w.close();
		// Data and type are set together; the activity sees the file URI with the vnd.swirl MIME
		// type, as a real share would deliver it.
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.swirl");
		ImportActivity a = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
		a.findViewById(R.id.button_ok).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void sharedListIsAddedAndTaggedReceived() throws Exception {
		share("<swirl version=\"12\"><tags><tag id=\"7\" shortcut=\"0\">picnic</tag></tags><wines>"
				+ "<wine id=\"s1\" source=\"local\"><wine_properties><property name=\"wine.name\">Shared Red</property>"
				+ "</wine_properties><assignedtags><assignedtag tagid=\"7\"/><assignedtag tagid=\"8\"/></assignedtags></wine></wines></swirl>");
		// One tag and one wine are reported even though the file assigns two tag ids; id 8 has no
		// matching tag element in the file.
		assertEquals("added 1 tags and 1 wines", ShadowToast.getTextOfLatestToast());
		TagDataSource tags = new TagDataSource(app);
		assertTrue(new WineDataSource(app).wineExists("s1"));
		// Besides the shared tag, the imported wine must carry tag 99.
		assertTrue(tags.tagIsAssigned(99, "s1"));
		// The picnic tag is looked up by name because the id it gets locally need not be the 7
		// written in the file.
		assertTrue(tags.tagIsAssigned(tags.tagRead("picnic").tagid, "s1"));
	}

	@Test
	public void fileThatIsNotAWineListAddsNothing() throws Exception {
		// Text that is not a wine list still lets the activity finish. The failure shows only in
		// the toast, which starts with the backup_failed string, and in the wine count staying at
		// zero.
		share("just some words");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.backup_failed)));
		assertEquals(0, new WineDataSource(app).wineCount());
	}
}
