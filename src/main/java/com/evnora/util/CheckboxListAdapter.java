/*
 * Keeps the editor's tag checkboxes in step with a list of checked tag ids and, optionally, the
 * database. In each row map, from[1] holds the checked flag and from[2] holds the tag id, and
 * mTo[1] is the CheckBox view. The constructor collects the rows already checked; getView attaches
 * a listener that updates the row map, checkedItems and, with autoCommit, the tag assignment for
 * mWineKey.
 */
package com.evnora.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;

import com.evnora.swirl.lib.data.TagProvider;
import com.evnora.swirl.lib.data.localdb.TagDataSource;
import com.evnora.swirl.lib.wine.WineInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The editor's tag list: a row shows a tag's name and a CheckBox. checkedItems holds the ids of
 * the checked tags; with autoCommit each tap is written at once for the wine.
 */
public class CheckboxListAdapter extends SimpleAdapter {
	/**
	 * Holds each id at most once, as long as the rows carry distinct ids.
	 */
	public ArrayList<Integer> checkedItems = new ArrayList<Integer>();
	/**
	 * When false, taps change only checkedItems and the rows, and the caller must store the tags
	 * itself.
	 */
	public boolean autoCommit = true;

	private final Context mContext;
	/**
	 * Null disables writes, as for a wine not yet saved; setWineInfo supplies the key later.
	 */
	private String mWineKey;
	private final String[] mFrom;
	private final int[] mTo;

	public CheckboxListAdapter(Context context, String wineKey, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mContext = context;
		mWineKey = wineKey;
		mFrom = from;
		mTo = to;
		for (Map<String, ?> lRow : data) {
			// Only Boolean.TRUE counts as checked; a missing or non-Boolean flag does not.
			if (Boolean.TRUE.equals(lRow.get(from[1]))) {
				checkedItems.add((Integer) lRow.get(from[2]));
			}
		}
	}

	public void setWineInfo(WineInfo pWineInfo) {
		mWineKey = pWineInfo.getKey();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View lView = super.getView(position, convertView, parent);
		@SuppressWarnings("unchecked")
		final Map<String, Object> lRow = (Map<String, Object>) getItem(position);
		final CheckBox lBox = (CheckBox) lView.findViewById(mTo[1]);
		// The listener is attached on every getView, because reused row views must act on their
		// current row.
		lBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Integer lTagId = (Integer) lRow.get(mFrom[2]);
				// Writing the flag into the row map makes SimpleAdapter's later rebinding show the
				// same state.
				lRow.put(mFrom[1], lBox.isChecked());
				// An Integer argument selects remove(Object), so the id itself is removed rather
				// than the element at that index.
				checkedItems.remove(lTagId);
				if (lBox.isChecked()) {
					checkedItems.add(lTagId);
				}
				if (autoCommit && mWineKey != null) {
					TagProvider lTags = new TagDataSource(mContext);
					if (lBox.isChecked()) {
						lTags.tagAssign(lTagId, mWineKey);
					} else {
						lTags.tagUnassign(lTagId, mWineKey);
					}
				}
			}
		});
		return lView;
	}
}
