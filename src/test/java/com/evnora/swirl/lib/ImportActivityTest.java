package com.evnora.swirl.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evnora.swirl.lib.data.localdb.TagDataSource;
import com.evnora.swirl.lib.data.localdb.WineDataSource;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private TagDataSource tags;

	@Before
	public void readTags() {
		tags = new TagDataSource(app);
		tags.tagReadAll();
	}

	private ImportActivity share(String content) throws Exception {
		File file = new File(app.getCacheDir(), "shared.swirl");
		FileWriter w = new FileWriter(file);
		w.write(content);
		w.close();
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.swirl");
		assertEquals(ImportActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		ImportActivity a = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
		a.findViewById(R.id.button_ok).performClick();
		assertTrue(a.isFinishing());
		return a;
	}

	@Test
	public void sharedListIsAddedAndTaggedReceived() throws Exception {
		share("<swirl version=\"12\"><tags><tag id=\"7\" shortcut=\"0\" image=\"3\">picnic</tag></tags><wines>"
				+ "<wine id=\"s1\" source=\"local\"><wine_properties><property name=\"wine.name\">Shared Red</property>"
				+ "</wine_properties><assignedtags><assignedtag tagid=\"7\"/></assignedtags></wine></wines></swirl>");
		assertEquals("added 1 tags and 1 wines", ShadowToast.getTextOfLatestToast());
		assertTrue(new WineDataSource(app).wineExists("s1"));
		assertTrue(tags.tagIsAssigned(99, "s1"));
		assertTrue(tags.tagIsAssigned(tags.tagRead("picnic").tagid, "s1"));
	}

	@Test
	public void fileThatIsNotAWineListAddsNothing() throws Exception {
		share("just some words");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.backup_failed)));
		assertEquals(0, new WineDataSource(app).wineCount());
	}
}
