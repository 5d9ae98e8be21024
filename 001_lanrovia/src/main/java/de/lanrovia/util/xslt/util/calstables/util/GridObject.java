/*
 * Represents one slot of a row group's layout grid. It records the row and cell that occupy the
 * slot and where the slot sits within a horizontal or vertical span. It also holds three-state
 * border decisions at cell, span and row level, plus edge flags. GroupGrid.layout fills these
 * public fields directly, and serialize writes them out as one empty XML element per slot.
 */
package de.lanrovia.util.xslt.util.calstables.util;

import de.lanrovia.util.xslt.util.calstables.Colspec;
import de.lanrovia.util.xslt.util.calstables.TCell;
import de.lanrovia.util.xslt.util.calstables.TRow;

public class GridObject {

    /**
     * Row that owns this grid row; for slots below the start of a row span it is the lower row,
     * not the row the cell was written in.
     */
    private TRow origRow;

    private TCell origCell;

    private GroupGrid parent;

    public GridObject(GroupGrid pcl_parent, TRow pcl_RowObject,
            TCell pcl_CellObject) {

        parent = pcl_parent;
        origRow = pcl_RowObject;
        origCell = pcl_CellObject;

    }

    public TRow getRowObject() {
        return origRow;
    }

    public TCell getCellObject() {
        return origCell;
    }

    /**
     * Position along one axis: no span, first slot, interior slot, or last slot of a span.
     */
    public static final int kNoSpan = 0;
    public static final int kStartSpan = 1;
    public static final int kIsSpanned = 2;
    public static final int kEndSpan = 3;

    public int spanHorizontal = kNoSpan;

    public int spanVertical = kNoSpan;

    /**
     * Border state; kUnset means no attribute or frame rule decided it, and serialize writes it as
     * false, like kNo.
     */
    public static final int kUnset = -1;

    public static final int kNo = 0;

    public static final int kYes = 1;

    public int borderTop = kUnset;

    public int borderBottom = kUnset;

    public int borderLeft = kUnset;

    public int borderRight = kUnset;

    /**
     * For right, left and bottom, layout sets these on every slot of a span, while the plain
     * border fields get the value only at the span's outer edge.
     */
    public int spanBorderTop = kUnset;

    public int spanBorderBottom = kUnset;

    public int spanBorderLeft = kUnset;

    public int spanBorderRight = kUnset;

    /**
     * Borders taken from row attributes and the table frame only, ignoring cell and colspec
     * settings.
     */
    public int rowBorderTop = kUnset;

    public int rowBorderBottom = kUnset;

    public int rowBorderLeft = kUnset;

    public int rowBorderRight = kUnset;

    public boolean isFirstCell = false;

    public boolean isLastCell = false;

    public boolean isFirstRow = false;

    public boolean isLastRow = false;

    /**
     * isSpanLastCell marks the slot from which the cell's colspan reaches the last grid column;
     * isSpanLastRow additionally requires the table's last row.
     */
    public boolean isSpanFirstCell = false;

    public boolean isSpanLastCell = false;

    public boolean isSpanFirstRow = false;

    public boolean isSpanLastRow = false;

    public boolean isFirstRowInTable = false;

    public boolean isLastRowInTable = false;

    public Colspec colspec = null;

    /**
     * Slot that starts the span covering this one; layout points covered slots at their start
     * slot, otherwise it stays this object.
     */
    public GridObject definingGridObject = this;

    /**
     * Debug text of the span states and the cell and row borders; edge flags and span borders are
     * left out.
     */
    public String toString() {

        String out = "";

        out = out + "{" + "spanH: " + spanHorizontal + "; " + "spanV: "
                + spanVertical + "; " + "b-top=" + borderTop + "; "
                + "b-bottom=" + borderBottom + "; " + "b-left=" + borderLeft
                + "; " + "b-right=" + borderRight + "; " + "rowb-top="
                + rowBorderTop + "; " + "rowb-bottom=" + rowBorderBottom + "; "
                + "rowb-left=" + rowBorderLeft + "; " + "rowb-right="
                + rowBorderRight + " }";

        return out;

    }

    /**
     * Appends a self-closing element named xmlElementName. It writes the cell's own attributes
     * first, then each border as true only when kYes, then the edge flags. The span states follow
     * as numbers 0 to 3, then the cell's colspan and rowspan. The cell object must not be null.
     */
    public void serialize(String xmlElementName, StringBuffer out) {

        out.append("<" + xmlElementName);

        getCellObject().serializeAttributes(out);

        out.append(" border-top=\"" + (borderTop == kYes) + "\"");
        out.append(" border-right=\"" + (borderRight == kYes) + "\"");
        out.append(" border-bottom=\"" + (borderBottom == kYes) + "\"");
        out.append(" border-left=\"" + (borderLeft == kYes) + "\"");

        out.append(" span-border-top=\"" + (spanBorderTop == kYes) + "\"");
        out.append(" span-border-right=\"" + (spanBorderRight == kYes) + "\"");
        out.append(" span-border-bottom=\"" + (spanBorderBottom == kYes) + "\"");
        out.append(" span-border-left=\"" + (spanBorderLeft == kYes) + "\"");

        out.append(" row-border-top=\"" + (rowBorderTop == kYes) + "\"");
        out.append(" row-border-right=\"" + (rowBorderRight == kYes) + "\"");
        out.append(" row-border-bottom=\"" + (rowBorderBottom == kYes) + "\"");
        out.append(" row-border-left=\"" + (rowBorderLeft == kYes) + "\"");

        out.append(" isfirstcell=\"" + isFirstCell + "\"");
        out.append(" isfirstrow=\"" + isFirstRow + "\"");
        out.append(" islastcell=\"" + isLastCell + "\"");
        out.append(" islastrow=\"" + isLastRow + "\"");

        out.append(" isspanfirstcell=\"" + isSpanFirstCell + "\"");
        out.append(" isspanfirstrow=\"" + isSpanFirstRow + "\"");
        out.append(" isspanlastcell=\"" + isSpanLastCell + "\"");
        out.append(" isspanlastrow=\"" + isSpanLastRow + "\"");

        out.append(" span-horizontal=\"" + spanHorizontal + "\"");
        out.append(" span-vertical=\"" + spanVertical + "\"");

        out.append(" colspan=\"" + getCellObject().getColspan() + "\"");
        out.append(" rowspan=\"" + getCellObject().getRowspan() + "\"");

        out.append(" />");

    }

}
