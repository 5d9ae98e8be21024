/*
 * Lays out an RTF table as a grid of RtfTableCell slots, indexed by row x and column y, and writes
 * the grid as RTF table rows. buildGrid places every source cell into the grid. It copies spanned
 * cells into each slot they cover, marks those slots for merging, and fills holes with hidden 1x1
 * cells. layoutRows then sets each slot's frame edges, width and signed height from style state.
 * calculateColumnWidths2 turns those values into the columnWidths and rowHeights arrays, resolves
 * relative, percentage and auto columns, and moves header rows first and footer rows last.
 * writeRtf reads those arrays, so it must run after calculateColumnWidths2; all methods share
 * style state through balanced push/pop group and writer-state begin/end pairs.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.GridBase;
import de.lanrovia.util.IntegerCache;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.val.CSSValue;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * RtfTableLayout is a helper class which used by the RtfTable class for the task of laying out the cells in a table
 */
public class RtfTableLayout extends GridBase implements RtfMarker
{
	/**
	 * Table group whose sections are the rows; its parent supplies the table-level properties read
	 * in calculateColumnWidths2.
	 */
	private TableGroup table;
	/**
	 * The table group's parent cast to RtfTable; writeRtf reads properties 270, 36 and 37 from it,
	 * which drive autofit, alignment and the first cell boundary.
	 */
	private RtfTable tableProps;
	private StringWriter scratch = new StringWriter();
	/**
	 * Final width of each grid column in twips; while calculateColumnWidths2 runs, negative values
	 * temporarily hold relative weights.
	 */
	private double[] columnWidths;
	/**
	 * True for columns written with \clftsWidth1 (auto) and no \clwWidth: columns with no width
	 * text, or text that is neither a star nor a percent form.
	 */
	private boolean[] columnWidthAuto;
	/**
	 * Height per grid row, passed to \trrh with its sign, where RTF reads a positive value as a
	 * minimum and a negative value as an exact height; 0 writes no \trrh.
	 */
	private double[] rowHeights;
	/**
	 * Table width in twips, clamped by calculateColumnWidths2 to at least 40 and at most the
	 * available width minus the indents.
	 */
	long tableWidth = 0;
	/**
	 * Number taken from a property 34 value of type 13, or -1 when there is none; when it is
	 * non-negative the row width is written as a percentage.
	 */
	private double widthRatio = -1;
	/**
	 * True when property 34 of the parent has an explicit value, which forces twip row widths
	 * instead of auto.
	 */
	private boolean fixedWidth = false;
	
	/**
	 * The table group's parent must be an RtfTable, otherwise the cast throws ClassCastException.
	 */
	public RtfTableLayout(TableGroup table) throws UpcastException
	{
		this.table = table;
		tableProps = (RtfTable) this.table.getParent();
	}

	/**
	 * Builds the grid row by row. Each cell goes into the first empty column of its row, and a
	 * cell spanning m columns and n rows is stored in all m×n slots. spanH/spanV mark the slots
	 * for RTF merging: 1 for the first column or row of a span, 2 for the rest, 0 for no span. For
	 * example, a cell with colspan 2 placed at (0,0) puts the original in (0,0) with spanH 1 and a
	 * copy in (0,1) with spanH 2. A second pass fills every slot left empty.
	 */
	public void buildGrid() throws UpcastException
	{
		int i, j, n, m, x, y;
		TableGroup section;
		TableRow row;
		TableCell cell;
		RtfTableCell tableCell;
		x = y = 0;

		for (i = 0; i < table.getLevel(); i++)
		{
			row = (TableRow) table.getSection(i);

			section = (TableGroup) row.getParent();
			// Builds the columns of the row's parent group, keyed by the row's string property 239
			// (default "body").
			section.buildColumns(null, row.currentGroupState().getStringProperty(239, "body"));

			// The column search restarts at 0 for each row, because cells spanned down from
			// earlier rows may already occupy slots in this row.
			y = 0;

			for (j = 0; j < row.getLevel(); j++)
			{
				cell = (TableCell) row.getSection(j);

				// first free column in the current row
				for (n = 0; n < getDimensionY(); n++)
				{
					// Skips slots already taken by row spans from above; if the row has no empty
					// slot within the current width, y keeps the position just past the previous
					// cell.
					if (get(x, n) == null)
					{
						y = n;

						break;
					}
				}

				// The span is computed for the chosen start column before getColSpan and
				// getRowSpan are read below.
				cell.computeSpan(y);

				m = cell.getColSpan();

				// h and v record whether the cell spans at all, so that the first column or row of
				// a span is marked 1 rather than 0.
				int h = (m > 1 ? 1 : 0);

				while (m > 0)
				{
					n = cell.getRowSpan();
					int v = (n > 1) ? 1 : 0;

					while (n > 0)
					{
						// Each slot gets the row object of its own grid row; only the top-left
						// slot (m = 1, n = 1) keeps the original cell, and every other slot gets
						// cell.copy().
						tableCell = new RtfTableCell(this, (TableRow) table.getSection(x + n - 1), (m > 1) || (n > 1) ? cell
								.copy() : cell);

						// Slots after the first column of the span are continuations (2); the
						// first column is 1 only when the cell spans more than one column.
						if (m > 1)
						{
							tableCell.spanH = 2;
						}
						else
						{
							tableCell.spanH = (h != 0) ? 1 : 0;
						}

						if (n > 1)
						{
							tableCell.spanV = 2;
						}
						else
						{
							tableCell.spanV = (v != 0) ? 1 : 0;
						}

						set(x + n - 1, y + m - 1, tableCell);

						n--;
					}

					m--;
				}

				// The scan above replaces this value whenever the row still has an empty slot, so
				// it only matters when the row is full.
				y += cell.getColSpan();
			}

			x++;
		}

		// Second pass: any slot still null, such as the end of a row shorter than the widest one,
		// gets a 1x1 placeholder whose style values 16 to 19 are set to "hidden", and the hole is
		// logged with its source location.
		for (x = 0; x < getDimensionX(); x++)
		{
			for (y = 0; y < getDimensionY(); y++)
			{
				tableCell = (RtfTableCell) get(x, y);

				if (tableCell == null)
				{
					row = (TableRow) table.getSection(x);

					// When the table has no section at index x, the last child row hosts the
					// placeholder.
					if (row == null)
						row = (TableRow) table.getSection(table.getChildren().size() - 1);

					cell = new TableCell(table.getDocument(), 1, 1, row);
					cell.linkParents();
					tableCell = new RtfTableCell(this, row, cell);

					cell.addStyleValue(16, CSSValue.createIdent("hidden"));
					cell.addStyleValue(18, CSSValue.createIdent("hidden"));
					cell.addStyleValue(19, CSSValue.createIdent("hidden"));
					cell.addStyleValue(17, CSSValue.createIdent("hidden"));

					table.log(1, "layout(): found hole in table grid (" + x + "," + y + ")" + " at "
							+ row.getSourceLocation());
					set(x, y, tableCell);
				}
			}
		}
	}


