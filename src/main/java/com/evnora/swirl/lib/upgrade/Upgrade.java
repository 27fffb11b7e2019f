/*
 * Shows a dialog-style screen that invites the user to upgrade, and stores the installed version
 * name in the app preferences each time the screen is created. Tapping the upgrade button first
 * copies the local database to the XML adapter's location and reports the outcome in toasts. It
 * then opens the configured upgrade link and closes the screen. Tapping later only logs an
 * analytics event and closes. Both buttons report the choice as a Flurry "Upgrade" event.
 */
package com.evnora.swirl.lib.upgrade;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.evnora.swirl.lib.R;
import com.evnora.swirl.lib.SwirlHome;
import com.evnora.swirl.lib.data.localdb.LocalDataSource;
import com.evnora.swirl.lib.data.xml.XMLDataAdapter;

import java.util.TreeMap;

import mX6LGwx.PackageHelper;

public class Upgrade extends Activity {

	/**
	 * Preference key under which updateButtonPressedPreference stores the installed version name.
	 */
	public static final String UPGRADE_REQUEST_PREF	= "UPGRADE_REQUESTED_VERSION";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the inflated views
		// pick it up.
		setTheme(R.style.FancyDialog);

		super.onCreate(savedInstanceState);
		// Android throws if a window feature is requested after setContentView, so this call has
		// to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.upgrade);

		TextView title = (TextView) findViewById(R.id.about_title);
		title.setTypeface(SwirlHome.face);

		title.setText(SwirlHome.APP_NAME);
		title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

		TextView body = (TextView) findViewById(R.id.upgrade_body);
		body.setText(R.string.upgrade_body);
		body.setClickable(false);
		Linkify.addLinks(body, Linkify.EMAIL_ADDRESSES);
		
		TextView text = (TextView) findViewById(R.id.about_attributions);
		// The data-source string is HTML, so it is converted before its web URLs are linkified.
		text.setText(Html.fromHtml(getApplicationContext().getString(R.string.about_datasource)));
		text.setClickable(false);
		Linkify.addLinks(text, Linkify.WEB_URLS);
		text.setGravity(Gravity.BOTTOM);
		
		
		Button upgradeButton = (Button) findViewById(R.id.upgrade_now);
		upgradeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.onEvent("Upgrade", new TreeMap<String, String>() {{ put("value", "now"); }});
				LocalDataSource src = new LocalDataSource(getApplicationContext());
				XMLDataAdapter dest = new XMLDataAdapter(getApplicationContext());
				try {
					Toast.makeText(
							getApplicationContext(),
							getResources().getText(R.string.backup_started).toString() + " " + dest.getLocation(),
							Toast.LENGTH_SHORT)
							.show();
					// A failed transfer lands in the catch below, which shows the exception
					// message. The flow then still goes on to the upgrade link, so a backup
					// failure never blocks the upgrade.
					src.transferTo(dest, null, null);
					Toast.makeText(
							getApplicationContext(),
							getResources().getText(R.string.backup_ok).toString() + " " + dest.getLocation(),
							Toast.LENGTH_LONG)
							.show();
				}
				catch (Exception e) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getText(R.string.backup_failed).toString() + " " + e.getMessage(),
							Toast.LENGTH_LONG)
							.show();					
				}				
				// The target is the app config's upgradeLink value, read again on each click.
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri
						.parse(SwirlHome.getConfig(getApplicationContext()).getString("upgradeLink")));
				startActivity(goToMarket);
				// finish removes this screen after the link is launched, so going back does not
				// land on it again.
				finish();
			}
		});
		
		Button laterButton = (Button) findViewById(R.id.upgrade_later);
		laterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FlurryAgent.onEvent("Upgrade", new TreeMap<String, String>() {{ put("value", "later"); }});
				finish();
			}
		});
		// This runs on every creation, before either button is tapped. The preference is therefore
		// written whenever the screen is shown, whatever the user chooses.
		updateButtonPressedPreference();
	}

	/**
	 * Stores the installed version name under UPGRADE_REQUEST_PREF. If the package lookup throws,
	 * the stored value stays "unknown". commit writes synchronously.
	 */
	private void updateButtonPressedPreference() {
		String version = "unknown";
		try {
			PackageInfo pInfo = PackageHelper.getPackageInfo(getPackageManager(),
					SwirlHome.APP_PACKAGE, PackageManager.GET_META_DATA);
			version = pInfo.versionName;
		} 
		catch (Exception e) {
		}

		SharedPreferences settings = getSharedPreferences(SwirlHome.PREF_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(UPGRADE_REQUEST_PREF, version);
		editor.commit();
	}
}
