package de.lanrovia.util.xslt.util.calstables;

import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.xslt.util.calstables.util.ColspecContainer;

import java.util.Iterator;

import org.xml.sax.Attributes;

/**
 * Holds the column spec attributes of a table or row group. The SAX constructor copies the given
 * attributes. The copy constructor copies every attribute, then fills the listed CALS attributes
 * with fixed defaults. postInitialize fills missing attributes from the container's defaults and
 * numbers the column. toXML writes a fixed set of attributes.
 */
public class Colspec extends TBase
{
	/**
	 * Only stored and returned here; callers decide which colspec is last.
	 */
	boolean isLastColspec = false;

	public Colspec(ColspecContainer parent, Attributes attributes)
	{
		super(parent);

		if (attributes != null) {
			setAttributes(attributes);
		}
	}

	public Colspec(Colspec clone)
	{
		// getRowGroupParent returns null when the original's parent cannot be cast to RowGroup.
		super(clone.getRowGroupParent());

		String name;

		for (Iterator i = clone.attributes.keySet().iterator(); i.hasNext();) {
			setAttribute(name = i.next().toString(), clone.attributes.get(name)
					.toString());
		}

		// A null colname, colnum or colwidth stays null; note that align defaults to "center"
		// here, but to the container's align or "left" in postInitialize.
		setAttribute("colname", clone.getAttribute("colname"));
		setAttribute("colnum", clone.getAttribute("colnum"));
		setAttribute("colwidth", clone.getAttribute("colwidth"));
		setAttribute("colsep", clone.getAttribute("colsep", "1"));
		setAttribute("rowsep", clone.getAttribute("rowsep", "1"));
		setAttribute("align", clone.getAttribute("align", "center"));
		setAttribute("char", clone.getAttribute("char", ""));
		setAttribute("charoff", clone.getAttribute("charoff", "50"));
	}

	public final boolean isLastColspec()
	{
		return isLastColspec;
	}

	public final void setLastColspec(boolean b)
	{
		this.isLastColspec = b;
	}

	public void postInitialize()
	{
		ColspecContainer p = getColspecContainerParent();

		// Container-level defaults, with fixed fallbacks when the container sets none.
		String defAlign = p.getAttribute("align", "left");
		String defChar = p.getAttribute("char", "");
		String defCharOff = p.getAttribute("charoff", "50");
		String defRowSep = p.getAttribute("rowsep", "1");
		String defColSep = p.getAttribute("colsep", "1");

		// TGroup adds the colspec to specifiedColspecs before calling this, so the first
		// unnumbered one gets colnum "1" and colname "col1", the second "2" and "col2".
		setAttribute("colnum", getAttribute("colnum", ""
				+ getColspecContainerParent().getSpecifiedColspecs().size()));
		setAttribute("colname", getAttribute("colname", "col"
				+ getAttribute("colnum")));

		// default column width is to spread all columns over the complete table
		// width
		setAttribute("colwidth", getAttribute("colwidth", "1*"));

		setAttribute("align", getAttribute("align", defAlign));
		setAttribute("char", getAttribute("char", defChar));
		setAttribute("charoff", getAttribute("charoff", defCharOff));
		setAttribute("rowsep", getAttribute("rowsep", defRowSep));
		setAttribute("colsep", getAttribute("colsep", defColSep));

	}

	public String toXML()
	{
		StringBuffer b = new StringBuffer();

		b.append("<colspec");

		// Only char and uid are escaped; an attribute never set prints as the text null.
		b.append(" colnum=\"" + getAttribute("colnum") + "\"");
		b.append(" colname=\"" + getAttribute("colname") + "\"");

		b.append(" colwidth=\"" + getAttribute("colwidth") + "\"");

		b.append(" align=\"" + getAttribute("align") + "\"");
		b.append(" char=\"" + XMLTools.makePCDATAAttr_XML(getAttribute("char", "")) + "\"");
		b.append(" charoff=\"" + getAttribute("charoff") + "\"");
		b.append(" rowsep=\"" + getAttribute("rowsep") + "\"");
		b.append(" colsep=\"" + getAttribute("colsep") + "\"");
		b.append(" uid=\"" + XMLTools.makePCDATAAttr_XML(getAttribute("uid", "")) + "\"");

		b.append(" />");

		return b.toString();
	}

}
