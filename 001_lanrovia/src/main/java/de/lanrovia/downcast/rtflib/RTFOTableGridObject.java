/*
 * Holds one slot of a table layout grid: the row and cell it came from, its owning grid, a width,
 * a height and a span state for each direction. Each span state is one of the three constants,
 * kept in public fields that other code writes directly. The four predicates compare those fields
 * against the constants. toString reads the cell's rowsep and colsep attributes and needs a cell
 * to have been supplied.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

public class RTFOTableGridObject {
    /**
     * Slots covered by a span started elsewhere get kIsSpanned and share that span's cell, so
     * callers that want the cell's own slot skip them.
     */
    public static final int kNoSpan = 0;
    public static final int kStartSpan = 1;
    public static final int kIsSpanned = 2;
    public int spanHorizontal = kNoSpan;
    public int spanVertical = kNoSpan;
    private RTFORow origRow;
    private RTFOCell origCell;
    private RTFOTableGrid parent;
    private int width = 0;
    private int height = 0;

    public RTFOTableGridObject(RTFOTableGrid parent, RTFORow origRow, RTFOCell origCell) throws UpcastException {
        this.parent = parent;
        this.origRow = origRow;
        this.origCell = origCell;
    }

    public RTFORow getRowObject() {
        return this.origRow;
    }

    public RTFOCell getCellObject() {
        return this.origCell;
    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String toString() {
        String rc = "";

        // getCellObject() is dereferenced directly, so printing needs a non-null cell.
        rc += "{rowsep=" + this.getCellObject().getElementAttr("rowsep");
        rc += " colsep=" + this.getCellObject().getElementAttr("colsep");
        rc += " spanH: " + spanHorizontal;
        rc += "; spanV: " + spanVertical;
        rc += "; width=" + width;
        rc += " height=" + height;
        rc += " " + this.getCellObject();
        rc += " }";

        return rc;
    }

    public boolean isHorizontalSpanStart() {
        return this.spanHorizontal == kStartSpan;
    }

    public boolean isHorizontallySpanned() {
        return this.spanHorizontal == kIsSpanned;
    }

    public boolean isVerticalSpanStart() {
        return this.spanVertical == kStartSpan;
    }

    public boolean isVerticallySpanned() {
        return this.spanVertical == kIsSpanned;
    }
}
