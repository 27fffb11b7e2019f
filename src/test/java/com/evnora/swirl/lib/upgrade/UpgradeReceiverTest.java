package com.evnora.swirl.lib.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.evnora.swirl.lib.SwirlHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeReceiverTest {
	@Test
	public void invitationEndedOn20110131StaysEnded() {
		Application app = RuntimeEnvironment.getApplication();
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.evnora.swirl"));
		assertEquals(UpgradeReceiver.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo.name);
		new UpgradeReceiver().onReceive(app, added);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
		assertNull(app.getSharedPreferences(SwirlHome.PREF_NAME, 0).getString("com.evnora.swirl.upgradeInvite", null));
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString(Upgrade.class.getCanonicalName(), null));
	}
}