	/**
	 * Compute the heights of each row in the table.
	 */
	public void layoutRows()
	{
		// Unframed layout is used when the table's frame override is set. The two variants differ
		// in the order the table and column groups are pushed, and in whether the table group is
		// reopened when the column object changes.
		if (table.isFrameOverride()) layoutRowsUnframed();
		else layoutRowsFramed();
	}

	/**
	 * Walks the grid column by column and, for each slot, sets the cell's frame edges and stores
	 * its width and signed height in the RtfTableCell. The table's parent, then the column, then
	 * the table and then the row are pushed around the lookups, and each is popped in reverse
	 * order.
	 */
	public void layoutRowsFramed() throws UpcastException
	{
		int i, j;
		TableRow row;
		TableCell cell;
		RtfTableCell tableCell;
		TableCell2 col1 = null;
		TableCell2 col2 = null;

		table.getParent().pushGroup(table.getParent().currentGroupState().forElement(null));
		table.getParent().enterOrExitRevisionScope(true);

		for (j = 0; j < getDimensionY(); j++)
		{
			// The column object is first chosen for the section of row 0; a row in another section
			// swaps it inside the loop.
			String section1 = ((RtfTableCell) get(0, 0)).getRow().currentGroupState().getStringProperty(239, "body");
			col1 = table.getColumn(j, section1);

			// Each column is bracketed by a writer-state begin/end pair, which is restarted
			// whenever the column object changes.
			table.getDocument().getWriterState().begin();

			if (col1 != null)
			{
				col1.pushGroup(col1.currentGroupState().forElement(null));
				col1.enterOrExitRevisionScope(true);
			}

			table.pushGroup(table.currentGroupState().forElement(null));
			table.enterOrExitRevisionScope(true);

			for (i = 0; i < getDimensionX(); i++)
			{
				tableCell = (RtfTableCell) get(i, j);
				cell = tableCell.getAttributes();
				row = ((RtfTableCell) get(i, 0)).getRow();
				Object section2 = row.currentGroupState().getStringProperty(239, "body");
				col2 = table.getColumn(j, (String) section2);

				// When a row's section maps to a different column object, the table and old column
				// groups are closed in reverse order of opening, the writer state is restarted,
				// and the new column and table groups are opened; in column 0 the column object is
				// never swapped.
				if ((col2 != col1) && (j > 0))
				{
					table.enterOrExitRevisionScope(false);
					table.popGroup();

					if (col1 != null)
					{
						col1.enterOrExitRevisionScope(false);
						col1.popGroup();
					}

					col1 = col2;
					table.getDocument().getWriterState().end();
					table.getDocument().getWriterState().begin();

					if (col1 != null)
					{
						col1.pushGroup(col1.currentGroupState().forElement(null));
						col1.enterOrExitRevisionScope(true);
					}

					table.pushGroup(table.currentGroupState().forElement(null));
					table.enterOrExitRevisionScope(true);
				}

				row.pushGroup(row.currentGroupState().forElement(null));
				row.enterOrExitRevisionScope(true);

				// First-edge flag when j is 0, last-edge flag when the span starting at j ends on
				// the last grid column; the row group is pushed only around this call.
				cell.setFrameEdges(j == 0, (j + cell.getColSpan() - 1) == (getDimensionY() - 1));

				row.enterOrExitRevisionScope(false);
				row.popGroup();

				int pdl = cell.currentGroupState().getIntProperty(267, 0);
				int pdt = cell.currentGroupState().getIntProperty(35, 0);
				int rpdl = row.currentGroupState().getIntProperty(267, 0);
				int rpdt = row.currentGroupState().getIntProperty(35, 0);

				int w, h;

				// Cell and row each yield a signed height from properties 267 and 35: the 267
				// value when it is the larger, else the negated 35 value. For example, 267 = 300
				// and 35 = 0 give 300, while 267 = 0 and 35 = 400 give -400.
				if (pdl > pdt)
					w = pdl;
				else
					w = -pdt;

				if (rpdl > rpdt)
					h = rpdl;
				else
					h = -rpdt;

				// An unspanned cell takes its width from property 34 and its own height. The row's
				// height replaces it when the cell's height is 0 or smaller in magnitude: the
				// larger magnitude made positive if either value is positive, else the row's
				// value. For example, w = 300 and h = -400 give 400, while w = -200 and h = -400
				// give -400.
				if ((cell.getColSpan() == 1) && (cell.getRowSpan() == 1))
				{
					tableCell.setWidth(cell.currentGroupState().getIntProperty(34, 0));
					tableCell.setHeight(w);

					if ((tableCell.getHeight() == 0) || (Math.abs(h) > Math.abs(tableCell.getHeight())))
					{
						if ((h > 0) || (w > 0))
							tableCell.setHeight(Math.max(Math.abs(h), Math.abs(w)));
						else
							tableCell.setHeight(h);
					}
				}
				else
				{
					// Spanned slots take only the row height and never set a width here.
					tableCell.setHeight(h);
				}
			}

			table.enterOrExitRevisionScope(false);
			table.popGroup();

			if (col1 != null)
			{
				col1.enterOrExitRevisionScope(false);
				col1.popGroup();
			}

			table.getDocument().getWriterState().end();
		}

		table.getParent().enterOrExitRevisionScope(false);
		table.getParent().popGroup();

		// Opens and closes the table and each row's revision scope in matched pairs with nothing
		// between them, then does the same once for the table alone.
		for (i = 0; i < getDimensionX(); i++)
		{
			row = ((RtfTableCell) get(i, 0)).getRow();

			table.pushGroup(table.currentGroupState().forElement(null));
			table.enterOrExitRevisionScope(true);
			row.enterOrExitRevisionScope(true);
			row.enterOrExitRevisionScope(false);
			table.enterOrExitRevisionScope(false);
			table.popGroup();
		}

		table.enterOrExitRevisionScope(true);
		table.enterOrExitRevisionScope(false);
	}

