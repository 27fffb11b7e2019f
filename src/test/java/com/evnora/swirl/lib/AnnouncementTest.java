package com.evnora.swirl.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.evnora.swirl.lib.data.localdb.WineDataSource;
import com.evnora.swirl.lib.data.xml.XMLDataAdapter;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void aboutFromHomeMenu() throws Exception {
		Field f = SwirlHome.class.getDeclaredField("config");
		f.setAccessible(true);
		f.set(null, null);
		app.getSharedPreferences(Config.SETNAME, 0).edit().putBoolean("canUpgrade", false).commit();
		SwirlHome home = Robolectric.buildActivity(SwirlHome.class).setup().get();
		shadowOf(home).clickMenuItem(3);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Announcement.class.getName(), intent.getComponent().getClassName());
		Announcement a = Robolectric.buildActivity(Announcement.class, intent).setup().get();
		assertEquals(SwirlHome.APP_NAME, ((TextView) a.findViewById(R.id.about_title)).getText().toString());
		assertEquals(app.getString(R.string.announcement_body), ((TextView) a.findViewById(R.id.about_body)).getText().toString());
		a.findViewById(R.id.about_ok).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void runOneOffersTheAutomaticBackup() throws Exception {
		File dir = new File(new XMLDataAdapter(app).mDataDir);
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "backup.swirl"));
		w.write("<swirl version=\"12\"><tags/><wines><wine id=\"b1\" source=\"local\"><wine_properties>"
				+ "<property name=\"wine.name\">Backup Red</property></wine_properties></wine></wines></swirl>");
		w.close();
		Intent intent = new Intent(app, Announcement.class).putExtra("showFullScreen", false);
		Robolectric.buildActivity(Announcement.class, intent.putExtra("runcount", 2)).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Robolectric.buildActivity(Announcement.class, intent.putExtra("runcount", 1)).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("restored 1 wines and 0 tags", ShadowToast.getTextOfLatestToast());
		assertTrue(new WineDataSource(app).wineExists("b1"));
	}
}
