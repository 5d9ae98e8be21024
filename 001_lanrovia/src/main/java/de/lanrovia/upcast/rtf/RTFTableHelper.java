/*
 * Gathers the cells of an RTF table while the tree builder parses it, and later writes the table
 * out as internal table, row and cell elements. During parsing, dispatch and tell open cells,
 * close them and start rows. finishCurrentRow copies the current row definition (edges, merge
 * flags, borders, margins, widths) onto the cells of the row just completed, and it widens
 * minSeenX/maxSeenX. On finish, flushTableToTree trims the collected grid and has
 * prepareFinalTable rebuild it on one shared set of column edges from calcColumnLayout.
 * flushThisTableToTree then emits elements, spans, widths and styles, and createCALSAttributes
 * adds separator and frame attributes.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.markup.XNode;
import de.lanrovia.util.style.CSSProperties;

import java.awt.Color;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A table helper that works both as a live builder helper during parsing and as a scratch
 * container for the rebuilt grid, depending on which constructor made it.
 */
public class RTFTableHelper extends RTFBuilderHelper
{
    
    /**
     * Added to thisRowLeftIndent in finish to give the indent handed to an enclosing list item.
     */
    public static final int kTableLeftBorderToParagraphOffset = 70;
    
    /**
     * Cells indexed by row, then column. removeFullySpannedRows replaces this reference with a new
     * grid, so code must not keep an older grid across that call.
     */
    public RTFTableGrid grid;

    private int rows, columns;

    /**
     * Both start at -1. newCell advances curColumn before it stores a cell, so the first cell
     * lands in column 0. newRowNoProcessing raises curRow from -1 to 0 for the first row.
     */
    private int curRow, curColumn;

    /**
     * Column edges gathered from every row by collectRightBorders and reduced by minimizeColumns.
     * prepareFinalTable gives every row of the rebuilt table exactly these columns.
     */
    private RTFTableColumns finalColDef;

    /**
     * Extremes of all cell edges seen in finishCurrentRow. They start at the opposite integer
     * limits so the first cell always replaces them. maxSeenX is also the right edge given to
     * cells synthesized in prepareFinalTable and fillEmptyCells.
     */
    private int maxSeenX, minSeenX;

    /**
     * The cell now taking content. It is null between a closed cell and the next one, and
     * closeCurrentCell treats null as a cue to create an empty cell first.
     */
    public RTFTableHelperCell currentCell;

    private Element tableRoot;

    /**
     * Left edge of the first cell of the rebuilt table. It is set in flushThisTableToTree, copied
     * back to the original helper by flushTableToTree, and read by finish for list item
     * indentation.
     */
    public int thisRowLeftIndent;

    /**
     * Usage codes for preferred widths. Rows and cells map them to the units "undefined", "auto",
     * "percent" and "abs". For a whole column the largest code over all rows wins, so twips
     * outrank percent, percent outranks auto, and auto outranks ignore.
     */
    public static final int kIgnore = 0;

    public static final int kAuto = 1;

    public static final int k50thPercent = 2;

    public static final int kTwips = 3;

    /**
     * Constructor for the helper that takes part in parsing, linked to its parent helper and to
     * the node receiving output. The grid starts empty with no current row or column.
     */
    public RTFTableHelper(RTFBuilderHelper parent, RTFTreeBuilder handler, Node contents)
    {
        super(parent, handler, contents);

        this.grid = new RTFTableGrid();
        this.rows = this.columns = 0;
        this.curRow = curColumn = -1;
        this.finalColDef = new RTFTableColumns();
        this.maxSeenX = Integer.MIN_VALUE;
        this.minSeenX = Integer.MAX_VALUE;
        this.currentCell = null;
        tableRoot = null;
        this.thisRowLeftIndent = 0;

        // Only this constructor raises the inherited nesting counter. The scratch tables made by
        // the other constructor leave it unchanged.
        orig_tableNestingLevel++;
    }

    /**
     * Constructor for scratch tables built in prepareFinalTable. It has no parent and its contents
     * is a fresh document fragment from the builder's document, so nothing it does touches the
     * output tree until a cell's contents are moved.
     */
    public RTFTableHelper(RTFTreeBuilder builder)
    {
        treeBuilder = builder;

        DocumentFragment docFrag = treeBuilder.getDoc().createDocumentFragment();
        contents = docFrag;
        currentNode = contents;

        grid = new RTFTableGrid();
        rows = columns = 0;
        curRow = curColumn = -1;
        finalColDef = new RTFTableColumns();
        maxSeenX = Integer.MIN_VALUE;
        minSeenX = Integer.MAX_VALUE;
        currentCell = null;
        tableRoot = null;
        thisRowLeftIndent = 0;
    }

    /**
     * When the current style's table nesting level has dropped below the level this table started
     * at, the table has ended. It is finished and the event goes on to whatever builder is now
     * current. Otherwise every dispatched event opens a new cell and is handed to it.
     */
    public boolean dispatch()
    {
        if (getTreeBuilder().getCurrentStyle().getTableNestingLevel() < getOriginalTableNestingLevel())
        {
            RTFBuilderHelper p = this;
            // Inside a list item the enclosing item is finished rather than the table itself.
            if (p.getParent() instanceof RTFListHelperItem)
                p = p.getParent();
            p.finish();
            return getCurrentBuilder().dispatch();
        }
        else
        {
            newCell();
            return currentCell.dispatch();
        }
    }

    /**
     * Finishes any open cell before placing the new one, so content never flows into two cells.
     * The new cell goes one column to the right of the previous cell in the current row.
     */
    private RTFTableHelperCell newCell()
    {
        // The cell is created with this helper as its parent before the previous cell is finished.
        RTFTableHelperCell retval = new RTFTableHelperCell(this, getTreeBuilder(), null);

        if (currentCell != null)
        {
            currentCell.finish();
            currentCell = null;
        }

        // A cell that arrives before any row has been started opens row 0, so curRow is never -1
        // when the cell is stored.
        if (curRow == -1)
            curRow = 0;
        curColumn++;
        grid.setCell(curRow, curColumn, retval);
        currentCell = retval;

        return retval;
    }

    /**
     * Variant for scratch tables. It finishes nothing and uses curRow as it stands, so callers
     * must call newRowNoProcessing before the first cell of each row.
     */
    private RTFTableHelperCell newCellNoProcessing()
    {
        RTFTableHelperCell retval = new RTFTableHelperCell(getTreeBuilder());
        if (currentCell != null)
            currentCell = null;
        curColumn++;
        grid.setCell(curRow, curColumn, retval);
        currentCell = retval;
        return retval;
    }

    /**
     * Same as newCellNoProcessing, but places a cell that already exists. prepareFinalTable uses
     * it to move cells into the table that drops empty rows.
     */
    private RTFTableHelperCell newCellNoProcessing(RTFTableHelperCell curCell)
    {
        RTFTableHelperCell retval = curCell;
        if (currentCell != null)
            currentCell = null;
        curColumn++;
        grid.setCell(curRow, curColumn, retval);
        currentCell = retval;
        return retval;
    }

    /**
     * Applies the row definition to the row just completed before moving on. After this the next
     * cell starts in column 0 of the next row.
     */
    public void newRow()
    {
        finishCurrentRow();
        curRow++;
        curColumn = -1;
    }

    /**
     * Advances the row without applying any row definition, for scratch tables and for the row-end
     * notification after finishCurrentRow has already run.
     */
    public void newRowNoProcessing()
    {
        curRow++;
        curColumn = -1;
    }


    /**
     * The parent is read before super.finish runs, and it decides whether list item settings are
     * adjusted afterwards.
     */
    public void finish()
    {
        RTFBuilderHelper p = getParent();
        super.finish();

        try
        {
            // An UpcastException from writing the table is caught and dropped, so finish still
            // goes on to the list item adjustments.
            flushTableToTree();
        }
        catch (UpcastException ue)
        {

        }

        // Inside a list item, the item's indent becomes the table's left edge plus
        // kTableLeftBorderToParagraphOffset. Example: a left edge of 1000 gives 1070. The item
        // also gets a fixed marker delta and level, and is marked as not starting a new item.
        if (p instanceof RTFListHelperItem)
        {
            ((RTFListHelperItem) p).setLeftIndentForCalculation(thisRowLeftIndent + kTableLeftBorderToParagraphOffset);
            ((RTFListHelperItem) p).setMarkerPositionDelta(-360);
            ((RTFListHelperItem) p).setSpecifiedListLevel(1);

            ((RTFListHelperItem) p).setListItemStart(false);
        }
    }