	/**
	 * Same computation as layoutRowsFramed, but the table group is pushed before the column group
	 * and stays open across a column change; only the column group and writer state are restarted
	 * when a row's section maps to another column object.
	 */
	public void layoutRowsUnframed() throws UpcastException
	{
		int i, j;
		TableRow row;
		TableCell cell;
		RtfTableCell tableCell;
		TableCell2 col1 = null;
		TableCell2 col2 = null;

		table.getParent().pushGroup(table.getParent().currentGroupState().forElement(null));
		table.getParent().enterOrExitRevisionScope(true);

		for (j = 0; j < getDimensionY(); j++)
		{
			String section1 = ((RtfTableCell) get(0, 0)).getRow().currentGroupState().getStringProperty(239, "body");
			col1 = table.getColumn(j, section1);

			table.getDocument().getWriterState().begin();

			table.pushGroup(table.currentGroupState().forElement(null));
			table.enterOrExitRevisionScope(true);

			if (col1 != null)
			{
				col1.pushGroup(col1.currentGroupState().forElement(null));
				col1.enterOrExitRevisionScope(true);
			}

			for (i = 0; i < getDimensionX(); i++)
			{
				tableCell = (RtfTableCell) get(i, j);
				cell = tableCell.getAttributes();
				row = ((RtfTableCell) get(i, 0)).getRow();
				Object section2 = row.currentGroupState().getStringProperty(239, "body");
				col2 = table.getColumn(j, (String) section2);

				if ((col2 != col1) && (j > 0))
				{
					if (col1 != null)
					{
						col1.enterOrExitRevisionScope(false);
						col1.popGroup();
					}

					col1 = col2;
					table.getDocument().getWriterState().end();
					table.getDocument().getWriterState().begin();

					if (col1 != null)
					{
						col1.pushGroup(col1.currentGroupState().forElement(null));
						col1.enterOrExitRevisionScope(true);
					}
				}

				row.pushGroup(row.currentGroupState().forElement(null));
				row.enterOrExitRevisionScope(true);

				cell.setFrameEdges(j == 0, (j + cell.getColSpan() - 1) == (getDimensionY() - 1));

				row.enterOrExitRevisionScope(false);
				row.popGroup();

				int pdl = cell.currentGroupState().getIntProperty(267, 0);
				int pdt = cell.currentGroupState().getIntProperty(35, 0);
				int rpdl = row.currentGroupState().getIntProperty(267, 0);
				int rpdt = row.currentGroupState().getIntProperty(35, 0);

				int w, h;

				if (pdl > pdt)
					w = pdl;
				else
					w = -pdt;

				if (rpdl > rpdt)
					h = rpdl;
				else
					h = -rpdt;

				if ((cell.getColSpan() == 1) && (cell.getRowSpan() == 1))
				{
					tableCell.setWidth(cell.currentGroupState().getIntProperty(34, 0));
					tableCell.setHeight(w);

					if ((tableCell.getHeight() == 0) || (Math.abs(h) > Math.abs(tableCell.getHeight())))
					{
						if ((h > 0) || (w > 0))
							tableCell.setHeight(Math.max(Math.abs(h), Math.abs(w)));
						else
							tableCell.setHeight(h);
					}
				}
				else
				{
					tableCell.setHeight(h);
				}
			}

			// Closed in reverse of the push order: column first, then table.
			if (col1 != null)
			{
				col1.enterOrExitRevisionScope(false);
				col1.popGroup();
			}

			table.enterOrExitRevisionScope(false);
			table.popGroup();

			table.getDocument().getWriterState().end();
		}

		table.getParent().enterOrExitRevisionScope(false);
		table.getParent().popGroup();

		for (i = 0; i < getDimensionX(); i++)
		{
			row = ((RtfTableCell) get(i, 0)).getRow();

			table.pushGroup(table.currentGroupState().forElement(null));
			table.enterOrExitRevisionScope(true);
			row.enterOrExitRevisionScope(true);
			row.enterOrExitRevisionScope(false);
			table.enterOrExitRevisionScope(false);
			table.popGroup();
		}

		table.enterOrExitRevisionScope(true);
		table.enterOrExitRevisionScope(false);
	}


