/*
 * Shows an announcement screen, full-screen or as a dialog depending on the launching intent, with
 * the app name as title and a scrollable body whose email addresses become links; OK just closes
 * it. When the intent's run count is exactly 1 and a backup.swirl file exists in the XML adapter's
 * data directory, it also asks whether to import that backup. Accepting copies wines and tags from
 * the XML source into the local database and reports the counts in a toast.
 */
package com.evnora.swirl.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evnora.swirl.lib.data.BaseWineAdapter;
import com.evnora.swirl.lib.data.localdb.LocalDataSource;
import com.evnora.swirl.lib.data.xml.XMLDataAdapter;

import java.io.File;

public class Announcement extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so it applies to the
		// window, and the launching intent must carry extras because getExtras() is used without a
		// check.
		if (getIntent().getExtras().getBoolean("showFullScreen")) {
			this.setTheme(android.R.style.Theme_Black);
		}
		else {
			this.setTheme(android.R.style.Theme_Dialog);
		}
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.announcement);
		
		TextView title = (TextView) findViewById(R.id.about_title);
		title.setTypeface(SwirlHome.face);
		title.setText(SwirlHome.APP_NAME);
		title.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		TextView body = (TextView) findViewById(R.id.about_body);
		body.setText(R.string.announcement_body); 
		// Lets the body scroll inside the TextView when the announcement text is taller than its
		// area.
		body.setMovementMethod(new ScrollingMovementMethod());
		Linkify.addLinks(body,Linkify.EMAIL_ADDRESSES);
		
		Button okbutton = (Button) findViewById(R.id.about_ok);
        okbutton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		Announcement.this.finish();
            }
         });
        
        // getInt yields 0 when "runcount" is absent, so the backup offer appears only when the
        // caller passes exactly 1; 0 or 2 skip it.
        int runs = getIntent().getExtras().getInt("runcount");
        if (runs == 1) {
        	try {
        		XMLDataAdapter conSrc = new XMLDataAdapter(getApplicationContext());
        		// Only the existence of a file with the fixed name backup.swirl is checked here;
        		// its contents are read later by the transfer.
        		File backupExists = new File(conSrc.mDataDir,"backup.swirl");
        		if (backupExists.exists()) {
        			AlertDialog.Builder builder = new AlertDialog.Builder(this);
        			builder.setTitle(SwirlHome.APP_NAME);
        			builder.setMessage("It looks like an automatic backup was created when you chose to upgrade.  Would you like to import that file?");
        			builder.setPositiveButton(R.string.dialog_option_yes, new DialogInterface.OnClickListener() {
        	               public void onClick(DialogInterface dialog, int id) {
        	            	   try {
        	           				XMLDataAdapter source = new XMLDataAdapter(getApplicationContext());
        	           				LocalDataSource dest = new LocalDataSource(getApplicationContext());
        	           				// Copies from the XML adapter into the local database; the
        	           				// size of the result's wines list and its tags count feed the
        	           				// toast below.
        	           				BaseWineAdapter.TransferResult result = source.transferTo(dest, null, null);
        	           				Toast.makeText(getApplicationContext(), "restored " + result.wines.size() + " wines and " + result.tags + " tags", Toast.LENGTH_LONG).show();
        	           			}
        	           			catch (Exception e) {
        	           				// A restore failure is reported with the exception message
        	           				// instead of ending the activity.
        	           				Toast.makeText(getApplicationContext(),"restore failed: " + e.getMessage(),Toast.LENGTH_LONG).show();
        	           			}
        	               }
        	           });
        			builder.setNegativeButton(R.string.dialog_option_no, new DialogInterface.OnClickListener() {
        	               public void onClick(DialogInterface dialog, int id) {
        	            	   dialog.dismiss();
        	               }
        	           });
        			AlertDialog lDialog = builder.create();
        			lDialog.show();
        		}
        	}
        	catch (Exception e) {
        		// the backup offer is optional; ignore any failure
        	}
        }
	}
}
