/*
 * Turns a table row group into an RTF table: it places the group's rows and cells on a
 * two-dimensional grid, resolves cell properties and sizes, and writes the RTF row definitions and
 * cell contents. Grid positions are addressed as (x, y), with x the row and y the column; layout
 * fills them with RTFOTableGridObject entries, one per spanned position, and plugs holes with
 * borderless placeholder cells. calcAbsolutePropertyValues then resolves each cell inside pushed
 * table, column, row and state-stack frames, and records each cell's width and signed height on
 * its grid entry. calculateColumnWidths turns column definitions and those sizes into the
 * colWidths, colWidthPercentages, isAutoColumn and rowHeights arrays, then reorders the rows into
 * header, body and footer. render reads those arrays, so calculateColumnWidths must run first; it
 * writes top-level rows as trowd...row blocks and nested rows with nestcell and nesttableprops
 * groups.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.GridBase;
import de.lanrovia.util.IntegerFactory;
import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSPercentValue;
import de.lanrovia.util.style.val.CSSValue;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * GridBase supplies the position storage used throughout: get and set, getDimensionX for the row
 * count, getDimensionY for the column count, and setGrid. RTFORenderer supplies the render entry
 * points.
 */
public class RTFOTableGrid extends GridBase implements RTFORenderer {

	/**
	 * The row group whose children are the RTFORow objects laid out into the grid; most property
	 * push/pop and all RTF control writing goes through it.
	 */
	private RTFOTableGroup parent;
	/**
	 * The group's parent, cast to RTFOTable in the constructor; its margin and table-layout
	 * properties drive the row definitions written by render.
	 */
	private RTFOTable      tableParent;

	private StringWriter sw = new StringWriter();
	/**
	 * Per-column width in twips, indexed by y. While calculateColumnWidths runs, -1 marks a column
	 * without a width and other negative values hold a star weight; after it finishes, every entry
	 * is a width in twips.
	 */
	private double[]     colWidths;
	/**
	 * Per-column fraction taken from a "%" column definition (0.25 for "25%"), or 0 when there is
	 * none; a positive value makes render write the cell width as a percentage.
	 */
	private double[]     colWidthPercentages;
	/**
	 * Per-column flag set for columns whose definition is missing or is neither a star, a
	 * percentage nor an absolute width; render then writes clftsWidth 1 and no clwWidth.
	 */
	private boolean[]    isAutoColumn;
	/**
	 * Per-row signed height in twips, indexed by x: a positive value is a minimum, a negative one
	 * a negated maximum, and 0 means none. reorganizeRowsByGroup reorders it together with the
	 * grid rows.
	 */
	private double[]     rowHeights;

	/**
	 * The overall table width, in twips. If the table width is not explicitly
	 * set, this value is the table's maximum allowed width (i.e. the parent's
	 * allocated area minus indents).
	 */
	long tableWidthTwips = 0;

	/**
	 * The table's width as percentage of the parent, if it was specified as
	 * such.
	 */
	private double tablePercentage     = -1.0;

	/**
	 * Set by calculateColumnWidths when the table's width property resolved below the
	 * Integer.MAX_VALUE default, i.e. the width was given explicitly.
	 */
	private boolean tableWidthSpecified = false;

	/**
	 * The cast to RTFOTable fails with a ClassCastException when the group's parent is not a
	 * table.
	 */
	public RTFOTableGrid(RTFOTableGroup parent) throws UpcastException {
		this.parent = parent;
		this.tableParent = (RTFOTable) this.parent.getParent();
	}

	/**
	 * After all table components have been collected, this method is invoked
	 * to create the table grid structure. Each grid position holds an
	 * RTFOTableGridObject that represents a single table cell. Cells that span
	 * multiple table columns or rows are represented by multiple grid
	 * entries, one for each column/row spanned.
	 */
	public void layout() throws UpcastException {
		// *** phase 1
		int gridX = 0;
		// gridY is the column index; gridX, declared above, is the row index and advances together
		// with childIdx, so grid row x always belongs to child x of the group.
		int gridY = 0;

		int gridYStart = 0;

		int childIdx = 0;
		// Counts down the columns still to fill for the current cell's colspan.
		int trail;

		while (childIdx < parent.childrenCount()) {
			RTFORow row = (RTFORow) parent.getChild(childIdx);
			// Column definitions are calculated on the row's own parent group, for the section
			// named by the row's table-row-group property ("body" when unset).
			RTFOTableGroup group = (RTFOTableGroup) row.getParent();

			int rowSpanCount;

			group.calcColumns(null, row.getProperties().getPropertyAsString(PropertyConstants.kCSS_TableRowGroup, "body"));
			// Each row starts placing cells from column 0.
			gridY = 0;

			for (int cellIdx = 0; cellIdx < row.childrenCount(); cellIdx++) {
				RTFOCell cell = (RTFOCell) row.getChild(cellIdx);

				// continue at the first free grid position of this row, if any
				for (int freeY = 0; freeY < getDimensionY(); freeY++) {
					if (get(gridX, freeY) == null) {
						gridY = freeY;
						break;
					}
				}

				/*
				 * Update my info object with information about this cell's
				 * spanning parameters.
				 */
				cell.updateSpanInfo(gridY);

				trail = cell.getColspan();
				boolean isSpannedHorizontally = trail > 1;

				/*
				 * If neither a horizontal nor a vertical spanning occurs, the
				 * "cell" structure that is created for this layout position is
				 * the cell itself. Otherwise we have to create copies.
				 */
				while (trail > 0) {
					// For each spanned column, the positions of all spanned rows are filled from
					// the bottom row up.
					rowSpanCount = cell.getRowspan();
					boolean isSpannedVertically = rowSpanCount > 1;

					while (rowSpanCount > 0) {
						// The row object stored is the row at that grid position (childIdx +
						// rowSpanCount - 1). The original cell goes only to the top-left position,
						// where both counters are 1; every other position gets a copy. Example:
						// colspan 2 at column 0 puts a copy with spanHorizontal 2 at (x, 1) and
						// the cell itself with spanHorizontal 1 at (x, 0).
						RTFOTableGridObject cellInfo = new RTFOTableGridObject(this, (RTFORow) parent.getChild(childIdx + rowSpanCount - 1),
								((trail > 1) || (rowSpanCount > 1)) ? cell.copy() : cell);

						// 2 = merged into the previous cell, 1 = first cell of a merge, 0 = no merge
						if (trail > 1) {
							cellInfo.spanHorizontal = 2;
						} else {
							cellInfo.spanHorizontal = isSpannedHorizontally ? 1 : 0;
						}

						if (rowSpanCount > 1) {
							cellInfo.spanVertical = 2;
						} else {
							cellInfo.spanVertical = isSpannedVertically ? 1 : 0;
						}

						set(gridX + rowSpanCount - 1, gridY + trail - 1, cellInfo);
						rowSpanCount--;
					}

					trail--;
				}

				// Skip past all columns this cell covers, so the next cell's free-column search
				// starts after it.
				gridY += cell.getColspan();
			}

			childIdx++;
			gridX++;
		}

		// *** phase 2

		/*
		 * Then, scan the grid for holes. For each grid hole, allocate a dummy
		 * cell without borders.
		 */
		for (gridX = 0; gridX < getDimensionX(); gridX++) {
			for (gridY = 0; gridY < getDimensionY(); gridY++) {

				if (get(gridX, gridY) == null) {
					RTFOCell cell;
					RTFOTableGridObject cellInfo;

					// When the grid has more rows than the group has children, for example through
					// a rowspan reaching past the last row, the placeholder is attached to the
					// last child instead.
					RTFORow row = (RTFORow) parent.getChild(gridX);

					if (row == null) {
						row = (RTFORow) parent.getChild(parent.getChildren().size() - 1);
					}

					// Placeholders are 1x1 cells, so they take no part in merge markers (both span
					// flags stay at their defaults).
					cell = new RTFOCell(parent.getOwnerDocument(), 1, 1, row);
					cell.setupRelationships();
					cellInfo = new RTFOTableGridObject(this, row, cell);

					// All four borders are hidden, so the placeholder draws no frame of its own.
					cell.setProperty(PropertyConstants.kCSS_BorderTopStyle, CSSValue.createIdent("hidden"));
					cell.setProperty(PropertyConstants.kCSS_BorderBottomStyle, CSSValue.createIdent("hidden"));
					cell.setProperty(PropertyConstants.kCSS_BorderLeftStyle, CSSValue.createIdent("hidden"));
					cell.setProperty(PropertyConstants.kCSS_BorderRightStyle, CSSValue.createIdent("hidden"));

					parent.logDebug(1, "layout(): found hole in table grid (" + gridX + "," + gridY + ")" + " at " + row.getSourceLocation());

					set(gridX, gridY, cellInfo);
				}
			}
		}

	}