	/**
	 * Computes the width of each column and the height of each row in the table,
	 * fills holes in the grid and moves header rows to the top and footer rows to
	 * the bottom.
	 */
	public void calculateColumnWidths2() throws UpcastException
	{
		int i, j;
		
		long l = (long) table.getParent().currentGroupState().getIntProperty(36, 0);
		long r = (long) table.getParent().currentGroupState().getIntProperty(37, 0);

		// Available width comes from the writer state, given the document's property 34.
		long w = (long) table.getWriterState().getAvailableWidth(table.getDocument().currentGroupState().getLongProperty(34));

		// Integer.MAX_VALUE as the default marks an unset width, so fixedWidth is true only for an
		// explicit value.
		tableWidth = table.getParent().currentGroupState().getIntProperty(34, Integer.MAX_VALUE);
		fixedWidth = (tableWidth < Integer.MAX_VALUE);
		
		try
		{
			// Any exception during the lookup leaves widthRatio at -1, meaning no ratio.
			widthRatio = (table.getParent().currentGroupState().getProperty(34).getValue().getValueType() == 13 ? 
					table.getParent().currentGroupState().getProperty(34).getValue().getAsNumber() : -1);
		}
		catch (Exception ex)
		{
			widthRatio = -1;
		}

		long indent = 0;

		// Integer.MIN_VALUE counts as unset: both unset give an indent of 0, one set gives that
		// value, and both set give their sum.
		if ((l == Integer.MIN_VALUE) && (r == Integer.MIN_VALUE))
			indent = 0;
		else if ((l != Integer.MIN_VALUE) && (r == Integer.MIN_VALUE))
			indent = l;
		else if ((l == Integer.MIN_VALUE) && (r != Integer.MIN_VALUE))
			indent = r;
		else
			indent = l + r;

		// Clamp example: an unset width with 9000 available and an indent of 500 gives 8500, an
		// explicit 12000 is cut to 8500, and any result below 40 becomes 40.
		tableWidth = Math.max(40, Math.min(tableWidth, w - indent));
		columnWidths = new double[getDimensionY()];
		rowHeights = new double[getDimensionX()];

		// Starts from the column widths given for the "body" section, with -1 where none is given.
		for (j = 0; j < getDimensionY(); j++)
		{
			if (table.getColumnWidth(j, "body") != -1)
				columnWidths[j] = table.getColumnWidth(j, "body");
			else
				columnWidths[j] = -1;
		}

		if (table.getLogger2().isDebugEnabled())
		{
			StringBuffer buf = new StringBuffer();

			for (j = 0; j < columnWidths.length; j++)
				buf.append("" + columnWidths[j] + "tw  ");

			table.log(7, "table column widths as specified in colspec/cols: " + buf.toString());
		}

		TableRow row;
		RtfTableCell tableCell;

		// Cell widths from layoutRows can only widen a column. Row heights combine so that two
		// non-positive heights keep the more negative one, and any positive height yields the
		// largest magnitude as a positive value. For example, 0 then -300 gives -300, and a
		// following 200 gives 300.
		for (i = 0; i < getDimensionX(); i++)
		{
			for (j = 0; j < getDimensionY(); j++)
			{
				tableCell = (RtfTableCell) get(i, j);

				if (tableCell != null)
				{
					if (tableCell.getWidth() != 0)
						columnWidths[j] = Math.max(tableCell.getWidth(), columnWidths[j]);

					if (tableCell.getHeight() != 0)
					{
						if ((rowHeights[i] <= 0) && (tableCell.getHeight() <= 0))
						{
							rowHeights[i] = Math.min(rowHeights[i], tableCell.getHeight());
						}
						else
						{
							rowHeights[i] = Math.max(Math.abs(tableCell.getHeight()), Math.abs(rowHeights[i]));
						}
					}
				}
				else
				{
					// Holes that remain are filled with a hidden 1x1 placeholder as in buildGrid
					// and logged.
					row = (TableRow) table.getSection(i);

					TableCell cell = new TableCell(table.getDocument(), 1, 1, row);
					tableCell = new RtfTableCell(this, row, cell);

					cell.addStyleValue(16, CSSValue.createIdent("hidden"));
					cell.addStyleValue(18, CSSValue.createIdent("hidden"));
					cell.addStyleValue(19, CSSValue.createIdent("hidden"));
					cell.addStyleValue(17, CSSValue.createIdent("hidden"));

					table.log(1, "calculateColumnWidths(): found hole in table grid (" + i + "," + j + ")"
							+ " at " + row.getSourceLocation());
					set(i, j, tableCell);
				}
			}
		}

		if (table.getLogger2().isDebugEnabled())
		{
			StringBuffer buf = new StringBuffer();

			for (j = 0; j < columnWidths.length; j++)
				buf.append("" + columnWidths[j] + "tw  ");

			table.log(7, "table column widths after taking cell overrides into account: " + buf.toString());
		}

		columnWidthAuto = new boolean[getDimensionY()];
		
		double rw = 0;
		
		// Columns still under 1 twip get a width from their width text. "N*" becomes weight N,
		// stored as -N and added to rw; an unparsable weight counts as 1. "P%" becomes P percent
		// of tableWidth, so "25%" of 8000 gives 2000; an unparsable percentage counts as weight 1.
		// Any other text, or none, makes an auto column of weight 1.
		for (j = 0; j < getDimensionY(); j++)
		{
			String c = table.getColumnWidthText(j, "body");
			
			columnWidthAuto[j] = false;
				
			if (columnWidths[j] < 1)
			{
				if (c != null)
				{
					if (c.trim().endsWith("*"))
					{
						double rwadd = 1.0;
						
						try
						{
							rwadd = Double.parseDouble(c.substring(0, c.length()-1));
						}
						catch (Exception ex)
						{
							rwadd = 1.0;
						}
						
						rw += rwadd;
						columnWidths[j] = -Math.abs(rwadd);
					}
					else if (c.trim().endsWith("%"))
					{
						try
						{
							columnWidths[j] = Math.round(Double.parseDouble(c.substring(0, c.length()-1)) / 100 * tableWidth);
						}
						catch (Exception ex)
						{
							rw += 1;
							columnWidths[j] = -1;
						}
					}
					else
					{
						columnWidthAuto[j] = true;
						
						rw++;
						columnWidths[j] = -1;
					}
				}
				else
				{
					columnWidthAuto[j] = true;
						
					rw++;
					columnWidths[j] = -1;
				}
			}
		}
		
		int autoColumnCount = 0;
		int totalColumnWidth = 0;
		int autoRowCount = 0;
		int totalRowHeight = 0;
		
		// Columns below 1 twip are counted as open, and only positive widths count toward the
		// fixed total.
		for (i = 0; i < getDimensionY(); i++)
		{
			if (columnWidths[i] < 1)
			{
				autoColumnCount++;
			}
			
			totalColumnWidth += Math.max(0, columnWidths[i]);
		}

		for (i = 0; i < getDimensionX(); i++)
		{
			if (Math.abs(rowHeights[i]) < 1)
			{
				autoRowCount++;
			}
			
			totalRowHeight += Math.abs(rowHeights[i]);
		}
		
		// distribute the remaining width over the relative and auto columns
		if (autoColumnCount > 0)
		{
			// Each weight unit gets the remaining width divided by the total weight, rounded and
			// at least 1. For example, tableWidth 8000, a fixed total of 2000 and columns "1*" and
			// "2*" give rw 3, mult 2000, and widths 2000 and 4000; auto columns count as weight 1.
			double mult = Math.round(Math.max((tableWidth - (double) totalColumnWidth) / (double) rw, 1));
			
			for (i = 0; i < getDimensionY(); i++)
			{
				if (columnWidths[i] < 1)
				{
					columnWidths[i] = (int) Math.round(mult * Math.abs(columnWidths[i]));
				}
			}
		}

		int tw = 0;
		StringBuffer buf = new StringBuffer();

		table.log(7, "table available width: " + w + "tw");
		
		for (i = 0; i < columnWidths.length; i++)
		{
			buf.append("" + columnWidths[i] + "tw  ");

			tw += columnWidths[i];
		}

		table.log(7, "table column widths: " + buf.toString());
		buf = new StringBuffer();

		for (i = 0; i < rowHeights.length; i++)
			buf.append("" + rowHeights[i] + "tw  ");

		table.log(7, "table row heights: " + buf.toString());
		
		// Warns when the final column widths exceed the table width by more than 200 twips,
		// passing both totals.
		if ((tableWidth - tw) < -200)
		{
			table.reportWarning(-189, new Object[] { IntegerCache.valueOf(tw), IntegerCache.valueOf((int) tableWidth)});
		}

		// Rows are reordered last, after the heights are final, so rowHeights moves together with
		// the grid rows.
		applyFrameOverride(table.isFrameOverride());
		reorderRows();
	}

