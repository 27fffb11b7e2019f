/*
 * Asks for confirmation before importing data opened through the launching intent's URI. Accepting
 * copies that content into import.xml in the XML adapter's data directory, transfers it into the
 * local database, tags every transferred wine with the predefined "received it" tag when it
 * exists, reports counts and closes. Cancelling only closes. Both choices log a Flurry event.
 */
package com.evnora.swirl.lib;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.evnora.swirl.lib.data.BaseWineAdapter;
import com.evnora.swirl.lib.data.TagProvider;
import com.evnora.swirl.lib.data.localdb.LocalDataSource;
import com.evnora.swirl.lib.data.localdb.TagDataSource;
import com.evnora.swirl.lib.data.xml.XMLDataAdapter;
import com.evnora.swirl.lib.tag.TagInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ImportActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate, and both window features must be requested
		// before setContentView.
		this.setTheme(android.R.style.Theme_Dialog);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.importactivity);
		
		TextView title = (TextView) findViewById(R.id.about_title);
		title.setTypeface(SwirlHome.face);
		title.setText(SwirlHome.APP_NAME);
		title.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		TextView body = (TextView) findViewById(R.id.import_body);
		body.setText(R.string.import_body); 
		body.setClickable(false);
		Linkify.addLinks(body,Linkify.EMAIL_ADDRESSES);

		Button okButton = (Button) findViewById(R.id.button_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ImportActivity.this.setProgressBarIndeterminateVisibility(true);
				FlurryAgent.onEvent("Import.accept");
				// do an import
				XMLDataAdapter src = new XMLDataAdapter(getApplicationContext());
				LocalDataSource dest = new LocalDataSource(getApplicationContext());

				try {
					// Reads the intent's data URI through the content resolver, so the import
					// source is whatever URI the activity was opened with.
					InputStream in = getContentResolver().openInputStream(getIntent().getData());
					File dir  = new File(src.mDataDir);
					// mkdirs creates the data directory if needed; createNewFile leaves an
					// existing import.xml in place, but FileOutputStream truncates it, so an
					// earlier import file is overwritten.
					dir.mkdirs();
					File file = new File(src.mDataDir, "import.xml");
					file.createNewFile();
					OutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int len;
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while((len=in.read(buf))>0){
						out.write(buf,0,len);
					}
					in.close();
					
					out.close();
					try {
						// Points the XML adapter at the copied import.xml before transferring.
						src.filename = "import.xml";
						TagProvider tagDestAdapter = new TagDataSource(ImportActivity.this);
						BaseWineAdapter.TransferResult result = src.transferTo(dest, null, null);
						
						// tag all the new imports so the user knows what they are
						TagInfo receivedTag = TagInfo.predefinedTags.get("received it");
						if (receivedTag != null) {
							// Recreates the predefined tag with its own fields but 0 in the fourth
							// argument, then assigns it to each key in result.wines, e.g. three
							// imported wines lead to three tagAssign calls.
							tagDestAdapter.tagCreate(new TagInfo(receivedTag.tagid,receivedTag.tagdisplay,receivedTag.shortcut,0,receivedTag.tagImage));
							ArrayList<String> wineKeys = result.wines;
							for (String wineKey: wineKeys){
								tagDestAdapter.tagAssign(receivedTag.tagid,wineKey);							
							}
						}
						
						Toast.makeText(getApplicationContext(), "added " + result.tags + " tags and " + result.wines.size()+" wines", Toast.LENGTH_LONG).show();
					}
					catch (Exception e) {
						// Transfer or tagging failures show the backup_failed text plus the
						// message; failures opening or copying the stream fall to the outer
						// handler, which shows only the message.
						Toast.makeText(getApplicationContext(),getResources().getText(R.string.backup_failed).toString() + " " + e.getMessage(),Toast.LENGTH_LONG).show();
					}
				}
				catch (Exception e) {
					Toast.makeText(ImportActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
				// Reached after success or either failure, so the progress indicator is always
				// cleared and the dialog always closes.
				ImportActivity.this.setProgressBarIndeterminateVisibility(false);
				ImportActivity.this.finish();
			}
		});
		
		Button cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				FlurryAgent.onEvent("Import.cancel");
				ImportActivity.this.finish();
			}
		});
	}
}
