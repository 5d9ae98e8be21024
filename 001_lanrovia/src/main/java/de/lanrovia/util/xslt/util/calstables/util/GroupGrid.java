/*
 * Lays out the rows of one row group on a grid of GridObject slots, then decides the borders of
 * each slot. layout makes three passes. First it places each cell, giving one slot to every
 * position its colspan and rowspan cover, and fills any holes with blank cells. Next it sets
 * first/last row and column flags from the section name and whether rows exist before or after.
 * Last it resolves borders, trying cell, then row, then colspec attributes, then the table's
 * frame. The grid is indexed as (row, column): getDimensionX counts rows and getDimensionY counts
 * columns.
 */
package de.lanrovia.util.xslt.util.calstables.util;

import de.lanrovia.util.GridBase;
import de.lanrovia.util.xslt.util.calstables.Colspec;
import de.lanrovia.util.xslt.util.calstables.TCell;
import de.lanrovia.util.xslt.util.calstables.TRow;

public class GroupGrid extends GridBase {

    private RowGroup parent = null;

    public GroupGrid(RowGroup pcl_parent) {

        parent = pcl_parent;

    }

    /**
     * section is compared with "thead", "tbody" and "tfoot"; the two booleans tell a tbody whether
     * it touches the table's top or bottom edge. Any other section name leaves both table-edge
     * flags false.
     */
    public void layout(String section, boolean hasRowsBefore, boolean hasRowsAfter) {
        int gridX = 0;
        int hpos = 0;
        int vpos = 0;
        int colspec_scanning = 0;
        try {
            for (int i = 0; i < parent.getRows().size(); i++) {
                TRow row = parent.getRow(i);

                // The column cursor restarts for each row and afterwards points just past the
                // previous cell of that row.
                gridX = 0;

                for (int j = 0; j < row.getCells().size(); j++) {
                    TCell cell = row.getCell(j);

                    // position following the previous cell of this row
                    int prevX = gridX;

                    // get left-most unused grid column
                    for (int colscan = 0; colscan < getDimensionY(); colscan++) {
                        // Takes the leftmost empty column in this row, which skips slots already
                        // filled by row spans from rows above; if none is empty, gridX keeps the
                        // position after the previous cell.
                        if (get(i, colscan) == null) {
                            gridX = colscan;
                            break;
                        }
                    }

                    // update cell for span information
                    cell.updateSpanInfo(gridX);

                    // vpos counts down from the colspan and hpos from the rowspan, so a span's
                    // slots are filled from its bottom-right to its top-left.
                    vpos = cell.getColspan();

                    // An explicit start column from the cell overrides the scanned one.
                    if (cell.getStartCol() >= 0) {
                        gridX = cell.getStartCol();
                    }

                    // Overlap and out-of-order placement are only reported; the cell is still
                    // placed at gridX.
                    if (get(i, gridX) != null) {
                        parent.error("entry " + cell.getAttribute("uid") + " at (" + i + "," + gridX + ") overlaps an already existing entry - source table is invalid!");
                    }

                    if (gridX < prevX) {
                        parent.error("entry " + cell.getAttribute("uid") + "'s column placement at (" + i + "," + gridX + ") not strictly ascending in row (previous cell positioned at " + prevX + ") - source table is invalid!");
                    }

                    boolean hasSpanX = vpos > 1;

                    while (vpos > 0) {

                        hpos = cell.getRowspan();

                        boolean hasSpanY = hpos > 1;

                        while (hpos > 0) {

                            GridObject newEntry = null;
                            TRow tl_row;

                            try {
                                // getRow throws when the rowspan runs past the group's last row;
                                // that slot is reported and skipped, and hpos still drops so the
                                // loop ends.
                                tl_row = parent.getRow(i + hpos - 1);

                                // Every slot except the top-left one gets its own copy of the
                                // cell; the top-left slot keeps the original object.
                                newEntry = new GridObject(this, tl_row, (vpos > 1 || hpos > 1) ? (new TCell(cell)) : cell);
                            } catch (Exception e) {
                                parent.error("applying entry " + cell.getAttribute("uid") + "'s morerows value " + (hpos - 1) + " exceeds the number of defined rows in its row group - source table is invalid!");

                                hpos--;
                                continue;
                            }

                            if (vpos > 1) {
                                // Because columns fill right to left, the first slot placed (vpos
                                // equal to colspan) is the span's end and the later ones are
                                // interior.
                                newEntry.spanHorizontal = (cell.getColspan() == vpos) ? GridObject.kEndSpan : GridObject.kIsSpanned;
                            } else {

                                newEntry.spanHorizontal = hasSpanX ? GridObject.kStartSpan : GridObject.kNoSpan;
                                newEntry.colspec = (Colspec) (parent.getFinalColspecs().get(gridX));

                                // The start slot is placed after the slots to its right exist, so
                                // walking right until the end slot only meets filled slots and
                                // points each at the start. Example: colspan 3 at column 1
                                // repoints columns 2 and 3, stopping at 3.
                                if (newEntry.spanHorizontal == GridObject.kStartSpan) {
                                    colspec_scanning = gridX;
                                    do {
                                        colspec_scanning += 1;
                                        getGridObject(i + hpos - 1, colspec_scanning).definingGridObject = newEntry;
                                    } while (getGridObject(i + hpos - 1, colspec_scanning).spanHorizontal != GridObject.kEndSpan);
                                }
                            }

                            if (hpos > 1) {
                                newEntry.spanVertical = (cell.getRowspan() == hpos) ? GridObject.kEndSpan : GridObject.kIsSpanned;
                                // Both branches take the colspec of the slot's own column, gridX +
                                // vpos - 1, replacing any colspec set just above.
                                newEntry.colspec = (Colspec) (parent.getFinalColspecs().get(gridX + vpos - 1));
                            } else {

                                newEntry.spanVertical = hasSpanY ? GridObject.kStartSpan : GridObject.kNoSpan;
                                newEntry.colspec = (Colspec) (parent.getFinalColspecs().get(gridX + vpos - 1));

                                // The vertical walk runs down the same column from the next row to
                                // the end slot, which the bottom-first order has already placed.
                                if (newEntry.spanVertical == GridObject.kStartSpan) {
                                    int colspec_scanning2 = i;
                                    do {
                                        colspec_scanning2 += 1;
                                        getGridObject(colspec_scanning2, gridX + vpos - 1).definingGridObject = newEntry;
                                    } while (getGridObject(colspec_scanning2, gridX + vpos - 1).spanVertical != GridObject.kEndSpan);

                                }

                            }

                            set(i + hpos - 1, gridX + vpos - 1, newEntry);

                            hpos--;
                        }

                        vpos--;
                    }

                    // Moves the cursor past the cell's whole colspan.
                    gridX += cell.getColspan();
                }

            }

            // Second pass: each slot still empty gets a new blank cell and the colspec of its
            // column. The slot uses its own row, or the group's last row if getRow returns null.
            for (int i = 0; i < getDimensionX(); i++) {
                for (int j = 0; j < getDimensionY(); j++) {
                    if (((GridObject) get(i, j)) == null) {
                        parent.error("(warning) the source table has an empty grid slot at (" + i + "," + j + ")");

                        TRow tl_row = parent.getRow(i);

                        if (tl_row == null) {
                            tl_row = parent.getRow(parent.getRows().size() - 1);
                        }

                        TCell pl = new TCell(parent, null);

                        GridObject tl_go = new GridObject(this, tl_row, pl);

                        tl_go.colspec = (Colspec) (parent.getFinalColspecs().get(j));

                        set(i, j, tl_go);
                    }
                }
            }

        } catch (Exception e) {
            // An exception during placement or filling is printed, and layout still goes on to the
            // flag and border passes.
            e.printStackTrace();
        }
        // Third pass sets the edge flags that the border rules below depend on.
        for (int i = 0; i < getDimensionX(); i++) {
            for (int j = 0; j < getDimensionY(); j++) {

                GridObject clFocus = (GridObject) get(i, j);

                // thead marks its first row and tfoot its last row as table edges unconditionally;
                // tbody does so only when no rows lie before or after it.
                if (section.equals("thead") && i == 0) {
                    clFocus.isFirstRowInTable = true;
                }

                if (section.equals("tbody") && !hasRowsBefore && i == 0) {
                    clFocus.isFirstRowInTable = true;
                }

                if (section.equals("tbody") && !hasRowsAfter && i == getDimensionX() - 1) {
                    clFocus.isLastRowInTable = true;
                }

                if (section.equals("tfoot") && i == getDimensionX() - 1) {
                    clFocus.isLastRowInTable = true;
                }

                if (j == 0) {
                    clFocus.isFirstCell = true;
                    clFocus.isSpanFirstCell = true;
                }

                if (j == getDimensionY() - 1) {
                    clFocus.isLastCell = true;
                }

                // Example: a slot at column 2 whose cell spans 2 of 4 columns gives 2 + 2 - 1 = 3,
                // the last index, so it is marked; the slot at column 3 gives 4 and is not.
                if (j + clFocus.getCellObject().getColspan() - 1 == getDimensionY() - 1) {
                    clFocus.isSpanLastCell = true;
                }

                if (i == 0) {
                    clFocus.isFirstRow = true;
                    clFocus.isSpanFirstRow = true;
                }

                if (i == getDimensionX() - 1) {
                    clFocus.isLastRow = true;
                }

                // Unlike isSpanLastCell, this also needs the slot to be in the table's last row.
                if (i + clFocus.getCellObject().getRowspan() - 1 == getDimensionX() - 1 && clFocus.isLastRowInTable) {
                    clFocus.isSpanLastRow = true;
                }
            }

        }

        // An absent frame attribute counts as "all", giving outer borders on every side.
        String frame = parent.getTGroupParent().getTable().getAttribute("frame", "all");

        for (int i = 0; i < getDimensionX(); i++) {

            for (int j = 0; j < getDimensionY(); j++) {

                GridObject clFocus = (GridObject) get(i, j);

                TCell cell = clFocus.getCellObject();

                TRow row = clFocus.getRowObject();

                String spec = null;

                // BORDER TOP
                if ((spec = cell.getAttribute("line-top", null)) != null) {

                    // For each side the first source found wins; "0" means no border and any other
                    // value means a border. Top takes the cell, then the row, then the frame at
                    // the table's first row, and sets slot and span border alike.
                    clFocus.spanBorderTop = clFocus.borderTop = spec.equals("0") ? GridObject.kNo : GridObject.kYes;

                } else if ((spec = row.getAttribute("line-top", null)) != null) {

                    clFocus.spanBorderTop = clFocus.borderTop = spec.equals("0") ? GridObject.kNo : GridObject.kYes;

                } else if (clFocus.isFirstRowInTable && (frame.equals("top") || frame.equals("topbot") || frame.equals("all"))) {

                    clFocus.spanBorderTop = clFocus.borderTop = GridObject.kYes;

                }

                // BORDER RIGHT
                if ((spec = cell.getAttribute("line-right", null)) != null) {

                    // A cell's line-right applies to every slot of its span, but sets the slot's
                    // own right border only where the span ends or there is no span.
                    clFocus.spanBorderRight = spec.equals("0") ? GridObject.kNo : GridObject.kYes;

                    if (clFocus.spanHorizontal == GridObject.kEndSpan || clFocus.spanHorizontal == GridObject.kNoSpan) {
                        clFocus.borderRight = clFocus.spanBorderRight;
                    }

                } else if ((spec = row.getAttribute("line-right", null)) != null) {

                    // A row's line-right sets borders only at the last grid column and at the slot
                    // whose span reaches it.
                    if (clFocus.isLastCell) {
                        clFocus.borderRight = spec.equals("0") ? GridObject.kNo : GridObject.kYes;
                    }

                    if (clFocus.isSpanLastCell) {
                        clFocus.spanBorderRight = spec.equals("0") ? GridObject.kNo : GridObject.kYes;
                    }

                } else if ((spec = cell.getAttribute("colsep", null)) != null) {

                    /* at the right table edge the frame decides */
                    if (!clFocus.isLastCell && !clFocus.isSpanLastCell) {

                        // Inside the table, colsep sets the span border and, at a span's right
                        // end, the slot border; at the edge the frame can only add a border.
                        clFocus.spanBorderRight = spec.equals("0") ? GridObject.kNo : GridObject.kYes;

                        if (clFocus.spanHorizontal == GridObject.kEndSpan || clFocus.spanHorizontal == GridObject.kNoSpan) {
                            clFocus.borderRight = clFocus.spanBorderRight;
                        }

                    } else if (frame.equals("right") || frame.equals("sides") || frame.equals("all")) {

                        clFocus.spanBorderRight = clFocus.borderRight = GridObject.kYes;

                    }

                } else if ((spec = clFocus.colspec.getAttribute("colsep", null)) != null) {

                    /* at the right table edge the frame decides */
                    if (!clFocus.isLastCell && !clFocus.isSpanLastCell) {

                        // The colspec's colsep is the last fallback and follows the same rules as
                        // the cell's.
                        clFocus.spanBorderRight = spec.equals("0") ? GridObject.kNo : GridObject.kYes;

                        if (clFocus.spanHorizontal == GridObject.kEndSpan || clFocus.spanHorizontal == GridObject.kNoSpan) {

                            clFocus.borderRight = clFocus.spanBorderRight;

                        }

                    } else if (frame.equals("right") || frame.equals("sides") || frame.equals("all")) {

                        clFocus.spanBorderRight = clFocus.borderRight = GridObject.kYes;

                    }

                }

                // BORDER LEFT
                if ((spec = cell.getAttribute("line-left", null)) != null) {

                    // Left mirrors right. The slot's own left border is set only at a span's start
                    // or when there is no span, and a row's line-left acts only at the first
                    // column. Left has no colsep fallback, so inner left borders stay kUnset
                    // unless line-left is given.
                    clFocus.spanBorderLeft = spec.equals("0") ? GridObject.kNo : GridObject.kYes;

                    if (clFocus.spanHorizontal == GridObject.kStartSpan || clFocus.spanHorizontal == GridObject.kNoSpan) {
                        clFocus.borderLeft = clFocus.spanBorderLeft;
                    }

                } else if ((spec = row.getAttribute("line-left", null)) != null) {

                    if (clFocus.isFirstCell) {
                        clFocus.borderLeft = spec.equals("0") ? GridObject.kNo : GridObject.kYes;
                    }

                    if (clFocus.isSpanFirstCell) {
                        clFocus.spanBorderLeft = spec.equals("0") ? GridObject.kNo : GridObject.kYes;
                    }

                } else if (clFocus.isFirstCell && (frame.equals("left") || frame.equals("sides") || frame.equals("all"))) {

                    clFocus.spanBorderLeft = clFocus.borderLeft = GridObject.kYes;

                }

                // BORDER BOTTOM
                if ((spec = cell.getAttribute("line-bottom", null)) != null) {

                    // Bottom mirrors right using the vertical span state: the slot border is set
                    // only at the span's lower end.
                    clFocus.spanBorderBottom = spec.equals("0") ? GridObject.kNo : GridObject.kYes;

                    if (clFocus.spanVertical == GridObject.kEndSpan || clFocus.spanVertical == GridObject.kNoSpan) {
                        clFocus.borderBottom = clFocus.spanBorderBottom;
                    }

                } else if ((spec = row.getAttribute("line-bottom", null)) != null) {

                    // isLastRow is this group's last grid row, not necessarily the table's.
                    if (clFocus.isLastRow) {
                        clFocus.borderBottom = spec.equals("0") ? GridObject.kNo : GridObject.kYes;
                    }

                    if (clFocus.isSpanLastRow) {
                        clFocus.spanBorderBottom = spec.equals("0") ? GridObject.kNo : GridObject.kYes;
                    }

                } else if ((spec = cell.getAttribute("rowsep", null)) != null) {

                    /* at the bottom table edge the frame decides */
                    if (!clFocus.isLastRowInTable && !clFocus.isSpanLastRow) {

                        // Only the cell's rowsep also holds back at isSpanLastRow; row and colspec
                        // rowsep check only isLastRowInTable.
                        clFocus.spanBorderBottom = spec.equals("0") ? GridObject.kNo : GridObject.kYes;

                        if (clFocus.spanVertical == GridObject.kEndSpan || clFocus.spanVertical == GridObject.kNoSpan) {
                            clFocus.borderBottom = clFocus.spanBorderBottom;
                        }

                    } else if (frame.equals("bottom") || frame.equals("topbot") || frame.equals("all")) {

                        clFocus.spanBorderBottom = clFocus.borderBottom = GridObject.kYes;

                    }

                } else if ((spec = row.getAttribute("rowsep", null)) != null) {

                    /* at the bottom table edge the frame decides */
                    if (!clFocus.isLastRowInTable) {

                        clFocus.spanBorderBottom = spec.equals("0") ? GridObject.kNo : GridObject.kYes;

                        if (clFocus.spanVertical == GridObject.kEndSpan || clFocus.spanVertical == GridObject.kNoSpan) {

                            clFocus.borderBottom = clFocus.spanBorderBottom;

                        }

                    } else if (frame.equals("bottom") || frame.equals("topbot") || frame.equals("all")) {

                        clFocus.spanBorderBottom = clFocus.borderBottom = GridObject.kYes;

                    }

                } else if ((spec = clFocus.colspec.getAttribute("rowsep", null)) != null) {

                    /* at the bottom table edge the frame decides */
                    if (!clFocus.isLastRowInTable) {

                        clFocus.spanBorderBottom = spec.equals("0") ? GridObject.kNo : GridObject.kYes;

                        if (clFocus.spanVertical == GridObject.kEndSpan || clFocus.spanVertical == GridObject.kNoSpan) {

                            clFocus.borderBottom = clFocus.spanBorderBottom;

                        }

                    } else if (frame.equals("bottom") || frame.equals("topbot") || frame.equals("all")) {

                        clFocus.spanBorderBottom = clFocus.borderBottom = GridObject.kYes;

                    }

                }

                // ROW TOP
                if ((spec = row.getAttribute("line-top", null)) != null) {

                    // Row-level borders ignore cell and colspec attributes; each comes from the
                    // row's line attribute, otherwise from the frame.
                    clFocus.rowBorderTop = spec.equals("0") ? GridObject.kNo : GridObject.kYes;

                } else if (clFocus.isFirstRowInTable && (frame.equals("top") || frame.equals("topbot") || frame.equals("all"))) {

                    clFocus.rowBorderTop = GridObject.kYes;

                }

                // ROW RIGHT
                if ((spec = row.getAttribute("line-right", null)) != null) {

                    // Without line-right, a matching frame sets rowBorderRight on every slot of
                    // the row, not only the last column; the left side works the same way.
                    clFocus.rowBorderRight = spec.equals("0") ? GridObject.kNo : GridObject.kYes;

                } else if (frame.equals("right") || frame.equals("sides") || frame.equals("all")) {

                    clFocus.rowBorderRight = GridObject.kYes;

                }

                // ROW LEFT
                if ((spec = row.getAttribute("line-left", null)) != null) {

                    clFocus.rowBorderLeft = spec.equals("0") ? GridObject.kNo : GridObject.kYes;

                } else if (frame.equals("left") || frame.equals("sides") || frame.equals("all")) {

                    clFocus.rowBorderLeft = GridObject.kYes;

                }

                // ROW BOTTOM
                if ((spec = row.getAttribute("line-bottom", null)) != null) {

                    // Bottom falls back from the row's line-bottom to rowsep on the row, its
                    // tgroup and its table. Each rowsep source is skipped at the table's last row,
                    // where only the frame can add a border.
                    clFocus.rowBorderBottom = spec.equals("0") ? GridObject.kNo : GridObject.kYes;

                } else if ((spec = row.getAttribute("rowsep", null)) != null && !clFocus.isLastRowInTable) {

                    clFocus.rowBorderBottom = spec.equals("0") ? GridObject.kNo : GridObject.kYes;

                } else if ((spec = row.getRowGroupParent().getTGroupParent().getAttribute("rowsep", null)) != null && !clFocus.isLastRowInTable) {

                    clFocus.rowBorderBottom = spec.equals("0") ? GridObject.kNo : GridObject.kYes;

                } else if ((spec = row.getRowGroupParent().getTGroupParent().getTable().getAttribute("rowsep", null)) != null && !clFocus.isLastRowInTable) {

                    clFocus.rowBorderBottom = spec.equals("0") ? GridObject.kNo : GridObject.kYes;

                } else {

                    if (clFocus.isLastRowInTable && (frame.equals("bottom") || frame.equals("topbot") || frame.equals("all"))) {

                        clFocus.rowBorderBottom = GridObject.kYes;

                    }

                }

            }

        }

    }

    /**
     * Typed slot access, passing x as row and y as column to the base grid.
     */
    public GridObject getGridObject(int x, int y) throws IndexOutOfBoundsException {
        return (GridObject) super.get(x, y);
    }

    /**
     * Renders one text line per grid row, writing { _NULL_ } for an empty slot.
     */
    public String toString() {

        String out = "";

        for (int i = 0; i < getDimensionX(); i++) {

            String line = "";

            for (int j = 0; j < getDimensionY(); j++) {

                GridObject clGridEntry = (GridObject) get(i, j);

                line = line + ((clGridEntry == null) ? "{ _NULL_ }" : clGridEntry.toString());

            }

            out = out + line + "\n";
        }

        return out;

    }

}