	/**
	 * Derives the cell-frame flag from frame or, when frame is false, from the pipeline parameter
	 * "FrameOverridesCells" (default false), then reads the table's current group state.
	 */
	private void applyFrameOverride(boolean frame) throws UpcastException
	{
		boolean cellframe = false;

		if (frame)
		{
			cellframe = true;
		}
		else
		{
			cellframe = table.getPipelineContext().getParameterBoolean("FrameOverridesCells", false);
		}

		table.currentGroupState();
	}

	/**
	 * Stable reorder of the grid rows: header rows first, then body rows, then footer rows, each
	 * group keeping its original order, with rowHeights permuted the same way. A row's kind comes
	 * from the row object of its column-0 slot. For example, rows [body A, header, footer, body B]
	 * become [header, body A, body B, footer].
	 */
	private void reorderRows()
	{
		int i, j, k;
		GridBase grid2 = new GridBase();
		Vector headers = new Vector();
		Vector footers = new Vector();
		Vector groups = new Vector();
		double[] rowHeights2 = new double[rowHeights.length];

		TableRow r;

		for (i = 0; i < getDimensionX(); i++)
		{
			r = ((RtfTableCell) get(i, 0)).getRow();

			if (r.isHeader())
			{
				headers.add(IntegerCache.valueOf(i));
			}
			else if (r.isFooter())
			{
				footers.add(IntegerCache.valueOf(i));
			}
			else
			{
				groups.add(IntegerCache.valueOf(i));
			}
		}

		int n = 0;

		for (k = 0; k < headers.size(); k++)
		{
			for (j = 0; j < getDimensionY(); j++)
			{
				grid2.set(n, j, get(((Integer) headers.elementAt(k)).intValue(), j));
			}
			rowHeights2[n] = rowHeights[((Integer) headers.elementAt(k)).intValue()];

			n++;
		}

		for (k = 0; k < groups.size(); k++)
		{
			for (j = 0; j < getDimensionY(); j++)
			{
				grid2.set(n, j, get(((Integer) groups.elementAt(k)).intValue(), j));
			}
			rowHeights2[n] = rowHeights[((Integer) groups.elementAt(k)).intValue()];

			n++;
		}

		for (k = 0; k < footers.size(); k++)
		{
			for (j = 0; j < getDimensionY(); j++)
			{
				grid2.set(n, j, get(((Integer) footers.elementAt(k)).intValue(), j));
			}
			rowHeights2[n] = rowHeights[((Integer) footers.elementAt(k)).intValue()];

			n++;
		}

		// The grid and the height array are both replaced by their reordered versions.
		setGrid(grid2.getGrid());
		rowHeights = rowHeights2;
	}

