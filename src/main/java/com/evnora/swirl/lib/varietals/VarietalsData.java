/*
 * Serves varietal data from a static cache that VarietalsHandler parses from a raw XML resource.
 * init must supply a Context before the first lookup, because loadData reads the resource through
 * it. Each getter loads on demand. Each returns an empty array or string when loading failed or
 * the varietal is unknown.
 */
package com.evnora.swirl.lib.varietals;

import android.content.Context;
import android.util.Log;

import com.evnora.swirl.lib.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class VarietalsData
{
	/**
	 * Stays null until a parse succeeds, so a failed load is retried on the next getter call.
	 */
	private static VarietalsDataSet data = null;
	private static Context mContext = null;

	public static void init(Context pContext)
	{
		mContext = pContext;
	}
	
	public static void loadData()
	{
		// Only the first successful call parses; after that the cached set is reused.
		if (data == null)
		{
			try
			{
				final SAXParserFactory spf = SAXParserFactory.newInstance();
				final SAXParser sp = spf.newSAXParser();

				final XMLReader xr = sp.getXMLReader();

				// Create a new ContentHandler and apply it to the XML-Reader
				final VarietalsHandler varietalsHandler = new VarietalsHandler();
				xr.setContentHandler(varietalsHandler);

				// Parse the xml-data from the raw resource
                final InputStream in = mContext.getResources().openRawResource(R.raw.varietalsdata); 
				try
				{
					xr.parse(new InputSource(in));
				}
				finally
				{
					// Closed in finally so the stream is released even if parsing throws.
					in.close();
				}

				// Parsing has finished.
				data = varietalsHandler.getParsedData();
			}
			catch (final Exception e)
			{
				// A parse error leaves data null and is only logged.
				Log.d("varietals", "Problem loading varietals " + e.getMessage());
			}
		}
	}

	public static String[] getTypes()
	{
		if (data == null)
			loadData();

		String[] retVal = new String[] {};
		try
		{
			// Types come out in ascending order because mVarietals is a TreeMap. If data is still
			// null, the exception is swallowed and the empty array is returned.
			retVal = data.mVarietals.keySet().toArray(new String[] {});
		}
		catch (Exception e)
		{
		}

		return retVal;
	}

	/**
	 * type is expected to be one of the keys from getTypes. Names come back sorted, as the inner
	 * map is a TreeMap.
	 */
	public static String[] getVarietals(String type)
	{
		if (data == null)
			loadData();

		if (data != null)
		{
			Collection<VarietalInfo> varietals = data.mVarietals.get(type).values();

			ArrayList<String> varietalNames = new ArrayList<String>();
			for (VarietalInfo varietal : varietals)
			{
				varietalNames.add(varietal.mName);
			}

			return varietalNames.toArray(new String[] {});
		}
		else
			return new String[] {};
	}

	public static String[] getFlavors(String varietal)
	{
		if (data == null)
			loadData();

		if (data != null)
		{
			VarietalInfo info = data.mVarietalIndex.get(varietal);
			if (info != null)
			{
				return info.mFlavors.toArray(new String[] {});
			}
		}
		return new String[] {};
	}
	
	/**
	 * Returns "" for an unknown varietal but can return null when a known varietal has no article,
	 * so callers check both.
	 */
	public static String getWikipediaArticle(String varietal)
	{
		if (data == null)
			loadData();

		if (data != null)
		{
			VarietalInfo info = data.mVarietalIndex.get(varietal);
			if (info != null)
			{
				return info.mWikipediaArticle;
			}
		}
		return "";
	}

	public static String getGeneralInfo(String varietal)
	{
		if (data == null)
			loadData();

		if (data != null && varietal != null)
		{
			VarietalInfo info = data.mVarietalIndex.get(varietal);
			if (info != null)
			{
				return info.mDescription;
			}
		}

		return "";
	}

	public static String[][] getPairings(String varietal)
	{
		if (data == null)
			loadData();

		if (data != null)
		{
			VarietalInfo info = data.mVarietalIndex.get(varietal);
			if (info != null)
			{
				// Both rows come from parallel lists. For example, pairings [Beef, Fish] with
				// images [beef, fish] give {{Beef, Fish}, {beef, fish}}. The rows allocated here
				// are replaced by the toArray results.
				String[][] retval = new String[2][info.mPairings.size()];

				retval[0] = info.mPairings.toArray(new String[] {});
				retval[1] = info.mPairingImage.toArray(new String[] {});

				return retval;
			}
		}
		// Empty outer array, so callers must check its length before reading row 0.
		return new String[][] {};
	}
}
