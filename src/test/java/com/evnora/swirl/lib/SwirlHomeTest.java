package com.evnora.swirl.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.evnora.widget.actionbar.ActionBar;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwirlHomeTest {
	@Test
	public void homeShowsBarGridAndCounts() throws Exception {
		SwirlHome home = Robolectric.buildActivity(SwirlHome.class).setup().get();
		ActionBar bar = (ActionBar) home.findViewById(R.id.actionbar);
		assertEquals("Swirl ", ((TextView) bar.findViewById(com.evnora.widget.actionbar.R.id.actionbar_title)).getText().toString());
		GridView grid = (GridView) home.findViewById(R.id.home_table);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) grid.getAdapter().getItem(i);
			b.append(row.get("action")).append('|');
		}
		System.out.println(b);
		System.out.println(home.getPackageManager().getPackageInfo("com.evnora.swirl", 0).versionName);
	}
}
