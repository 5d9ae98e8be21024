/*
 * Holds one name/value pair and renders it as a self-closing property element with escaped
 * attributes, leaving out each attribute that is null.
 */
package de.lanrovia.util.xslt.project.util;

import de.lanrovia.util.markup.XMLTools;

public class OOSAProperty
{
	private String value;
	private String name;

	public OOSAProperty(String name)
	{
		this.name = name;
	}

	public final void setValue(String value)
	{
		// A null value throws here, so callers pass only present values, as the handler does.
		this.value = value.intern();

	}

	public final String getName()
	{
		return name;
	}

	public final String render()
	{
		StringBuffer b = new StringBuffer();

		b.append("<property");
		if (name != null) {
			b.append(" name=\"");
			b.append(XMLTools.makePCDATAAttr_XML(name));
			b.append("\"");
		}
		if (value != null) {
			b.append(" value=\"");
			b.append(XMLTools.makePCDATAAttr_XML(value));
			b.append("\"");
		}
		b.append(" />");

		return b.toString();
	}
}
