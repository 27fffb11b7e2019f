package com.evnora.swirl.lib.varietals;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds a VarietalsDataSet. Each varietal's type is read from its own "type"
 * attribute.
 */
public class VarietalsHandler extends DefaultHandler
{

	// ===========================================================
	// Fields
	// ===========================================================

	private Stack<String> curTag = new Stack<String>();
	private VarietalInfo curVarietal = null;
	/**
	 * Holds the img of the pairing being read until its text arrives.
	 */
	private String curImage = null;
	/**
	 * True once the innermost element has had some text, so that a further chunk continues it.
	 */
	private boolean curHasText = false;
	private VarietalsDataSet mDataSet = new VarietalsDataSet();

	// ===========================================================
	// Getter/Setter
	// ===========================================================
	public VarietalsDataSet getParsedData()
	{
		return this.mDataSet;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startDocument() throws SAXException
	{
		// A fresh set per parse keeps a reused handler from mixing documents.
		this.mDataSet = new VarietalsDataSet();
	}

	@Override
	public void endDocument() throws SAXException
	{
		// Nothing to do
	}

	/**
	 * Gets be called on opening tags like: <tag> Can provide attribute(s), when
	 * xml was like: <tag attribute="attributeValue">
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName,
			Attributes atts) throws SAXException
	{
		if (localName.equalsIgnoreCase("varietal"))
		{
			curVarietal = new VarietalInfo();
			curVarietal.mName = atts.getValue("name");
			curVarietal.mType = atts.getValue("type");
		}
		else if (localName.equalsIgnoreCase("flavor"))
		{
			// None
		}
		else if (localName.equalsIgnoreCase("pairing"))
		{
			curImage = atts.getValue("img");
		}

		// Every tag is pushed, so characters can tell which element encloses the text. endElement
		// pops to keep the stack balanced.
		curTag.push(localName);
		curHasText = false;
	}

	/**
	 * Gets be called on closing tags like: </tag>
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException
	{
		if (localName.equalsIgnoreCase("varietal"))
		{
			// Added on close, once all of its child text has been collected.
			this.mDataSet.addVarietal(curVarietal);
		}
		curTag.pop();
	}

	/**
	 * Gets be called on the following structure: <tag>characters</tag>
	 */
	@Override
	public void characters(char[] ch, int start, int length)
	{
		// A parser may split one text node into several calls. The first call adds the flavor or
		// pairing entry, and later calls complete it.
		String current = curTag.peek();
		String lText = new String(ch, start, length);
		if (current.equalsIgnoreCase("description"))
		{
			// Text chunks are concatenated.
			if (curVarietal.mDescription != null)
				curVarietal.mDescription += lText;
			else
				curVarietal.mDescription = lText;
		}
		else if (current.equalsIgnoreCase("flavor"))
		{
			if (curHasText)
				lText = curVarietal.mFlavors.remove(curVarietal.mFlavors.size() - 1) + lText;
			curVarietal.mFlavors.add(lText);

		}
		else if (current.equalsIgnoreCase("pairing"))
		{
			if (curHasText)
			{
				lText = curVarietal.mPairings.remove(curVarietal.mPairings.size() - 1) + lText;
				curVarietal.mPairingImage.remove(curVarietal.mPairingImage.size() - 1);
			}
			curVarietal.mPairings.add(lText);
			// Adding the image with each name keeps the two lists parallel.
			curVarietal.mPairingImage.add(curImage);
		}
		else if (current.equalsIgnoreCase("wikipedia"))
		{
			// Text that arrives in several chunks is joined.
			curVarietal.mWikipediaArticle = (curHasText ? curVarietal.mWikipediaArticle : "") + lText;
		}
		curHasText = true;
	}
}
