/*
 * Adds two spanned-border flags to the inherited cell state, both false at construction. The right
 * flag can be read and set here, and the builder goes straight to the superclass.
 */
package de.lanrovia.upcast.rtf;

public class RTFTableRowCellDef extends RTFTableHelperCell {

    private boolean spannedRightBorder = false;

    private boolean spannedLeftBorder = false;


    public RTFTableRowCellDef(RTFTreeBuilder builder) {
        super(builder);
    }

    /**
     * @return Returns the spannedRightBorder.
     */
    public final boolean isSpannedRightBorder() {
        return spannedRightBorder;
    }

    /**
     * @param spannedRightBorder The spannedRightBorder to set.
     */
    public final void setSpannedRightBorder(boolean spannedRightBorder) {
        this.spannedRightBorder = spannedRightBorder;
    }

}
