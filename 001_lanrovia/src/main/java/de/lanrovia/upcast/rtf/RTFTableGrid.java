/*
 * Holds table cells in a row/column grid, wrapping the untyped base grid so callers read and write
 * RTFTableHelperCell values without casting themselves.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.GridBase;

/**
 * Represents the internal RTF table cell layout grid.
 * 
 */
public class RTFTableGrid extends GridBase {
	public RTFTableGrid() {
		super();
	}

	public RTFTableHelperCell setCell(int row, int column,
			RTFTableHelperCell cell) throws IndexOutOfBoundsException {
		return (RTFTableHelperCell) super.set(row, column, cell);
	}

	public RTFTableHelperCell getCell(int row, int column)
			throws IndexOutOfBoundsException {
		// A null entry passes through the cast as null, but any other object type stored at that
		// position throws ClassCastException here.
		return ((RTFTableHelperCell) super.get(row, column));
	}
}
