package de.lanrovia.util.xslt.util.calstables;

import de.lanrovia.util.xslt.util.calstables.util.RowGroup;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Row that keeps its cells in document order.
 */
public class TRow extends TBase
{
	List cells = new ArrayList();

	public TRow(RowGroup parent, Attributes attributes)
	{
		super(parent);

		setAttributes(attributes);
	}

	public List getCells()
	{
		return cells;
	}

	public void addCell(TCell c)
	{
		cells.add(c);

	}

	public TCell getCell(int atPos)
	{
		// Index is list position, not column; out of range throws IndexOutOfBoundsException.
		return (TCell) cells.get(atPos);
	}
}
