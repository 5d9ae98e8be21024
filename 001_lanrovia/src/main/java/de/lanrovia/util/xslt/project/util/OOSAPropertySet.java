/*
 * Keeps the properties of one oosaId in insertion order and renders them as children of an oosa
 * element. It extends HashMap but stores nothing in the map itself; all data lives in the id field
 * and the list.
 */
package de.lanrovia.util.xslt.project.util;

import de.lanrovia.util.markup.XMLTools;

import java.util.ArrayList;
import java.util.HashMap;

public class OOSAPropertySet extends HashMap
{
	private String id;
	/**
	 * The capacity of 75 only presizes the list; more properties still fit.
	 */
	private ArrayList properties = new ArrayList(75);

	public OOSAPropertySet(String id)
	{
		super();

		this.id = id;
	}

	public void addProperty(OOSAProperty p)
	{
		properties.add(p);
	}

	public String getId()
	{
		return id;
	}

	public String render()
	{
		StringBuffer b = new StringBuffer();

		// The id is escaped before it is appended as an attribute value.
		b.append("<oosa oosaId=\"");
		b.append(XMLTools.makePCDATAAttr_XML(getId()));
		b.append("\">");

		for (int i = 0; i < properties.size(); i++) {
			b.append(((OOSAProperty) properties.get(i)).render());
		}

		b.append("</oosa>");

		return b.toString();
	}
}