	/**
	 * Writes the whole table as one RTF group, one row per grid row. At writer depth 1, each row
	 * is \trowd with row and cell definitions, then the cell contents each closed by \cell, then
	 * the same definitions again, then \row. At other depths it uses the RTF nested-table form:
	 * contents closed by \nestcell, followed by a group holding a nesttableprops subgroup, the row
	 * definition and \nestrow. Any exception is wrapped in UpcastException.
	 */
	public void writeRtf(Writer output, int mode) throws UpcastException
	{
		try
		{
			int i, j;
			int x;
			TableCell cell;
			RtfTableCell tableCell;

			int d = table.getWriterState().getDepth();

			table.beginGroup(output);

			for (i = 0; i < getDimensionX(); i++)
			{
				table.getWriterState().begin();

				if (d == 1)
				{
					table.writeKeyword(output, "trowd");

					// Property 270 of the RtfTable defaults to "auto", which writes \trautofit1.
					if (tableProps.currentGroupState().getStringProperty(270, "auto").equals("auto"))
						table.writeKeyword(output, "trautofit", 1);
					
					int l = tableProps.currentGroupState().getIntProperty(36, 0);
					int r = tableProps.currentGroupState().getIntProperty(37, Integer.MIN_VALUE);

					// A ratio writes a percentage in fiftieths of a percent, so 0.75 gives 3750.
					// Otherwise the width is auto unless it is fixed or property 37 holds a
					// non-zero value, in which case tableWidth is written in twips.
					if (widthRatio < 0)
					{
						if ((!fixedWidth) && ((r == 0) || (r == Integer.MIN_VALUE)))
							table.writeKeyword(output, "trftsWidth", 1);	// auto
						else
						{
							table.writeKeyword(output, "trftsWidth", 3);	// twips
							table.writeKeyword(output, "trwWidth", tableWidth);
						}
					}
					else
					{
						table.writeKeyword(output, "trftsWidth", 2);	// percentage
						table.writeKeyword(output, "trwWidth", Math.round(widthRatio * 100 * 50));
					}

					// Centered only when both 36 and 37 are Integer.MIN_VALUE, right-aligned when
					// only 37 is set, left-aligned otherwise; since 36 defaults to 0 here,
					// centering needs MIN_VALUE to be returned for it.
					if ((l == Integer.MIN_VALUE) && (r == Integer.MIN_VALUE))
						table.writeKeyword(output, "trqc");
					else if ((l == Integer.MIN_VALUE) && (r != Integer.MIN_VALUE))
						table.writeKeyword(output, "trqr");
					else
						table.writeKeyword(output, "trql");

					if (i + 1 == getDimensionX())
						table.writeKeyword(output, "lastrow");

					// A zero height writes no \trrh.
					if (rowHeights[i] != 0)
						table.writeKeyword(output, "trrh", Math.round(rowHeights[i]));

					((RtfTableCell) get(i, 0)).getRow().write(output, 256);

					// The first cell boundary starts at property 36 (MIN_VALUE treated as 0) plus
					// the writer indent, and each \cellx is the running right edge. For example, 0
					// + 720 with widths 2000 and 3000 gives 2720 and 5720.
					x = tableProps.currentGroupState().getIntProperty(36, 0);
					if (x == Integer.MIN_VALUE) x = 0;
					x += tableProps.getDocument().getWriterState().getIndent(0);

					if (x == Integer.MIN_VALUE) x = 0;
						
					for (j = 0; j < getDimensionY(); j++)
					{
						table.getWriterState().begin();

						tableCell = (RtfTableCell) get(i, j);

						cell = tableCell.getAttributes();

						// spanH/spanV from buildGrid map to RTF merge flags: 1 is the first cell
						// of a merge (\clmgf, \clvmgf) and 2 a merged continuation (\clmrg,
						// \clvmrg).
						switch (tableCell.spanH)
						{
						default :
						case 0 :
							break;

						case 1 :
							table.writeKeyword(output, "clmgf");

							break;
						case 2 :
							table.writeKeyword(output, "clmrg");

							break;
						}

						switch (tableCell.spanV)
						{
						default :
						case 0 :
							break;

						case 1 :
							table.writeKeyword(output, "clvmgf");

							break;

						case 2 :
							table.writeKeyword(output, "clvmrg");

							break;
						}

						cell.writeCell(output, 256);

						// Auto columns write width type 1 (auto) without \clwWidth; all others
						// write type 3 (twips) with the rounded width.
						table.writeKeyword(output, "clftsWidth", columnWidthAuto[j] ? 1 : 3);
						
						if (!columnWidthAuto[j])
						{
							table.writeKeyword(output, "clwWidth", Math.round(columnWidths[j]));
						}
						
						x += columnWidths[j];
						
						table.writeKeyword(output, "cellx", (long) x);
						
						table.getWriterState().end();
					}

					((RtfTableCell) get(i, 0)).getRow().writeFrameEdges(output, 0, true);
		
					int z;
					RtfTableCell sameCell;
					RtfTableCell nextCell;
					int m, n, o, p;
					
					for (j = 0; j < getDimensionY(); j++)
					{
						table.getWriterState().begin();

						tableCell = (RtfTableCell) get(i, j);

						cell = tableCell.getAttributes();

						// Continuation slots of a merge only close an empty cell; the content is
						// written from the span's first slot.
						if ((tableCell.spanH == 2) || (tableCell.spanV == 2))
						{
							table.writeKeyword(output, "cell");
						}
						else
						{
							sameCell = tableCell;

							// Content width is the slot's column plus each following spanH 2
							// column, minus max(property 11 / 2, property 40) and max(property 9 /
							// 2, property 41). For example, 2000 + 1500 with values 40, 100, 0 and
							// 100 gives 3500 − (100 + 100) = 3300.
							z = (int) Math.round(columnWidths[j]);
							n = cell.currentGroupState().getIntProperty(11, 0);
							m = cell.currentGroupState().getIntProperty(9, 0);
							p = cell.currentGroupState().getIntProperty(40, 0);
							o = cell.currentGroupState().getIntProperty(41, 0);

							int k = j + 1;

							// add the widths of horizontally merged cells
							while (k < getDimensionY())
							{
								nextCell = (RtfTableCell) get(i, k);

								if (nextCell.spanH != 2)
								{
									break;
								}

								z += columnWidths[k];
								k++;
							}

							z = z - (Math.max(n / 2, p) + Math.max(m / 2, o));

							// The content is rendered inside its own writer-state and group
							// bracket, with flags cleared and the position set to the content
							// width, and then written.
							table.getWriterState().begin();
							cell.pushGroup(cell.currentGroupState().forElement(null));
							table.getWriterState().setFlags(0);
							table.getWriterState().setPosition(z);
							cell.renderChildren();
							cell.writeCell(output, 0);
							cell.popGroup();
							table.getWriterState().end();
						}

						table.getWriterState().end();
					}

					((RtfTableCell) get(i, 0)).getRow().writeFrameEdges(output, 0, false);
					// The row definition is written again after the cell contents so that it
					// directly precedes \row.
					table.writeKeyword(output, "trowd");

					if (tableProps.currentGroupState().getStringProperty(270, "auto").equals("auto"))
						table.writeKeyword(output, "trautofit", 1);

					if (widthRatio < 0)
					{
						if ((!fixedWidth) && ((r == 0) || (r == Integer.MIN_VALUE)))
							table.writeKeyword(output, "trftsWidth", 1);	// auto
						else
						{
							table.writeKeyword(output, "trftsWidth", 3);	// twips
							table.writeKeyword(output, "trwWidth", tableWidth);
						}
					}
					else
					{
						table.writeKeyword(output, "trftsWidth", 2);	// percentage
						table.writeKeyword(output, "trwWidth", Math.round(widthRatio * 100 * 50));
					}

					if ((l == Integer.MIN_VALUE) && (r == Integer.MIN_VALUE))
						table.writeKeyword(output, "trqc");
					else if ((l == Integer.MIN_VALUE) && (r != Integer.MIN_VALUE))
						table.writeKeyword(output, "trqr");
					else
						table.writeKeyword(output, "trql");

					if (i + 1 == getDimensionX())
						table.writeKeyword(output, "lastrow");

					if (rowHeights[i] != 0)
						table.writeKeyword(output, "trrh", Math.round(rowHeights[i]));

					((RtfTableCell) get(i, 0)).getRow().write(output, 256);

					x = tableProps.currentGroupState().getIntProperty(36, 0);
					if (x == Integer.MIN_VALUE) x = 0;
					x += tableProps.getDocument().getWriterState().getIndent(0);

					if (x == Integer.MIN_VALUE) x = 0;
						
					for (j = 0; j < getDimensionY(); j++)
					{
						table.getWriterState().begin();

						tableCell = (RtfTableCell) get(i, j);

						cell = tableCell.getAttributes();

						switch (tableCell.spanH)
						{
						default :
						case 0 :
							break;

						case 1 :
							table.writeKeyword(output, "clmgf");

							break;
						case 2 :
							table.writeKeyword(output, "clmrg");

							break;
						}

						switch (tableCell.spanV)
						{
						default :
						case 0 :
							break;

						case 1 :
							table.writeKeyword(output, "clvmgf");

							break;

						case 2 :
							table.writeKeyword(output, "clvmrg");

							break;
						}

						cell.writeCell(output, 256);

						table.writeKeyword(output, "clftsWidth", columnWidthAuto[j] ? 1 : 3);
						
						if (!columnWidthAuto[j])
						{
							table.writeKeyword(output, "clwWidth", Math.round(columnWidths[j]));
						}
						
						x += columnWidths[j];
						
						table.writeKeyword(output, "cellx", (long) x);
						
						table.getWriterState().end();
					}

					table.writeKeyword(output, "row");
				}
				else
				{
					((RtfTableCell) get(i, 0)).getRow().writeFrameEdges(output, 0, true);
		
					int z;
					RtfTableCell sameCell;
					RtfTableCell nextCell;
					int m, n, o, p;
					
					for (j = 0; j < getDimensionY(); j++)
					{
						table.getWriterState().begin();

						tableCell = (RtfTableCell) get(i, j);

						cell = tableCell.getAttributes();

						// Nested rows close each cell with \nestcell instead of \cell.
						if ((tableCell.spanH == 2) || (tableCell.spanV == 2))
						{
							table.writeKeyword(output, "nestcell");
						}
						else
						{
							sameCell = tableCell;

							z = (int) Math.round(columnWidths[j]);
							n = cell.currentGroupState().getIntProperty(11, 0);
							m = cell.currentGroupState().getIntProperty(9, 0);
							p = cell.currentGroupState().getIntProperty(40, 0);
							o = cell.currentGroupState().getIntProperty(41, 0);

							int k = j + 1;

							// add the widths of horizontally merged cells
							while (k < getDimensionY())
							{
								nextCell = (RtfTableCell) get(i, k);

								if (nextCell.spanH != 2)
								{
									break;
								}

								z += columnWidths[k];
								k++;
							}

							z = z - (Math.max(n / 2, p) + Math.max(m / 2, o));

							table.getWriterState().begin();
							cell.pushGroup(cell.currentGroupState().forElement(null));
							table.getWriterState().setFlags(0);
							table.getWriterState().setPosition(z);
							cell.renderChildren();
							cell.writeCell(output, 0);
							cell.popGroup();
							table.getWriterState().end();
						}

						table.getWriterState().end();
					}
				
					((RtfTableCell) get(i, 0)).getRow().writeFrameEdges(output, 0, false);

					// Nested row properties go in their own group after the contents. Here the
					// width type ignores property 37, alignment is always left, and the cell
					// margins are first collected onto the row.
					table.beginGroup(output);
					table.writeSubgroup(output, "nesttableprops");
					table.writeKeyword(output, "trowd");

					if (tableProps.currentGroupState().getStringProperty(270, "auto").equals("auto"))
						table.writeKeyword(output, "trautofit", 1);

					if (widthRatio < 0)
					{
						if (!fixedWidth)
							table.writeKeyword(output, "trftsWidth", 1);	// auto
						else
						{
							table.writeKeyword(output, "trftsWidth", 3);	// twips
							table.writeKeyword(output, "trwWidth", tableWidth);
						}
					}
					else
					{
						table.writeKeyword(output, "trftsWidth", 2);	// percentage
						table.writeKeyword(output, "trwWidth", Math.round(widthRatio * 100 * 50));
					}

					if (i + 1 == getDimensionX())
						table.writeKeyword(output, "lastrow");

					table.writeKeyword(output, "trql");
					applyCellMargins(i);

					if (rowHeights[i] != 0)
						table.writeKeyword(output, "trrh", Math.round(rowHeights[i]));

					((RtfTableCell) get(i, 0)).getRow().write(output, 256);

					// Nested cell boundaries start at property 36 only, without the writer indent.
					x = tableProps.currentGroupState().getIntProperty(36, 0);
					if (x == Integer.MIN_VALUE) x = 0;
						
					for (j = 0; j < getDimensionY(); j++)
					{
						table.getWriterState().begin();

						tableCell = (RtfTableCell) get(i, j);

						cell = tableCell.getAttributes();

						switch (tableCell.spanH)
						{
						default :
						case 0 :
							break;

						case 1 :
							table.writeKeyword(output, "clmgf");

							break;
						case 2 :
							table.writeKeyword(output, "clmrg");

							break;
						}

						switch (tableCell.spanV)
						{
						default :
						case 0 :
							break;

						case 1 :
							table.writeKeyword(output, "clvmgf");

							break;

						case 2 :
							table.writeKeyword(output, "clvmrg");

							break;
						}

						cell.writeCell(output, 256);

						table.writeKeyword(output, "clftsWidth", columnWidthAuto[j] ? 1 : 3);
						
						if (!columnWidthAuto[j])
						{
							table.writeKeyword(output, "clwWidth", Math.round(columnWidths[j]));
						}
						
						x += columnWidths[j];
						
						table.writeKeyword(output, "cellx", (long) x);
						
						table.getWriterState().end();
					}
					
					table.writeKeyword(output, "nestrow");
					table.endGroup(output);				
				}

				// Each grid row is bracketed by its own writer-state begin/end pair.
				table.getWriterState().end();
			}

			table.endGroup(output);
		}
		catch (Exception ex)
		{
			throw new UpcastException(ex);
		}
	}

