/*
 * Represents one table column in the RTF output tree and carries its name, position, width and the
 * position of the last column. When frame-override handling is requested,
 * calcAbsolutePropertyValues turns the valign, align, rowsep and colsep attributes into alignment
 * and border properties, merges them with the column's own properties, then hands over to the
 * inherited calculation. Both column numbers decide which left and right borders fall back to
 * inherited values, so they must be set before that call.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSValue;

class RTFOCol extends RTFOBase
{
	/**
	 * String-name for referencing this column
	 */
	private String columnName;

	/**
	 * This ascending number of the column
	 */
	private int columnNumber;

	/**
	 * Ascending number of the last column
	 */
	private int maxColumnNumber;

	/**
	 * String with the width of this column!
	 */
	private String columnWidth;

	public RTFOCol(RTFODocument owner)
		throws UpcastException
	{
		super(owner);
	}

	/**
	 * Copies name, number, width and the property list re-parented to the new column; the
	 * last-column number is not taken over and stays 0.
	 */
	public RTFOCol(RTFODocument owner, RTFOCol source)
		throws UpcastException
	{
		super(owner);

		setColumnName(source.getColumnName());
		setColumnNumber(source.getColumnNumber());
		setColumnWidth(source.getColumnWidth());
		setProperties(source.getProperties().copy(this));
	}

	protected boolean isInlineElement()
	{
		return false;
	}

	protected boolean isSubdocElement()
	{
		return false;
	}

	public final String getColumnName()
	{
		return columnName;
	}

	public final void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}

	public final int getColumnNumber()
	{
		return columnNumber;
	}

	public final void setColumnNumber(int columnNumber)
	{
		this.columnNumber = columnNumber;
	}

	public final String getColumnWidth()
	{
		return columnWidth;
	}

	public final void setColumnWidth(String columnWidth)
	{
		this.columnWidth = columnWidth;
	}

	public final int getMaxColumnNumber()
	{
		return maxColumnNumber;
	}

	public final void setMaxColumnNumber(int maxColumnNumber)
	{
		this.maxColumnNumber = maxColumnNumber;
	}

	/**
	 * With frameOverridesCells false only the superclass calculation runs; otherwise a local
	 * border list is built and merged first.
	 */
	public void calcAbsolutePropertyValues(boolean frameOverridesCells)
		throws UpcastException
	{
		if (frameOverridesCells)
		{
			RTFOPropertyList localProperties = new RTFOPropertyList(getOwnerDocument(), this, true);
			// This module parameter is separate from the argument and only picks the merge order
			// and the last column's right border.
			boolean cellsFirst = getModule().getParameterBoolean("FrameOverridesCells", false);

			String valign = null;
			String align = null;
			String rowSep = null;
			String colSep = null;

			// Any exception from the lookup or from trim is swallowed and leaves the value null,
			// which selects the inherit branch below.
			try { valign = getElementAttr("valign").trim(); } catch (Exception _e) {}
			try { align = getElementAttr("align").trim(); } catch (Exception _e) {}
			try { rowSep = getElementAttr("rowsep").trim(); } catch (Exception _e) {}
			try { colSep = getElementAttr("colsep").trim(); } catch (Exception _e) {}

			// Alignment goes straight onto this column, not into the local list, so it is already
			// in getProperties() at the merge.
			if (valign != null)
			{
				setProperty(PropertyConstants.kCSS_VerticalAlign, CSSValue.createIdent(valign));
			}
			if (align != null)
			{
				setProperty(PropertyConstants.kCSS_TextAlign, CSSValue.createIdent(align));
			}

			// Only the exact trimmed text 0 gives bottom style none; any other value, such as 1,
			// gives solid, both 20.0 in Units.TW with inherited color; a missing attribute
			// inherits all three.
			if (rowSep != null)
			{
				if (rowSep.equals("0"))
				{
					localProperties.setProperty(PropertyConstants.kCSS_BorderBottomStyle, CSSValue.createIdent("none"));
					localProperties.setProperty(PropertyConstants.kCSS_BorderBottomWidth, CSSValue.createLength(20.0, Units.TW));
					localProperties.setProperty(PropertyConstants.kCSS_BorderBottomColor, CSSValue.createInherit());
				}
				else
				{
					localProperties.setProperty(PropertyConstants.kCSS_BorderBottomStyle, CSSValue.createIdent("solid"));
					localProperties.setProperty(PropertyConstants.kCSS_BorderBottomWidth, CSSValue.createLength(20.0, Units.TW));
					localProperties.setProperty(PropertyConstants.kCSS_BorderBottomColor, CSSValue.createInherit());
				}
			}
			else
			{
				localProperties.setProperty(PropertyConstants.kCSS_BorderBottomStyle, CSSValue.createInherit());
				localProperties.setProperty(PropertyConstants.kCSS_BorderBottomWidth, CSSValue.createInherit());
				localProperties.setProperty(PropertyConstants.kCSS_BorderBottomColor, CSSValue.createInherit());
			}

			// Same rules for the right border, e.g. colsep " 0 " trims to 0 and gives style none.
			if (colSep != null)
			{
				if (colSep.equals("0"))
				{
					localProperties.setProperty(PropertyConstants.kCSS_BorderRightStyle, CSSValue.createIdent("none"));
					localProperties.setProperty(PropertyConstants.kCSS_BorderRightWidth, CSSValue.createLength(20.0, Units.TW));
					localProperties.setProperty(PropertyConstants.kCSS_BorderRightColor, CSSValue.createInherit());
				}
				else
				{
					localProperties.setProperty(PropertyConstants.kCSS_BorderRightStyle, CSSValue.createIdent("solid"));
					localProperties.setProperty(PropertyConstants.kCSS_BorderRightWidth, CSSValue.createLength(20.0, Units.TW));
					localProperties.setProperty(PropertyConstants.kCSS_BorderRightColor, CSSValue.createInherit());
				}
			}
			else
			{
				localProperties.setProperty(PropertyConstants.kCSS_BorderRightStyle, CSSValue.createInherit());
				localProperties.setProperty(PropertyConstants.kCSS_BorderRightWidth, CSSValue.createInherit());
				localProperties.setProperty(PropertyConstants.kCSS_BorderRightColor, CSSValue.createInherit());
			}

			// The first column, numbered 0, inherits its left border; other columns leave it unset
			// here.
			if (getColumnNumber() == 0)
			{
				localProperties.setProperty(PropertyConstants.kCSS_BorderLeftColor, CSSValue.createInherit());
				localProperties.setProperty(PropertyConstants.kCSS_BorderLeftStyle, CSSValue.createInherit());
				localProperties.setProperty(PropertyConstants.kCSS_BorderLeftWidth, CSSValue.createInherit());
			}

			// For the last column with the parameter true, this replaces whatever colsep set
			// above.
			if (getColumnNumber() == getMaxColumnNumber() && cellsFirst)
			{
				localProperties.setProperty(PropertyConstants.kCSS_BorderRightColor, CSSValue.createInherit());
				localProperties.setProperty(PropertyConstants.kCSS_BorderRightStyle, CSSValue.createInherit());
				localProperties.setProperty(PropertyConstants.kCSS_BorderRightWidth, CSSValue.createInherit());
			}

			localProperties.setProperty(PropertyConstants.kCSS_BorderTopColor, CSSValue.createInherit());
			localProperties.setProperty(PropertyConstants.kCSS_BorderTopStyle, CSSValue.createInherit());
			localProperties.setProperty(PropertyConstants.kCSS_BorderTopWidth, CSSValue.createInherit());

			// With the parameter true the existing properties are the first merge argument,
			// otherwise the absolutized local list is.
			if (cellsFirst)
			{
				setProperties(RTFOPropertyList.mergePropertyLists(getProperties(), localProperties.absolutizeProperties(false)));
			}
			else
			{
				setProperties(RTFOPropertyList.mergePropertyLists(localProperties.absolutizeProperties(false), getProperties()));
			}
		}

		super.calcAbsolutePropertyValues(frameOverridesCells);
	}
}
