/*
 * Lets the user enter a tag name and pick an icon from a horizontal gallery of 200 images. Intent
 * extras seed the description, hint, text, key and a 1-based icon number. OK runs doOk on the text
 * and, if it passes, returns the text, the 1-based icon number and the unchanged key with
 * RESULT_OK. Cancel returns RESULT_CANCELED with no data. The inner ImageAdapter draws each icon
 * asset centred on a white rounded square.
 */
package com.evnora.swirl.lib.tag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnora.swirl.lib.R;

import java.io.File;
import java.io.InputStream;

public class TagEditorActivity extends Activity
{
	/**
	 * The result intent uses the literal strings "value", "icon" and "key", which match
	 * FIELD_VALUE, FIELD_ICON and FIELD_KEY, so a caller can read the result with the same
	 * constants.
	 */
	public static final String FIELD_DESCRIPTION = "description", FIELD_HINT = "hint", FIELD_ICON = "icon", FIELD_KEY = "key", FIELD_VALUE = "value";

	/**
	 * Defaults to an empty string, so the returned "key" extra is never null even when the caller
	 * passed no key.
	 */
	String mKey = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tags_editor);
		LayoutParams attrs = getWindow().getAttributes();
		// Stretches the window to the full width of its parent.
		attrs.width = LayoutParams.FILL_PARENT;
		getWindow().setAttributes(attrs);
		final TextView description = (TextView) findViewById(R.id.description);
		final EditText inputField = (EditText) findViewById(R.id.tagname);
		final Gallery gallery = (Gallery) findViewById(R.id.iconselector);
		gallery.setAdapter(new ImageAdapter(this));
		gallery.setVisibility(View.VISIBLE);
		// Starts on the first icon; an "icon" extra that parses overrides this below.
		gallery.setSelection(0);
		{
			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				String descText = extras.getString(FIELD_DESCRIPTION);
				String hintText = extras.getString(FIELD_HINT);
				String key = extras.getString(FIELD_KEY);
				String value = extras.getString(FIELD_VALUE);
				String icon = extras.getString(FIELD_ICON);
				if (descText != null)
				{
					description.setText(descText);
				}
				if (hintText != null)
				{
					inputField.setHint(hintText);
				}
				if (key != null)
				{
					mKey = key;
				}
				if (value != null)
				{
					inputField.setText(value);
				}
				if (icon != null)
				{
					try
					{
						// Icon numbers are 1-based: "5" selects gallery position 4. A non-numeric
						// value throws, and the empty catch leaves the selection at 0.
						int pos = Integer.valueOf(icon);
						pos--;
						gallery.setSelection(pos);
					} catch (Exception e)
					{
					}
				}
			}
		}
		Button okButton = (Button) findViewById(R.id.button_ok);
		okButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// When doOk rejects the text nothing happens and the editor stays open.
				if (doOk(inputField.getText().toString()))
				{
					Intent result = new Intent();
					result.putExtra("value", inputField.getText().toString());
					// Converts back to 1-based, so position 4 returns "5", the same number as the
					// asset file 5.png.
					result.putExtra("icon", "" + (gallery.getSelectedItemPosition() + 1));
					result.putExtra("key", mKey);
					setResult(RESULT_OK, result);
					finish();
				}
			}
		});
		Button cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Only the length is checked and the text is not trimmed, so a single space is accepted.
	 */
	public boolean doOk(String inputValue)
	{
		// override this to do your ok button validation
		if (inputValue.length() > 0)
		{
			return true;
		}
		return false;
	}

	public class ImageAdapter extends BaseAdapter
	{
		/**
		 * Fixed count: gallery positions 0 to 199 map to asset files 1.png to 200.png.
		 */
		private int maxid = 200;
		private int itemBackground;
		private Context context;
		private Paint mPaint = new Paint();

		public ImageAdapter(Context c)
		{
			context = c;
			// ---setting the style---
			mPaint.setDither(true);
			mPaint.setAntiAlias(true);
			mPaint.setColor(Color.WHITE);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(3);

			// Reads the theme's gallery item background; 0 when the attribute is absent. Recycling
			// returns the TypedArray for reuse.
			TypedArray a = TagEditorActivity.this.obtainStyledAttributes(R.styleable.Gallery1);
			itemBackground = a.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
			a.recycle();
		}

		public int getCount()
		{
			return maxid;
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new view is built on every call and convertView is ignored, so each item scrolled
			// into view reloads and redraws its asset.
			ImageView i = new ImageView(context);
			try
			{
				// Each icon is drawn on a 90 by 90 RGB_565 bitmap filled with a white rounded
				// rectangle of corner radius 7.
				Bitmap bmp = Bitmap.createBitmap(90, 90, Bitmap.Config.RGB_565);
				Canvas temp = new Canvas(bmp);
				RectF rect = new RectF(0, 0, temp.getWidth(), temp.getHeight());
				temp.drawRoundRect(rect, 7, 7, mPaint);
				InputStream tempStream = context.getResources().getAssets().open("images" + File.separator + "tags" + File.separator + (position + 1) + ".png");
				Bitmap tempImage = BitmapFactory.decodeStream(tempStream);
				tempStream.close();

				// Centres the icon with integer division: a 60 by 60 image is drawn at offset
				// (90-60)/2 = 15 on both axes.
				temp.drawBitmap(tempImage, (bmp.getWidth() - tempImage.getWidth()) / 2, (bmp.getHeight() - tempImage.getHeight()) / 2, mPaint);

				// Only the composed 90 by 90 bitmap is kept; the decoded asset is released once
				// drawn.
				tempImage.recycle();
				i.setImageBitmap(bmp);
				i.setBackgroundResource(itemBackground);
				i.setLayoutParams(new Gallery.LayoutParams(150, 150));
			} catch (Exception e)
			{
				e.printStackTrace();
				i = null;
			}
			return i;
		}

	}
}