	/**
	 * Lists each grid slot as [row,column], printing { _NULL_ } for an empty slot, with a blank
	 * line after each row.
	 */
	public String toString()
	{
		String output = "";

		for (int i = 0; i < getDimensionX(); i++)
		{
			String row = "row=" + i + ":\n";

			for (int j = 0; j < getDimensionY(); j++)
			{
				RtfTableCell c = (RtfTableCell) get(i, j);
				row = row + "  [" + i + "," + j + "] " + ((c == null) ? "{ _NULL_ }" : c.toString()) + "\n";
			}

			output = output + row;
			output += "\n";
		}

		return output;
	}

	/**
	 * Collects the largest values of properties 38, 39, 37 and 36 over the cells of grid row r.
	 * For each maximum above 1, adds half of it to the row as style values 42, 43, 41 and 40 with
	 * unit 5. For example, a maximum of 240 adds 120, and integer halving turns 3 into 1. A cell
	 * whose lookup throws contributes only the values read before the exception, and a failing
	 * addStyleValue is ignored.
	 */
	public void applyCellMargins(int r)
	{
		int i;
		TableCell cell;
		TableRow row = ((RtfTableCell) get(r, 0)).getRow();

		int mt = 0;
		int mb = 0;
		int ml = 0;
		int mr = 0;
		
		for (i = 0; i < getDimensionY(); i++)
		{
			cell = ((RtfTableCell) get(r, i)).getAttributes();
			
			try
			{
				mt = Math.max(mt, cell.currentGroupState().getIntProperty(38, 0));
				mb = Math.max(mb, cell.currentGroupState().getIntProperty(39, 0));
				ml = Math.max(ml, cell.currentGroupState().getIntProperty(37, 0));
				mr = Math.max(mr, cell.currentGroupState().getIntProperty(36, 0));
			}
			catch (Exception e)
			{
				
			}
		}
		
		if (mt > 1)
		{
			try
			{
				row.addStyleValue(42, CSSValue.createLength(mt / 2, 5));
			}
			catch (Exception ex)
			{}
		}
		
		if (mb > 1)
		{
			try
			{
				row.addStyleValue(43, CSSValue.createLength(mb / 2, 5));
			}
			catch (Exception ex)
			{}
		}
		
		if (ml > 1)
		{
			try
			{
				row.addStyleValue(41, CSSValue.createLength(ml / 2, 5));
			}
			catch (Exception ex)
			{}
		}
		
		if (mr > 1)
		{
			try
			{
				row.addStyleValue(40, CSSValue.createLength(mr / 2, 5));
			}
			catch (Exception ex)
			{}
		}
	}
}
