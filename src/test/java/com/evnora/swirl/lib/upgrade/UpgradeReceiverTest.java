/*
 * Checks that the upgrade receiver is the first receiver resolved for a package-added broadcast
 * for the app's package. Handling that broadcast must post no notification and store no invitation
 * preference.
 */
package com.evnora.swirl.lib.upgrade;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evnora.swirl.lib.SwirlHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class UpgradeReceiverTest {
	@Test
	public void invitationEndedOn20110131StaysEnded() {
		Application app = RuntimeEnvironment.getApplication();
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.evnora.swirl"));
		// Resolution goes through the package manager, so this checks the manifest registration as
		// well as the class.
		assertEquals(UpgradeReceiver.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo.name);
		// onReceive is called directly, so its effects are in place before the assertions.
		new UpgradeReceiver().onReceive(app, added);
		// Nothing is posted, and the invite key stays unset.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertNull(app.getSharedPreferences(SwirlHome.PREF_NAME, 0).getString("com.evnora.swirl.upgradeInvite", null));
	}
}
