/*
 * Rebuilds tags, wines and their notes from a backup XML file through SAX callbacks. startElement
 * creates the record for a tag, wine or note_properties element and records property names and
 * assigned tag IDs. characters writes the element's text into the field chosen by the innermost
 * element name and the current property name. endElement adds finished tags and wines to the
 * public lists and attaches each note to its wine. The lists are created in startDocument and read
 * by the caller after parsing.
 */
package com.evnora.swirl.lib.data.xml;

import com.evnora.swirl.lib.model.Note;
import com.evnora.swirl.lib.tag.TagInfo;
import com.evnora.swirl.lib.wine.WineInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Traverses the wine collection xml file and loads the wine collection into memory
 */
public class BackupHandler extends DefaultHandler
{
	/**
	 * Names of the open elements; its top is the innermost element, which characters uses to
	 * choose the field.
	 */
	private Stack<String> tagStack = new Stack<String>();

	private TagInfo curTagInfo = null;
	private WineInfo curWineInfo = null;
	private Note curNote = null;
	private String curPropKey = null;
	/**
	 * The text of the innermost element so far.
	 */
	private StringBuilder curText = new StringBuilder();
	/**
	 * Maps a wine key to the IDs of the tags assigned to it, in the order they appear.
	 */
	public TreeMap<String, ArrayList<Integer>> mAssignedTags = null;

	public ArrayList<TagInfo>mTags = null;
	public ArrayList<WineInfo> mWines = null;

	public void startDocument() throws SAXException
	{
		mTags = new ArrayList<TagInfo>();
		mWines = new ArrayList<WineInfo>();
		mAssignedTags = new TreeMap<String, ArrayList<Integer>>();
	}

	public void endDocument() throws SAXException
	{
		 
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException
	{
		if ( localName.equalsIgnoreCase("tag") )
		{	
			curTagInfo = new TagInfo();
			
			// A missing or non-numeric id or shortcut attribute makes Integer.valueOf throw, which
			// ends the parse.
			curTagInfo.tagid = Integer.valueOf(atts.getValue("id"));
			curTagInfo.shortcut = Integer.valueOf(atts.getValue("shortcut"));
			curTagInfo.tagImage = String.valueOf(atts.getValue("image"));
		}
		else if ( localName.equalsIgnoreCase("wine") )
		{
			curWineInfo = new WineInfo();

			curWineInfo.setKey(atts.getValue("id"));
			curWineInfo.source = atts.getValue("source");
		}
		else if ( localName.equalsIgnoreCase("note_properties"))
		{
			curNote = new Note();
		}
		else if ( localName.equalsIgnoreCase("property") )
		{
			curPropKey = atts.getValue("name");
		}
		else if ( localName.equalsIgnoreCase("assignedtag") )
		{
			ArrayList<Integer> assigned;
			// Requires an enclosing wine element, because the wine's key is used as the map key.
			assigned = mAssignedTags.get(curWineInfo.getKey());
			if (assigned == null)
			{
				assigned = new ArrayList<Integer>();
				mAssignedTags.put(curWineInfo.getKey(), assigned);
			}
			assigned.add(Integer.valueOf(atts.getValue("tagid")));
		}

		// Clearing the text here keeps a parent's text from leaking into a child's field.
		curText.setLength(0);
		tagStack.push(localName);
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException
	{
		if ( localName.equalsIgnoreCase("tag") )
		{
			mTags.add(curTagInfo);
		}
		else if ( localName.equalsIgnoreCase("wine") )
		{
			mWines.add(curWineInfo);
			// Clearing the record means that an element needing a wine, found outside a wine,
			// fails instead of writing into the last one.
			curWineInfo = null;	// reset the record to avoid double addition/overwrite
		}
		else if (localName.equalsIgnoreCase("note_properties") )
		{
			// Attaches the note to the enclosing wine, so note_properties must be nested inside a
			// wine.
			curWineInfo.note = curNote;
			curNote = null;
		}
		else if (localName.equalsIgnoreCase("property") && curText.length() == 0)
		{
			// SAX makes no characters() call for an element without text: its field gets "".
			characters(new char[0], 0, 0);
		}
		
		// Clearing the text after a child ends means that parent text which follows the child
		// starts over.
		curText.setLength(0);
		tagStack.pop();
	}

	/**
	 * SAX may split text across several calls, so each field is given the element's whole text
	 * read so far.
	 */
	public void characters(char ch[], int start, int length)
	{
		// Each call rewrites the field with all text so far; for example, chunks "Cab" and "ernet"
		// set the name to "Cab" and then "Cabernet".
		String current = tagStack.peek();
		String val;
		
		val = curText.append(ch, start, length).toString();
		
		if ( current.equalsIgnoreCase("tag") )
		{
			curTagInfo.tagdisplay = val;
		}
		else if ( current.equalsIgnoreCase("property") )
		{
			// Property names not listed here are ignored.
			if (curPropKey.equals("wine.name") )
			{
				curWineInfo.name = val;
			}
			else if (curPropKey.equals("wine.varietal") )
			{
				curWineInfo.varietal = val;
			}
			else if (curPropKey.equals("wine.vintage") )
			{
				curWineInfo.vintage = val;
			}
			else if (curPropKey.equals("wine.winery") )
			{
				curWineInfo.winery = val;
			}
			else if (curPropKey.equals("wine.region") )
			{
				curWineInfo.region = val;
			}
			else if (curPropKey.equals("wine.barcode") )
			{
				curWineInfo.barcode = val;
			}
			else if (curPropKey.equals("note.notes") )
			{
				curNote.body = val;
			}
			else if (curPropKey.equals("note.location") )
			{
				curNote.location = val;
			}
			else if (curPropKey.equals("note.quantity") )
			{
				// Text that does not parse as a number leaves the note field unchanged.
				try
				{
					curNote.quantity = Integer.valueOf(val);
				}
				catch (Exception e){}
			}
			else if (curPropKey.equals("note.rating") )
			{
				try
				{
					curNote.rating = Double.valueOf(val);
				}
				catch (Exception e){}
			}
			else if (curPropKey.equals("note.price") )
			{
				try
				{
					curNote.price = Double.valueOf(val);
				}
				catch (Exception e){}
			}
			else if (curPropKey.equals("note.date") )
			{
				try
				{
					// Uses the deprecated Date(String) parser; text it rejects leaves the date
					// unchanged.
					curNote.date = new Date(val);
				}
				catch (Exception e){}
			}
			else if (curPropKey.equals("note.key") )
			{
				curNote.key = val;
			}
		}
	}

}
