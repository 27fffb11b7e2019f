package com.evnora.swirl.lib.varietals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnora.swirl.lib.R;
import com.evnora.swirl.lib.SwirlHome;
import com.evnora.widget.actionbar.ActionBar;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VarietalsTest {
	private VarietalDetail detail(String varietal) {
		VarietalsData.init(RuntimeEnvironment.getApplication());
		Intent i = new Intent(RuntimeEnvironment.getApplication(), VarietalDetail.class).putExtra("varietal", varietal);
		return Robolectric.buildActivity(VarietalDetail.class, i).setup().get();
	}

	@Test
	public void varietalsFromHomeGroupedByTypeAndExpanded() {
		SwirlHome home = Robolectric.buildActivity(SwirlHome.class).setup().get();
		GridView grid = (GridView) home.findViewById(R.id.home_table);
		shadowOf(home).clearNextStartedActivities();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if ("Varietals".equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("action")))
				grid.performItemClick(null, i, 0);
		Intent open = shadowOf(home).getNextStartedActivity();
		VarietalsList list = Robolectric.buildActivity(VarietalsList.class, open).setup().get();

		ExpandableListView view = list.getExpandableListView();
		assertEquals(2, view.getExpandableListAdapter().getGroupCount());
		assertEquals("Red", ((Map<?, ?>) view.getExpandableListAdapter().getGroup(0)).get("type"));
		assertEquals(5, view.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(4, view.getExpandableListAdapter().getChildrenCount(1));
		assertTrue(view.isGroupExpanded(0) && view.isGroupExpanded(1));

		view.performItemClick(null, 10, 0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(VarietalDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("White", detail.getStringExtra("type"));
		assertEquals("Viognier", detail.getStringExtra("varietal"));
	}

	@Test
	public void varietalDetailShowsTabsFindsWinesAndMoreInformation() {
		VarietalDetail pinot = detail("Pinot Noir");
		assertTrue(((TextView) pinot.findViewById(R.id.desc_content)).getText().toString().startsWith("The red grape of Burgundy"));
		assertEquals(5, ((ListView) pinot.findViewById(R.id.flavors_content)).getAdapter().getCount());
		ListView pairings = (ListView) pinot.findViewById(R.id.pairings_content);
		assertEquals(4, pairings.getAdapter().getCount());
		View salmon = pairings.getAdapter().getView(0, null, pairings);
		assertEquals("Salmon", ((TextView) salmon.findViewById(R.id.listitem_text)).getText().toString());
		assertNotNull(((ImageView) salmon.findViewById(R.id.listitem_image)).getDrawable());

		ActionBar bar = (ActionBar) pinot.findViewById(R.id.actionbar);
		bar.asMenu().performIdentifierAction(R.id.item_wines, 0);
		Intent wines = shadowOf(pinot).getNextStartedActivity();
		assertEquals("SAVED_SEARCH", wines.getAction());
		assertEquals("q=Pinot+Noir", wines.getStringArrayExtra("criteria")[0]);
		bar.asMenu().performIdentifierAction(R.id.item_wikipedia, 0);
		assertEquals("http://en.m.wikipedia.org/wiki/Pinot_noir", shadowOf(pinot).getNextStartedActivity().getDataString());

		VarietalDetail viognier = detail("Viognier");
		((ActionBar) viognier.findViewById(R.id.actionbar)).asMenu().performIdentifierAction(R.id.item_wikipedia, 0);
		assertEquals("No more information available", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(viognier).getNextStartedActivity());
	}

	@Test
	public void exportWritesVarietalsXml() throws Exception {
		VarietalsData.init(RuntimeEnvironment.getApplication());
		File out = new File("varietals.xml");
		try {
			CreateXML.create();
			String xml = new String(Files.readAllBytes(out.toPath()), "UTF-8");
			assertTrue(xml.startsWith("<varietals>\r\n<winetype type=\"Red\"><varietal name=\"Cabernet Sauvignon\">"));
			assertTrue(xml.contains("<flavor>Cut grass</flavor>\r\n"));
			assertTrue(xml.contains("<pairing img=\"fish\">Salmon</pairing>\r\n"));
			assertEquals(10, Arrays.asList(xml.split("<varietal ")).size());
		} finally {
			out.delete();
		}
	}
}