	/**
	 * CALS tables and CSS tables differ in push order, in how a column-definition switch is
	 * unwound, and in which grid entries get their cell properties calculated.
	 */
	public void calcAbsolutePropertyValues() throws UpcastException {
		if (parent.isCALS()) {
			calcAbsolutePropertyValuesCALS();
		} else {
			calcAbsolutePropertyValuesCSS();
		}
	}

	/**
	 * Perform absolute value calculation for all cells encoded in this grid.
	 * Since cell geometries, especially vertical ones, can only be correctly
	 * determined once the table grid is complete, we have to wait until this
	 * method has been called before we can lay out any cells' contents.
	 *
	 * Table column definitions are taken into account here as well.
	 */
	public void calcAbsolutePropertyValuesCSS() throws UpcastException {
		int x, y;
		int pindex = 0;

		// just set the current properties of the table element to themselves -
		// this will make sure that StateStack and the property object are
		// properly updated.
		parent.getParent().pushProperties(parent.getParent().getProperties().copy(null));
		parent.getParent().calcAbsolutePropertyValues(true);

		// Columns form the outer loop: each column gets one state-stack frame holding its column
		// definition and then the group's properties, so every cell of that column is calculated
		// with the column's values between the table's and the row's.
		for (y = 0; y < getDimensionY(); y++) {
			// The section name is read from the row at grid position (0, 0); a null column
			// definition means none applies to this column.
			String secname = ((RTFOTableGridObject) get(0, 0)).getRowObject().getProperties().getPropertyAsString(PropertyConstants.kCSS_TableRowGroup, "body");
			RTFOCol col = parent.getColumnDefinition(y, secname);

			parent.getOwnerDocument().getStateStack().pushStack();

			if (col != null) {
				col.pushProperties(col.getProperties().copy(null));
				col.calcAbsolutePropertyValues(true);
			}

			parent.pushProperties(parent.getProperties().copy(null));
			parent.calcAbsolutePropertyValues(true);

			for (x = 0; x < getDimensionX(); x++) {
				RTFOTableGridObject cellInfo = (RTFOTableGridObject) get(x, y);
				RTFOCell cell = cellInfo.getCellObject();
				RTFORow row = ((RTFOTableGridObject) get(x, 0)).getRowObject();
				String secname2 = row.getProperties().getPropertyAsString(PropertyConstants.kCSS_TableRowGroup, "body");
				RTFOCol col2 = parent.getColumnDefinition(y, secname2);

				// A row whose section resolves to a different column definition unwinds the group
				// and the old column in reverse push order, replaces the state-stack frame, and
				// pushes the new column and then the group. For column 0 no switch is made.
				if (col2 != col && y > 0) {
					// restore parent state before switching to the other
					// column definition.
					parent.calcAbsolutePropertyValues(false);
					parent.popProperties();
					if (col != null) {
						col.calcAbsolutePropertyValues(false);
						col.popProperties();
					}

					col = col2;

					parent.getOwnerDocument().getStateStack().popStack();
					parent.getOwnerDocument().getStateStack().pushStack();

					if (col != null) {
						col.pushProperties(col.getProperties().copy(null));
						col.calcAbsolutePropertyValues(true);
					}

					parent.pushProperties(parent.getProperties().copy(null));
					parent.calcAbsolutePropertyValues(true);
				}

				// The row's properties are pushed just around the cell calculation and popped
				// afterwards, so they affect only this cell.
				row.pushProperties(row.getProperties().copy(null));
				row.calcAbsolutePropertyValues(true);

				// The first flag is true for column 0; the second is true when the cell's colspan
				// reaches the last column. Example: with 4 columns, y = 2 and colspan 2 give 2 + 2
				// - 1 = 3, which is the last index.
				cell.calcAbsolutePropertyValues(y == 0, (y + cell.getColspan() - 1 == getDimensionY() - 1));

				// restore row properties
				row.calcAbsolutePropertyValues(false);
				row.popProperties();

				/*
				 * Combine minimum and maximum heights into a signed height: a
				 * positive value is a minimum height, a negative one the
				 * (negated) maximum height.
				 *
				 * Cells that span rows or columns only take the row height.
				 */
				int cellHeight = 0, cellWidth = 0;

				int cellMinH = cell.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MinHeight, 0);
				int cellMaxH = cell.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_Height, 0);
				int rowMinH = row.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MinHeight, 0);
				int rowMaxH = row.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_Height, 0);

				// Example: min-height 300 and height 0 give 300; min-height 0 and height 500 give
				// -500; min-height 300 and height 500 also give -500; both 0 give 0.
				int cellH = cellMinH > cellMaxH ? cellMinH : -cellMaxH;
				int rowH = rowMinH > rowMaxH ? rowMinH : -rowMaxH;

				// Only unspanned cells record a width and merge their own height with the row's.
				// Spanned positions carry only the row's signed height, so a spanning cell's width
				// never widens a single column.
				if (cell.getColspan() == 1 && cell.getRowspan() == 1) {
					cellWidth = cell.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_Width, 0);
					cellHeight = cellH;

					cellInfo.setWidth(cellWidth);
					cellInfo.setHeight(cellHeight);

					// The row height takes over when the cell has none or the row's magnitude is
					// larger. If either side is a minimum, the larger magnitude becomes a positive
					// minimum; otherwise the row's maximum is kept. Example: cell -200 and row 400
					// give 400; cell -200 and row -600 give -600; cell 300 and row -200 keep 300.
					if ((cellInfo.getHeight() == 0) || (Math.abs(rowH) > Math.abs(cellInfo.getHeight()))) {
						if ((rowH > 0) || (cellH > 0)) {
							cellInfo.setHeight(Math.max(Math.abs(rowH), Math.abs(cellH)));
						} else {
							cellInfo.setHeight(rowH);
						}
					}
				} else {
					cellInfo.setHeight(rowH);
				}
			}

			// Unwind in reverse order of the pushes at the top of this column's pass, then drop
			// the column's state-stack frame.
			parent.calcAbsolutePropertyValues(false);
			parent.popProperties();
			if (col != null) {
				col.calcAbsolutePropertyValues(false);
				col.popProperties();
			}

			parent.getOwnerDocument().getStateStack().popStack();
		}

		parent.getParent().calcAbsolutePropertyValues(false);
		parent.getParent().popProperties();

		// A second pass calculates each row once, inside a pushed copy of the group's properties.
		for (x = 0; x < getDimensionX(); x++) {
			RTFORow row = ((RTFOTableGridObject) get(x, 0)).getRowObject();

			parent.pushProperties(parent.getProperties().copy(null));
			parent.calcAbsolutePropertyValues(true);

			row.calcAbsolutePropertyValues(true);
			row.calcAbsolutePropertyValues(false);

			parent.calcAbsolutePropertyValues(false);
			parent.popProperties();
		}

		parent.calcAbsolutePropertyValues(true);
		parent.calcAbsolutePropertyValues(false);
	}

	/**
	 * The CALS version.
	 *
	 * @throws UpcastException
	 */
	public void calcAbsolutePropertyValuesCALS() throws UpcastException {
		int x, y;
		int pindex = 0;

		// just set the current properties of the table element to themselves -
		// this will make sure that StateStack and the property object are
		// properly updated.
		parent.getParent().pushProperties(parent.getParent().getProperties().copy(null));
		parent.getParent().calcAbsolutePropertyValues(true);

		for (y = 0; y < getDimensionY(); y++) {
			String secname = ((RTFOTableGridObject) get(0, 0)).getRowObject().getProperties().getPropertyAsString(PropertyConstants.kCSS_TableRowGroup, "body");
			RTFOCol col = parent.getColumnDefinition(y, secname);

			parent.getOwnerDocument().getStateStack().pushStack();
			// Unlike the CSS path, the group is pushed before the column definition, so the
			// column's values are applied on top of the group's.
			parent.pushProperties(parent.getProperties().copy(null));

			parent.calcAbsolutePropertyValues(true);
			if (col != null) {
				col.pushProperties(col.getProperties().copy(null));
				col.calcAbsolutePropertyValues(true);
			}

			for (x = 0; x < getDimensionX(); x++) {
				RTFOTableGridObject cellInfo = (RTFOTableGridObject) get(x, y);
				RTFOCell cell = cellInfo.getCellObject();
				RTFORow row = ((RTFOTableGridObject) get(x, 0)).getRowObject();
				String secname2 = row.getProperties().getPropertyAsString(PropertyConstants.kCSS_TableRowGroup, "body");
				RTFOCol col2 = parent.getColumnDefinition(y, secname2);

				// On a column-definition switch only the column is unwound and replaced; the
				// group's pushed properties stay in place for the whole column.
				if (col2 != col && y > 0) {
					if (col != null) {
						col.calcAbsolutePropertyValues(false);
						col.popProperties();
					}

					col = col2;

					parent.getOwnerDocument().getStateStack().popStack();
					parent.getOwnerDocument().getStateStack().pushStack();

					if (col != null) {
						col.pushProperties(col.getProperties().copy(null));
						col.calcAbsolutePropertyValues(true);
					}
				}

				row.pushProperties(row.getProperties().copy(null));
				row.calcAbsolutePropertyValues(true);

				// Positions the grid entry reports as spanned skip the cell property calculation,
				// but still take part in the height handling below.
				if (!cellInfo.isHorizontallySpanned() && !cellInfo.isVerticallySpanned()) {
					cell.calcAbsolutePropertyValues(y == 0, (y + cell.getColspan() - 1 == getDimensionY() - 1));
				}

				// restore row properties
				row.calcAbsolutePropertyValues(false);
				row.popProperties();

				/*
				 * Combine minimum and maximum heights into a signed height: a
				 * positive value is a minimum height, a negative one the
				 * (negated) maximum height.
				 *
				 * Cells that span rows or columns only take the row height.
				 */
				int cellHeight = 0, cellWidth = 0;

				int cellMinH = cell.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MinHeight, 0);
				int cellMaxH = cell.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_Height, 0);
				int rowMinH = row.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MinHeight, 0);
				int rowMaxH = row.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_Height, 0);

				int cellH = cellMinH > cellMaxH ? cellMinH : -cellMaxH;
				int rowH = rowMinH > rowMaxH ? rowMinH : -rowMaxH;

				if (cell.getColspan() == 1 && cell.getRowspan() == 1) {
					cellWidth = cell.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_Width, 0);
					cellHeight = cellH;

					cellInfo.setWidth(cellWidth);
					cellInfo.setHeight(cellHeight);

					if ((cellInfo.getHeight() == 0) || (Math.abs(rowH) > Math.abs(cellInfo.getHeight()))) {
						if ((rowH > 0) || (cellH > 0)) {
							cellInfo.setHeight(Math.max(Math.abs(rowH), Math.abs(cellH)));
						} else {
							cellInfo.setHeight(rowH);
						}
					}
				} else {
					cellInfo.setHeight(rowH);
				}
			}

			// The column is popped before the group, the reverse of the push order used at the
			// start of this column's pass.
			if (col != null) {
				col.calcAbsolutePropertyValues(false);
				col.popProperties();
			}

			parent.calcAbsolutePropertyValues(false);
			parent.popProperties();

			parent.getOwnerDocument().getStateStack().popStack();
		}

		parent.getParent().calcAbsolutePropertyValues(false);
		parent.getParent().popProperties();

		for (x = 0; x < getDimensionX(); x++) {
			RTFORow row = ((RTFOTableGridObject) get(x, 0)).getRowObject();

			parent.pushProperties(parent.getProperties().copy(null));
			parent.calcAbsolutePropertyValues(true);

			row.calcAbsolutePropertyValues(true);
			row.calcAbsolutePropertyValues(false);

			parent.calcAbsolutePropertyValues(false);
			parent.popProperties();
		}

		parent.calcAbsolutePropertyValues(true);
		parent.calcAbsolutePropertyValues(false);
	}

	/**
	 * Prepare table for output rendering by precalculating column widths and
	 * row heights. Column widths come from the column definitions, are
	 * widened by explicit cell widths, and remaining space is distributed
	 * among relative (star) and auto columns.
	 */
	public void calculateColumnWidths() throws UpcastException {
		int y;

		// Integer.MIN_VALUE is treated below as "margin not set", and is kept apart from an
		// explicit 0.
		long tableIndent = parent.getParent().getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MarginLeft, 0);
		long tableIndentRight = parent.getParent().getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MarginRight, 0);

		// The width available to the table comes from the state stack, given the document's width
		// property.
		long availableWidth = parent.getStateStack().getCurrentContentWidthInTwips(parent.getOwnerDocument().getProperties().getPropertyAsTwips(PropertyConstants.kCSS_Width));
		// Integer.MAX_VALUE is the default here, so any smaller value means the width was set
		// explicitly.
		tableWidthTwips = parent.getParent().getProperties().getPropertyAsTwips(PropertyConstants.kCSS_Width, Integer.MAX_VALUE);

		tableWidthSpecified = tableWidthTwips < Integer.MAX_VALUE;

		/*
		 * Pick out table width property if it was given as a percentage.
		 */
		try {
			// When the specified width's value type code equals 13 it is read as a CSSPercentValue
			// factor; otherwise, or on any exception, -1 marks "no percentage".
			tablePercentage = parent.getParent().getProperties().getProperty(PropertyConstants.kCSS_Width).getSpecifiedValue().getValueType() == 13 ? ((CSSPercentValue) parent
					.getParent().getProperties().getProperty(PropertyConstants.kCSS_Width).getSpecifiedValue()).getAsFactor() : -1;
		} catch (Exception e) {
			tablePercentage = -1;
		}

		// Sum of the indents that are set; unset ones add nothing. Example: available 9000, left
		// 720, right unset and no explicit width give tableWidthTwips = min(MAX_VALUE, 9000 - 720)
		// = 8280, with a floor of 40.
		long avail = 0;
		if ((tableIndent == Integer.MIN_VALUE) && (tableIndentRight == Integer.MIN_VALUE)) {
			avail = 0;
		} else if ((tableIndent != Integer.MIN_VALUE) && (tableIndentRight == Integer.MIN_VALUE)) {
			avail = tableIndent;
		} else if ((tableIndent == Integer.MIN_VALUE) && (tableIndentRight != Integer.MIN_VALUE)) {
			avail = tableIndentRight;
		} else {
			avail = tableIndent + tableIndentRight;
		}

		/*
		 * corner case: if the table width is wider than the available area,
		 * "correct" this silently.
		 */
		tableWidthTwips = Math.max(40L, Math.min(tableWidthTwips, availableWidth - avail));

		/*
		 * Start from the widths given by the column definitions.
		 */
		colWidths = new double[getDimensionY()];
		// Column arrays are sized by the grid width and rowHeights by the grid height; the new
		// arrays start at 0.
		colWidthPercentages = new double[getDimensionY()];
		rowHeights = new double[getDimensionX()];

		for (y = 0; y < getDimensionY(); y++) {
			colWidthPercentages[y] = 0;

			// Only the "body" section's column definitions are used for widths; -1 means no
			// absolute width is defined.
			if (parent.getColumnWidthAsTwips(y, "body") != -1) {
				colWidths[y] = parent.getColumnWidthAsTwips(y, "body");
			} else {
				String w = parent.getColumnWidth(y, "body");

				// Example: "25%" stores 0.25 while colWidths[y] stays 0, so the column counts as
				// unpopulated and is resolved as a percentage further down; a parse failure stores
				// 0.
				if ((w != null) && (w.trim().endsWith("%"))) {
					try {
						colWidthPercentages[y] = Double.parseDouble(w.substring(0, w.length() - 1)) / 100.0;
					} catch (NumberFormatException e) {
						colWidthPercentages[y] = 0;
					}
				} else {
					// -1 marks a column whose definition is neither absolute nor a percentage.
					colWidths[y] = -1;
				}
			}
		}

		if (parent.getLogger().isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			for (y = 0; y < colWidths.length; y++) {
				sb.append("" + colWidths[y] + "tw  ");
			}
			parent.logDebug(7, "table column widths as specified in colspec/cols: " + sb.toString());
		}

		RTFOTableGridObject info;

		/*
		 * Next, apply the cell settings: explicit cell widths widen their
		 * column, cell heights determine the row heights. Grid holes are
		 * filled with dummy cells.
		 */

		for (int x = 0; x < getDimensionX(); x++) {
			for (y = 0; y < getDimensionY(); y++) {
				info = (RTFOTableGridObject) get(x, y);
				if (info != null) {
					// An explicit cell width can only widen its column. Example: a column at -1
					// and a cell width of 1500 give 1500.
					if (info.getWidth() != 0) {
						colWidths[y] = Math.max(info.getWidth(), colWidths[y]);
					}
					if (info.getHeight() != 0) {
						// Two non-positive heights keep the more negative one, i.e. the larger
						// maximum. Otherwise the larger magnitude wins as a positive minimum.
						// Example: a row at 0 and a cell at -400 give -400; a later cell at 300
						// then gives 400.
						if ((rowHeights[x] <= 0) && (info.getHeight() <= 0)) {
							rowHeights[x] = Math.min(rowHeights[x], info.getHeight());
						} else {
							rowHeights[x] = Math.max(Math.abs(info.getHeight()), Math.abs(rowHeights[x]));
						}
					}
				} else {
					// Any position still empty gets a borderless 1x1 placeholder, like the holes
					// filled in layout.
					RTFORow row;
					RTFOCell cell;
					RTFOTableGridObject cellInfo;

					row = (RTFORow) parent.getChild(x);
					cell = new RTFOCell(parent.getOwnerDocument(), 1, 1, row);
					cellInfo = new RTFOTableGridObject(this, row, cell);

					cell.setProperty(PropertyConstants.kCSS_BorderTopStyle, CSSValue.createIdent("hidden"));
					cell.setProperty(PropertyConstants.kCSS_BorderBottomStyle, CSSValue.createIdent("hidden"));
					cell.setProperty(PropertyConstants.kCSS_BorderLeftStyle, CSSValue.createIdent("hidden"));
					cell.setProperty(PropertyConstants.kCSS_BorderRightStyle, CSSValue.createIdent("hidden"));

					parent.logDebug(1, "calculateColumnWidths(): found hole in table grid (" + x + "," + y + ")" + " at " + row.getSourceLocation());

					set(x, y, cellInfo);
				}
			}
		}

		if (parent.getLogger().isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			for (y = 0; y < colWidths.length; y++) {
				sb.append("" + colWidths[y] + "tw  ");
			}
			parent.logDebug(7, "table column widths after taking cell overrides into account: " + sb.toString());
		}

		/*
		 * Process the columns that haven't received a physical width so far:
		 * collect star weights, resolve percentages, and mark auto columns.
		 */

		isAutoColumn = new boolean[getDimensionY()];
		double starCount = 0.0;

		// Only columns still below 1 twip are classified; columns that already have a width are
		// neither auto nor weighted.
		for (y = 0; y < getDimensionY(); y++) {
			String w = parent.getColumnWidth(y, "body");

			isAutoColumn[y] = false;
			if (colWidths[y] < 1) {
				if (w != null) {
					// Example: "2*" stores -2 and adds 2 to starCount; a bare "*" fails to parse
					// and counts as weight 1.
					if (w.trim().endsWith("*")) {
						double val = 1.0;

						try {
							val = Double.parseDouble(w.substring(0, w.length() - 1));
							starCount += val;
						} catch (Exception e) {
							val = 1.0;
							starCount += 1.0;
						}

						/*
						 * A negative value marks a relative (star) weight; it
						 * is resolved to twips below.
						 */
						colWidths[y] = -Math.abs(val);
					} else if (w.trim().endsWith("%")) {
						// The percentage is resolved against the clamped table width. Example:
						// "25%" with tableWidthTwips 8000 gives 2000; colWidthPercentages keeps
						// 0.25 for output.
						try {
							colWidths[y] = Math.round(Double.parseDouble(w.substring(0, w.length() - 1)) / 100.0 * tableWidthTwips);
						} catch (Exception e) {
							starCount += 1.0;
							colWidths[y] = -1;
						}
					} else {
						// Any other text, like a missing definition, marks an auto column with
						// weight 1.
						isAutoColumn[y] = true;
						starCount += 1.0;
						colWidths[y] = -1;
					}
				} else {
					isAutoColumn[y] = true;
					starCount += 1.0;
					colWidths[y] = -1;
				}
			}
		}

		/*
		 * Sum up the widths and heights already allocated.
		 */

		int preAllocatedH = 0;
		int preAllocatedV = 0;
		int nonpopulatedColumns = 0;
		int numRowsWithFixedHeight = 0;

		// Columns below 1 twip are the weighted and auto columns still to be sized; only positive
		// widths count as pre-allocated.
		for (y = 0; y < getDimensionY(); y++) {
			if (colWidths[y] < 1) {
				nonpopulatedColumns++;
			}
			preAllocatedH += Math.max(0, colWidths[y]);
		}
		for (int x = 0; x < getDimensionX(); x++) {
			if (Math.abs(rowHeights[x]) < 1) {
				numRowsWithFixedHeight++;
			}
			preAllocatedV += Math.abs(rowHeights[x]);
		}

		/*
		 * Allocate remaining width to nonpopulated columns by their weights.
		 */
		if (nonpopulatedColumns > 0) {
			// Remaining width per weight unit, at least 1. Example: table 8000, pre-allocated
			// 2000, a "2*" column and one auto column give starCount 3 and a unit of 2000, so the
			// star column gets 4000 and the auto column 2000.
			double maxSize = Math.round(Math.max(((double) (tableWidthTwips) - preAllocatedH) / (double) (starCount), 1));
			for (y = 0; y < getDimensionY(); y++) {
				if (colWidths[y] < 1) {
					// Star columns hold their negated weight and auto columns -1, so the absolute
					// value is the column's weight.
					colWidths[y] = (int) Math.round(maxSize * Math.abs(colWidths[y]));
				}
			}
		}

		int calculatedWidth = 0;

		StringBuffer sb = new StringBuffer();
		parent.logDebug(7, "table available width: " + availableWidth + "tw");
		for (y = 0; y < colWidths.length; y++) {

			sb.append("" + colWidths[y] + "tw");
			if (colWidthPercentages[y] > 0.0) {
				sb.append("(" + (colWidthPercentages[y] * 100) + "%)");
			}
			calculatedWidth += colWidths[y];
			sb.append("  ");

		}

		parent.logDebug(7, "table column widths: " + sb.toString());
		sb = new StringBuffer();
		for (int y2 = 0; y2 < rowHeights.length; y2++) {
			sb.append("" + rowHeights[y2] + "tw  ");
		}
		parent.logDebug(7, "table row heights: " + sb.toString());

		// A logged message reports the summed width against the table width when the columns
		// exceed it by more than 200 twips; the widths themselves are not changed.
		if (((tableWidthTwips - calculatedWidth) < -200)) {
			parent.logMessage(-189, new Object[] { IntegerFactory.get(calculatedWidth), IntegerFactory.get((int) tableWidthTwips) });
		}

		// Rows are reordered last, after rowHeights is complete; the reorder moves grid rows and
		// row heights together, so both stay aligned by x.
		this.calculateModelSpecific(parent.isCALS());

		/* organize rows into header, body and footer sections */
		this.reorganizeRowsByGroup();
	}

	/**
	 * Decides whether table borders override cell borders for the given table
	 * model; the decision is currently not applied.
	 */
	private void calculateModelSpecific(boolean isCALSTable) throws UpcastException {
		boolean doTableBordersOverwriteCellBorders = false;

		if (isCALSTable) {
			doTableBordersOverwriteCellBorders = true;
		} else {
			doTableBordersOverwriteCellBorders = parent.getModule().getParameterBoolean("FrameOverridesCells", false);
		}

		parent.getProperties();
	}

	/**
	 * Stable partition of the grid rows: header rows first, then body rows, then footer rows, each
	 * group in its original order. Example: rows H1, B1, F1, H2 become H1, H2, B1, F1. A new grid
	 * and height array are filled and then swapped in.
	 */
	public void reorganizeRowsByGroup() {
		int rowid = 0;
		GridBase gridCopy = new GridBase();

		Vector headerRows = new Vector();
		Vector bodyRows = new Vector();
		Vector footerRows = new Vector();
		double[] rowHeights2 = new double[rowHeights.length];

		RTFORow row = null;

		// Each row's section is read from the row object at column 0, which layout set to the row
		// at that grid position.
		for (int x = 0; x < getDimensionX(); x++) {
			row = ((RTFOTableGridObject) get(x, 0)).getRowObject();

			if (row.isHeaderRow()) {
				headerRows.add(IntegerFactory.get(x));
			} else if (row.isFooterRow()) {
				footerRows.add(IntegerFactory.get(x));
			} else {
				bodyRows.add(IntegerFactory.get(x));
			}
		}

		rowid = 0;
		for (int i = 0; i < headerRows.size(); i++) {
			for (int y = 0; y < getDimensionY(); y++) {
				gridCopy.set(rowid, y, get(((Integer) headerRows.elementAt(i)).intValue(), y));
			}
			rowHeights2[rowid] = rowHeights[((Integer) headerRows.elementAt(i)).intValue()];
			rowid++;
		}

		for (int i = 0; i < bodyRows.size(); i++) {
			for (int y = 0; y < getDimensionY(); y++) {
				gridCopy.set(rowid, y, get(((Integer) bodyRows.elementAt(i)).intValue(), y));
			}
			rowHeights2[rowid] = rowHeights[((Integer) bodyRows.elementAt(i)).intValue()];
			rowid++;
		}

		for (int i = 0; i < footerRows.size(); i++) {
			for (int y = 0; y < getDimensionY(); y++) {
				gridCopy.set(rowid, y, get(((Integer) footerRows.elementAt(i)).intValue(), y));
			}
			rowHeights2[rowid] = rowHeights[((Integer) footerRows.elementAt(i)).intValue()];
			rowid++;
		}

		// The grid and rowHeights are replaced together; colWidths is indexed by column and needs
		// no change.
		setGrid(gridCopy.getGrid());
		rowHeights = rowHeights2;
	}

	/**
	 * Generate RTF output for this table structure. Top-level tables are
	 * written as trowd/.../row sequences with the row definition repeated
	 * after the cell contents; nested tables use nestcell/nesttableprops/
	 * nestrow structures.
	 */
	@Override
	public void render(Writer os, int options) throws UpcastException {
		try {
			int x;
			// Nesting level 1 means a top-level table; any other level takes the nested-table
			// branch below.
			int tableBufferLevel = parent.getStateStack().getCurrentTableNesting();

			// The whole table is written inside one RTF group, closed after the last row.
			parent.writeOpenGroup(os);

			// in RTF table dimensions have to be rendered for each separate row.
			for (x = 0; x < getDimensionX(); x++) {
				int cellLeftEdge;

				// One state-stack frame per row, popped at the end of the row.
				parent.getStateStack().pushStack();

				if (tableBufferLevel == 1) {
					// trowd starts a row definition that resets the row properties.
					parent.writeRTFControl(os, "trowd");
					/* render table row props */
					if (tableParent.getProperties().getPropertyAsString(PropertyConstants.kCSS_TableLayout, "auto").equals("auto")) {
						/* auto: */
						parent.writeRTFControl(os, "trautofit", 1L);
					}

					// The right indent defaults to Integer.MIN_VALUE, so "unset" can be told apart
					// from an explicit 0 in the width and alignment choices below.
					int indentLeft = tableParent.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MarginLeft, 0);
					int indentRight = tableParent.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MarginRight, Integer.MIN_VALUE);

					// trftsWidth 1 (auto) is used when no width was given and there is no right
					// indent, 3 with trwWidth in twips otherwise, and 2 for a percentage, with
					// trwWidth in fiftieths of a percent. Example: a factor of 0.8 gives 0.8 * 100
					// * 50 = 4000.
					if (tablePercentage < 0) {
						if (!tableWidthSpecified && ((indentRight == 0) || (indentRight == Integer.MIN_VALUE))) {
							parent.writeRTFControl(os, "trftsWidth", 1L);
						} else {
							parent.writeRTFControl(os, "trftsWidth", 3L);
							parent.writeRTFControl(os, "trwWidth", tableWidthTwips);
						}
					} else {
						parent.writeRTFControl(os, "trftsWidth", 2L);
						parent.writeRTFControl(os, "trwWidth", Math.round((tablePercentage * 100) * 50));
					}

					// Centered when neither indent is set, right-aligned when only the right
					// indent is set, left-aligned otherwise.
					if ((indentLeft == Integer.MIN_VALUE) && (indentRight == Integer.MIN_VALUE)) {
						parent.writeRTFControl(os, "trqc");
					} else if ((indentLeft == Integer.MIN_VALUE) && (indentRight != Integer.MIN_VALUE)) {
						parent.writeRTFControl(os, "trqr");
					} else {
						parent.writeRTFControl(os, "trql");
					}

					// mark the table's last row
					if (x == getDimensionX() - 1) {
						parent.writeRTFControl(os, "lastrow");
					}

					// The signed height maps onto trrh: a positive value is an at-least height, a
					// negative one an exact height of that magnitude.
					if (rowHeights[x] != 0) {
						parent.writeRTFControl(os, "trrh", Math.round(rowHeights[x]));
					}
					((RTFOTableGridObject) get(x, 0)).getRowObject().render(os, 256);

					// cellx values are cumulative right edges, starting at the table's left margin
					// (0 when unset) plus the current left indent. Example: margin 0, indent 360
					// and widths 2000 and 3000 give cellx 2360 and then 5360.
					cellLeftEdge = ((tableParent.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MarginLeft, 0) == Integer.MIN_VALUE) ? 0 : tableParent.getProperties().getPropertyAsTwips(
							PropertyConstants.kCSS_MarginLeft, 0))
							+ tableParent.getOwnerDocument().getStateStack().getCurrentLeftIndentInTwips(0);

					for (int y = 0; y < getDimensionY(); y++) {
						parent.getStateStack().pushStack();

						RTFOTableGridObject cellInfo = ((RTFOTableGridObject) get(x, y));
						RTFOCell cell = cellInfo.getCellObject();

						// spanHorizontal and spanVertical, as set in layout, map 1 to the
						// first-cell marker and 2 to the merged-cell marker; 0 writes nothing.
						switch (cellInfo.spanHorizontal) {
						case 1:
							parent.writeRTFControl(os, "clmgf");
							break;
						case 2:
							parent.writeRTFControl(os, "clmrg");
							break;
						default:
							break;
						}

						switch (cellInfo.spanVertical) {
						case 1:
							parent.writeRTFControl(os, "clvmgf");
							break;
						case 2:
							parent.writeRTFControl(os, "clvmrg");
							break;
						default:
							break;
						}

						// Option 256 is passed for the definition passes here and for the row; 0
						// is used when the cell's contents are written.
						cell.render(os, 256);

						// clftsWidth 1 means auto, 2 a percentage in fiftieths, 3 twips; auto
						// columns write no clwWidth.
						parent.writeRTFControl(os, "clftsWidth", isAutoColumn[y] ? 1L : (colWidthPercentages[y] > 0 ? 2 : 3));

						if (!isAutoColumn[y]) {
							if (colWidthPercentages[y] > 0) {
								parent.writeRTFControl(os, "clwWidth", Math.round((colWidthPercentages[y] * 50) * 100));
							} else {
								parent.writeRTFControl(os, "clwWidth", Math.round(colWidths[y]));
							}
						}

						// The compound assignment narrows the sum back to int, so fractional twips
						// are truncated at every column.
						cellLeftEdge += colWidths[y];

						parent.writeRTFControl(os, "cellx", cellLeftEdge);

						parent.getStateStack().popStack();
					}

					// cell contents
					((RTFOTableGridObject) get(x, 0)).getRowObject().renderId(os, 0, true);
					// Second pass over the row, writing cell contents in the same column order as
					// the definitions above.
					for (int y = 0; y < getDimensionY(); y++) {
						parent.getStateStack().pushStack();

						RTFOTableGridObject cellInfo = ((RTFOTableGridObject) get(x, y));
						RTFOCell cell = cellInfo.getCellObject();

						// cells merged into a previous cell only get an empty
						// cell marker.
						if (cellInfo.spanHorizontal != 2 && cellInfo.spanVertical != 2) {
							RTFOTableGridObject theCellInfo = cellInfo;
							// Content width is the own column plus every following merged column,
							// minus on each side the larger of half the border width and the
							// padding. Example: 2000 + 1500, left border 20 with padding 100,
							// right border 40 with padding 0: 3500 - (100 + 20) = 3380.
							int totalColumnWidth = (int) Math.round(colWidths[y]);
							int paddingLeft = cell.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_PaddingLeft, 0);
							int paddingRight = cell.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_PaddingRight, 0);
							int borderLeft = cell.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_BorderLeftWidth, 0);
							int borderRight = cell.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_BorderRightWidth, 0);

							// add the widths of the columns merged into this cell
							for (int dummy = y + 1; dummy < getDimensionY(); dummy++) {
								RTFOTableGridObject nextCellInfo = (RTFOTableGridObject) get(x, dummy);

								if (nextCellInfo.spanHorizontal == 2) {
									totalColumnWidth += colWidths[dummy];
								} else {
									break;
								}
							}

							totalColumnWidth -= (Math.max(borderLeft / 2, paddingLeft) + Math.max(borderRight / 2, paddingRight));

							// A nested frame with left indent 0 and the computed content width
							// lays the cell's contents out against the cell. The pushed property
							// copy and the frame are popped afterwards, so the recalculation does
							// not carry over to other cells.
							parent.getStateStack().pushStack();
							cell.pushProperties(cell.getProperties().copy(null));
							parent.getStateStack().setLeftIndentInTwips(0);
							parent.getStateStack().setContentWidthInTwips(totalColumnWidth);
							cell.calcAbsolutePropertyValues();
							cell.render(os, 0);
							cell.popProperties();
							parent.getStateStack().popStack();
						} else {
							// Merged positions write only the cell marker, so the number of cells
							// still matches the number of cellx edges.
							parent.writeRTFControl(os, "cell");
						}

						parent.getStateStack().popStack();
					}
					((RTFOTableGridObject) get(x, 0)).getRowObject().renderId(os, 0, false);

					// repeat the row definition after the cell contents
					parent.writeRTFControl(os, "trowd");
					// render table row props
					if (tableParent.getProperties().getPropertyAsString(PropertyConstants.kCSS_TableLayout, "auto").equals("auto")) {
						/* auto: */
						parent.writeRTFControl(os, "trautofit", 1L);
					}

					// Same width mode choice as in the first row definition above.
					if (tablePercentage < 0) {
						if (!tableWidthSpecified && ((indentRight == 0) || (indentRight == Integer.MIN_VALUE))) {
							parent.writeRTFControl(os, "trftsWidth", 1L);
						} else {
							parent.writeRTFControl(os, "trftsWidth", 3L);
							parent.writeRTFControl(os, "trwWidth", tableWidthTwips);
						}
					} else {
						parent.writeRTFControl(os, "trftsWidth", 2L);
						parent.writeRTFControl(os, "trwWidth", Math.round((tablePercentage * 100) * 50));
					}

					if ((indentLeft == Integer.MIN_VALUE) && (indentRight == Integer.MIN_VALUE)) {
						parent.writeRTFControl(os, "trqc");
					} else if ((indentLeft == Integer.MIN_VALUE) && (indentRight != Integer.MIN_VALUE)) {
						parent.writeRTFControl(os, "trqr");
					} else {
						parent.writeRTFControl(os, "trql");
					}

					// mark the table's last row
					if (x == getDimensionX() - 1) {
						parent.writeRTFControl(os, "lastrow");
					}

					if (rowHeights[x] != 0) {
						parent.writeRTFControl(os, "trrh", Math.round(rowHeights[x]));
					}
					((RTFOTableGridObject) get(x, 0)).getRowObject().render(os, 256);
					// cellLeftEdge is recomputed because the first definition pass has already
					// advanced it to the row's right edge.
					cellLeftEdge = ((tableParent.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MarginLeft, 0) == Integer.MIN_VALUE) ? 0 : tableParent.getProperties().getPropertyAsTwips(
							PropertyConstants.kCSS_MarginLeft, 0))
							+ tableParent.getOwnerDocument().getStateStack().getCurrentLeftIndentInTwips(0);

					for (int y = 0; y < getDimensionY(); y++) {
						parent.getStateStack().pushStack();

						RTFOTableGridObject cellInfo = ((RTFOTableGridObject) get(x, y));
						RTFOCell cell = cellInfo.getCellObject();

						switch (cellInfo.spanHorizontal) {
						case 1:
							parent.writeRTFControl(os, "clmgf");
							break;
						case 2:
							parent.writeRTFControl(os, "clmrg");
							break;
						default:
							break;
						}

						switch (cellInfo.spanVertical) {
						case 1:
							parent.writeRTFControl(os, "clvmgf");
							break;
						case 2:
							parent.writeRTFControl(os, "clvmrg");
							break;
						default:
							break;
						}

						cell.render(os, 256);

						parent.writeRTFControl(os, "clftsWidth", isAutoColumn[y] ? 1L : (colWidthPercentages[y] > 0 ? 2 : 3));

						if (!isAutoColumn[y]) {
							if (colWidthPercentages[y] > 0) {
								parent.writeRTFControl(os, "clwWidth", Math.round((colWidthPercentages[y] * 50) * 100));
							} else {
								parent.writeRTFControl(os, "clwWidth", Math.round(colWidths[y]));
							}
						}

						cellLeftEdge += colWidths[y];

						parent.writeRTFControl(os, "cellx", cellLeftEdge);

						parent.getStateStack().popStack();
					}

					// row closes the top-level row after the repeated definition.
					parent.writeRTFControl(os, "row");
				} else {

					// nested table: cell contents first, then the row
					// definition in a nesttableprops group

					((RTFOTableGridObject) get(x, 0)).getRowObject().renderId(os, 0, true);

					// In a nested table the cell contents come first, each closed by nestcell, and
					// the row definition follows inside the nesttableprops group.
					for (int y = 0; y < getDimensionY(); y++) {
						parent.getStateStack().pushStack();

						RTFOTableGridObject cellInfo = ((RTFOTableGridObject) get(x, y));
						RTFOCell cell = cellInfo.getCellObject();

						int totalColumnWidth;

						if (cellInfo.spanHorizontal != 2 && cellInfo.spanVertical != 2) {
							RTFOTableGridObject theCellInfo = cellInfo;
							totalColumnWidth = (int) Math.round(colWidths[y]);

							int paddingLeft = cell.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_PaddingLeft, 0);
							int paddingRight = cell.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_PaddingRight, 0);
							int borderLeft = cell.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_BorderLeftWidth, 0);
							int borderRight = cell.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_BorderRightWidth, 0);

							// add the widths of the columns merged into this cell
							for (int dummy = y + 1; dummy < getDimensionY(); dummy++) {
								RTFOTableGridObject nextCellInfo = (RTFOTableGridObject) get(x, dummy);

								if (nextCellInfo.spanHorizontal == 2) {
									totalColumnWidth += colWidths[dummy];
								} else {
									break;
								}
							}

							totalColumnWidth -= (Math.max(borderLeft / 2, paddingLeft) + Math.max(borderRight / 2, paddingRight));

							parent.getStateStack().pushStack();
							cell.pushProperties(cell.getProperties().copy(null));
							parent.getStateStack().setLeftIndentInTwips(0);
							parent.getStateStack().setContentWidthInTwips(totalColumnWidth);
							cell.calcAbsolutePropertyValues();
							cell.render(os, 0);
							cell.popProperties();
							parent.getStateStack().popStack();
						} else {
							parent.writeRTFControl(os, "nestcell");
						}

						parent.getStateStack().popStack();
					}
					((RTFOTableGridObject) get(x, 0)).getRowObject().renderId(os, 0, false);

					// The group opened here holds the nested row definition and is closed after
					// nestrow.
					parent.writeOpenGroup(os);
					parent.writeRTFControlAsterisk(os, "nesttableprops");

					parent.writeRTFControl(os, "trowd");
					// render table row props
					if (tableParent.getProperties().getPropertyAsString(PropertyConstants.kCSS_TableLayout, "auto").equals("auto")) {
						/* auto: */
						parent.writeRTFControl(os, "trautofit", 1L);
					}

					if (tablePercentage < 0) {
						// Unlike the top-level branch, the nested width mode ignores the right
						// indent: auto whenever no width was given explicitly.
						if (!tableWidthSpecified) {
							parent.writeRTFControl(os, "trftsWidth", 1L);
						} else {
							parent.writeRTFControl(os, "trftsWidth", 3L);
							parent.writeRTFControl(os, "trwWidth", tableWidthTwips);
						}
					} else {
						parent.writeRTFControl(os, "trftsWidth", 2L);
						parent.writeRTFControl(os, "trwWidth", Math.round((tablePercentage * 100) * 50));
					}

					// mark the table's last row
					if (x == getDimensionX() - 1) {
						parent.writeRTFControl(os, "lastrow");
					}

					/*
					 * Row alignment: centered if no indents are given,
					 * right-aligned if only a right indent is given, left
					 * otherwise.
					 */
					int indentLeft = tableParent.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MarginLeft, 0);
					// Read here because the nested branch does not share the variables declared in
					// the top-level branch.
					int indentRight = tableParent.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MarginRight, Integer.MIN_VALUE);

					if ((indentLeft == Integer.MIN_VALUE) && (indentRight == Integer.MIN_VALUE)) {
						parent.writeRTFControl(os, "trqc");
					} else if ((indentLeft == Integer.MIN_VALUE) && (indentRight != Integer.MIN_VALUE)) {
						parent.writeRTFControl(os, "trqr");
					} else {
						parent.writeRTFControl(os, "trql");
					}

					// derive row margins and indents from the cells before
					// the row properties are written
					calculateRowPropertiesFromCellChildren(x);

					// The row padding set by calculateRowPropertiesFromCellChildren just above is
					// in place before the row's definition properties are rendered.
					if (rowHeights[x] != 0) {
						parent.writeRTFControl(os, "trrh", Math.round(rowHeights[x]));
					}

					((RTFOTableGridObject) get(x, 0)).getRowObject().render(os, 256);

					// Nested rows start their cell edges at the table's left margin only, without
					// the state stack's left indent.
					cellLeftEdge = (tableParent.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MarginLeft, 0) == Integer.MIN_VALUE) ? 0 : tableParent.getProperties().getPropertyAsTwips(
							PropertyConstants.kCSS_MarginLeft, 0);

					for (int y = 0; y < getDimensionY(); y++) {
						parent.getStateStack().pushStack();

						RTFOTableGridObject cellInfo = ((RTFOTableGridObject) get(x, y));
						RTFOCell cell = cellInfo.getCellObject();

						switch (cellInfo.spanHorizontal) {
						case 1:
							parent.writeRTFControl(os, "clmgf");
							break;
						case 2:
							parent.writeRTFControl(os, "clmrg");
							break;
						default:
							break;
						}

						switch (cellInfo.spanVertical) {
						case 1:
							parent.writeRTFControl(os, "clvmgf");
							break;
						case 2:
							parent.writeRTFControl(os, "clvmrg");
							break;
						default:
							break;
						}

						cell.render(os, 256);

						parent.writeRTFControl(os, "clftsWidth", isAutoColumn[y] ? 1L : (colWidthPercentages[y] > 0 ? 2 : 3));

						if (!isAutoColumn[y]) {
							if (colWidthPercentages[y] > 0) {
								parent.writeRTFControl(os, "clwWidth", Math.round((colWidthPercentages[y] * 50) * 100));
							} else {
								parent.writeRTFControl(os, "clwWidth", Math.round(colWidths[y]));
							}
						}

						cellLeftEdge += colWidths[y];

						parent.writeRTFControl(os, "cellx", cellLeftEdge);

						parent.getStateStack().popStack();
					}

					// nestrow ends the nested row before its properties group is closed.
					parent.writeRTFControl(os, "nestrow");

					parent.writeCloseGroup(os);
					// end of table group
				}

				// Pops the per-row frame pushed at the start of the row, in both branches.
				parent.getStateStack().popStack();
			} /* table rows render loop */

			parent.writeCloseGroup(os);
		} // try
		catch (Exception ex) {
			// Every exception, including an UpcastException thrown by the calls inside, is wrapped
			// in a new UpcastException.
			throw new UpcastException(ex);
		} // catch

	}

	@Override
	public String toString() {
		// Lists each row's positions as "[x,y]" followed by the entry's own text, with "{ _NULL_
		// }" for empty positions.
		String tileObj = "";

		for (int x = 0; x < getDimensionX(); x++) {
			String row = "row=" + x + ":\n";
			for (int y = 0; y < getDimensionY(); y++) {
				RTFOTableGridObject tgo = (RTFOTableGridObject) get(x, y);
				row = row + "  [" + x + "," + y + "] " + ((tgo == null) ? "{ _NULL_ }" : tgo.toString()) + "\n";
			}
			tileObj = tileObj + row;
			tileObj = tileObj + "\n";
		}

		return tileObj;
	}

	/**
	 * Takes, over all cells of grid row x, the largest top, bottom, right and left margins, and
	 * sets half of each as the row's matching padding when it exceeds 1 twip. Example: cell top
	 * margins 200 and 100 give padding-top 100; integer halving turns 3 into 1. Exceptions while
	 * reading a cell or setting a property are ignored, so that cell or value is simply skipped.
	 */
	public void calculateRowPropertiesFromCellChildren(int x) {
		RTFORow row = ((RTFOTableGridObject) get(x, 0)).getRowObject();

		int spacebefore = 0, spaceafter = 0;
		int indentright = 0, indentleft = 0;

		for (int y = 0; y < getDimensionY(); y++) {
			RTFOCell cell = ((RTFOTableGridObject) get(x, y)).getCellObject();

			try {
				// getPropertyAsTwips can return Integer.MIN_VALUE for unset margins elsewhere in
				// this class; here the running maximum starts at 0, so such values never win.
				spacebefore = Math.max(spacebefore, cell.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MarginTop, 0));
				spaceafter = Math.max(spaceafter, cell.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MarginBottom, 0));
				indentright = Math.max(indentright, cell.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MarginRight, 0));
				indentleft = Math.max(indentleft, cell.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MarginLeft, 0));
			} catch (Exception ex) {
			}
		}

		if (spacebefore > 1) {
			try {
				row.setProperty(PropertyConstants.kCSS_PaddingTop, CSSValue.createLength(spacebefore / 2, Units.TW));
			} catch (Exception ex) {
			}
		}

		if (spaceafter > 1) {
			try {
				row.setProperty(PropertyConstants.kCSS_PaddingBottom, CSSValue.createLength(spaceafter / 2, Units.TW));
			} catch (Exception ex) {
			}
		}

		if (indentright > 1) {
			try {
				row.setProperty(PropertyConstants.kCSS_PaddingRight, CSSValue.createLength(indentright / 2, Units.TW));
			} catch (Exception ex) {
			}
		}

		if (indentleft > 1) {
			try {
				row.setProperty(PropertyConstants.kCSS_PaddingLeft, CSSValue.createLength(indentleft / 2, Units.TW));
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Does nothing; the cells are rendered by render().
	 */
	@Override
	public void renderChildren(Writer os, int options) {
		return; /* NOP */
	}

	/** Properties are not rendered individually; always returns false. */
	@Override
	public boolean renderProperty(Writer os, int options, RTFOProperty prop) throws UpcastException {
		return false;
	}

}
