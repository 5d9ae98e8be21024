/*
 * Parses one CALS table XML string, with this object as the SAX handler, into a TGroup model, then
 * serializeGrid writes it back as table, thead, tbody and tfoot elements. A table element creates
 * the TGroup, and every other CALS element is passed to it, so they must come inside that element.
 * At endDocument columns are resolved before the grid is built. parseTable has to run before
 * serializeGrid.
 */
package de.lanrovia.util.xslt.util.calstables;

import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.xslt.util.calstables.util.RowGroup;

import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CALSTable extends DefaultHandler
{
	/**
	 * Model of the last table element seen; a second table element in the same input replaces it.
	 */
	TGroup table = null;

	public void parseTable(String input)
	{
		XMLProcessingConfiguration xpc = new XMLProcessingConfiguration(this);

		try {
			// Parse errors are rethrown as unchecked exceptions, so no partial model is used
			// afterwards.
			XMLTools.parseSAX(xpc, new InputProxy(new StringReader(input)));
		} catch (Exception e) {
			// Parse errors are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	public CALSTable()
	{
		super();
	}

	public String serializeGrid()
	{
		StringBuffer b = new StringBuffer();
		RowGroup g = null;

		// setTableAttributes always creates this node, so it exists whenever a table element was
		// parsed.
		if (table.getTable() != null) {
			b.append(table.getTable().startXMLElement("table"));
		}

		// Groups are written as head, body, foot, whatever their order in the input.
		if ((g = table.getThead()) != null) {
			g.serialize("thead", b);
		}

		if ((g = table.getTbody()) != null) {
			g.serialize("tbody", b);
		}

		if ((g = table.getTfoot()) != null) {
			g.serialize("tfoot", b);
		}

		if (table.getTable() != null) {
			b.append(table.getTable().endXMLElement("table"));
		}

		return b.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() throws SAXException
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String,
	 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException
	{
		if (localName.equals("colspec")) {
			table.addColspec(attributes);
		} else if (localName.equals("row")) {
			table.addRow(attributes);
		} else if (localName.equals("entry")) {
			table.addCell(attributes);
		} else if (localName.equals("thead")) {
			table.startThead(attributes);
		} else if (localName.equals("tbody")) {
			table.startTBody(attributes);
		} else if (localName.equals("tfoot")) {
			table.startTFoot(attributes);
		} else if (localName.equals("table")) {
			// The table element's attributes go to a separate TBase, while the tgroup's attributes
			// go onto the TGroup itself.
			table = new TGroup();
			table.setTableAttributes(attributes);
		} else if (localName.equals("tgroup")) {
			table.setAttributes(attributes);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument() throws SAXException
	{
		// The input must have had a table element, or table is still null here; columns must be
		// resolved before calcGrid builds the grid.
		table.calcColumns();
		table.calcGrid();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
	 * java.lang.String, java.lang.String)
	 */
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		super.endElement(uri, localName, qName);
	}

}