    /**
     * Notifications from the builder. Causes 3 and 35 close the table (or its enclosing list item)
     * once nesting has dropped and pass the same notification on. Cause 16 completes the row and
     * starts the next one. Cause 17 closes the open cell. All other causes are ignored.
     */
    public void tell(int cause, Object param1, Object param2)
    {
        switch (cause)
        {

        case 3:
        case 35:
            if (treeBuilder.getCurrentStyle().getTableNestingLevel() < getOriginalTableNestingLevel())
            {
                RTFBuilderHelper p = this;
                if (p.getParent() instanceof RTFListHelperItem)
                    p = p.getParent();
                p.finish();
                getCurrentBuilder().tell(cause, param1, param2);
            }
            break;

        // finishCurrentRow runs first, while curRow and curColumn still point at the finished row.
        // Then the row advances without running it a second time.
        case 16:
            finishCurrentRow();
            newRowNoProcessing();
            break;

        case 17:
            closeCurrentCell();
            break;

        }

    }

    /**
     * If no cell is open, an empty cell is created first, so a cell closed without content still
     * fills a grid slot and keeps the column count.
     */
    public void closeCurrentCell()
    {
        if (currentCell == null)
            newCell();
        if (currentCell != null)
        {
            currentCell.finish();
            currentCell = null;
        }
    }

    /**
     * Copies the per-cell entries of the builder's current row definition onto the cells of the
     * current row, matched by column index. Row-wide values (header flag, indent, alignment,
     * layout, height, preferred width, style) come from the definition itself. Each slot from 0 to
     * curColumn must hold a cell.
     */
    public void finishCurrentRow()
    {

        RTFTableRowDef requestedDefinition = getTreeBuilder().getCurrentBuilderState().getTableRowDef();


        // Example: after three cells curColumn is 2, so columns 0, 1 and 2 take row-definition
        // cells 0, 1 and 2. Definition cells beyond curColumn are not used.
        for (int i = 0; i <= curColumn; i++)
        {
            RTFTableHelperCell c = getCell(curRow, i);
            RTFTableHelperCell d = requestedDefinition.getRowDefCell(i);

            c.setVStart(d.getVStart());
            c.setHStart(d.getHStart());
            c.setVMerge(d.getVMerge());
            c.setHMerge(d.getHMerge());
            c.setHMergeLast(d.getHMergeLast());
            c.setLeftX(d.getLeftX());
            c.setRightX(d.getRightX());
            // The table-wide extent grows with each row's edges, so rows with different widths or
            // indents all fall inside [minSeenX, maxSeenX].
            if (d.getRightX() > maxSeenX)
                maxSeenX = d.getRightX();
            if (d.getLeftX() < minSeenX)
                minSeenX = d.getLeftX();
            c.setShading(d.getShading());
            c.setFillPattern(d.getFillPattern());
            c.setFillForeColor(d.getFillForeColor());
            c.setFillBackColor(d.getFillBackColor());
            c.setVerticalAlign(d.getVerticalAlign());
            c.setContentRotation(d.getContentRotation());
            c.setBorderTop(d.getBorderTop());
            c.setBorderBottom(d.getBorderBottom());
            c.setBorderLeft(d.getBorderLeft());
            c.setBorderRight(d.getBorderRight());
            c.setBorderTlbr(d.getBorderTlbr());
            c.setBorderBltr(d.getBorderBltr());
            c.setCellGap(d.getCellGap());
            c.setRowBorderTop(d.getRowBorderTop());
            c.setRowBorderLeft(d.getRowBorderLeft());
            c.setRowBorderRight(d.getRowBorderRight());
            c.setRowBorderBottom(d.getRowBorderBottom());
            c.setRowBorderVerticalInside(d.getRowBorderVerticalInside());
            c.setRowBorderHorizontalInside(d.getRowBorderHorizontalInside());

            c.setBottomCellMargin(d.getBottomCellMargin());
            c.setBottomCellMarginUsage(d.getBottomCellMarginUsage());
            c.setTopCellMargin(d.getTopCellMargin());
            c.setTopCellMarginUsage(d.getTopCellMarginUsage());
            c.setLeftCellMargin(d.getLeftCellMargin());
            c.setLeftCellMarginUsage(d.getLeftCellMarginUsage());
            c.setRightCellMargin(d.getRightCellMargin());
            c.setRightCellMarginUsage(d.getRightCellMarginUsage());
            c.setBottomRowPadding(d.getBottomRowPadding());
            c.setTopRowPadding(d.getTopRowPadding());
            c.setLeftRowPadding(d.getLeftRowPadding());
            c.setRightRowPadding(d.getRightRowPadding());
            c.setPreferredCellWidthValue(d.getPreferredCellWidthValue());
            c.setPreferredCellWidthValueUsage(d.getPreferredCellWidthValueUsage());
            // These row-wide values are the same on every cell of the row. Later code reads them
            // from column 0 only.
            c.setHeaderRow(requestedDefinition.isHeaderRow());
            c.setRowLeftIndent(requestedDefinition.getRowLeftIndent());
            c.setTableHAlign(requestedDefinition.getTableHAlign());
            c.setAutoTableLayout(requestedDefinition.isAutoTableLayout());
            c.setRowHeight(requestedDefinition.getRowHeight());
            c.setPreferredRowWidthValue(requestedDefinition.getPreferredRowWidth());

            c.setPreferredRowWidthValueUsage(requestedDefinition.getPreferredRowWidthUsage());
            c.setStyle(requestedDefinition.getStyle());

        }


    }

