package de.lanrovia.util.xslt.util.calstables;

import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.xslt.util.calstables.util.ColspecContainer;
import de.lanrovia.util.xslt.util.calstables.util.RowGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Base of every table node: a parent link plus a string attribute map, with typed parent accessors
 * and XML serialization. Each accessor casts the parent and returns null when the cast fails.
 */
public class TBase
{
	private TBase parent = null;
	/**
	 * Package-visible so the Colspec and TCell copy constructors read it directly; being a
	 * HashMap, serialized attribute order follows hashing, not input order.
	 */
	Map attributes = new HashMap();

	public TBase(TBase parent)
	{
		super();

		this.parent = parent;
	}

	protected TBase getParent()
	{
		return parent;
	}

	public RowGroup getRowGroupParent()
	{
		try {
			// A failed cast throws ClassCastException, caught as null; a null parent also yields
			// null.
			return (RowGroup) parent;
		} catch (Exception e) {
			return null;
		}
	}

	public TGroup getTGroupParent()
	{
		try {
			return (TGroup) parent;
		} catch (Exception e) {
			return null;
		}
	}

	public ColspecContainer getColspecContainerParent()
	{
		try {
			return (ColspecContainer) parent;
		} catch (Exception e) {
			return null;
		}
	}

	public void setAttribute(String name, String value)
	{
		attributes.put(name, value);

	}

	public String getAttribute(String name)
	{
		try {
			// For a missing name, get returns null and toString throws, so null is returned.
			return attributes.get(name).toString();
		} catch (Exception e) {
			return null;
		}
	}

	public String getAttribute(String name, String def)
	{
		String retVal;

		retVal = getAttribute(name);

		return (retVal == null) ? def : retVal;
	}

	public void setAttributes(Attributes a)
	{
		for (int i = 0; i < a.getLength(); i++) {
			// Stored under local names; a later attribute with the same local name overwrites an
			// earlier one.
			setAttribute(a.getLocalName(i), a.getValue(i));
		}
	}

	public String startXMLElement(String eName)
	{
		StringBuffer b = new StringBuffer();

		b.append("<" + eName);

		serializeAttributes(b);

		b.append(">");
		return b.toString();
	}

	public void serializeAttributes(StringBuffer b)
	{
		for (Iterator i = attributes.keySet().iterator(); i.hasNext();) {
			String aName = i.next().toString();
			String aVal = attributes.get(aName).toString();

			// Names are written unescaped; only values pass through makePCDATAAttr_XML.
			b.append(" " + aName + "=\""
					+ XMLTools.makePCDATAAttr_XML(aVal) + "\"");
		}
	}

	public String endXMLElement(String eName)
	{
		StringBuffer b = new StringBuffer();

		b.append("</" + eName + ">");
		return b.toString();
	}

	public void serialize(String eName, StringBuffer b)
	{
		b.append(startXMLElement(eName));
		b.append(endXMLElement(eName));
	}
}
