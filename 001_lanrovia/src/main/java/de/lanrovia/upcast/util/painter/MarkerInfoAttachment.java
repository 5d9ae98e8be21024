package de.lanrovia.upcast.util.painter;

import de.lanrovia.upcast.params.selectors.NodeMarks;
import de.lanrovia.upcast.upl.val.UPLValue;

import java.util.HashMap;

/**
 * Exchange container: the marks of a node under one group name, as set by the UPL marking
 * functions (start, end, member flag as selected, painter keywords as entries) and read by the
 * painters and the grouper.
 */
public class MarkerInfoAttachment extends NodeMarks
{
	/**
	 * This is a non-static inner class, so each instance belongs to an attachment, as created in
	 * setPaintAttribute.
	 */
	public class PaintAttribute
	{
		public String namespaceName, localAttname, value;
		
		public PaintAttribute(String namespaceName, String localAttname, String value)
		{
			this.namespaceName = namespaceName;
			this.localAttname = localAttname;
			this.value = value;
		}
		
		public String getKey()
		{
			// Namespace "urn:a" and name "b" give "{urn:a}b". An equal key replaces the earlier
			// entry in the map.
			return "{"+namespaceName+"}"+localAttname;
		}
		
		public String toString()
		{
			return getKey()+"="+value;
		}
	}

	private HashMap<String, PaintAttribute> paintAttributes = new HashMap<String, PaintAttribute>();
	private HashMap<String, UPLValue> paintValues = new HashMap<String, UPLValue>();

	/**
	 * Returns the live map, so changes made by callers affect this attachment.
	 */
	public final HashMap<String, PaintAttribute> getPaintAttributes()
	{
	    return paintAttributes;
	}
	
	public final HashMap<String, UPLValue> getPaintValues()
	{
	    return paintValues;
	}	
	
	public final void setPaintAttribute(String namespaceName, String localAttname, String value)
	{
	    PaintAttribute pa = new PaintAttribute(namespaceName, localAttname, value);
	    paintAttributes.put(pa.getKey(), pa);
	}
	
    public final void setPaintValue(String key, UPLValue value)
    {
        paintValues.put(key, value);
    }	

	public String toString()
	{
		// A marked start node that is not an end prints "SM_ PAttrs={...}".
		return (isStart? "S":"_") + (selected? "M":"_") + (isEnd? "E":"_") + " PAttrs=" + paintAttributes.toString();
	}
}
