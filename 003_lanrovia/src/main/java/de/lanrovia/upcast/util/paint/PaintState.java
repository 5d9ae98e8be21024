/*
 * Holds the paint marks one node carries for one group: start, middle and end flags, attributes
 * keyed by namespace and local name, and named UPLValue entries.
 */
package de.lanrovia.upcast.util.paint;

import de.lanrovia.upcast.upl.val.UPLValue;

import java.util.ArrayList;
import java.util.HashMap;

public class PaintState {

	public class PaintAttribute {
		public String namespace;
		public String localName;
		public String value;
		public PaintAttribute( String namespace, String localName, String value)
		{
			this.namespace = namespace;
			this.localName = localName;
			this.value = value;
		}
		public String getKey()
		{
			// A null namespace shows as {null} in the key, as in {null}class; the same namespace
			// and local name always give the same key.
			return "{"+namespace+"}"+localName;
		}
		public String toString()
		{
			return getKey()+"="+value;
		}
	}

	public boolean startMarked = false;
	public boolean endMarked = false;
	public boolean middleMarked = false;
	public ArrayList tokens = null;
	/**
	 * getAttributes and getValues hand back these maps themselves, so a caller's changes show up
	 * here.
	 */
	private HashMap<String, PaintAttribute> attributes = new HashMap<>();
	private HashMap<String, UPLValue> values = new HashMap<>();

	public PaintState()
	{
		// empty
	}

	public final HashMap<String, PaintAttribute> getAttributes()
	{
		return this.attributes;
	}

	public final HashMap<String, UPLValue> getValues()
	{
		return this.values;
	}

	public final void addAttribute(String namespace, String localName, String value)
	{
		PaintAttribute paintAttribute= new PaintAttribute (namespace,localName, value);
		// Adding an attribute whose key already exists replaces the earlier one.
		attributes.put(paintAttribute.getKey(), paintAttribute);
	}

	public final void putValue(String name,UPLValue value)
	{
		values.put(name,value);
	}

	public String toString()
	{
		// Gives, for example, S_E PAttrs={} for a node marked start and end only.
		return ("" + (this.startMarked? "S" : "_") + (this.middleMarked? "M" : "_") + (this.endMarked? "E" : "_") + " PAttrs=" + this.attributes.toString ());
	}
}
