/*
 * SAX handler that builds a PairingsDataSet from pairing elements. startElement opens a
 * PairingsInfo for each pairing and pushes every element name onto a stack. characters adds text
 * to the list that matches the innermost open element. endElement passes the finished pairing to
 * the data set and pops the stack. getParsedData should be read after the parse ends.
 */
package com.evnora.swirl.lib.pairings;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PairingsHandler extends DefaultHandler {
    
    public PairingsDataSet getParsedData() {
        return mDataSet;
    }

    @Override
    public void startDocument() throws SAXException {
        // Each parse starts from a fresh data set and replaces the one made by the field
        // initializer.
        mDataSet = new PairingsDataSet();
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
        if (localName.equalsIgnoreCase("pairing")) {
            curPairing = new PairingsInfo();
            curPairing.mName = atts.getValue("name");
        }
        // Every element is pushed, not only the known ones, so each pop in endElement matches a
        // push.
        curTag.push(localName);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if (localName.equalsIgnoreCase("pairing")) {
            mDataSet.addPairing(curPairing);
        }
        curTag.pop();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text goes to the list of the innermost open element, so text inside cuisine lands in
        // mCuisines; text under any other element is ignored. SAX may split one text node across
        // several calls, and each piece is added as its own entry.
        String current = curTag.peek();
        if (current.equalsIgnoreCase("cuisine")) {
            curPairing.mCuisines.add(new String(ch, start, length));
        } else if (current.equalsIgnoreCase("flavor")) {
            curPairing.mFlavors.add(new String(ch, start, length));
        } else if (current.equalsIgnoreCase("ingredient")) {
            curPairing.mIngredients.add(new String(ch, start, length));
        } else if (current.equalsIgnoreCase("varietal")) {
            curPairing.mVarietals.add(new String(ch, start, length));
        }
    }

    private Stack<String> curTag = new Stack<String>();
    private PairingsInfo curPairing = null;
    private PairingsDataSet mDataSet = new PairingsDataSet();
}
