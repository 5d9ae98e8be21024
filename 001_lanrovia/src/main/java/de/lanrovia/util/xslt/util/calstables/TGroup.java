package de.lanrovia.util.xslt.util.calstables;

import de.lanrovia.util.xslt.util.calstables.util.ColspecContainer;
import de.lanrovia.util.xslt.util.calstables.util.RowGroup;

import org.xml.sax.Attributes;

/**
 * Model of one tgroup. During parsing it collects colspecs, header/body/footer row groups and
 * table attributes, and sends each row and cell to the group started most recently. Afterwards it
 * drives column resolution and grid building for each group. Its own parent is null.
 */
public class TGroup extends ColspecContainer
{
	RowGroup thead = null;
	RowGroup tbody = null;
	RowGroup tfoot = null;
	TBase table = null;

	/**
	 * Receives rows, cells and group colspecs; a second thead, tbody or tfoot replaces the first.
	 */
	RowGroup curGroup = null;

	public TGroup()
	{
		super(null);
	}

	public void startThead(Attributes attributes)
	{
		curGroup = thead = new RowGroup(this, attributes);
	}

	public void startTBody(Attributes attributes)
	{
		curGroup = tbody = new RowGroup(this, attributes);
	}

	public void startTFoot(Attributes attributes)
	{
		curGroup = tfoot = new RowGroup(this, attributes);
	}

	public void addColspec(Attributes attributes)
	{
		// Colspecs before any group or inside tbody count as tgroup colspecs and are numbered
		// right after joining the list; thead and tfoot colspecs go to that group without
		// postInitialize.
		if (curGroup == null || curGroup == tbody) {
			Colspec c;
			specifiedColspecs.add(c = new Colspec(this, attributes));

			c.postInitialize();
		} else {
			curGroup.addColspec(new Colspec(curGroup, attributes));
		}

	}

	public void addRow(Attributes attributes)
	{
		// Rows and entries must come inside a thead, tbody or tfoot, since curGroup is null before
		// one starts.
		curGroup.addRow(new TRow(curGroup, attributes));
	}

	public void addCell(Attributes attributes)
	{
		curGroup.addCellToCurrentRow(new TCell(curGroup, attributes));
	}

	public void setTableAttributes(Attributes attributes)
	{
		table = new TBase(this);
		// colsep and rowsep default to 1; the table element's own attributes, set after, overwrite
		// them.
		table.setAttribute("colsep", "1");
		table.setAttribute("rowsep", "1");
		table.setAttributes(attributes);
	}

	public void calcColumns()
	{
		if (thead != null) {
			thead.calcColumns();
		}

		if (tfoot != null) {
			tfoot.calcColumns();
		}

		if (tbody != null) {
			tbody.calcColumns();
		}
	}

	/**
	 * @return Returns the tBody.
	 */
	public final RowGroup getTbody()
	{
		return tbody;
	}

	/**
	 * @return Returns the tFoot.
	 */
	public final RowGroup getTfoot()
	{
		return tfoot;
	}

	/**
	 * @return Returns the tHead.
	 */
	public final RowGroup getThead()
	{
		return thead;
	}

	/**
	 * @return Returns the table.
	 */
	public final TBase getTable()
	{
		return table;
	}

	public void calcGrid()
	{
		if (thead != null) {
			// The last two arguments tell a group whether the table has a head and a foot, each
			// group counting itself.
			thead.calcGrid("thead", true, tfoot != null);
		}

		if (tfoot != null) {
			tfoot.calcGrid("tfoot", thead != null, true);
		}

		if (tbody != null) {
			tbody.calcGrid("tbody", thead != null, tfoot != null);
		}
	}
}
