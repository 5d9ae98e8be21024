package de.lanrovia.upcast.rtf;

import de.lanrovia.util.GridBase;

public class ObjectGrid extends GridBase {

	/**
	 * Stores a value in a cell.
	 * @param x first coordinate
	 * @param y second coordinate
	 * @param cell value to store
	 * @return the value returned by the grid
	 */
	public TableCellDestination setCell(int x,int y,TableCellDestination cell) throws IndexOutOfBoundsException
	{
		// The cast assumes the grid returns a TableCellDestination or null for this cell.
		return (TableCellDestination)super.set(x,y,cell);
	}
	
	
}
