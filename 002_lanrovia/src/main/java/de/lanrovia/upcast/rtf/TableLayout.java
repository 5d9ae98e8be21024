/*
 * Collects the cells of an RTF table into a row/column grid as the parser reports cell and row
 * ends, then turns that grid into an internal table element tree with styles. While parsing,
 * shouldEnd and handleCommand drive startCell, finishCell and copyCellStyles, which fill the cells
 * and record the outermost x positions. Once the reported nesting depth drops, finish calls
 * render. render first drops zero-width cells, then normalizeGrid splits the table width into
 * shared column edges and rebuilds every row against them in a fresh TableLayout, folding rows
 * that only continue vertical merges into the row above. The normalized layout then writes table,
 * row and cell elements with widths, spans and styles, and applyBorders adds separator and frame
 * attributes.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.style.CSSProperties;

import java.util.Map;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TableLayout extends RtfHandler
{
    /**
     * Grid of TableCellDestination objects addressed as (row, column); rowCount reads its X
     * dimension and columnCount its Y dimension.
     */
    public ObjectGrid cells = new ObjectGrid();

    private int rowStart = 0;
    private int columnStart = 0;
    /**
     * -1 means no row has been started yet; startCell moves it to 0 on the first cell, and nextRow
     * increments it.
     */
    private int rowIndex = -1;
    /**
     * Index of the last cell placed in the current row; it is -1 right after nextRow so the next
     * placement lands in column 0.
     */
    private int columnIndex = -1;
    /**
     * Column slices built by collectEdges and merged by mergeEdges, kept ordered left to right;
     * each one is a TableCellDestination used only for its left/right x and a span count.
     */
    private java.util.Vector edges = new java.util.Vector();
    /**
     * Widest right x and narrowest left x seen in copyCellStyles. They start at the opposite
     * extremes so the first cell always replaces them, and they bound the first edge in
     * collectEdges.
     */
    private int maxEdge = Integer.MIN_VALUE;
    private int minEdge = Integer.MAX_VALUE;
    /**
     * Cell currently receiving content; it is null between a cell end and the next cell start.
     */
    public TableCellDestination currentCell = null;
    private org.w3c.dom.Element tableElement = null;
    /**
     * Left indent of the first cell, set by render from the normalized layout and used by finish
     * to indent an enclosing list paragraph.
     */
    public int indent = 0;
   
    /**
     * Parser-side constructor. depth is raised by one so that shouldEnd and command 3 can tell
     * when the reported table depth falls below this table.
     */
    public TableLayout(RtfHandler parent, LayoutContext context, org.w3c.dom.Node node)
    {
    	super(parent, context, node);
        this.depth++;
    }
    
    /**
     * Bare layout used by normalizeGrid as a target grid. It takes its fragment from the context's
     * part builder, has no parent handler, and is only filled through appendEmptyCell or addCell
     * and then rendered.
     */
    public TableLayout(LayoutContext context)
    {
        this.context = context;
        fragment = this.context.partBuilder.getFragment();
        currentNode = fragment;
    }
    
    @Override
    public boolean shouldEnd()
    {      
        // When the reported table depth is below this layout's depth the table has ended. This
        // layout, or its enclosing ListParagraph, is finished and the question passes to the newly
        // active handler. Otherwise a new cell is started, which finishes the previous one, and
        // that cell answers.
        if(getContext().getProperties().getTableDepth() < this.getDepth()){
        	RtfHandler getIt = this;
        	if(getIt.getParent() instanceof ListParagraph)
        		getIt = getIt.getParent();
        	getIt.finish();
            return getActive().shouldEnd();
        } else {
        	  // Each call at table depth opens a fresh cell one column to the right in the current
        	  // row.
        	  startCell();
              return currentCell.shouldEnd();
        }
    }

    /**
     * Creates a cell owned by this handler, finishes and drops the previous one, and places the
     * new one one column to the right. A rowIndex of -1 is moved to 0 here, so content that
     * arrives before any row command still lands in row 0.
     */
    private TableCellDestination startCell()
    {
        TableCellDestination cell = new TableCellDestination(this, getContext(), null);
        if(currentCell != null){
            currentCell.finish();
            currentCell = null;
        }
        if (rowIndex == -1)
            rowIndex = 0;
        columnIndex++;
        cells.setCell(rowIndex, columnIndex, cell);
        currentCell = cell;
        return cell;
    }
    
    /**
     * Called only on the bare layouts built by normalizeGrid. The cell has no parent handler, and
     * the previous one is dropped without being finished. rowIndex is not adjusted, so nextRow
     * must have been called first or setCell receives row -1.
     */
    private TableCellDestination appendEmptyCell()
    {
        TableCellDestination cell = new TableCellDestination(getContext());
        if(currentCell != null){
            currentCell = null;
        }
        columnIndex++;
        cells.setCell(rowIndex, columnIndex, cell);
        currentCell = cell;
        return cell;
    }
    
    /**
     * Places an existing cell object in the next column, so the same TableCellDestination can sit
     * in two layouts. normalizeGrid relies on this to carry cells into the row-filtered grid.
     */
    private TableCellDestination addCell(TableCellDestination cell)
    {
        TableCellDestination cellResult = cell;
        if(currentCell != null){
            currentCell = null;
        }
        columnIndex++;
        cells.setCell(rowIndex, columnIndex, cellResult);
        currentCell = cellResult;
        return cellResult;
    }
    
    /**
     * Only moves the indices and creates no cells, so a row exists in the grid only once a cell is
     * placed in it.
     */
    public void nextRow()
    {
        rowIndex++;
        columnIndex = -1;
    }

    @Override
    public void finish(){
    	// The parent is read before super.finish runs, for the list adjustment below.
    	RtfHandler listPara = getParent();
    	 super.finish();
        	   // A rendering failure is swallowed, so finish still completes and still adjusts the
        	   // list paragraph.
        	   try {
				render();
			} catch (UpcastException e) {}
        // An enclosing list paragraph gets a left indent of the table's first-cell indent plus 70,
        // a first-line value of -360 and level 1, and is no longer treated as a list item.
        // Example: an indent of 720 gives li 790.
        if(listPara instanceof ListParagraph){
            ((ListParagraph)listPara).setLi(indent + 70);
            ((ListParagraph)listPara).setFirstLine(-360);
            ((ListParagraph)listPara).setLevel(1);
            ((ListParagraph)listPara).setListItem(false);
        }
    }
    
    @Override
    public void handleCommand(int command, Object arg1, Object arg2)
    {        
        // Command 3 ends the table only when the reported depth has dropped below this layout's
        // depth, and then forwards the same command to the newly active handler. At table depth it
        // does nothing here.
        switch (command)
        {
            case 3: 
            	if(context.getProperties().getTableDepth() < this.getDepth()){
            		RtfHandler getIt = this;
            		if(getIt.getParent() instanceof ListParagraph)
            			getIt = getIt.getParent();
            		getIt.finish();
            		getActive().handleCommand(command, arg1, arg2);
            	}
        	    break;
        // Row end. Styles must be copied while rowIndex and columnIndex still point at the
        // finished row, so nextRow comes second.
        case 16:
            copyCellStyles();
            nextRow();
            break;
        case 17:
            finishCell();
            break;
        default:
            break;
        }
    }

    /**
     * A cell end with no open cell still creates one, so an empty cell keeps its column. The cell
     * is then finished and cleared, so the next content opens a new cell.
     */
    public void finishCell(){
        if (currentCell == null)
            startCell();
        if (currentCell != null){
            currentCell.finish();
            currentCell = null;
        }
    }

    /**
     * For every column up to columnIndex of the current row, copies the cell definition that the
     * format state holds at that column index, and widens minEdge/maxEdge. Columns are expected to
     * have been filled by startCell, because getCell's result is used without a null check. The
     * last five setters take their values from the format stack itself, not from the per-column
     * block, so they are the same for every cell in the row.
     */
    public void copyCellStyles()
    {
        FormatStateStack formats = getContext().getDestination().getFormatState();
        for (int c = 0; c <= columnIndex; c++){
            TableCellDestination cell = getCell(rowIndex, c);
      
            // Attributes of the block for this column
           TableCellDestination block= formats.blockAt(c);
            cell.setVStart(block.isVStart());
            cell.setHStart(block.isHStart());
            cell.setVMerge(block.isVMerge());
            cell.setHMerge(block.isHMerge());
            cell.setCellLeftX(block.getCellLeftX());
            cell.setCellRightX(block.getCellRightX());
            // minEdge and maxEdge end up as the outer bounds over all rows, which collectEdges
            // uses as the full table width.
            if(block.getCellRightX() > maxEdge)
                maxEdge = block.getCellRightX();
            if(block.getCellLeftX() < minEdge)
                minEdge = block.getCellLeftX();
            cell.setPaddingTop(block.getPaddingTop());
            cell.setPaddingBottom(block.getPaddingBottom());
            cell.setCellVAlign(block.getCellVAlign());
            cell.setTextDirection(block.getTextDirection());
            cell.setColumnSpan(block.getColumnSpan());
            cell.setRowSpan(block.getRowSpan());
            cell.setTopBorder(block.getTopBorder());
            cell.setLeftBorder(block.getLeftBorder());
            cell.setBottomBorder(block.getBottomBorder());
            cell.setRightBorder(block.getRightBorder());
            cell.setCellIndex(block.getCellIndex());
            cell.setTopPadding(block.getTopPadding());;
            cell.setBottomPadding(block.getBottomPadding());
            cell.setRightPadding(block.getRightPadding());
            cell.setLeftPadding(block.getLeftPadding());
            cell.setShadingFill(block.getShadingFill());
            cell.setShadingPattern(block.getShadingPattern());
            cell.setTopBorderWidth(block.getTopBorderWidth());
            cell.setTopBorderColor(block.getTopBorderColor());
            cell.setBottomBorderWidth(block.getBottomBorderWidth());
            cell.setBottomBorderColor(block.getBottomBorderColor());
            cell.setLeftBorderWidth(block.getLeftBorderWidth());
            cell.setLeftBorderColor(block.getLeftBorderColor());
            cell.setRightBorderWidth(block.getRightBorderWidth());
            cell.setRightBorderColor(block.getRightBorderColor());
            cell.setLeftEdgeIndex(block.getLeftEdgeIndex());
            cell.setRightEdgeIndex(block.getRightEdgeIndex());
            cell.setTopEdgeIndex(block.getTopEdgeIndex());
            cell.setBottomEdgeIndex(block.getBottomEdgeIndex());
            cell.setHeader(formats.isSuppressed());
            cell.setLeftIndent(formats.getIndexLevel());
            cell.setAlignment(formats.getTextAlign());
            cell.setSuppressed(formats.isFloatRight());
            cell.setRightIndent(formats.getNestLevel());
            cell.setShading(formats.getStyleBuffer());
        }
    }
   
    /**
     * Any exception from the grid lookup yields null instead. normalizeGrid relies on this when it
     * probes columns that may not exist and then checks for null.
     */
    public TableCellDestination getCell(int row, int column)
    {
        TableCellDestination result = null;
        try{
            result =  (TableCellDestination) cells.get(row, column);
        } catch (Exception ex){
            result = null;
        }
        return result;
    }
    
    /**
     * Deletes a cell and shifts the rest of the row one column left. The removed cell's hStart is
     * ORed into the cell that moves into its place, and if that makes it a start, its hMerge is
     * cleared; deleting the head of a horizontal merge therefore promotes the next cell to head.
     * The cell at (row, column) must exist, since its flag is read first.
     */
    public void removeCell(int row, int column)
    {
        boolean h = getCell(row, column).isHStart();
        // The last column has nothing to its right to shift, so it is simply removed.
        if (column == columnCount() - 1)
            cells.remove(row, column);
        // columnCount() is evaluated on every pass, so the bound follows the grid's size as cells
        // are removed.
        for (int i = column; i < columnCount() - 1; i++){
            if (cells.get(row, i + 1) != null){
                cells.set(row, i, cells.get(row, i + 1));
                if (i == column){
                    getCell(row, column).setHStart(getCell(row, column).isHStart() | h);
                    if (getCell(row, column).isHStart())
                        getCell(row, column).setHMerge(false);
                }
                cells.remove(row, i + 1);
            }
            else {
                // When there is no cell to the right to move in, slot i is cleared instead of
                // filled.
                cells.remove(row, i);
            }
        }
    }

    /**
     * Counts the cell itself plus the run of following cells that are horizontal continuations
     * (hMerge without hStart), stopping at the first one that is not. Example: the flags start,
     * merge, merge, start from column 0 give 3. Every cell in the run is used without a null
     * check.
     */
    private int countColspan(int row, int column){
        int result = 1;
        for (int i = column + 1; i < columnCount(); i++)
        {
            if (getCell(row, i).isHMerge() && !getCell(row, i).isHStart())
                result++;
            else 
                break;
        }
        return result;
    }
    /**
     * Same count as countColspan, taken downward through cells marked vMerge without vStart.
     */
    private int countRowspan(int row, int column){
        int result = 1;
        for (int i = row + 1; i < rowCount(); i++){
            if (getCell(i, column).isVMerge() && !getCell(i, column).isVStart())
                result++;
            else 
                break;
        }
        return result;
    }

    /**
     * Moves every cell boundary equal to oldEdge, left or right, to newEdge, so the cells stay on
     * an edge that mergeEdges has shifted.
     */
    private void replaceEdgeValue(int oldEdge, int newEdge){
        for (int row = 0; row < rowCount(); row++){
            for (int column = 0; column < columnCount(); column++){
                TableCellDestination cell = getCell(row, column);
                if (cell != null){
                    if (cell.getCellRightX() == oldEdge)
                        cell.setCellRightX(newEdge);
                    if (cell.getCellLeftX() == oldEdge)
                        cell.setCellLeftX(newEdge);
                }
            }
        }
    }
    
    /**
     * Removes every cell whose left and right x coincide. Columns are scanned right to left, so
     * removeCell only shifts cells that have already been checked.
     */
    private void mergeSpans()
    {
        for (int row = 0; row < rowCount(); row++)
        {
            
            for (int column = columnCount() - 1; column >= 0; column--)
            {
                TableCellDestination cell = getCell(row, column);
                if (cell != null && cell.getCellLeftX() == cell.getCellRightX()){
                    // A zero-width merge head hands its content to the cell that continues the
                    // merge. The scan moves right over hMerge continuations and stops at the first
                    // one with width, or at the last zero-width one. That cell takes the fragment
                    // and, if it was a continuation, becomes the new head. With no continuation,
                    // last stays the cell itself, which is then removed.
                    if (cell.hStart){
                        TableCellDestination last = cell;            
                        TableCellDestination c = cell;
                        for (int i = column + 1; i < columnCount(); i++){
                            TableCellDestination cell2 = getCell(row, i);
                            if (cell2 != null && !cell2.hStart && cell2.hMerge)
                            {
                                if (cell2.getCellLeftX() != cell2.getCellRightX())
                                {
                                    last = cell2;
                                    break;
                                }
                                else {
                                    last = cell2;
                                }
                            }
                            else
                                break;
                        }
                        last.setFragment(cell.getFragment());
                        if (last.hMerge){
                            last.hStart = true;
                            last.hMerge = false;
                        }
                        removeCell(row, column);
                    }
                    else {
                        // A zero-width cell that is not a merge head is removed together with its
                        // content.
                        removeCell(row, column);
                    }
                }
            }
        }
    }
    
    /**
     * The order matters. Zero-width cells must be gone before normalizeGrid collects edges, and
     * rendering runs on the normalized copy, whose first-cell indent is copied back for finish.
     */
    public Node render() throws UpcastException
    {
        Node result = null;
        mergeSpans();
        TableLayout normalized = normalizeGrid();
        result = normalized.renderTable(getInsertNode());
        indent = normalized.indent;
        return result;
    }

    /**
     * Rebuilds the table on the shared column edges so that every row has one block per edge. For
     * each edge a block is appended and filled from the source cell that covers it. columnIndex2
     * moves to the next source cell only once an edge ends at that cell's right x, so a wide cell
     * feeds several blocks. Example: edges 0-1000, 1000-2000 and 2000-3000 with cells 0-2000 and
     * 2000-3000 give start, continuation, start.
     */
    protected TableLayout normalizeGrid()
    {
        TableLayout result = new TableLayout(this.getContext());
        mergeEdges();
        // In this first pass rowIndex3 advances together with rowIndex2; both name the current
        // source row.
        int rowIndex3 = -1;
        int columnIndex3 = 0;
        for (int rowIndex2 = 0; rowIndex2 < rowCount(); rowIndex2++){
            result.nextRow();
            rowIndex3++;
            int columnIndex2 = 0;
            for(int i = 0; i < edges.size(); i++){
            	boolean merge = false;
                TableCellDestination cell = getCell(rowIndex3, columnIndex2);
                TableCellDestination edge = (TableCellDestination) edges.elementAt(i);
                result.appendEmptyCell();
                TableCellDestination block = result.currentCell;
                block.setCellLeftX(edge.getCellLeftX());
                block.setCellRightX(edge.getCellRightX());
                // A row with fewer cells than edges gets a placeholder marked as a horizontal
                // continuation, reaching to maxEdge, with some border, padding, edge and header
                // settings taken from the cell to its left when there is one.
                if (cell == null){
                    cell = new TableCellDestination(getContext());
                    cell.setHMerge(true);
                    cell.setHStart(false);
                    cell.setCellRightX(maxEdge);
                    cell.setCellLeftX(Integer.MIN_VALUE);
                    TableCellDestination leftCell = getCell(rowIndex3, columnIndex2 -1);
                    if(leftCell != null){
                        cell.setLeftBorder(leftCell.getLeftBorder());
                        cell.setRightBorder(leftCell.getRightBorder());
                        cell.setRightPadding(leftCell.getRightPadding());
                        cell.setLeftPadding(leftCell.getLeftPadding());
                        cell.setTopBorderWidth(leftCell.getTopBorderWidth());
                        cell.setTopBorderColor(leftCell.getTopBorderColor());
                        cell.setRightBorderWidth(leftCell.getRightBorderWidth());
                        cell.setRightBorderColor(leftCell.getRightBorderColor());
                        cell.setLeftEdgeIndex(leftCell.getLeftEdgeIndex());
                        cell.setBottomEdgeIndex(leftCell.getBottomEdgeIndex());
                        cell.setHeader(leftCell.isHeader());
                    }
                }
              // Cell boundaries within 40 units of the edge are snapped onto it before comparing,
              // and this changes the source cell itself. Example: a cell left x of 1985 against an
              // edge at 2000 becomes 2000.
              if (Math.abs(cell.getCellLeftX() - edge.getCellLeftX()) < 40 ){
                    cell.setCellLeftX(edge.getCellLeftX());
                }
               if (Math.abs(cell.getCellRightX() - edge.getCellRightX()) < 40)
                    cell.setCellRightX(edge.getCellRightX());
                // Left side aligned: the block carries the cell's content and starts it, unless
                // the source is itself a continuation. The source cell is used up only if its
                // right side also lines up.
                if (cell.getCellLeftX() == edge.getCellLeftX()){
                	merge = true;
                    block.setFragment(cell.getFragment());
                    block.setHStart(!cell.isHMerge());
                    block.setVStart(cell.isVStart());
                    block.setHMerge(cell.isHMerge());
                    block.setVMerge(cell.isVMerge());
                    if (cell.getCellRightX() == edge.getCellRightX()){
                        columnIndex2++;
                    }
                }
                else if (cell.getCellRightX() == edge.getCellRightX()){
                	// Right side aligned but not the left: the block is the last continuation of a
                	// wider cell, and the next source cell is taken for the next edge.
                	merge = true;
                    block.setHMerge(true);
                    block.setVStart(cell.isVStart());
                    block.setVMerge(cell.isVMerge());
                    columnIndex2++;
                }
                
                else if (cell.getCellLeftX() < edge.getCellLeftX() && cell.getCellRightX() > edge.getCellRightX()){
                	// The cell reaches past both sides of this edge, so the block is a middle
                	// continuation and the same source cell serves the next edge.
                	merge = true;
                    block.setHMerge(true);
                    block.setHStart(false);
                    block.setVStart(cell.isVStart());
                    block.setVMerge(cell.isVMerge());
                }

                else if (cell.getCellLeftX() > edge.getCellLeftX()){
                	// The source cell starts right of this edge, leaving a gap. The block gets no
                	// content or style; in the first column it stands as its own start, elsewhere
                	// as a horizontal continuation that starts vertically. columnIndex2 stays put,
                	// so the same cell is tried again at the next edge.
                	merge = false;
                	if(i==0){
                        block.setHStart(true);
                        block.setVStart(true);
                        block.setHMerge(false);
                        block.setVMerge(false);
                	}
                	else{
                        block.setHStart(false);
                        block.setVStart(true);
                        block.setHMerge(true);
                        block.setVMerge(false);
                	}
                   
                }
                else{
                    // Any other overlap is logged as message -70 with the position and both pairs
                    // of x values, and the block stays empty.
                    getLogger().message(-70, new Object[] {getModule().makePositionString(), new Integer(cell.getCellLeftX()), new Integer(cell.getCellRightX()), new Integer(edge.getCellLeftX()), new Integer(edge.getCellRightX())});
                }

                

                // Only blocks matched to a source cell copy its border, padding, shading,
                // alignment and indent settings.
                if (merge){
                    block.setPaddingTop(cell.getPaddingTop());
                    block.setPaddingBottom(cell.getPaddingBottom());
                    block.setCellVAlign(cell.getCellVAlign());
                    block.setTextDirection(cell.getTextDirection());
                    block.setColumnSpan(cell.getColumnSpan());
                    block.setRowSpan(cell.getRowSpan());
                    block.setTopBorder(cell.getTopBorder());
                    block.setLeftBorder(cell.getLeftBorder());
                    block.setBottomBorder(cell.getBottomBorder());
                    block.setRightBorder(cell.getRightBorder());
                    block.setHeader(cell.isHeader());
                    block.setCellIndex(cell.getCellIndex());
                    block.setTopPadding(cell.getTopPadding());;
                    block.setBottomPadding(cell.getBottomPadding());
                    block.setRightPadding(cell.getRightPadding());
                    block.setLeftPadding(cell.getLeftPadding());
                    block.setShadingFill(cell.getShadingFill());
                    block.setShadingPattern(cell.getShadingPattern());
                    block.setTopBorderWidth(cell.getTopBorderWidth());
                    block.setTopBorderColor(cell.getTopBorderColor());
                    block.setBottomBorderWidth(cell.getBottomBorderWidth());
                    block.setBottomBorderColor(cell.getBottomBorderColor());
                    block.setLeftBorderWidth(cell.getLeftBorderWidth());
                    block.setLeftBorderColor(cell.getLeftBorderColor());
                    block.setRightBorderWidth(cell.getRightBorderWidth());
                    block.setRightBorderColor(cell.getRightBorderColor());
                    block.setLeftEdgeIndex(cell.getLeftEdgeIndex());
                    block.setRightEdgeIndex(cell.getRightEdgeIndex());
                    block.setTopEdgeIndex(cell.getTopEdgeIndex());
                    block.setBottomEdgeIndex(cell.getBottomEdgeIndex());
                    block.setAlignment(cell.getAlignment());
                    block.setSuppressed(cell.isSuppressed());
                    block.setLeftIndent(cell.getLeftIndent());
                    block.setRightIndent(cell.getRightIndent());
                    block.setShading(cell.getShading());
                }
            }
        }
        // Second pass. A row whose every cell continues a vertical merge from above (vMerge
        // without vStart) has no content of its own and is folded into the nearest kept row above
        // it.
        TableLayout result2 = result;
        boolean allMerged;
        for (rowIndex3 = 0; rowIndex3 < result2.rowCount(); rowIndex3++){
            allMerged = true;
            for (columnIndex3 = 0; columnIndex3 < result2.columnCount(); columnIndex3++){
                if (!result2.getCell(rowIndex3, columnIndex3).isVMerge() || result2.getCell(rowIndex3, columnIndex3).isVStart()){
                    allMerged = false;
                    break;
                }
            }
            if (allMerged)
            {
                // fitText on the first cell marks a folded row. fitIndex walks up past rows
                // already marked to the kept row, which receives this row's left border, top
                // border width and colour, left edge index and left padding.
                result2.getCell(rowIndex3, 0).setFitText(true);
                int fitIndex = rowIndex3;
                while (fitIndex >= 0 && result2.getCell(fitIndex, 0).isFitText())
                    fitIndex--;
                for (columnIndex3 = 0; columnIndex3 < result2.columnCount(); columnIndex3++)
                {
                    TableCellDestination cell = result2.getCell(rowIndex3, columnIndex3);
                    TableCellDestination text = result2.getCell(fitIndex, columnIndex3);
                    text.setLeftBorder(cell.getLeftBorder());
                    text.setTopBorderWidth(cell.getTopBorderWidth());
                    text.setTopBorderColor(cell.getTopBorderColor());
                    text.setLeftEdgeIndex(cell.getLeftEdgeIndex());
                    text.setLeftPadding(cell.getLeftPadding());
                    text.setLeftEdgeIndex(cell.getLeftEdgeIndex());
                    // Right indent holds the row height: renderTable reads a positive value as a
                    // minimum height and a negative one as an exact height. Two exact heights add
                    // as exact, so -300 and -200 give -500; otherwise the magnitudes add, so 300
                    // and -200 give 500.
                    if (text.getRightIndent() < 0 && cell.getRightIndent() < 0){
                        text.setRightIndent(text.getRightIndent() + cell.getRightIndent());
                    }
                    else {
                        text.setRightIndent(Math.abs(text.getRightIndent()) + Math.abs(cell.getRightIndent()));
                    }
                }
            }
            else {
                result2.getCell(rowIndex3, 0).setFitText(false);
            }
            // After each examined row the grid is rebuilt from the unmarked rows only, reusing the
            // same cell objects through addCell.
            TableLayout result3 = new TableLayout(getContext());
            for (int rowIndex4 = 0; rowIndex4 < result2.rowCount(); rowIndex4++){
                if (!result2.getCell(rowIndex4, 0).isFitText()){
                    result3.nextRow();
                    for (int columnIndex4 = 0; columnIndex4 < result2.columnCount(); columnIndex4++)
                        result3.addCell(result2.getCell(rowIndex4, columnIndex4));
                }
            }
            result2 = result3;
            // The folded row was removed, so the index steps back to examine the row that moved
            // into its place.
            if (allMerged)
                rowIndex3--;
        }
        return result2;
    }
    
    /**
     * Builds the edge list, then walks it right to left. An edge is folded into its right
     * neighbour when their right x values are less than 40 apart and the right neighbour's width
     * exceeds 40. The cells on the removed boundary are moved with replaceEdgeValue, the right
     * edge extends left over the removed one, and its span count rises.
     */
    protected void mergeEdges(){
        collectEdges(edges);
        for (int i = edges.size() - 1; i > 0; i--)
        {
            TableCellDestination c1 = (TableCellDestination) edges.elementAt(i);
            TableCellDestination c2 = (TableCellDestination) edges.elementAt(i - 1);
            if (c1.getCellRightX() - c2.getCellRightX() < 40 && c1.getCellWidth() > 40){
                replaceEdgeValue(c2.getCellRightX(), c1.getCellRightX());
                c1.setCellLeftX(c2.getCellLeftX());            
                edges.removeElementAt(i - 1);
                // The extra decrement means the merged edge is not compared again with its new
                // left neighbour.
                i--;
                c1.setSpanCount(c1.getSpanCount() + 1);
            }
        }
    }

    /**
     * Starts from one edge spanning minEdge to maxEdge and splits it at cell boundaries: the left
     * x of each row's first cell and the right x of every cell. Each split happens inside the
     * first edge whose right x lies beyond the boundary, so the list stays sorted and gap-free. A
     * boundary equal to an edge's right x only raises that edge's span count, and a missing cell
     * counts as reaching minEdge or maxEdge. Example: minEdge 0, maxEdge 3000 and cells 0-1000,
     * 1000-3000 give 0-1000 and 1000-3000.
     */
    protected void collectEdges(java.util.Vector vector){      
        TableCellDestination first = new TableCellDestination(getContext());
        first.setCellLeftX(minEdge);
        first.setCellRightX(maxEdge);
        first.setSpanCount(1);      
        vector.addElement(first);
        for (int row = 0; row < rowCount(); row++){
            for (int column = 0; column < columnCount(); column++){
                TableCellDestination cell = getCell(row, column);
                if (column == 0)
                {
                    int x0 ;
                    if (cell != null)
                        x0 = cell.getCellLeftX();
                    else
                        x0 = minEdge;
                    for (int k = 0; k < vector.size(); k++){
                        TableCellDestination edge = (TableCellDestination) vector.elementAt(k);
                        // A left boundary splits an edge only if it lies strictly right of
                        // minEdge, so the table's own left side never creates an edge.
                        if (x0 < edge.getCellRightX() && x0 > minEdge){
                            TableCellDestination firstPart = new TableCellDestination(getContext());
                            firstPart.setCellLeftX(edge.getCellLeftX());
                            firstPart.setCellRightX(x0);
                            firstPart.setSpanCount(1);
                            edge.setCellLeftX(firstPart.getCellRightX());
                            vector.insertElementAt(firstPart, k);
                            break;
                        }
                        else if(x0 == edge.getCellRightX()){
                            edge.setSpanCount(edge.getSpanCount() + 1);
                            break;
                        }
                    }
                }
                int x1 ;
                if (cell != null)
                    x1 = cell.getCellRightX();
                else
                    x1 = maxEdge;
                for (int k = 0; k < vector.size(); k++){
                    TableCellDestination edge = (TableCellDestination) vector.elementAt(k);
                    if (x1 < edge.getCellRightX()){
                        TableCellDestination firstPart = new TableCellDestination(getContext());
                        firstPart.setCellLeftX(edge.getCellLeftX());
                        firstPart.setCellRightX(x1);
                        firstPart.setSpanCount(1);
                        edge.setCellLeftX(firstPart.getCellRightX());
                        // The new slice records the width of the cell whose right side created it.
                        if (cell != null)
                            firstPart.setExplicitWidth(cell.getCellWidth());
                        vector.insertElementAt(firstPart, k);
                        break;
                    }
                    else if (x1 == edge.getCellRightX()){
                        edge.setSpanCount(edge.getSpanCount() + 1);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Rows are the grid's X dimension and columns its Y dimension, as used by every loop in this
     * class.
     */
    private int rowCount()
    {
        return cells.getDimensionX();
    }

    private int columnCount()
    {
        return cells.getDimensionY();
    }
    
    /**
     * Runs after renderTable has given every cell its elements and parent cell. It writes colsep,
     * rowsep, valign and rotate on each cell element and a frame value on the table element. A
     * side counts as framed only if every cell along it has the checked border with a nonzero
     * style and a positive width.
     */
    private void applyBorders()
    {

        boolean topBorderAll = true, bottomBorderAll = true, leftBorderAll = true, rightBorderAll = true;

        // left/right sides
        for (int i = 0; i < rowCount(); i++)
        {
            TableCellDestination c0, c1;
            c0 = getCell(i, 0);
            c1 = getCell(i, columnCount()- 1);
            leftBorderAll &= (c0.getBottomBorder().getStyle() != 0 && c0.getBottomBorder().getWidth() > 0);
            rightBorderAll &= (c1.getRightBorder().getStyle() != 0 && c1.getRightBorder().getWidth() > 0);
        }
        // top/bottom sides
        for (int i = 0; i < columnCount(); i++)
        {
            TableCellDestination c0, c1;
            c0 = getCell(0, i);
            c1 = getCell(rowCount()- 1, i);
            topBorderAll &= (c0.getTopBorder().getStyle() != 0 && c0.getTopBorder().getWidth() > 0);
            bottomBorderAll &= (c1.getLeftBorder().getStyle() != 0 && c1.getLeftBorder().getWidth() > 0);
        }
        // set colsep and rowsep
        for (int i = 0; i < rowCount(); i++)
        {
            TableCellDestination prevCell = null;
            for (int j = 0; j < columnCount(); j++)
            {
                TableCellDestination cell = getCell(i,j);
                TableCellDestination pc = cell.getParentCell();
                Element xCellE = cell.getCellElement();
                Element cellAbove = null;
                Element cellLeft = null;
                if(i > 0)
                	cellAbove = getCell(i-1, j).getCellElement();
                if(j > 0)
                	cellLeft = getCell(i, j-1).getCellElement();
                
                
                getConfig().setInternalAttribute(xCellE, "colsep", "0");
                getConfig().setInternalAttribute(xCellE, "rowsep", "0");
                
                // The vertical alignment is picked from getColumnSpan: 2 gives middle, 3 gives
                // bottom, and any other value gives top.
                switch (cell.getColumnSpan())
                {
                    case 2:
                       getConfig().setInternalAttribute(xCellE, "valign", "middle");
                        break;
                    case 3:
                       getConfig().setInternalAttribute(xCellE, "valign", "bottom");
                        break;
                    case 1:
                   default:
                       getConfig().setInternalAttribute(xCellE, "valign", "top");
                        break;
                }
                // A getRowSpan value of 90 or 270 marks the cell as rotated.
                if (cell.getRowSpan() == 90 || cell.getRowSpan() == 270)
                   getConfig().setInternalAttribute(xCellE, "rotate", "1");
                else
                   getConfig().setInternalAttribute(xCellE, "rotate", "0");
                
                // Only cells not marked invisible by renderTable, which are the visible merge
                // heads and plain cells, become prevCell. Separators next to a hidden cell are
                // therefore decided by the last visible cell to its left in the same row.
                if(DomHelper.getInternalAttribute(xCellE, "invisible").length() == 0 || !(DomHelper.getInternalAttribute(xCellE, "invisible").equals("true") ))
                    prevCell = cell;
                
                if (prevCell != null)
                {
                    // Separators from prevCell go on the neighbours: colsep on the cell to the
                    // left unless this cell continues a horizontal merge, and rowsep on the cell
                    // above unless it continues a vertical merge. The parent cell, the
                    // bottom-right cell of the span, decides this cell's own colsep and rowsep.
                    if (prevCell.getBottomBorder().getStyle() != 0 && prevCell.getBottomBorder().getWidth() > 0 && ! cell.isHMerge() && cellLeft != null)
                       getConfig().setInternalAttribute(cellLeft, "colsep", "1");
                    if (prevCell.getTopBorder().getStyle() != 0 && prevCell.getTopBorder().getWidth() > 0 && ! cell.isVMerge() && cellAbove != null)
                       getConfig().setInternalAttribute(cellAbove, "rowsep", "1");
                    if (pc.getRightBorder().getStyle() != 0 && pc.getRightBorder().getWidth() > 0)
                       getConfig().setInternalAttribute(xCellE, "colsep", "1");
                    if (pc.getLeftBorder().getStyle() != 0 && pc.getLeftBorder().getWidth() > 0)
                       getConfig().setInternalAttribute(xCellE, "rowsep", "1");
                }
            }
        }
        // set frame
        Element xTableE = getCell(0, 0).getContentElement();
        // The table element is reached through the first cell's content element, which renderTable
        // set. The frame is chosen in this order: all four sides, left and right, top and bottom,
        // top only, bottom only, otherwise none.
        if (leftBorderAll && rightBorderAll && topBorderAll && bottomBorderAll)
           getConfig().setInternalAttribute(xTableE, "frame", "all");
        else if (leftBorderAll && rightBorderAll)
           getConfig().setInternalAttribute(xTableE, "frame", "sides");
        else if (topBorderAll && bottomBorderAll)
           getConfig().setInternalAttribute(xTableE, "frame", "topbot");
        else if (topBorderAll)
           getConfig().setInternalAttribute(xTableE, "frame", "top");
        else if (bottomBorderAll)
           getConfig().setInternalAttribute(xTableE, "frame", "bottom");
        else
           getConfig().setInternalAttribute(xTableE, "frame", "none");      
    }
    /**
     * Appends an internal table element under stub and fills it row by row. It is only called on a
     * normalized layout, where every grid slot holds a cell. Table-level style is derived from the
     * first cell's shading style and indent.
     */
    private Node renderTable(Node stub) throws UpcastException
    {
        Node paragraph =  stub;
        int maxVertical = 0;
        int maxHorizontal = 0;
        boolean startFirstRow = true;

        // Create table
        Node tableElement = paragraph.appendChild(getConfig().createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "table"));

        // This indent also becomes the left x of each row's first cell below, and render copies it
        // back.
        indent = getCell(0,0).getLeftIndent();

        RtfStyle tableStyle = new RtfStyle(getModule());
        Map baseObject = tableStyle.getParagraphProps();

        // Property 270 is set to "auto" when the first cell's suppressed flag is set, otherwise to
        // "fixed".
        tableStyle.putString(baseObject, CSSProperties.translateToName(270), getCell(0,0).isSuppressed() ? "auto" : "fixed");

        RtfStyle cellStyle = getCell(0,0).getShading();
        String align = "none";
        // If the alignment cannot be read, align stays "none", which takes the default branch
        // below.
        try {
        	align = cellStyle.getString(cellStyle.getParagraphProps(),
        		CSSProperties.translateToName(58));
        	tableStyle.putString(tableStyle.getParagraphProps(), 
        			CSSProperties.translateToName(58), align);
        } catch (Exception ex){
        	align = "none";
        }
        int rightPos = 0;
        int leftPos = 0;
        // The alignment decides which side takes the indent. For left, the left position is the
        // indent and the right comes from property 37. For right, the right position is the indent
        // and the left comes from property 36. For center, both come from the cell style. For
        // anything else, the indent goes on the left and 0 on the right. A failed read leaves 0.
        if(align.equals("left")){
        	try{
        		leftPos = indent;
        	}
        	catch(Exception ex){}
        	try{
        		rightPos = cellStyle.getInt(cellStyle.getParagraphProps(),
        				CSSProperties.translateToName(37));
        	}
        	catch(Exception ex){}
        }
        else if(align.equals("right")){
        	try{
        		leftPos = cellStyle.getInt(cellStyle.getParagraphProps(),
        				CSSProperties.translateToName(36));
        	}
        	catch(Exception ex){}
        	try{
        		rightPos = indent;
        	}
        	catch(Exception ex){}
        }
        else if(align.equals("center")){
        	try{
        		leftPos = cellStyle.getInt(cellStyle.getParagraphProps(),
        				CSSProperties.translateToName(36));
        	}
        	catch(Exception ex){}
        	try{
        		rightPos = cellStyle.getInt(cellStyle.getParagraphProps(),
        				CSSProperties.translateToName(37));
        	}
        	catch(Exception ex){}
        }
        else{
        	leftPos = indent;
        	rightPos = 0;
        }
        	// Properties 78 and 75 are copied from the cell style; if a value is missing, the
        	// table style is left untouched for it.
        	try{
        		tableStyle.putInt(tableStyle.getParagraphProps(),
        				CSSProperties.translateToName(78),
        				cellStyle.getInt(cellStyle.getParagraphProps(),
        						CSSProperties.translateToName(78)));
        	}
        	catch(Exception ex){}
        	try{
        		tableStyle.putInt(tableStyle.getParagraphProps(),
        				CSSProperties.translateToName(75),
        				cellStyle.getInt(cellStyle.getParagraphProps(),
        						CSSProperties.translateToName(75)));
        	}
        	catch(Exception ex){}

        try{
        	tableStyle.putInt(tableStyle.getParagraphProps(),
        			CSSProperties.translateToName(36),
				leftPos
			);
        }
        catch(Exception ex){}

        try{
        	tableStyle.putInt(tableStyle.getParagraphProps(),
        			CSSProperties.translateToName(37),
        			rightPos
			);
        }
        catch(Exception ex){}

        try{
        	tableStyle.putInt(tableStyle.getParagraphProps(),
        			CSSProperties.translateToName(38),
        			cellStyle.getInt(cellStyle.getParagraphProps(),
        					CSSProperties.translateToName(38))
			);
        }
        catch(Exception ex){}

        try{
        	tableStyle.putInt(tableStyle.getParagraphProps(),
        			CSSProperties.translateToName(39),
        			cellStyle.getInt(cellStyle.getParagraphProps(),
        					CSSProperties.translateToName(39))
			);
        }
        catch(Exception ex){}

        // The columns attribute counts grid columns, which after normalization equals the number
        // of edges.
        getConfig().setInternalAttribute((org.w3c.dom.Element)tableElement, "columns", Integer.toString(columnCount()));
        getModule().getXNode(tableElement).setCharacterStyle(tableStyle);

        for (int iRow = 0; iRow < rowCount(); iRow++)
        {
            // The first cell of every row starts at the table indent.
            getCell(iRow, 0).setCellLeftX(indent);
            Node tableRow = tableElement.appendChild(getConfig().createInternalElement("row"));

            RtfStyle rowStyle = new RtfStyle(getModule());
            Map propsS = rowStyle.getParagraphProps();
            	// A positive right indent on a row's first cell sets min-height, and a negative
            	// one sets height to its magnitude; 0 sets neither.
            	if (getCell(iRow, 0).getRightIndent() != 0){					
            		if (getCell(iRow, 0).getRightIndent() > 0)
            			rowStyle.putInt(propsS, "min-height", getCell(iRow, 0).getRightIndent());
            		else 
            			rowStyle.putInt(propsS, "height", -getCell(iRow, 0).getRightIndent());
            	}
            if (iRow == 0){
                String cellWidths = "";
                int totalWidth = 0;
                startFirstRow = true;
                for (int iColumn = 0; iColumn < columnCount(); iColumn++)
                {
                    TableCellDestination cc = getCell(iRow, iColumn);

                    totalWidth += cc.getCellWidth();
                    cellWidths += Integer.toString(cc.getCellWidth());
                    if (iColumn + 1 < columnCount())
                        cellWidths += "\ueeee";
                }
                tableStyle.putInt(tableStyle.getParagraphProps(), "width", totalWidth);

                // The percentages carry the rounding error forward in accum so that they add up to
                // 100. Each is at least 1, and a running total above 100 is cut back. Example with
                // three equal columns: 33.33 rounds to 33 (carry 0.33), 33.67 to 34 (carry -0.33),
                // and 33.0 to 33, for a total of 100.
                String percentWidths = "";
                double accum = 0;
                int colSum = 0;
                for (int iRow1 = 0; iRow1 < columnCount(); iRow1++){
                    double cWidth = getCell(iRow, iRow1).getCellWidth();
                    double pWidth = 100 * (cWidth / totalWidth);
                    int w = Math.max(1, (int)Math.round(pWidth + accum));
                    colSum += w;
                    if(colSum > 100)
                        w -= colSum - 100;
                    percentWidths += Integer.toString(w);
                    if (iRow1 + 1 < columnCount())
                        percentWidths += "\ueeee";
                    accum = pWidth + accum - w;
                }
                getConfig().setInternalAttribute((org.w3c.dom.Element)tableElement, "tablecolwidths", cellWidths);
                getConfig().setInternalAttribute((org.w3c.dom.Element)tableElement, "tablecolwidths-percent", percentWidths);
                getConfig().setInternalAttribute((Element)tableElement, "halign", getCell(0, 0).getAlignment());
            }
            // A row is a header row only if one of its cells is flagged as a header and the row
            // before it was a header too; row 0 counts as following one. Header rows therefore
            // form an unbroken run from the top. Example: flags on rows 0, 1 and 3 make rows 0 and
            // 1 headers, but not row 3.
            boolean isFirstRow = false;
            if (iRow == 0)
                isFirstRow = startFirstRow;
            else if (!isFirstRow)
                isFirstRow = startFirstRow;
            startFirstRow = false;
            for (int column = 0; column < columnCount(); column++){
                if (getCell(iRow, column).isHeader())
                    startFirstRow |= isFirstRow;              
            }
            
            if (startFirstRow){
                getConfig().setInternalAttribute((org.w3c.dom.Element)tableRow, "rowisheader", "1");
            }
            else {
                isFirstRow = false;
                getConfig().setInternalAttribute((org.w3c.dom.Element)tableRow, "rowisheader", "0");
            }
            // Row border slots 0 to 3 come from the first cell's padding getters. Table border
            // slots 5 and 4 come from the first row's shading pattern and fill.
            TableCellDestination c00 = getCell(iRow, 0);
            rowStyle.setBorder(0, c00.getBottomPadding());
            rowStyle.setBorder(1, c00.getRightPadding());
            rowStyle.setBorder(2, c00.getTopPadding());
            rowStyle.setBorder(3, c00.getLeftPadding());

            if(iRow == 0){ //first
            	tableStyle.setBorder(5, c00.getShadingPattern());
             	tableStyle.setBorder(4, c00.getShadingFill());
            }
            if(iRow == rowCount()-1){//last

            }
            
            for (int column = 0; column < columnCount(); column++){
                // Every grid slot gets a cell element, merge continuations included; continuations
                // are marked invisible below rather than left out.
                org.w3c.dom.Element xCellE = (org.w3c.dom.Element) tableRow.appendChild(getConfig().createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "cell"));
                TableCellDestination cell = getCell(iRow, column);
                TableCellDestination cell0 = cell;
                int colSpan = 1;
                int rowSpan = 1;
                RtfStyle ccStyle = new RtfStyle(getModule());

                if (cell0 != null)
                {
                    DocumentFragment xF = cell0.getFragment();
                    cell0.setContentElement((org.w3c.dom.Element) tableElement);
                    cell0.setTableRowElement((org.w3c.dom.Element) tableRow);
                    cell0.setCellElement(xCellE);
                    // A cell that starts a horizontal run gets a colspan and, when it spans more
                    // than one column, a visible width summed over the spanned cells, skipping any
                    // that are missing. The width is divided by 20 (twips to points) before
                    // scale72dpiToOutputRez. Example: spanned cells of 1440 and 720 give a style
                    // width of 2160.
                    if (cell0.isHStart()){
                        colSpan = countColspan(iRow, column);
                        {
                           getConfig().setInternalAttribute(xCellE, "width", Integer.toString(getModule().scale72dpiToOutputRez(cell0.getCellWidth() / 20)));
                           getConfig().setInternalAttribute((org.w3c.dom.Element)xCellE, "colspan", "" + new Integer(colSpan).toString());
                           if (colSpan > 1)
                           {
                                int cellWidth = cell0.getCellWidth();
                                for (int iColSpan = 1; iColSpan < colSpan; iColSpan++){
                                    try { cellWidth += getCell(iRow, column + iColSpan).getCellWidth(); } catch (Exception ex) {}
                                }
                                 getConfig().setInternalAttribute(xCellE, "visible-width", Integer.toString(getModule().scale72dpiToOutputRez(cellWidth / 20)));
                                 ccStyle.putInt(ccStyle.getParagraphProps(), "width", 
                                         cellWidth);
                            }
                            else
                            {
                                 getConfig().setInternalAttribute(xCellE, "visible-width", Integer.toString(getModule().scale72dpiToOutputRez(cell0.getCellWidth() / 20)));
                                 ccStyle.putInt(ccStyle.getParagraphProps(), "width", 
                                         cell0.getCellWidth());
                            }
                        }
                    }
                    else
                    {
                         // A cell that does not start a horizontal run gets no colspan attribute
                         // and uses its own width for both attributes.
                         getConfig().setInternalAttribute(xCellE, "width", Integer.toString(getModule().scale72dpiToOutputRez(cell0.getCellWidth() / 20)));
                         getConfig().setInternalAttribute(xCellE, "visible-width", Integer.toString(getModule().scale72dpiToOutputRez(cell0.getCellWidth() / 20)));
                         ccStyle.putInt(ccStyle.getParagraphProps(), "width", 
                                 cell0.getCellWidth());
                    }
                    // A rowspan attribute is written for every cell, 1 when nothing continues
                    // below it.
                    int cRowSpan = countRowspan(iRow, column);
                     getConfig().setInternalAttribute((org.w3c.dom.Element)xCellE, "rowspan", "" +new Integer(cRowSpan).toString());
                   if (cell0.isVMerge() || cell0.isHMerge())
                        getConfig().setInternalAttribute(xCellE, "invisible", "true");
                    // The parent is the bottom-right cell of the span. It supplies the right and
                    // left borders and the right and bottom padding, so the far edges match the
                    // last spanned cell. Example: a head at (0,0) with colspan 2 and rowspan 3
                    // takes its parent from (2,1).
                    TableCellDestination parent = getCell(iRow + cRowSpan-1, column + colSpan -1);
                    cell0.setParentCell(parent);
                    
                    ccStyle.setBorder(0, cell0.getBottomBorder());
                    ccStyle.setBorder(1, parent.getRightBorder());
                    ccStyle.setBorder(2, cell0.getTopBorder());   
                    ccStyle.setBorder(3, parent.getLeftBorder());                    

                    ccStyle.putInt(ccStyle.getParagraphProps(), "padding-left",
                            cell0.getLeftBorderWidth());
                    ccStyle.putInt(ccStyle.getParagraphProps(), "padding-right", parent.getRightBorderWidth());
                    ccStyle.putInt(ccStyle.getParagraphProps(), "padding-top", cell0.getBottomBorderWidth());
                    ccStyle.putInt(ccStyle.getParagraphProps(), "padding-bottom", parent.getTopBorderWidth());

                    // Twice the largest edge indices seen across all cells are kept; after the
                    // rows are done they are stored in the table style.
                    maxVertical = Math.max(maxVertical, Math.max(2 * cell0.getTopEdgeIndex(), 2 * cell0.getBottomEdgeIndex()));
                    maxHorizontal = Math.max(maxHorizontal, Math.max(2 * cell0.getRightEdgeIndex(), 2 * cell0.getLeftEdgeIndex()));

                    // The background colour comes from blendColors applied to four of the cell's
                    // values. When it yields null, any background-color key is removed.
                    if(ccStyle.blendColors(cell0.getCellVAlign(), cell0.getTextDirection(), cell0.getPaddingTop(), cell0.getPaddingBottom()) != null){
                        ccStyle.putString(ccStyle.getParagraphProps(), "background-color", ccStyle.blendColors(cell0.getCellVAlign(), cell0.getTextDirection(), cell0.getPaddingTop(), cell0.getPaddingBottom()));
                    } else {
                        ccStyle.removeKey(ccStyle.getParagraphProps(), "background-color");
                    }
                    // Property 48 uses the same getColumnSpan mapping as the valign attribute in
                    // applyBorders.
                    switch (cell0.getColumnSpan())
                    {
                        case 2:
                            ccStyle.putObject(ccStyle.getParagraphProps(), CSSProperties.translateToName(48), "middle");
                            break;
                        case 3:
                            ccStyle.putObject(ccStyle.getParagraphProps(), CSSProperties.translateToName(48), "bottom");
                            break;
                        case 1:
                        default:
                            ccStyle.putObject(ccStyle.getParagraphProps(), CSSProperties.translateToName(48), "top");
                            break;
                    }                    
                    if (cell0.getRowSpan() == 90 || cell0.getRowSpan() == 270)
                        ccStyle.putInt(ccStyle.getParagraphProps(), CSSProperties.translateToName(299), cell0.getRowSpan());
                    else
                        ccStyle.putInt(ccStyle.getParagraphProps(), CSSProperties.translateToName(299),cell0.getRowSpan());

                    // The cell's collected content moves into the cell element here.
                    if ((xF != null)){
                    	xCellE.appendChild(xF);
                    }
                    getModule().getXNode(xCellE).setCharacterStyle(ccStyle);
                }
            }
            
            // The row style is attached after all of the row's cells have been built.
            getModule().getXNode(tableRow).setCharacterStyle(rowStyle);
        }
        String pattern = "";
        // Both maxima go into one mangled string, as components 0 and 1, which is stored under
        // property 63.
        pattern = Utility.setMangledComponent(pattern, 0, "" + maxVertical);
        pattern = Utility.setMangledComponent(pattern, 1, "" + maxHorizontal);

        tableStyle.putString(tableStyle.getParagraphProps(),
    			CSSProperties.translateToName(63),
    			pattern);

        // applyBorders needs the cell, row and parent links set in the loop above, so it runs
        // last.
        applyBorders();
        return paragraph;
    }
    
}
