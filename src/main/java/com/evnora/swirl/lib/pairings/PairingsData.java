/*
 * Static, lazily filled cache of pairing data that PairingsHandler parses from the raw
 * pairingsdata XML resource. init must run first, because loadData reads the stored Context.
 * Without that Context, the failure is caught and printed, and data stays null. getPairings
 * returns the pairing names in sorted order, or an empty array when loading failed.
 */
package com.evnora.swirl.lib.pairings;

import android.content.Context;

import com.evnora.swirl.lib.R;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PairingsData {
    public static void init(Context pContext) {
        mContext = pContext;
        loadData();
    }
    
    public static void loadData() {
        // The XML is parsed only once and later calls reuse data. After any failure data stays
        // null, so the next call tries again.
        if (null == data) {
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                PairingsHandler pairingsHandler = new PairingsHandler();
                xr.setContentHandler(pairingsHandler);
                InputStream in = mContext.getResources().openRawResource(R.raw.pairingsdata);
                try {
                    xr.parse(new InputSource(in));
                } finally {
                    in.close();
                }
                data = pairingsHandler.getParsedData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String[] getPairings() {
        if (null == data) loadData();
        String[] retVal;
        try {
            // TreeMap keys give the names in ascending order. A null data lands in the catch and
            // yields an empty array.
            retVal = data.mPairings.keySet().toArray(new String[] {});
        } catch (Exception e) {
            retVal = new String[] {};
        }
        return retVal;
    }

    public static String[] getCuisines() {
        return null;
    }

    public static String[] getFlavors() {
        return null;
    }

    public static String[] getIngredients() {
        return null;
    }

    public static String[] getFlavorsByCuisine(String pCuisine) {
        return null;
    }

    private static Context mContext = null;
    private static PairingsDataSet data = null;
}
