/*
 * Tests the varietals feature: the grouped list, the detail screen with its tabs and action-bar
 * actions, the SAX handler, and the XML export. Each test first calls VarietalsData.init with the
 * application before any screen is built. detail opens the detail screen for one varietal name
 * passed as an extra.
 */
package com.evnora.swirl.lib.varietals;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.evnora.swirl.lib.R;
import com.evnora.widget.actionbar.ActionBar;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
public class VarietalsTest {
	@Before
	public void initAsHomeDoes() {
		VarietalsData.init(RuntimeEnvironment.getApplication());
	}

	private VarietalDetail detail(String varietal) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), VarietalDetail.class).putExtra("varietal", varietal);
		return Robolectric.buildActivity(VarietalDetail.class, i).setup().get();
	}

	@Test
	public void varietalsGroupedByTypeAndExpanded() {
		VarietalsList list = Robolectric.buildActivity(VarietalsList.class).setup().get();
		ExpandableListView view = list.getExpandableListView();
		ExpandableListAdapter adapter = view.getExpandableListAdapter();
		// Groups are maps keyed by type, with five reds and four whites.
		assertEquals("{type=Red} 5 {type=White} 4", adapter.getGroup(0) + " " + adapter.getChildrenCount(0)
				+ " " + adapter.getGroup(1) + " " + adapter.getChildrenCount(1));
		// Both groups start expanded.
		assertTrue(view.isGroupExpanded(0) && view.isGroupExpanded(1));

		// Flat positions count group headers: Red at 0, its five wines at 1 to 5, White at 6, its
		// four at 7 to 10. So 10 is the last white, Viognier.
		view.performItemClick(null, 10, 0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(VarietalDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("White Viognier", detail.getStringExtra("type") + " " + detail.getStringExtra("varietal"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void varietalDetailShowsTabsFindsWinesAndMoreInformation() {
		VarietalDetail pinot = detail("Pinot Noir");
		assertTrue(((TextView) pinot.findViewById(R.id.desc_content)).getText().toString().startsWith("The red grape of Burgundy"));
		assertEquals(5, ((ListView) pinot.findViewById(R.id.flavors_content)).getAdapter().getCount());
		ListView pairings = (ListView) pinot.findViewById(R.id.pairings_content);
		assertEquals(4, pairings.getAdapter().getCount());
		View salmon = pairings.getAdapter().getView(0, null, pairings);
		assertEquals("Salmon", ((TextView) salmon.findViewById(R.id.listitem_text)).getText().toString());
		assertNotNull(((ImageView) salmon.findViewById(R.id.listitem_image)).getDrawable());
		// A recycled row whose image was hidden must be shown again when it is rebound for the
		// next row.
		salmon.findViewById(R.id.listitem_image).setVisibility(View.INVISIBLE);
		pairings.getAdapter().getView(1, salmon, pairings);
		assertEquals(View.VISIBLE, salmon.findViewById(R.id.listitem_image).getVisibility());

		ActionBar bar = (ActionBar) pinot.findViewById(R.id.actionbar);
		assertTrue(bar.getHeight() < 100);
		bar.asMenu().performIdentifierAction(R.id.item_wines, 0);
		Intent wines = shadowOf(pinot).getNextStartedActivity();
		// The wines action starts a SAVED_SEARCH whose first criterion is the varietal name,
		// URL-encoded with the space as a plus.
		assertEquals("SAVED_SEARCH q=Pinot+Noir", wines.getAction() + " " + wines.getStringArrayExtra("criteria")[0]);
		bar.asMenu().performIdentifierAction(R.id.item_wikipedia, 0);
		assertEquals("http://en.m.wikipedia.org/wiki/Pinot_noir", shadowOf(pinot).getNextStartedActivity().getDataString());

		// Viognier has no more-information link, so the action only shows a toast and starts
		// nothing.
		VarietalDetail viognier = detail("Viognier");
		((ActionBar) viognier.findViewById(R.id.actionbar)).asMenu().performIdentifierAction(R.id.item_wikipedia, 0);
		assertEquals("No more information available", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(viognier).getNextStartedActivity());
	}

	@Test
	public void varietalTextSplitByTheParserStaysWhole() throws Exception {
		VarietalsHandler handler = new VarietalsHandler();
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		// A SAX parser may hand element text over in several characters calls, for example around
		// &amp;; the handler must join them into one entry.
		reader.parse(new InputSource(new StringReader("<varietals><varietal name=\"Rosé\" type=\"Pink\">"
				+ "<flavors><flavor>Salt &amp; pepper</flavor></flavors><pairings><pairing img=\"fish\">Fish &amp; chips</pairing>"
				+ "</pairings></varietal></varietals>")));
		VarietalInfo rose = handler.getParsedData().mVarietalIndex.get("Rosé");
		// The pairing's img attribute is kept in a list that runs parallel to the pairing names.
		assertEquals("[Salt & pepper] [Fish & chips] [fish]", rose.mFlavors + " " + rose.mPairings + " " + rose.mPairingImage);
	}

	@Test
	public void exportWritesVarietalsXml() throws Exception {
		// The export writes to the working directory, and the file is deleted in finally even when
		// an assertion fails.
		File out = new File("varietals.xml");
		try {
			CreateXML.create();
			String xml = new String(Files.readAllBytes(out.toPath()), "UTF-8");
			// The output uses CRLF line ends.
			assertTrue(xml.startsWith("<varietals>\r\n<winetype type=\"Red\"><varietal name=\"Cabernet Sauvignon\">"));
			assertTrue(xml.contains("<flavor>Cut grass</flavor>\r\n</flavors>\r\n<pairings>\r\n<pairing img=\"cheese\">Goat cheese</pairing>"));
			// Splitting on "<varietal " gives one more piece than there are matches, so 10 pieces
			// means nine varietals: the five reds and four whites of the list.
			assertEquals(10, xml.split("<varietal ").length);
		} finally {
			out.delete();
		}
	}
}
