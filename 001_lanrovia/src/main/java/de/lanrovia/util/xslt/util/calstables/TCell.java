package de.lanrovia.util.xslt.util.calstables;

import de.lanrovia.util.xslt.util.calstables.util.RowGroup;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Table entry that resolves its span: updateSpanInfo turns column names into a start index and
 * colspan through the parent row group, and morerows into a rowspan.
 */
public class TCell extends TBase
{
	private int colspan = 1;
	private int rowspan = 1;
	/**
	 * Stays -1 until updateSpanInfo runs.
	 */
	private int startCol = -1;

	public TCell(RowGroup parent, Attributes attributes)
	{
		super(parent);

		if (attributes != null) {
			setAttributes(attributes);
		}
	}

	public TCell(TCell clone)
	{
		super(clone.getRowGroupParent());

		// The copy keeps the spans and an own copy of the attribute map, but startCol goes back to
		// -1.
		colspan = clone.getColspan();
		rowspan = clone.getRowspan();
		attributes = new HashMap(clone.attributes);
	}

	public void updateSpanInfo(int curCol)
	{
		int rowSpan = -1;
		String namest = getAttribute("namest", null);
		String nameend = getAttribute("nameend", null);
		String morerows = getAttribute("morerows", null);
		String colname = getAttribute("colname", null);

		// colname stands in for namest; nameend defaults to namest, so one column is spanned.
		if ((namest == null) && (colname != null)) {
			namest = colname;
		}

		if (nameend == null) {
			nameend = namest;
		}

		startCol = getRowGroupParent().getColumnIndexFromName(namest);

		// If namest and nameend map to indexes 1 and 3, colspan is 3 - 1 + 1 = 3.
		colspan = getRowGroupParent().getColumnIndexFromName(nameend)
				- startCol + 1;

		if (morerows != null) {
			try {
				// morerows "2" gives rowspan 3; a non-numeric value leaves the previous rowspan, 1
				// by default.
				rowspan = Integer.parseInt(morerows) + 1;
			} catch (Exception e) {
				// empty
			}
		}
	}

	public int getColspan()
	{
		return colspan;
	}

	public int getRowspan()
	{
		return rowspan;
	}

	public int getStartCol()
	{
		return startCol;
	}
}