    /**
     * Any exception from the grid lookup or the cast gives null, so callers test for null instead
     * of catching.
     */
    public RTFTableHelperCell getCell(int row, int column)
    {
        try
        {
            return (RTFTableHelperCell) grid.get(row, column);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Returns the cell whose contents a slot shows. A visible cell is its own defining cell.
     * Otherwise the lookup walks up to the start of a vertical merge, then left along that row to
     * the start of a horizontal merge. Example: (3,2) is a vertical continuation and (1,2) has
     * isVStart. The walk tests (2,2), then stops at (1,2). Any exception gives null.
     */
    public RTFTableHelperCell getDefiningCell(int row, int column)
    {
        try
        {

            RTFTableHelperCell retval;
            retval = (RTFTableHelperCell) grid.get(row, column);

            if (retval.isVisible())
                return retval;

            int my_row = row;
            int my_column = column;

            // walk back to the cell that starts the vertical / horizontal merge
            if (!retval.isVMerge || retval.isVStart)
            {
            }
            else
            {
                // The walk also stops at an empty slot, and the cell at the final position is
                // returned, which may then be null.
                for (my_row -= 1; getCell(my_row, my_column) != null && !getCell(my_row, my_column).isVStart; my_row--)
                {
                }
            }
            if (!retval.isHMerge || retval.isHStart)
            {
            }
            else
            {
                // The horizontal walk uses the row the vertical walk reached, so a block merged
                // both ways resolves to its top-left cell.
                for (my_column -= 1; getCell(my_row, my_column) != null && !getCell(my_row, my_column).isHStart; my_column--)
                {
                }
            }
            return getCell(my_row, my_column);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public RTFTableHelperCell getLeftVisibleCell(int row, int column)
    {
        try
        {
            // The Pair holds the defining cell's row first and its column second. The neighbour is
            // the defining cell of the slot just left of the merged block, looked up in the row
            // that was asked for.
            Pair pos = this.grid.getGridPosition(getDefiningCell(row, column));
            // A block that already starts in column 0 has no left neighbour.
            if (((Integer) pos.second()).intValue() <= 0)
                return null;
            return getDefiningCell(row, ((Integer) pos.second()).intValue() - 1);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public RTFTableHelperCell getAboveVisibleCell(int row, int column)
    {
        try
        {
            // The neighbour is looked up one row above the block's top row, in the column that was
            // asked for. A block starting in row 0 has none.
            Pair pos = this.grid.getGridPosition(getDefiningCell(row, column));
            if (((Integer) pos.first()).intValue() <= 0)
                return null;
            return getDefiningCell(((Integer) pos.first()).intValue() - 1, column);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Shifts every cell right of the given column one slot left in that row and removes the last
     * slot. The cell moved into the vacated column is given the removed cell's horizontal-start
     * flag by OR. Example: removing a start cell at column 0 before a continuation at 1 makes that
     * continuation a start with HMerge cleared, so the merged range keeps a start.
     */
    public void removeCell(int row, int column)
    {
        boolean oldIsVStart = getCell(row, column).getHStart();

        // Removing the last column needs no shifting. The loop below does not run then, because it
        // only covers columns before the last.
        if (column == getColumns() - 1)
            grid.remove(row, column);

        for (int i = column; i < getColumns() - 1; i++)
        {
            if (grid.get(row, i + 1) != null)
            {
                grid.set(row, i, grid.get(row, i + 1));
                if (i == column)
                {
                    getCell(row, column).setHStart(getCell(row, column).getHStart() | oldIsVStart);
                    if (getCell(row, column).getHStart())
                    {
                        getCell(row, column).setHMerge(false);
                    }
                }
                // The source slot is emptied after each move, so the last slot that held a cell
                // ends up empty.
                grid.remove(row, i + 1);
            }
            else
            {
                grid.remove(row, i);
            }
        }
    }

    /**
     * Counts the start cell plus the following horizontal continuations, stopping at the next
     * start, an unmerged cell or the grid's end. Example: start, continuation, continuation, plain
     * cell gives 3. Every slot it reads must hold a cell, which prepareFinalTable ensures for the
     * table it builds.
     */
    private int getHContiguousCells(int row, int column)
    {
        int retval = 1;
        for (int i = column + 1; i < getColumns(); i++)
        {
            if (getCell(row, i).getHMerge() && !getCell(row, i).getHStart())
            {
                retval++;
            }
            else
            {
                break;
            }
        }
        return retval;
    }

    /**
     * Vertical twin of getHContiguousCells. It counts the cell plus the continuations directly
     * below it in the same column. Example: a start followed by two continuations and then a fresh
     * cell gives 3.
     */
    private int getVContiguousCells(int row, int column)
    {
        int retval = 1;

        for (int i = row + 1; i < getRows(); i++)
        {
            if (getCell(i, column).getVMerge() && !getCell(i, column).getVStart())
            {
                retval++;
            }
            else
            {
                break;
            }
        }
        return retval;
    }

    /**
     * Moves one edge position across the whole table, on both left and right edges, so
     * neighbouring cells that share the edge stay aligned. Empty slots are skipped.
     */
    public void adjustCellBorders(int oldX, int newX)
    {
        for (int i = 0; i < getRows(); i++)
        {
            for (int j = 0; j < getColumns(); j++)
            {

                RTFTableHelperCell current = getCell(i, j);
                if (current != null)
                {

                    if (current.getRightX() == oldX)
                    {
                        current.setRightX(newX);
                    }
                    if (current.getLeftX() == oldX)
                    {
                        current.setLeftX(newX);
                    }
                }
            }
        }

    }

    /**
     * Removes cells whose left and right edges coincide. Columns are scanned right to left because
     * removeCell shifts later cells left; going backwards, the shift only touches columns already
     * checked. A removed merge start first passes its contents to a continuation, so the text is
     * not dropped with it.
     */
    private void removeZeroWidthCells()
    {
        for (int i = 0; i < getRows(); i++)
        {
            for (int j = getColumns() - 1; j >= 0; j--)
            {
                RTFTableHelperCell current = getCell(i, j);
                if ((current != null) && (current.getLeftX() == current.getRightX()))
                {
                    if (current.isHStart)
                    {
                        // hand the contents over to the next merged cell, stopping at the first one with a width
                        RTFTableHelperCell mover = current;
                        // Walks right through the continuations of the range. It stops after the
                        // first continuation that has width, or before a start, an unmerged cell
                        // or an empty slot. Example: start at j with width 0, continuation at j+1
                        // with width 0, continuation at j+2 with width 500. The contents go to
                        // j+2.
                        int k = j;
                        while (true)
                        {
                            k++;
                            RTFTableHelperCell x = getCell(i, k);
                            if ((x == null) || x.isHStart || !x.isHMerge)
                            {
                                break;
                            }
                            mover = x;
                            if (x.getLeftX() != x.getRightX())
                            {
                                break;
                            }
                        }


                        mover.setContentsNode(current.getContentsNode());
                        // The receiving continuation becomes the new start of the range. When the
                        // walk found no continuation, mover is the removed cell itself.
                        if (mover.isHMerge)
                        {
                            mover.isHStart = true;
                            mover.isHMerge = false;
                        }
                        removeCell(i, j);
                    }
                    else
                        removeCell(i, j);
                }
            }

        }
    }

    /**
     * Drops rows in which every slot is either empty or a spanned cell, since such rows show no
     * cell of their own. The other rows are renumbered with no gaps. Example: rows 0, 1 (fully
     * spanned), 2 become rows 0 and 1. Empty slots stay empty in the new grid.
     */
    private void removeFullySpannedRows()
    {
        RTFTableGrid newGrid = new RTFTableGrid();

        int newRow;
        newRow = -1;

        for (int row = 0; row < getRows(); row++)
        {

            boolean fullySpanned;
            fullySpanned = true;

            for (int column = 0; column < getColumns(); column++)
            {
                fullySpanned = fullySpanned && ((getCell(row, column) == null) || getCell(row, column).isSpanned());
            }

            if (fullySpanned)
            {
                getLogger().verbose("discarding completely spanned row from (" + getRows() + "," + getColumns() + ") table: row #" + row);
            }
            else
            {
                newRow += 1;


                for (int column = 0; column < getColumns(); column++)
                {
                    RTFTableHelperCell theCell = getCell(row, column);
                    if (theCell != null)
                        newGrid.setCell(newRow, column, theCell);
                }
            }
        }

        grid = newGrid;

    }

    /**
     * Darkens the cell's background colour by its shading, keeping hue and saturation and scaling
     * only brightness by (10000 - shading) / 10000. Example: shading 2500 gives factor 0.75, so
     * brightness drops to 75%. The result is null when there is no native colour table.
     */
    public RTFColor getFillBackColor(RTFTableHelperCell cell)
    {
        RTFColor result = null;
        if (getFilter().getColorTableNative() != null)
            result = new RTFColor(cell.getFillBackColor());
        if (result != null)
        {
            float[] components = Color.RGBtoHSB(result.getRed(), result.getGreen(), result.getBlue(), null);
            double qty = ((10000 - cell.getShading()) / 10000.0);
            Color c = Color.getHSBColor(components[0], components[1], (float) qty * components[2]);
            return new RTFColor(c.getRed(), c.getGreen(), c.getBlue());
        }
        else
            return null;
    }

    /**
     * Puts a zero-width cell at the right edge maxSeenX into every empty slot, so every slot holds
     * a cell.
     */
    protected void fillEmptyCells()
    {
        for (int row = 0; row < getRows(); row++)
        {
            for (int column = 0; column < getColumns(); column++)
            {
                if (getCell(row, column) == null)
                {
                    RTFTableHelperCell newCell = new RTFTableHelperCell(getTreeBuilder());
                    grid.set(row, column, newCell);
                    newCell.setLeftX(maxSeenX);
                    newCell.setRightX(maxSeenX);
                }
            }
        }
    }


    /**
     * The steps must run in this order. Zero-width cells and fully spanned rows go first so their
     * edges do not reach calcColumnLayout inside prepareFinalTable. The rebuilt table then writes
     * itself under this helper's insertion node. Its left edge is copied back because finish reads
     * it from this object. The value returned is the insertion node, not the new table element.
     */
    public Node flushTableToTree() throws UpcastException
    {
        Node root;
        root = null;
        removeZeroWidthCells();
        removeFullySpannedRows();

        RTFTableHelper finalTable;
        finalTable = prepareFinalTable();
        
        root = finalTable.flushThisTableToTree(this.getInsertionNode());
        this.thisRowLeftIndent = finalTable.thisRowLeftIndent;
        
        return root;
    }

    /**
     * Appends one table element to parentNode and fills it row by row. The table style is built
     * from cell (0,0), column widths from row 0, and each cell gets spans, widths, borders,
     * padding, background and alignment. After the rows come the per-column preferred units, the
     * table padding and the CALS attributes. Cell (0,0) must exist, and every row must have the
     * full column count.
     */
    private Node flushThisTableToTree(Node parentNode) throws UpcastException
    {
        Element tableNode = null;
        Node insertPoint = parentNode;

        int row;
        int column;
        int topPadding = 0;
        int leftPadding = 0;
        boolean keepHeader = true;

        tableNode = (Element)insertPoint.appendChild(this.getDoc().createElementNS("http://www.vendor.example/namespace/2006/upcast-internal", "table"));

        // The table's left edge, in the same units as the cell edges. It feeds the indents below
        // and, through flushTableToTree, the list item indent in finish.
        thisRowLeftIndent = getCell(0, 0).getLeftX();

        RTFStyle tableStyle = new RTFStyle(getFilter());

        // The layout keyword is "auto" or "fixed", taken from the first cell's auto-layout flag.
        tableStyle.setPropertyString(tableStyle.getParagraphProperties(), CSSProperties.translateToName(270), getCell(0, 0)
                .isAutoTableLayout() ? "auto" : "fixed");

        RTFStyle firstCellStyle = getCell(0, 0).getStyle();

        String align;
        align = "none";

        String hAlign;

        // If the first cell's style has no alignment, the exception leaves hAlign as "none". No
        // alignment is then set on the table style, and the last indent branch applies.
        try
        {
            hAlign = firstCellStyle.getPropertyString(firstCellStyle.getParagraphProperties(), CSSProperties.translateToName(58));
            align = hAlign;
            tableStyle.setPropertyString(tableStyle.getParagraphProperties(), CSSProperties.translateToName(58), align);
        }
        catch (Exception e)
        {
            hAlign = "none";
        }

        int indentL = 0;
        int indentR = 0;
        // The indents depend on alignment. For "left" the left indent is the table's left edge,
        // for "right" the right indent is. For "center" both come from the first cell's properties
        // 36 and 37. Any other value uses the left edge and a right indent of 0. indentL and
        // indentR are written to the table style's properties 36 and 37 further down.
        if (hAlign.equals("left"))
        {
            try
            {
                indentL = thisRowLeftIndent;
            }
            catch (Exception e)
            {
            }
            try
            {
                indentR = firstCellStyle.getPropertyInt(firstCellStyle.getParagraphProperties(), CSSProperties.translateToName(37));
            }
            catch (Exception e)
            {
            }
        }
        else if (hAlign.equals("right"))
        {

            try
            {
                indentL = firstCellStyle.getPropertyInt(firstCellStyle.getParagraphProperties(), CSSProperties.translateToName(36));
            }
            catch (Exception e)
            {
            }
            try
            {
                indentR = thisRowLeftIndent;
            }
            catch (Exception e)
            {
            }
        }
        else if (hAlign.equals("center"))
        {

            try
            {
                indentL = firstCellStyle.getPropertyInt(firstCellStyle.getParagraphProperties(), CSSProperties.translateToName(36));
            }
            catch (Exception e)
            {
            }
            try
            {
                indentR = firstCellStyle.getPropertyInt(firstCellStyle.getParagraphProperties(), CSSProperties.translateToName(37));
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            indentL = thisRowLeftIndent;
            indentR = 0;
        }

        // Each property is copied in its own try block, so a property missing from the first
        // cell's style skips only that copy and leaves the others in place.
        try
        {
            tableStyle.setPropertyInt(tableStyle.getParagraphProperties(), CSSProperties.translateToName(78),
                    firstCellStyle.getPropertyInt(firstCellStyle.getParagraphProperties(), CSSProperties.translateToName(78)));
        }
        catch (Exception e)
        {
        }

        try
        {
            tableStyle.setPropertyInt(tableStyle.getParagraphProperties(), CSSProperties.translateToName(75),
                    firstCellStyle.getPropertyInt(firstCellStyle.getParagraphProperties(), CSSProperties.translateToName(75)));
        }
        catch (Exception e)
        {
        }

        try
        {
            tableStyle.setPropertyInt(tableStyle.getParagraphProperties(), CSSProperties.translateToName(36), indentL);
        }
        catch (Exception e)
        {
        }

        try
        {
            tableStyle.setPropertyInt(tableStyle.getParagraphProperties(), CSSProperties.translateToName(37), indentR);
        }
        catch (Exception e)
        {
        }

        try
        {
            tableStyle.setPropertyInt(tableStyle.getParagraphProperties(), CSSProperties.translateToName(38),
                    firstCellStyle.getPropertyInt(firstCellStyle.getParagraphProperties(), CSSProperties.translateToName(38)));
        }
        catch (Exception e)
        {

        }
        try
        {
            tableStyle.setPropertyInt(tableStyle.getParagraphProperties(), CSSProperties.translateToName(39),
                    firstCellStyle.getPropertyInt(firstCellStyle.getParagraphProperties(), CSSProperties.translateToName(39)));
        }
        catch (Exception e)
        {

        }
        try
        {
            // The "_sid" entry is taken from the table properties, not the paragraph properties,
            // on both styles.
            tableStyle.setPropertyInt(tableStyle.getTableProperties(), "_sid", 
            		firstCellStyle.getPropertyInt(firstCellStyle.getTableProperties(), "_sid"));
            	
        }
        catch (Exception e)
        {

        }
        
        // The column count of the rebuilt grid, which every row shares.
        this.getDoc().setUpcastAttribute((Element)tableNode, "columns", Integer.toString(getColumns()));
        
        
        // tableStyle is still changed after this call: its width is set on row 0, its inside
        // borders too, and its padding after the row loop.
        getFilter().getXNode(tableNode).setDiffStyle(tableStyle);

        // Every row gets a row element and its own style. The columns are the same in every row,
        // so widths are worked out only while row 0 is handled.
        for (row = 0; row < getRows(); row++)
        {
            Node rowNode;
            rowNode = tableNode.appendChild(getDoc().createUpcastElement("row"));

            RTFStyle rowStyle = new RTFStyle(getFilter());

            // a negative row height denotes an exact height, a positive one a minimum height
            if (getCell(row, 0).getRowHeight() != 0)
            {
                // Example: a row height of 300 gives min-height 300, -400 gives height 400, and 0
                // sets neither.
                if (getCell(row, 0).getRowHeight() > 0)
                    rowStyle.setPropertyInt(rowStyle.getParagraphProperties(), "min-height", getCell(row, 0).getRowHeight());
                else
                    rowStyle.setPropertyInt(rowStyle.getParagraphProperties(), "height", -getCell(row, 0).getRowHeight());

            }


            // Every row of the rebuilt table has the same column edges, so the widths of row 0
            // stand for the whole table.
            if (row == 0)
            {
        		int totalWidth;
                totalWidth = 0;

                double percentCarry = 0.0;
                String tableColWidths;
                tableColWidths = "";
                String percentColWidths;
                percentColWidths = "";
                int totalPercentWidth;
                totalPercentWidth = 0;
                
                // Example: widths 1000 and 2000 give a total of 3000 and the list "1000", U+EEEE,
                // "2000". The separator goes only between entries.
                for (int i = 0; i < getColumns(); i++)
                {

                    RTFTableHelperCell c = getCell(row, i);
                    totalWidth += c.getCellWidth();
                    tableColWidths += Integer.toString(c.getCellWidth());

                    if (i + 1 < getColumns())
                    {
                        tableColWidths += "\ueeee";
                    }
                }
                // The total is in the same units as the cell widths, not yet scaled to output
                // resolution.
                tableStyle.setPropertyInt(tableStyle.getParagraphProperties(), "width", totalWidth);

                // the rounding error of each column is carried over to the next one
                for (int i = 0; i < getColumns(); i++)
                {

                    // Example: three columns of 1000 give 33.33 each. They become 33 (carry 0.33),
                    // then round(33.67) = 34 (carry -0.33), then round(33.0) = 33, for a total of
                    // 100. Each column gets at least 1. A total width of 0 gives NaN here, which
                    // rounds to 0, so every column gets 1.
                    double colWidthPercent = ((double) getCell(row, i).getCellWidth() / (double) totalWidth) * 100;
                    int percentValue = Math.max(1, (int) Math.round(colWidthPercent + percentCarry));
                    totalPercentWidth += percentValue;

                    // If rounding pushes the running total past 100, this column gives up the
                    // excess. Example: a running total of 60 plus 45 gives 105, so this column is
                    // written as 40.
                    if (totalPercentWidth > 100)
                    {
                        percentValue -= (totalPercentWidth - 100);
                    }
                    percentColWidths += Integer.toString(percentValue);

                    if (i + 1 < getColumns())
                    {
                        percentColWidths += "\ueeee";
                    }

					// The carry is this column's exact share plus the carry taken in, minus the value written.
					percentCarry = colWidthPercent + percentCarry - percentValue;
                }

                this.getDoc().setUpcastAttribute((Element)tableNode, "tablecolwidths", tableColWidths);
                this.getDoc().setUpcastAttribute((Element)tableNode, "tablecolwidths-percent", percentColWidths);

                // The table's horizontal alignment attribute comes from the row definition stored
                // on cell (0,0).
                this.getDoc().setUpcastAttribute((Element)tableNode, "halign", getCell(0, 0).getTableHAlign());
 
            }

            // A row counts as a header if any of its cells carries the header flag. Only an
            // unbroken run from the top is marked, because keepHeader turns false at the first
            // non-header row and stays false. Example: header, header, normal, header gives 1, 1,
            // 0, 0.
            boolean keepRowHeader = false;
            for (int i = 0; i < getColumns(); i++)
            {
                keepRowHeader |= getCell(row, i).isHeaderRow();
            }

            if (keepRowHeader && keepHeader)
            {
                this.getDoc().setUpcastAttribute((Element)rowNode, "rowisheader", "1");
            }
            else
            {
                keepHeader = false;
                this.getDoc().setUpcastAttribute((Element)rowNode, "rowisheader", "0");
            }

            RTFTableHelperCell c;

            // Outer row borders come from the first cell, which holds the row definition. Indices
            // 0 to 3 receive the left, right, top and bottom borders.
            c = getCell(row, 0);
			rowStyle.setBorderProperties(0, c.getRowBorderLeft());
			rowStyle.setBorderProperties(1, c.getRowBorderRight());
            rowStyle.setBorderProperties(2, c.getRowBorderTop());
            rowStyle.setBorderProperties(3, c.getRowBorderBottom());

            // The inside horizontal and vertical borders of the first row are put on the table
            // style, at indices 5 and 4.
            if (row == 0)
            {
				tableStyle.setBorderProperties(5, c.getRowBorderHorizontalInside());
				tableStyle.setBorderProperties(4, c.getRowBorderVerticalInside());
            }

            if (row == getRows() - 1)
            {
            }

            // The preferred width unit of the row comes from its first cell. A code outside the
            // four constants adds no attribute.
            switch (c.getPreferredRowWidthValueUsage())
            {
            case kIgnore:
                this.getDoc().setUpcastAttribute((Element)rowNode, "width_preferred-unit", "undefined");
                break;
            case kAuto:
                this.getDoc().setUpcastAttribute((Element)rowNode, "width_preferred-unit", "auto");
                break;
            case k50thPercent:
                this.getDoc().setUpcastAttribute((Element)rowNode, "width_preferred-unit", "percent");
                break;
            case kTwips:
                this.getDoc().setUpcastAttribute((Element)rowNode, "width_preferred-unit", "abs");
                break;
            }

            // The row and column indexes written to the output count from 1.
            this.getDoc().setUpcastAttribute((Element)rowNode, "row-index", Integer.toString(row + 1));

            for (column = 0; column < getColumns(); column++)
            {

                Node cellNode;
                cellNode = rowNode.appendChild(this.getDoc().createElementNS("http://www.vendor.example/namespace/2006/upcast-internal", "cell"));
                c = getCell(row, column);

                int hContiguousCells;
                int vContiguousCells;
                hContiguousCells = 1;
                vContiguousCells = 1;

                RTFStyle cellStyle = new RTFStyle(getFilter());

                if (c != null)
                {
                    DocumentFragment docFrag = c.getContentsNode();
                    // Each cell keeps the elements made for it. createCALSAttributes and the table
                    // frame step find their elements only through these references.
                    c.setTableElement((Element)tableNode);
                    c.setRowElement((Element)rowNode);
                    c.setCellElement((Element)cellNode);

                    switch (c.getPreferredCellWidthValueUsage())
                    {
                    case kIgnore:
                        this.getDoc().setUpcastAttribute((Element)cellNode, "width_preferred-unit", "undefined");
                        break;
                    case kAuto:
                        this.getDoc().setUpcastAttribute((Element)cellNode, "width_preferred-unit", "auto");
                        break;
                    case k50thPercent:
                        this.getDoc().setUpcastAttribute((Element)cellNode, "width_preferred-unit", "percent");
                        break;
                    case kTwips:
                        this.getDoc().setUpcastAttribute((Element)cellNode, "width_preferred-unit", "abs");
                        break;
                    }

                    this.getDoc().setUpcastAttribute((Element)cellNode, "row-index", Integer.toString(row + 1));
                    this.getDoc().setUpcastAttribute((Element)cellNode, "column-index", Integer.toString(column + 1));

                    // Cell widths are in twips. Dividing by 20 gives points, which
                    // scale72dpiToOutputRez takes as 72-per-inch units. Example: 1450 / 20 = 72 by
                    // integer division. A start cell gets a colspan, and its visible width is the
                    // sum of the columns it covers.
                    if (c.getHStart())
                    {
                        hContiguousCells = getHContiguousCells(row, column);
                        this.getDoc().setUpcastAttribute((Element)cellNode, "width", 
                        		Integer.toString(getFilter().scale72dpiToOutputRez(c.getCellWidth() / 20)));
                        this.getDoc().setUpcastAttribute((Element)cellNode, "colspan", (new Integer(hContiguousCells)).toString());

                        if (hContiguousCells > 1)
                        {
                            // Example: a start cell of 1000 followed by two continuations of 500
                            // gives 2000 twips, so the visible width is scaled from 100 points.
                            int widthAcc = c.getCellWidth();
                            for (int k = 1; k < hContiguousCells; k++)
                            {
                                // A continuation past the end of the row makes getCell return
                                // null. The exception is caught and that column adds nothing.
                                try
                                {
                                    widthAcc += getCell(row, column + k).getCellWidth();
                                }
                                catch (Exception e)
                                {
                                }
                            }
                            
                            this.getDoc().setUpcastAttribute((Element)cellNode, "visible-width", 
                                    Integer.toString((getFilter().scale72dpiToOutputRez(widthAcc / 20))));
                            cellStyle.setPropertyInt(cellStyle.getParagraphProperties(), "width", widthAcc);
                        }
                        else
                        {
                            this.getDoc().setUpcastAttribute((Element)cellNode, "visible-width", 
                                    Integer.toString((getFilter().scale72dpiToOutputRez((c.getCellWidth()) / 20))));
                            cellStyle.setPropertyInt(cellStyle.getParagraphProperties(), "width", c.getCellWidth());
                        }
                    }
                    else
                    {
                        // A cell that is not a start only shows its own width, and gets no
                        // colspan.
                        this.getDoc().setUpcastAttribute((Element)cellNode, "width", 
                        		Integer.toString(getFilter().scale72dpiToOutputRez(c.getCellWidth() / 20)));
                        this.getDoc().setUpcastAttribute((Element)cellNode, "visible-width", 
                                Integer.toString(getFilter().scale72dpiToOutputRez(c.getCellWidth() / 20)));
                        cellStyle.setPropertyInt(cellStyle.getParagraphProperties(), "width", c.getCellWidth());
                    }

                        // The rowspan is counted for every cell. It covers the cell plus the
                        // vertical continuations directly below it, so a cell that does not start
                        // a vertical merge normally gets 1.
                        vContiguousCells = getVContiguousCells(row, column);

                        this.getDoc().setUpcastAttribute((Element)cellNode, "rowspan", (new Integer(vContiguousCells)).toString());

                    // Spanned cells are still written, only marked invisible, so every row keeps
                    // the full column count that the column attributes assume.
                    if (c.isSpanned())
                    {
                        this.getDoc().setUpcastAttribute((Element)cellNode, "invisible", "true");
                    }
                    // Example: a cell at (1,2) with colspan 2 and rowspan 3 records the cell at
                    // (3,3) as the lower right of its block.
                    c.setLowerRightGridObject(getCell(row + vContiguousCells - 1, column + hContiguousCells - 1));

					// Cell borders use the same indices as row borders for the four sides. Indices
					// 11 and 12 take the two diagonals.
					cellStyle.setBorderProperties(0, c.getBorderLeft());
					cellStyle.setBorderProperties(1, c.getBorderRight());
                    cellStyle.setBorderProperties(2, c.getBorderTop());
                    cellStyle.setBorderProperties(3, c.getBorderBottom());
                    cellStyle.setBorderProperties(11, c.getBorderTlbr());
                    cellStyle.setBorderProperties(12, c.getBorderBltr());


                    cellStyle.setPropertyInt(cellStyle.getParagraphProperties(), "padding-left", c.getLeftCellMargin());
                    cellStyle.setPropertyInt(cellStyle.getParagraphProperties(), "padding-right", c.getRightCellMargin());
                    cellStyle.setPropertyInt(cellStyle.getParagraphProperties(), "padding-top", c.getTopCellMargin());
					cellStyle.setPropertyInt(cellStyle.getParagraphProperties(), "padding-bottom", c.getBottomCellMargin());

                    // The table padding is the largest doubled row padding seen in any cell. Left
                    // and right feed the first value, top and bottom the second. Example: left 108
                    // and right 50 give 216.
                    leftPadding = Math.max(leftPadding, Math.max(2 * c.getLeftRowPadding(), 2 * c.getRightRowPadding()));
                    topPadding = Math.max(topPadding, Math.max(2 * c.getTopRowPadding(), 2 * c.getBottomRowPadding()));

                    // A null result from mergeColor means no background, so any background-color
                    // already present is removed.
                    if (cellStyle.mergeColor(c.getFillForeColor(), c.getFillBackColor(), c.getShading(), c.getFillPattern()) != null)
                    {
                        cellStyle.setPropertyString(cellStyle.getParagraphProperties(), "background-color", cellStyle.mergeColor(
                                c.getFillForeColor(), c.getFillBackColor(), c.getShading(), c.getFillPattern()));
                    }
                    else
                    {
                        cellStyle.removeProperty(cellStyle.getParagraphProperties(), "background-color");
                    }


                    // Code 2 means middle and 3 means bottom. Everything else is top.
                    // createCALSAttributes uses the same mapping for valign.
                    switch (c.getVerticalAlign())
                    {
                    case 2:
                        cellStyle.setPropertyObject(cellStyle.getParagraphProperties(), CSSProperties.translateToName(48), "middle");
                        break;
                    case 3:
                        cellStyle.setPropertyObject(cellStyle.getParagraphProperties(), CSSProperties.translateToName(48), "bottom");
                        break;
                    default:
                        cellStyle.setPropertyObject(cellStyle.getParagraphProperties(), CSSProperties.translateToName(48), "top");
                        break;
                    }

                    // The rotation value is stored under the property named for 299.
                    cellStyle.setPropertyInt(cellStyle.getParagraphProperties(), CSSProperties.translateToName(299), c.getContentRotation());


                    // Appending a DocumentFragment moves its children into the cell element and
                    // leaves the fragment empty, so each cell's contents can be placed only once.
                    if (docFrag != null)
                    {
                        cellNode.appendChild(docFrag);
                    }

                    getFilter().getXNode(cellNode).setDiffStyle(cellStyle);

                }
                
            }
            
            // The row style is attached after all cells, once the row's borders and height are
            // set.
            getFilter().getXNode(rowNode).setDiffStyle(rowStyle);
            
        }



        
        // The preferred unit of a column is the largest usage code over its rows. Example: auto
        // (1) in one row and twips (3) in another give "abs". Every slot must hold a cell here.
        String preferredUnits;
        preferredUnits = "";
        for (int i = 0; i < getColumns(); i++)
        {
            int pu;
            pu = 0;
            for (int j = 0; j < getRows(); j++)
            {
                pu = Math.max(pu, getCell(j, i).getPreferredCellWidthValueUsage());
            }
            switch (pu)
            {

            case kAuto:
                preferredUnits += "auto";
                break;
            case k50thPercent:
                preferredUnits += "percent";
                break;
            case kTwips:
                preferredUnits += "abs";
                break;
            default:
                preferredUnits += "undefined";
                break;
            }
            if (i + 1 < getColumns())
            {
                preferredUnits += "\ueeee";
            }
        }
        this.getDoc().setUpcastAttribute((Element)tableNode, "tablecolwidths-preferred-units", preferredUnits);

				// The padding value is built by Utility.setMangledComponent: component 0 takes the
				// horizontal padding and component 1 the vertical.
				String padding = "";
				padding = Utility.setMangledComponent(padding, 0, "" + (int) leftPadding);
                padding = Utility.setMangledComponent(padding, 1, "" + (int) topPadding);
        		tableStyle.setPropertyString(tableStyle.getParagraphProperties(), CSSProperties.translateToName(63),
                        padding);
				
			// This runs last, because it needs every cell's element and the left and above
			// neighbours' elements already set.
			createCALSAttributes();
		
        // The caller gets back the node the table was appended to, not the table element.
        return parentNode;
    }
    
	/**
	 * Sets colsep, rowsep, valign and rotate on each visible cell, and a frame value on the table.
	 * frame[0] to frame[3] track the right, left, top and bottom outer borders. Each stays true
	 * only if every row's or every column's outermost visible cell has that border with a non-zero
	 * style and positive width.
	 */
	private void createCALSAttributes() 
	{
      	
  		boolean[] frame;
  		frame = new boolean[4];
  		frame[0] = true;
  		frame[1] = true;
  		frame[2] = true;
  		frame[3] = true;
      	
		for (int row = 0; row < getRows();row++)
		{
			int j=1;
			RTFTableHelperCell leftmost = getDefiningCell(row, 0);
			// The right end starts at the defining cell of the last slot. The loop below then
			// steps left slot by slot until it finds a visible cell.
			RTFTableHelperCell rightmost = getDefiningCell(row, getColumns()-j);

			if (leftmost != null)
				frame[1]&=!(leftmost.getBorderLeft().getBorderStyle() == 0 || leftmost.getBorderLeft().getBorderWidth()<=0);

			// Example: four columns where slot 3 is invisible and slot 2 visible. j becomes 2 and
			// slot 2 is used. Stepping past column 0 gives null from getCell and ends the loop.
			while (rightmost != null && !rightmost.isVisible())
			{
				j++;
				rightmost = getCell(row, getColumns()-j);
			}
			
			if (rightmost != null)
				frame[0]&=!(rightmost.getBorderRight().getBorderStyle() == 0 || rightmost.getBorderRight().getBorderWidth()<=0);

		}
		
		// Same test down each column. Row 0 decides the top flag, and the lowest visible cell
		// decides the bottom flag.
		for (int i = 0; i < getColumns();i++)
		{
			int j=1;
			RTFTableHelperCell above = getDefiningCell(0, i);
			RTFTableHelperCell below = getDefiningCell(getRows()-j, i);

			if (above != null)
				frame[2]&=!(above.getBorderTop().getBorderStyle() == 0 || above.getBorderTop().getBorderWidth()<=0);

			while (below != null && !below.isVisible())
			{
				j++;
				below = getCell(getRows()-j, i);
			}
			if (below != null)	
				frame[3]&=!(below.getBorderBottom().getBorderStyle() == 0 || below.getBorderBottom().getBorderWidth()<=0);

		}
		
		for (int row = 0; row < getRows();row++)
		{
			for (int col = 0; col < getColumns();col++)
			{
				// Despite its name, this variable holds a cell, not a style.
				RTFTableHelperCell cellStyle = getCell(row, col);

				if (cellStyle.isVisible())
				{
					RTFTableHelperCell left = getLeftVisibleCell(row, col);
					RTFTableHelperCell above = getAboveVisibleCell(row, col);

					Element cellElement = cellStyle.getCellElement();
					Element aboveElement = above != null ? above.getCellElement() : null;
					Element leftElement = left != null ? left.getCellElement() : null;

					
					// Cells are visited row by row, left to right. A cell's left and above
					// neighbours are visited earlier, so a 1 set on them later is never reset to 0
					// by this line.
					getDoc().setUpcastAttribute((Element)cellElement, "colsep", "0");
					getDoc().setUpcastAttribute((Element)cellElement, "rowsep", "0");

					switch (cellStyle.getVerticalAlign()) {
					case 3 :
						getDoc().setUpcastAttribute((Element)cellElement, "valign", "bottom");
						break;
					case 2 :
						getDoc().setUpcastAttribute((Element)cellElement, "valign", "middle");
						break;
					default:
						getDoc().setUpcastAttribute((Element)cellElement, "valign", "top");
					break;
					}
					

					// Only rotations of 90 and 270 count as rotated.
					if (cellStyle.getContentRotation() == 90 || cellStyle.getContentRotation() == 270)
						getDoc().setUpcastAttribute((Element)cellElement, "rotate", "1");
					else
						getDoc().setUpcastAttribute((Element)cellElement, "rotate", "0");
					
					// A left or top border on a cell is recorded as colsep or rowsep on the
					// neighbour that shares that edge.
					if (cellStyle.getBorderLeft().getBorderStyle() != 0 && 
						cellStyle.getBorderLeft().getBorderWidth() > 0 && leftElement != null)
						getDoc().setUpcastAttribute((Element)leftElement, "colsep", "1");
					
					if (cellStyle.getBorderTop().getBorderStyle() != 0 && 
						cellStyle.getBorderTop().getBorderWidth() > 0 && aboveElement != null)
						getDoc().setUpcastAttribute((Element)aboveElement, "rowsep", "1");

					if (cellStyle.getBorderRight().getBorderStyle() != 0 && 
						cellStyle.getBorderRight().getBorderWidth() > 0)
						getDoc().setUpcastAttribute((Element)cellElement, "colsep", "1");
					
					if (cellStyle.getBorderBottom().getBorderStyle() != 0 && 
						cellStyle.getBorderBottom().getBorderWidth() > 0 )
						getDoc().setUpcastAttribute((Element)cellElement, "rowsep", "1");
				
				}
			}
		}

    	// The table element is found through the element reference stored in cell (0,0).
    	Element tableElement = getCell(0, 0).getTableElement();
    	// All four sides give "all", and left with right give "sides". Then top with bottom give
    	// "topbot", top alone "top", and bottom alone "bottom". Example: left and right borders in
    	// every row but a missing top in one column gives "sides". Only left or only right gives
    	// "none".
    	if (frame[1] && frame[0] && frame[2] && frame[3])
    	{
    		getDoc().setUpcastAttribute((Element)tableElement, "frame", "all");
    	}
    	else if (frame[1] && frame[0])
    		getDoc().setUpcastAttribute((Element)tableElement, "frame", "sides");
    	else if (frame[2] && frame[3])
    		getDoc().setUpcastAttribute((Element)tableElement, "frame", "topbot");
    	else if (frame[2])
    		getDoc().setUpcastAttribute((Element)tableElement, "frame", "top");
    	else if  (frame[3])
    		getDoc().setUpcastAttribute((Element)tableElement, "frame", "bottom");
    	else
    		getDoc().setUpcastAttribute((Element)tableElement, "frame", "none");
	}



    /**
     * Builds a new table in which every row has exactly the columns of finalColDef. In each row,
     * oldColumn points at the old cell now covering the new column, and the edges decide whether
     * the new column gets the old cell's contents, a merged continuation, or gap filling. A second
     * pass folds rows that hold only vertical continuations into the row above and drops them.
     */
    protected RTFTableHelper prepareFinalTable()
    {


        RTFTableHelper cleanedTable;
        cleanedTable = new RTFTableHelper(getTreeBuilder());

        // The column edges must be known before the mapping starts. calcColumnLayout fills
        // finalColDef from the trimmed grid.
        calcColumnLayout();

        int oldRow = -1;
        for (int row = 0; row < getRows(); row++)
        {

            // A row is opened before its cells, as newCellNoProcessing needs.
            cleanedTable.newRowNoProcessing();

            oldRow++;

            int oldColumn;
            oldColumn = 0;

            for (int newColumn = 0; newColumn < finalColDef.getColumns(); newColumn++)
            {

                boolean copyAttrs = false;

				RTFTableHelperCell currentlyBorderingCell = getCell(oldRow, oldColumn);
				RTFTableColumns currentDef = finalColDef;

                cleanedTable.newCellNoProcessing();

                RTFTableHelperCell cc = cleanedTable.currentCell;

                cc.setLeftX(currentDef.getLeftX(newColumn));
                cc.setRightX(currentDef.getRightX(newColumn));


                if (currentlyBorderingCell == null)
                {
                    currentlyBorderingCell = new RTFTableHelperCell(getTreeBuilder());
                    currentlyBorderingCell.setHMerge(true);
                    currentlyBorderingCell.setHMergeLast(true);
                    currentlyBorderingCell.setHStart(false);

                    currentlyBorderingCell.setRightX(maxSeenX);
                    currentlyBorderingCell.setLeftX(Integer.MIN_VALUE);


                    RTFTableHelperCell neighbor = getCell(oldRow, oldColumn - 1);
                    if (neighbor != null)
                    {
                        currentlyBorderingCell.setBorderBottom(neighbor.getBorderBottom());
                        currentlyBorderingCell.setBorderRight(neighbor.getBorderRight());

                        currentlyBorderingCell.setRowBorderRight(neighbor.getRowBorderRight());
                        currentlyBorderingCell.setRowBorderBottom(neighbor.getRowBorderBottom());

                        currentlyBorderingCell.setBottomCellMargin(neighbor.getBottomCellMargin());
                        currentlyBorderingCell.setBottomCellMarginUsage(neighbor.getBottomCellMarginUsage());
                        currentlyBorderingCell.setRightCellMargin(neighbor.getRightCellMargin());
                        currentlyBorderingCell.setRightCellMarginUsage(neighbor.getRightCellMarginUsage());

                        currentlyBorderingCell.setBottomRowPadding(neighbor.getBottomRowPadding());
                        currentlyBorderingCell.setRightRowPadding(neighbor.getRightRowPadding());

                        currentlyBorderingCell.setHeaderRow(neighbor.isHeaderRow());

                        currentlyBorderingCell.setVMerge(neighbor.getVMerge());
                        currentlyBorderingCell.setVStart(neighbor.getVStart());
                    }
                }

                // The old cell starts exactly at this column, so the column takes its contents.
                // Example: old cell 0..1000 and column 0..1000 give a start cell with the old
                // contents, and oldColumn moves on by one.
                if (currentlyBorderingCell.getLeftX() == currentDef.getLeftX(newColumn))

                {

                    copyAttrs = true;

                    cc.setContentsNode(currentlyBorderingCell.getContentsNode());
                    // An unmerged old cell also becomes a start, so getHContiguousCells and
                    // colspan treat plain cells as spans of 1.
                    cc.setHStart(!currentlyBorderingCell.getHMerge());
                    cc.setVStart(currentlyBorderingCell.getVStart());
                    cc.setHMerge(currentlyBorderingCell.getHMerge());
                    cc.setHMergeLast(currentlyBorderingCell.getHMergeLast());
                    cc.setVMerge(currentlyBorderingCell.getVMerge());

                    cc.setRightX(currentDef.getRightX(newColumn));

                    if (currentlyBorderingCell.getRightX() == currentDef.getRightX(newColumn))
                    {
                        oldColumn++;
                    }
                    else
                    {
                        // skip the old cells that lie within this new column
                        oldColumn++;
                        RTFTableHelperCell following = getCell(oldRow, oldColumn);

                        // Old cells that end at or before this column's right edge lie inside the
                        // column and are skipped.
                        while ((following != null) && (following.getRightX() <= currentDef.getRightX(newColumn)))
                        {
                            following = getCell(oldRow, ++oldColumn);
                        }
                    }
                }
                else if (currentlyBorderingCell.getRightX() == currentDef.getRightX(newColumn))
                {
                    // The old cell started in an earlier column and ends here, so this column is
                    // the last part of its merge and the next column moves to the following old
                    // cell.
                    copyAttrs = true;

                    cc.setHMerge(true);
                    cc.setHMergeLast(true);


                    cc.setVStart(currentlyBorderingCell.getVStart());
                    cc.setVMerge(currentlyBorderingCell.getVMerge());

                    oldColumn++;
                }
                else if ((currentlyBorderingCell.getLeftX() < currentDef.getLeftX(newColumn)) && (currentlyBorderingCell.getRightX() > currentDef.getRightX(newColumn)))
                {
                    // The old cell reaches past both edges of this column. The column becomes a
                    // middle continuation, and oldColumn stays so the next column checks the same
                    // cell.
                    copyAttrs = true;

                    cc.setHMerge(true);
                    cc.setHStart(false);


                    cc.setVStart(currentlyBorderingCell.getVStart());
                    cc.setVMerge(currentlyBorderingCell.getVMerge());
                    cc.setVStart(currentlyBorderingCell.getVStart());
                }
                else if (currentlyBorderingCell.getLeftX() > currentDef.getLeftX(newColumn))
                {
                    // The old cell starts right of this column, so the column is empty in this row
                    // and no attributes are copied.
                    copyAttrs = false;

                    if (newColumn == 0)
                    {
                        cc.setHStart(true);
                        cc.setVStart(true);

                        cc.setHMerge(false);
                        cc.setVMerge(false);

                        // fill the gap with an empty paragraph in the normal style
                        DocumentFragment paragraph = this.getDoc().createDocumentFragment();
                        Element par;
                        paragraph.appendChild(par = getDoc().createUpcastElement("par"));

                        XNode parRec = getFilter().getXNode(par);

                        // If the normal style cannot be fetched, an exception leaves basicStyle
                        // null, and a plain paragraph style made from the defaults takes its
                        // place.
                        int baseIdNumber = getFilter().getStyleTableNative().getStyleIdNORMAL();
                        RTFStyle basicStyle;
                        try
                        {
                            basicStyle = getFilter().getStyleTableNative().getStyle(baseIdNumber, 2);
                        }
                        catch (Exception e)
                        {
                            basicStyle = null;
                        }

                        // The paragraph's differences are measured from an empty absolute style.
                        // If there are none, an empty style is used so that the style id can still
                        // be set.
                        RTFStyle nullStyle = new RTFStyle(getFilter());
                        nullStyle = nullStyle.calcAbsoluteStyle();
                        parRec.setHeadingLevel(0);
                        if (basicStyle == null)
                        {
                            RTFStyle newStyle;
                            newStyle = new RTFStyle(getFilter());
                            newStyle.setParagraphDefaults();

                            newStyle.makePlain();

                            baseIdNumber = newStyle.getParagraphStyleId(true);

                            basicStyle = newStyle;
                        }

                        parRec.setBaseStyle(basicStyle.calcAbsoluteStyle());
                        parRec.setDiffStyle(nullStyle.diffStylePar(basicStyle.calcAbsoluteStyle()));
                        
                        if (parRec.getDiffStyle()==null)
                            parRec.setDiffStyle(new RTFStyle(getFilter()));
                        
                        parRec.getDiffStyle().setParagraphStyleId(baseIdNumber);

                        cc.setContentsNode(paragraph);
                    }
                    else
                    {
                        // A gap after the first column joins the cell on its left as a
                        // continuation. It is marked as a vertical start so it is not taken for a
                        // vertical continuation.
                        cc.setHStart(false);
                        cc.setVStart(true);
                        cc.setHMerge(true);
                        cc.setVMerge(false);
                    }

                }
                else
                {

                    // None of the edge relations hold, for example an old cell whose right edge
                    // falls inside the column. The message reports the position and both edge
                    // pairs, and the new cell keeps only its edges.
                    getLogger().message(-70,
                            new Object[]{
                                    getFilter().makePositionString(),
                                    new Integer(currentlyBorderingCell.getLeftX()),
                                    new Integer(currentlyBorderingCell.getRightX()),
                                    new Integer(currentDef.getLeftX(newColumn)),
                                    new Integer(currentDef.getRightX(newColumn)),
                            });
                }

                // Attributes are copied whenever the new column takes part in an old cell, whether
                // as start, continuation or end. The gap case copies none.
                if (copyAttrs)
                {
                    cc.setShading(currentlyBorderingCell.getShading());
                    cc.setFillPattern(currentlyBorderingCell.getFillPattern());
                    cc.setFillForeColor(currentlyBorderingCell.getFillForeColor());
                    cc.setFillBackColor(currentlyBorderingCell.getFillBackColor());
                    cc.setVerticalAlign(currentlyBorderingCell.getVerticalAlign());
                    cc.setContentRotation(currentlyBorderingCell.getContentRotation());
                    cc.setBorderTop(currentlyBorderingCell.getBorderTop());
                    cc.setBorderBottom(currentlyBorderingCell.getBorderBottom());
                    cc.setBorderLeft(currentlyBorderingCell.getBorderLeft());
                    cc.setBorderRight(currentlyBorderingCell.getBorderRight());
                    cc.setBorderBltr(currentlyBorderingCell.getBorderBltr());
                    cc.setBorderTlbr(currentlyBorderingCell.getBorderTlbr());
                    cc.setHeaderRow(currentlyBorderingCell.isHeaderRow());
                    cc.setCellGap(currentlyBorderingCell.getCellGap());
                    cc.setRowBorderTop(currentlyBorderingCell.getRowBorderTop());
                    cc.setRowBorderLeft(currentlyBorderingCell.getRowBorderLeft());
                    cc.setRowBorderRight(currentlyBorderingCell.getRowBorderRight());
                    cc.setRowBorderBottom(currentlyBorderingCell.getRowBorderBottom());
                    cc.setRowBorderVerticalInside(currentlyBorderingCell.getRowBorderVerticalInside());
                    cc.setRowBorderHorizontalInside(currentlyBorderingCell.getRowBorderHorizontalInside());

                    cc.setBottomCellMargin(currentlyBorderingCell.getBottomCellMargin());
                    cc.setBottomCellMarginUsage(currentlyBorderingCell.getBottomCellMarginUsage());
                    cc.setTopCellMargin(currentlyBorderingCell.getTopCellMargin());
                    cc.setTopCellMarginUsage(currentlyBorderingCell.getTopCellMarginUsage());
                    cc.setLeftCellMargin(currentlyBorderingCell.getLeftCellMargin());
                    cc.setLeftCellMarginUsage(currentlyBorderingCell.getLeftCellMarginUsage());
                    cc.setRightCellMargin(currentlyBorderingCell.getRightCellMargin());
                    cc.setRightCellMarginUsage(currentlyBorderingCell.getRightCellMarginUsage());

                    cc.setBottomRowPadding(currentlyBorderingCell.getBottomRowPadding());
                    cc.setTopRowPadding(currentlyBorderingCell.getTopRowPadding());
                    cc.setLeftRowPadding(currentlyBorderingCell.getLeftRowPadding());
                    cc.setRightRowPadding(currentlyBorderingCell.getRightRowPadding());

                    cc.setPreferredCellWidthValue(currentlyBorderingCell.getPreferredCellWidthValue());
                    cc.setPreferredCellWidthValueUsage(currentlyBorderingCell.getPreferredCellWidthValueUsage());
                    cc.setPreferredRowWidthValue(currentlyBorderingCell.getPreferredRowWidthValue());
                    cc.setPreferredRowWidthValueUsage(currentlyBorderingCell.getPreferredRowWidthValueUsage());
                    cc.setTableHAlign(currentlyBorderingCell.getTableHAlign());
                    cc.setAutoTableLayout(currentlyBorderingCell.isAutoTableLayout());
                    cc.setRowLeftIndent(currentlyBorderingCell.getRowLeftIndent());
                    cc.setRowHeight(currentlyBorderingCell.getRowHeight());
                    cc.setStyle(currentlyBorderingCell.getStyle());

                }
            }
        }

        // A row counts as empty when every cell in it is a vertical continuation, because then no
        // cell begins in that row.
        boolean foundEmpty;
        foundEmpty = false;
        for (int row = 0; row < cleanedTable.getRows(); row++)
        {

            boolean foundNonEmpty;
            foundNonEmpty = false;

            for (int column = 0; column < cleanedTable.getColumns(); column++)
            {
                if (cleanedTable.getCell(row, column).getVMerge() && !cleanedTable.getCell(row, column).getVStart())
                {
                }
                else
                {
                    foundNonEmpty = true;
                    break;
                }
            }

            if (!foundNonEmpty)
            {

                foundEmpty = true;


                // The flag is kept on column 0 only, and every later test reads it there.
                cleanedTable.getCell(row, 0).setEmptyRow(true);

                // fold the empty row into the nearest preceding non-empty row
                int thisempty;
                // Walks up past rows already marked empty to reach the row the empty row is folded
                // into. Example: rows 2 and 3 empty. For row 3 the walk tests 3 and 2 and stops at
                // 1.
                for (thisempty = row; thisempty >= 0 && cleanedTable.getCell(thisempty, 0).getEmptyRow(); thisempty--)
                {
                }

                for (int column = 0; column < cleanedTable.getColumns(); column++)
                {
                    RTFTableHelper myTable = cleanedTable;

                    RTFTableHelperCell emptyRowCell;
                    emptyRowCell = myTable.getCell(row, column);

                    RTFTableHelperCell nonEmptyRowCell;
                    nonEmptyRowCell = myTable.getCell(thisempty, column);

                    // The kept row takes the empty row's bottom border, margin and padding, since
                    // its bottom edge now sits where the empty row's did.
                    nonEmptyRowCell.setBorderBottom(emptyRowCell.getBorderBottom());
                    nonEmptyRowCell.setBottomCellMargin(emptyRowCell.getBottomCellMargin());
                    nonEmptyRowCell.setBottomCellMarginUsage(emptyRowCell.getBottomCellMarginUsage());
                    nonEmptyRowCell.setBottomRowPadding(emptyRowCell.getBottomRowPadding());

                    nonEmptyRowCell.setRowBorderBottom(emptyRowCell.getRowBorderBottom());

                    nonEmptyRowCell.setBottomRowPadding(emptyRowCell.getBottomRowPadding());

                    // Row heights add up. Two exact heights (negative) stay exact: -300 and -200
                    // give -500. In every other case the magnitudes add to a minimum height: -300
                    // and 200 give 500.
                    if ((nonEmptyRowCell.getRowHeight() < 0) && emptyRowCell.getRowHeight() < 0)
                    {
                        nonEmptyRowCell.setRowHeight(nonEmptyRowCell.getRowHeight() + emptyRowCell.getRowHeight());
                    }
                    else
                    {
                        nonEmptyRowCell.setRowHeight((Math.abs(nonEmptyRowCell.getRowHeight()) + Math.abs(emptyRowCell.getRowHeight())));
                    }
                }

            }
            else
            {
                cleanedTable.getCell(row, 0).setEmptyRow(false);
            }
        }

        // Rows marked empty are left out of a new table. The remaining cells are moved by
        // reference.
        if (foundEmpty)
        {
            RTFTableHelper newTable = new RTFTableHelper(getTreeBuilder());

            for (int row = 0; row < cleanedTable.getRows(); row++)
            {
                if (!cleanedTable.getCell(row, 0).getEmptyRow())
                {
                    newTable.newRowNoProcessing();
                    for (int column = 0; column < cleanedTable.getColumns(); column++)
                    {
                        newTable.newCellNoProcessing(cleanedTable.getCell(row, column));
                    }
                }
            }
            return newTable;
        }
        else
        {
            return cleanedTable;
        }
    }

    /**
     * Gathers every row's visible column edges, then lets RTFTableColumns reduce them using this
     * table. The detail log shows the edges before and after.
     */
    protected void calcColumnLayout()
    {

        collectRightBorders(finalColDef);
        getLogger().detail("table's collected visible vrules (before minimization):" + finalColDef);
        finalColDef.minimizeColumns(this);
        getLogger().detail("table's collected visible vrules (after minimization):" + finalColDef);


    }

    /**
     * For each row it adds the left edge of every start or unmerged cell. It adds the right edge
     * of every unmerged cell that is not flagged as a start, and of each continuation that ends
     * its merge (followed by nothing, a start or an unmerged cell). Example: start 0..1000,
     * continuation 1000..2000, plain 2000..3000 add 0, 2000, 2000 and 3000.
     */
    protected void collectRightBorders(RTFTableColumns currentTableColumns)
    {


        // The table-wide extent from finishCurrentRow sets the range of the column set.
        currentTableColumns.setMinX(this.minSeenX);
        currentTableColumns.setMaxX(this.maxSeenX);

        for (int row = 0; row < getRows(); row++)
        {
            for (int column = 0; column < getColumns(); column++)
            {

                RTFTableHelperCell current = getCell(row, column);
                RTFTableHelperCell next = (((column + 1) < getColumns()) ? getCell(row, column + 1) : null);

                if (current != null)
                {

                    if (!current.getHMerge() || current.getHStart())
                    {
                        currentTableColumns.addPosition(row, current.getLeftX());
                    }

                    if (!current.getHStart())
                    {
                        if (current.getHMerge())
                        {
                            if (next == null || next.getHStart() || !next.getHMerge())
                            {
                                currentTableColumns.addPosition(row, current.getRightX());
                            }
                        }
                        else
                        {
                            currentTableColumns.addPosition(row, current.getRightX());
                        }
                    }
                }
            }
        }
    }

    /**
     * The grid's first dimension is the row count and the second the column count. Every loop in
     * this class reads sizes from these two methods, not from the rows and columns fields.
     */
    private int getRows()
    {
        return grid.getDimensionX();
    }

    private int getColumns()
    {
        return grid.getDimensionY();
    }

}
