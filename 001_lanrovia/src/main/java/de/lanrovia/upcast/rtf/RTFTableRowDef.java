/*
 * Collects the cell and row settings of one RTF table row from a stream of control-word tokens.
 * initRowDefinition starts a row with one open cell whose left edge is the Integer.MIN_VALUE
 * sentinel. handleRTFToken then changes one of four targets: the open cell, the row-wide defaults,
 * the shared RTFStyle, or the border object selected last. Each newRowDefCell call closes the open
 * cell at a right coordinate, resolves its margins and paddings from the row defaults, and opens
 * the next cell at that coordinate. A row must be initialised before tokens arrive, because
 * handleRTFToken fetches the current cell first.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.CSSProperties;

import java.util.ArrayList;

/**
 * this class defines the row and the cells of a row
 * 
 */
public class RTFTableRowDef {

    /**
     * Fallback gap used by calcCellPadding when no usable default margin exists and the gap passed
     * in is -1. Only left and right margins can reach it, through an unset rowGapHalf.
     */
    protected static final int kDefaultRowGap = 0;

    /**
     * Cells of the row in left-to-right order. The last entry is the open cell that tokens modify,
     * so after n closing boundaries the list holds n+1 entries.
     */
    private ArrayList<RTFTableRowCellDef> rowdef = new ArrayList<>();

    /**
     * Index of the open cell, kept equal to rowdef.size()-1 by initRowDefinition and
     * newRowDefCell. While it is -1, getCurrentRowDefCell throws.
     */
    private int rowdefIndex = -1;

    /**
     * Target of the border style, width and color tokens. Border side tokens replace it with the
     * object they hand to the cell. initRowDefinition and newRowDefCell replace it with a detached
     * object, so style tokens after a boundary do not reach an earlier cell's border.
     */
    private RTFBorderProperties lastBorderSelector;

    // The left coordinate to start the current row
    private int rowLeftIndent = 0;

    // The height of the current row
    private int rowHeight = 0;

    /**
     * Set only when a token carries exactly 1; any other value of that token clears it again.
     */
    private boolean autoTableLayout = false;

    /**
     * Set by one token and cleared only by initRowDefinition.
     */
    private boolean isHeaderRow = false;

    // default border properties
    protected RTFBorderProperties rowBorderTop;

    protected RTFBorderProperties rowBorderBottom;

    protected RTFBorderProperties rowBorderLeft;

    protected RTFBorderProperties rowBorderRight;

    protected RTFBorderProperties rowBorderVerticalInside;

    protected RTFBorderProperties rowBorderHorizontalInside;


    // default Bottom CellPadding
    private int defBottomCellMargin = -1;

    /**
     * A default margin of -1 means unset. A usage of 0 makes calcCellPadding ignore the default
     * value even when one is set. This pair and the three below are read each time a cell closes.
     */
    private int defBottomCellMarginUsage = 0;

    // default Left CellPadding
    private int defLeftCellMargin = -1;

    /**
     * The left default also falls back to rowGapHalf when it is unusable.
     */
    private int defLeftCellMarginUsage = 0;

    // default Right CellPadding
    private int defRightCellMargin = -1;

    /**
     * The right default also falls back to rowGapHalf when it is unusable.
     */
    private int defRightCellMarginUsage = 0;

    // default Top CellPadding
    private int defTopCellMargin = -1;

    /**
     * The top default falls back to 0 when it is unusable, because newRowDefCell passes 0 as the
     * gap.
     */
    private int defTopCellMarginUsage = 0;

    // Preferred row width
    private int preferredRowWidthUsage = 0;

    /**
     * -1 until a token or setPreferredRowWidth sets it. It is stored as given and only read back
     * through the getters.
     */
    private int preferredRowWidth = -1;


    /**
     * -1 until a token sets it. calcCellPadding uses it as the fallback for left and right margins
     * only, and a value of -1 maps to kDefaultRowGap.
     */
    private int rowGapHalf = -1;

    /**
     * Row padding values are -1 until set. newRowDefCell copies each into the closing cell only
     * when its usage field is exactly 3; with any other usage the value stays here unused for that
     * cell.
     */
    private int bottomRowPadding = -1;

    /**
     * Compared against 3 in newRowDefCell; neither this nor the other usages are reset by
     * initRowDefinition.
     */
    private int bottomRowPaddingUsage = 0;

    private int leftRowPadding = -1;

    private int leftRowPaddingUsage = 0;

    private int rightRowPadding = -1;

    private int rightRowPaddingUsage = 0;

    private int topRowPadding = -1;

    private int topRowPaddingUsage = 0;


    // default Horizontal Alignment of this table
    // can be one of left,center,right
    private String tableHAlign = "left";

    /**
     * Shared style for paragraph-level table properties and the table style id. It is created once
     * and not reset by initRowDefinition, so its values carry from row to row.
     */
    private RTFStyle style = null;

    /**
     * Supplies the filter used for every border object, for the style and for the color table
     * lookup.
     */
    private RTFTreeBuilder myTreeBuilder = null;


    /**
     * Creates every border object and the style from the builder's filter. No cell exists yet, so
     * initRowDefinition must run before handleRTFToken or getCurrentRowDefCell.
     */
    public RTFTableRowDef(RTFTreeBuilder myTreeBuilder) {
        this.myTreeBuilder = myTreeBuilder;
        this.lastBorderSelector = new RTFBorderProperties(this.myTreeBuilder.getFilter());
        this.rowBorderTop = new RTFBorderProperties(this.myTreeBuilder.getFilter());
        this.rowBorderBottom = new RTFBorderProperties(this.myTreeBuilder.getFilter());
        this.rowBorderLeft = new RTFBorderProperties(this.myTreeBuilder.getFilter());
        this.rowBorderRight = new RTFBorderProperties(this.myTreeBuilder.getFilter());
        this.rowBorderVerticalInside = new RTFBorderProperties(this.myTreeBuilder.getFilter());
        this.rowBorderHorizontalInside = new RTFBorderProperties(this.myTreeBuilder.getFilter());
        this.style = new RTFStyle(this.myTreeBuilder.getFilter());
    }

    /**
     * Initialize the current table row definition. Resets the current cell
     * borders.
     * 
     */
    public void initRowDefinition() {
        // Only per-row state is reset here. Default margins, row paddings, preferred widths, the
        // row indent, the half gap and the style keep their values from earlier rows.
        this.rowdef.clear();
        // Must be -1 before newRowDefCell below, so it takes the uninitialised branch and only
        // opens a cell.
        this.rowdefIndex = -1;
        this.isHeaderRow = false;
        // The current border to modify
        this.lastBorderSelector = new RTFBorderProperties(myTreeBuilder.getFilter());
        this.rowHeight = 0;
        this.tableHAlign = "left";
        this.autoTableLayout = false;
        // Opens the first cell with the Integer.MIN_VALUE sentinel as its left edge. An indent
        // token, or the fix-up in a later newRowDefCell call, replaces it.
        this.newRowDefCell(Integer.MIN_VALUE);
    }

    /**
     * Returns true, if the current Table Row is inited
     * 
     * @return Returns true, if the current Table Row is inited
     */
    public boolean isInited() {
        // Becomes true once the first newRowDefCell call has added a cell.
        return this.rowdefIndex > -1;
    }

    /**
     * Sets the RightX Attribute and add's a new Row Definition Cell
     * 
     * @param x The RightX Attribute
     */
    public void newRowDefCell(int x) {
        RTFTableRowCellDef currentRowDefCell = null;

        // Skipped for the first cell of a row, since there is no open cell to close yet.
        if (this.isInited()) {
            currentRowDefCell = this.getCurrentRowDefCell();
            // set right boundary for last cell
            currentRowDefCell.setRightX(x);
            // If we dont know if this cell has a spezial left and/or right
            // Padding next to the border, try to take it from the default
            // if the cell is touched with bottomMargin, leftMargin or
            // rightMargin or top Margin

            currentRowDefCell.setBottomCellMargin(this.calcCellPadding(0, this.defBottomCellMargin,
                    this.defBottomCellMarginUsage, currentRowDefCell.getBottomCellMargin(),
                    currentRowDefCell.getBottomCellMarginUsage()));

            // Margins are resolved once, when the cell closes, so the cell's margin tokens must
            // come before its boundary token. Top and bottom pass 0 as the gap, so without a
            // usable default or cell value they resolve to 0.
            currentRowDefCell.setTopCellMargin(this.calcCellPadding(0, this.defTopCellMargin,
                    this.defTopCellMarginUsage, currentRowDefCell.getTopCellMargin(),
                    currentRowDefCell.getTopCellMarginUsage()));

            // Left and right fall back to rowGapHalf. Example: with rowGapHalf 108 and no default
            // left margin, a cell left margin of 50 with usage 3 gives 50, and the same cell with
            // usage 0 gives 108.
            currentRowDefCell.setLeftCellMargin(this.calcCellPadding(this.rowGapHalf, this.defLeftCellMargin,
                    this.defLeftCellMarginUsage, currentRowDefCell.getLeftCellMargin(),
                    currentRowDefCell.getLeftCellMarginUsage()));

            currentRowDefCell.setRightCellMargin(this.calcCellPadding(this.rowGapHalf, this.defRightCellMargin,
                    this.defRightCellMarginUsage, currentRowDefCell.getRightCellMargin(),
                    currentRowDefCell.getRightCellMarginUsage()));

            // Set current row padding values 
            if (leftRowPaddingUsage == 3) {
                // Applied only for usage exactly 3; otherwise this method leaves the cell's
                // padding untouched.
                currentRowDefCell.setLeftRowPadding(leftRowPadding);
            }
            if (rightRowPaddingUsage == 3) {
                currentRowDefCell.setRightRowPadding(rightRowPadding);
            }
            if (topRowPaddingUsage == 3) {
                currentRowDefCell.setTopRowPadding(topRowPadding);
            }
            if (bottomRowPaddingUsage == 3) {
                currentRowDefCell.setBottomRowPadding(bottomRowPadding);
            }

            // Fixes the first cell's sentinel left edge if no indent token replaced it. Math.min
            // keeps a negative indent and turns a positive one into 0: indent -108 gives -108,
            // indent 200 gives 0. rowLeftIndent may still hold an earlier row's value, because
            // initRowDefinition does not reset it.
            if (this.getRowDefCell(0).getLeftX() == Integer.MIN_VALUE) {
                // set the Left Border of the origin rowDefCell to the indent of
                // the row, but not beyond 0
                this.getRowDefCell(0).setLeftX(Math.min(0, this.getRowLeftIndent()));
            }

        }

        // The new open cell starts at x, the previous cell's right edge, so neighbouring cells
        // share boundaries. Example: boundaries 1000 then 2500 give cells ending at 1000, spanning
        // 1000 to 2500, and an open cell from 2500.
        this.rowdef.add(currentRowDefCell = new RTFTableRowCellDef(myTreeBuilder));
        // Keeps rowdefIndex equal to the last list position after each add.
        this.rowdefIndex++;

        // Set left boundary for this cell
        currentRowDefCell.setLeftX(x);


        // A detached selector, so style tokens before the next border side token change no cell's
        // border.
        this.lastBorderSelector = new RTFBorderProperties(myTreeBuilder.getFilter());

    }

    /**
     * Gets the Row Definition Cell which is currently changed
     * 
     * @return Gets the Row Definition Cell which is currently changed
     */
    public RTFTableRowCellDef getCurrentRowDefCell() {
        // ArrayList.get throws IndexOutOfBoundsException while rowdefIndex is -1, that is, before
        // the first initRowDefinition.
        return this.rowdef.get(this.rowdefIndex);
    }

    /**
     * Gets the Row Definition Cell at the given index
     * 
     * @param index The index of the desired Row Definition Cell
     * @return Gets the Row Definition Cell at the given index
     */
    public RTFTableRowCellDef getRowDefCell(int index) {
        // Indices at or past the end give null; a negative index reaches ArrayList.get and throws.
        if (this.rowdef.size() <= index)
            return null;
        else
            return this.rowdef.get(index);
    }

    /**
     * handles one RtfToken, which informs about a possible change of one or
     * more Definitions
     * 
     * @param token The token to process
     * @return Always true
     * @throws UpcastException if handling the token fails
     */
    public boolean handleRTFToken(RtfToken token) throws UpcastException {
        int controlWord = token.getControlWord();
        int controlWordValue = token.getControlWordValue();

        // Fetched before the switch for every token, so even tokens that only touch row state need
        // an initialised row.
        RTFTableRowCellDef currentRowDefCell = this.getCurrentRowDefCell();

        // cases are control word ids
        switch (controlWord) {

            // Sets bit 8 of the selected border's style and keeps every other bit. Example: 0x0003
            // becomes 0x0103.
            case 364:
                this.lastBorderSelector.setBorderStyle(this.lastBorderSelector.getBorderStyle() | (1 << 8));
                break;
            // (0xFFFF - 0x00FF) is 0xFF00. The low byte is cleared and replaced by the case's
            // code, bits 8 to 15 stay, and higher bits are dropped. Example: 0x0105 under this
            // case becomes 0x0101.
            case 365:
                this.lastBorderSelector
                        .setBorderStyle((this.lastBorderSelector.getBorderStyle() & (0xFFFF - 0x00FF)) + 1);
                break;
            case 366:
                this.lastBorderSelector
                        .setBorderStyle((this.lastBorderSelector.getBorderStyle() & (0xFFFF - 0x00FF)) + 2);
                break;
            case 367:
                this.lastBorderSelector
                        .setBorderStyle((this.lastBorderSelector.getBorderStyle() & (0xFFFF - 0x00FF)) + 3);
                break;
            case 368:
                this.lastBorderSelector
                        .setBorderStyle((this.lastBorderSelector.getBorderStyle() & (0xFFFF - 0x00FF)) + 4);
                break;
            case 369:
                this.lastBorderSelector
                        .setBorderStyle((this.lastBorderSelector.getBorderStyle() & (0xFFFF - 0x00FF)) + 5);
                break;
            case 370:
                this.lastBorderSelector
                        .setBorderStyle((this.lastBorderSelector.getBorderStyle() & (0xFFFF - 0x00FF)) + 6);
                break;
            case 371:
                // 0xF900 clears the low byte and bits 9 and 10, keeps bit 8 and bits 11 to 15,
                // then adds code 5 and sets bit 9. Example: 0x0603 becomes 0x0205, and 0x0105
                // becomes 0x0305.
                this.lastBorderSelector.setBorderStyle((this.lastBorderSelector.getBorderStyle() & 0xF900) + 5
                        + (1 << 9));
                break;
            case 372:
                this.lastBorderSelector
                        .setBorderStyle((this.lastBorderSelector.getBorderStyle() & (0xFFFF - 0x00FF)) + 7);
                break;
            case 373:
                this.lastBorderSelector
                        .setBorderStyle((this.lastBorderSelector.getBorderStyle() & (0xFFFF - 0x00FF)) + 8);
                break;
            case 374:
                this.lastBorderSelector
                        .setBorderStyle((this.lastBorderSelector.getBorderStyle() & (0xFFFF - 0x00FF)) + 9);
                break;
            case 375:
                this.lastBorderSelector.setBorderStyle((this.lastBorderSelector.getBorderStyle() & 0xF900) + 10
                        + (1 << 9));
                break;
            case 376:
                this.lastBorderSelector.setBorderStyle((this.lastBorderSelector.getBorderStyle() & 0xF900) + 11
                        + (1 << 9));
                break;
            case 377:
                this.lastBorderSelector.setBorderStyle((this.lastBorderSelector.getBorderStyle() & 0xF900) + 12
                        + (1 << 9));
                break;
            case 378:
                this.lastBorderSelector
                        .setBorderStyle((this.lastBorderSelector.getBorderStyle() & (0xFFFF - 0x00FF)) + 10);
                break;
            case 379:
                this.lastBorderSelector
                        .setBorderStyle((this.lastBorderSelector.getBorderStyle() & (0xFFFF - 0x00FF)) + 11);
                break;
            case 380:
                this.lastBorderSelector
                        .setBorderStyle((this.lastBorderSelector.getBorderStyle() & (0xFFFF - 0x00FF)) + 12);
                break;
            // Same masking as the 0xF900 cases above, but it sets bit 10 instead of bit 9, so a
            // bit 9 from an earlier token is lost. Example: 0x0205 becomes 0x040A.
            case 381:
                this.lastBorderSelector.setBorderStyle((this.lastBorderSelector.getBorderStyle() & 0xF900) + 10
                        + (1 << 10));
                break;
            case 382:
                this.lastBorderSelector.setBorderStyle((this.lastBorderSelector.getBorderStyle() & 0xF900) + 11
                        + (1 << 10));
                break;
            case 383:
                this.lastBorderSelector.setBorderStyle((this.lastBorderSelector.getBorderStyle() & 0xF900) + 12
                        + (1 << 10));
                break;
            case 384:
                this.lastBorderSelector
                        .setBorderStyle((this.lastBorderSelector.getBorderStyle() & (0xFFFF - 0x00FF)) + 13);
                break;
            case 385:
                this.lastBorderSelector
                        .setBorderStyle((this.lastBorderSelector.getBorderStyle() & (0xFFFF - 0x00FF)) + 14);
                break;
            case 386:
                this.lastBorderSelector
                        .setBorderStyle((this.lastBorderSelector.getBorderStyle() & (0xFFFF - 0x00FF)) + 15);
                break;
            case 387:
                this.lastBorderSelector
                        .setBorderStyle((this.lastBorderSelector.getBorderStyle() & (0xFFFF - 0x00FF)) + 16);
                break;
            case 388:
                this.lastBorderSelector
                        .setBorderStyle((this.lastBorderSelector.getBorderStyle() & (0xFFFF - 0x00FF)) + 17);
                break;

            // Each border side token makes a new border object with fixed arguments 1, 1, 0, gives
            // it to the open cell and selects it. The style, width and color tokens that follow
            // change this object until another side is chosen or the cell closes. A repeated side
            // token replaces the earlier object.
            case 601:
                currentRowDefCell.setBorderBottom(this.lastBorderSelector = new RTFBorderProperties(
                        myTreeBuilder.getFilter(), 1, 1, 0));
                break;
            case 602:
                currentRowDefCell.setBorderTop(this.lastBorderSelector = new RTFBorderProperties(
                        myTreeBuilder.getFilter(), 1, 1, 0));
                break;
            case 603:
                currentRowDefCell.setBorderLeft(this.lastBorderSelector = new RTFBorderProperties(
                        myTreeBuilder.getFilter(), 1, 1, 0));

                break;
            case 604:
                currentRowDefCell.setBorderRight(this.lastBorderSelector = new RTFBorderProperties(
                        myTreeBuilder.getFilter(), 1, 1, 0));
                break;
            // Pairs of control word ids share one handler. Shading takes the token value, while
            // the fill pattern cases below set fixed codes 1 to 12 and ignore the value.
            case 605:
            case 931:
                currentRowDefCell.setShading(controlWordValue);
                break;
            case 606:
            case 932:
                currentRowDefCell.setFillPattern(1);
                break;
            case 607:
            case 933:
                currentRowDefCell.setFillPattern(2);
                break;
            case 608:
            case 934:
                currentRowDefCell.setFillPattern(3);
                break;
            case 609:
            case 935:
                currentRowDefCell.setFillPattern(4);
                break;
            case 610:
            case 936:
                currentRowDefCell.setFillPattern(5);
                break;
            case 611:
            case 937:
                currentRowDefCell.setFillPattern(6);
                break;
            case 612:
            case 938:
                currentRowDefCell.setFillPattern(7);
                break;
            case 613:
            case 939:
                currentRowDefCell.setFillPattern(8);
                break;
            case 614:
            case 940:
                currentRowDefCell.setFillPattern(9);
                break;
            case 615:
            case 941:
                currentRowDefCell.setFillPattern(10);
                break;
            case 616:
            case 942:
                currentRowDefCell.setFillPattern(11);
                break;
            case 617:
            case 943:
                currentRowDefCell.setFillPattern(12);
                break;
            // Vertical alignment is stored as code 1, 2 or 3 on the open cell; the token value is
            // ignored.
            case 618:
                currentRowDefCell.setVerticalAlign(1);
                break;
            case 619:
                currentRowDefCell.setVerticalAlign(2);
                break;
            case 620:
                currentRowDefCell.setVerticalAlign(3);
                break;
            // The token value is a color table index converted to a #rrggbb string; a failed
            // lookup yields #000000 instead of an exception.
            case 622:
            case 944:
                currentRowDefCell.setFillForeColor(this.getHTMLColor(controlWordValue));
                break;
            case 621:
            case 945:
                currentRowDefCell.setFillBackColor(this.getHTMLColor(controlWordValue));
                break;
            // Sets the first cell's left edge to the indent as given, positive values included.
            // This replaces the sentinel, so the Math.min fix-up in newRowDefCell no longer
            // applies to this row.
            case 629:
                this.rowLeftIndent = controlWordValue;
                if (this.getRowDefCell(0) != null) {
                    this.getRowDefCell(0).setLeftX(this.rowLeftIndent);
                }
                break;
            case 669:
                this.isHeaderRow = true;
                break;
            // Cell margin values and usages are only stored on the open cell here; calcCellPadding
            // combines them with the row defaults when the cell closes.
            case 686:
                currentRowDefCell.setBottomCellMargin(controlWordValue);
                break;
            case 687:
                currentRowDefCell.setTopCellMargin(controlWordValue);
                break;
            case 688:
                currentRowDefCell.setLeftCellMargin(controlWordValue);
                break;
            case 689:
                currentRowDefCell.setRightCellMargin(controlWordValue);
                break;
            case 690:
                currentRowDefCell.setBottomCellMarginUsage(controlWordValue);
                break;
            case 691:
                currentRowDefCell.setTopCellMarginUsage(controlWordValue);
                break;
            case 692:
                currentRowDefCell.setLeftCellMarginUsage(controlWordValue);
                break;
            case 693:
                currentRowDefCell.setRightCellMarginUsage(controlWordValue);
                break;
            // Read at each later close, so changing it in the middle of a row affects only cells
            // closed afterwards.
            case 708:
                this.rowGapHalf = controlWordValue;
                break;
            // Row-wide default margins and usages apply to every cell closed afterwards, including
            // cells of later rows, because initRowDefinition leaves them alone.
            case 709:
                this.defBottomCellMargin = controlWordValue;
                break;
            case 710:
                this.defTopCellMargin = controlWordValue;
                break;
            case 711:
                this.defLeftCellMargin = controlWordValue;
                break;
            case 712:
                this.defRightCellMargin = controlWordValue;
                break;
            case 713:
                this.defBottomCellMarginUsage = controlWordValue;
                break;
            case 714:
                this.defTopCellMarginUsage = controlWordValue;
                break;
            case 715:
                this.defLeftCellMarginUsage = controlWordValue;
                break;
            case 716:
                this.defRightCellMarginUsage = controlWordValue;
                break;
            // Row-level border sides are stored on the open cell and become the selected border,
            // just like the cell sides.
            case 717:
                currentRowDefCell.setRowBorderTop(this.lastBorderSelector = new RTFBorderProperties(
                        myTreeBuilder.getFilter(), 1, 1, 0));
                break;
            case 718:
                currentRowDefCell.setRowBorderBottom(this.lastBorderSelector = new RTFBorderProperties(
                        myTreeBuilder.getFilter(), 1, 1, 0));
                break;
            case 719:
                currentRowDefCell.setRowBorderLeft(this.lastBorderSelector = new RTFBorderProperties(
                        myTreeBuilder.getFilter(), 1, 1, 0));
                break;
            case 720:
                currentRowDefCell.setRowBorderRight(this.lastBorderSelector = new RTFBorderProperties(
                        myTreeBuilder.getFilter(), 1, 1, 0));
                break;
            case 721:
                currentRowDefCell.setRowBorderHorizontalInside(this.lastBorderSelector = new RTFBorderProperties(
                        myTreeBuilder.getFilter(), 1, 1, 0));
                break;
            case 722:
                currentRowDefCell.setRowBorderVerticalInside(this.lastBorderSelector = new RTFBorderProperties(
                        myTreeBuilder.getFilter(), 1, 1, 0));
                break;
            // Overwrites the whole style with 100, dropping the low-byte code and all flag bits;
            // cases 766 and 986 do the same.
            case 723:
                this.lastBorderSelector.setBorderStyle(100);
                break;
            case 724:
                this.lastBorderSelector
                        .setBorderStyle((this.lastBorderSelector.getBorderStyle() & (0xFFFF - 0x00FF)) + 18);
                break;
            case 725:
                this.lastBorderSelector
                        .setBorderStyle((this.lastBorderSelector.getBorderStyle() & (0xFFFF - 0x00FF)) + 19);
                break;
            // Clamped through a double comparison and cast back. Example: 300 becomes 255;
            // negative values pass through unchanged.
            case 727:
                this.lastBorderSelector.setBorderWidth((int) Math.min(255.0, controlWordValue));
                break;
            // Kept as the raw color index, unlike the cell fill colors, which are converted to
            // HTML strings.
            case 728:
                this.lastBorderSelector.setBorderColor(controlWordValue);
                break;
            case 766:
            case 986:
                this.lastBorderSelector.setBorderStyle(100);
                break;
            // Row padding values and usages take effect only at the next cell close, and only for
            // usage 3.
            case 767:
                this.leftRowPadding = controlWordValue;
                break;
            case 768:
                this.rightRowPadding = controlWordValue;
                break;
            case 769:
                this.topRowPadding = controlWordValue;
                break;
            case 770:
                this.bottomRowPadding = controlWordValue;
                break;
            case 771:
                this.leftRowPaddingUsage = controlWordValue;
                break;
            case 772:
                this.rightRowPaddingUsage = controlWordValue;
                break;
            case 773:
                this.topRowPaddingUsage = controlWordValue;
                break;
            case 774:
                this.bottomRowPaddingUsage = controlWordValue;
                break;
            // The last alignment token wins; initRowDefinition sets it back to left.
            case 777:
                this.tableHAlign = "left";
                break;
            case 778:
                this.tableHAlign = "center";
                break;
            case 779:
                this.tableHAlign = "right";
                break;
            // The raw token value; initRowDefinition resets it to 0.
            case 803:
                this.rowHeight = controlWordValue;
                break;
            // Any value other than 1, including 0, turns auto layout off.
            case 976:
                this.autoTableLayout = (controlWordValue == 1);
                break;
            // Paragraph-level values go into the shared style under the CSS property name looked
            // up by index, using the raw token value.
            case 1002:
            case 1004:
                this.style.setPropertyInt(this.style.getParagraphProperties(), CSSProperties.translateToName(78),
                        token.getControlWordValue());
                break;
            case 1003:
            case 1010:
                this.style.setPropertyInt(this.style.getParagraphProperties(), CSSProperties
                        .translateToName(75), token.getControlWordValue());
                break;
            // These five cases each store a fixed keyword for the same property, so the last one
            // in a row wins.
            case 1005:
                this.style.setPropertyString(this.style.getParagraphProperties(), CSSProperties
                        .translateToName(58), "center");
                break;
            case 1006:
                this.style.setPropertyString(this.style.getParagraphProperties(), CSSProperties
                        .translateToName(58), "inside");
                break;
            case 1007:
                this.style.setPropertyString(this.style.getParagraphProperties(), CSSProperties
                        .translateToName(58), "left");
                break;
            case 1008:
                this.style.setPropertyString(this.style.getParagraphProperties(), CSSProperties
                        .translateToName(58), "outside");
                break;
            case 1009:
                this.style.setPropertyString(this.style.getParagraphProperties(), CSSProperties
                        .translateToName(58), "right");
                break;
            case 1017:
                this.style.setPropertyInt(this.style.getParagraphProperties(), CSSProperties.translateToName(36),
                        token.getControlWordValue());
                break;
            case 1018:
                this.style.setPropertyInt(this.style.getParagraphProperties(), CSSProperties.translateToName(37),
                        token.getControlWordValue());
                break;
            case 1019:
                this.style.setPropertyInt(this.style.getParagraphProperties(), CSSProperties.translateToName(38),
                        token.getControlWordValue());
                break;
            case 1020:
                this.style.setPropertyInt(this.style.getParagraphProperties(), CSSProperties.translateToName(39),
                        token.getControlWordValue());
                break;
            case 1026:
                // falls back to left alignment (1007) if none is set
                try {
                    // A null result from the deep lookup makes equals throw NullPointerException,
                    // which the catch treats like "none". Both paths re-enter handleRTFToken with
                    // a synthetic token, so an alignment already set to another value is left
                    // alone.
                    if (this.style
                            .getPropertyStringDeep(this.style.getParagraphProperties(), CSSProperties
                                    .translateToName(58)).equals("none")) {
                        this.handleRTFToken(new RtfToken(1007, 1));
                    }
                } catch (NullPointerException e) {
                    this.handleRTFToken(new RtfToken(1007, 1));
                }
                break;
            // Rotation is stored in degrees: 0, 270 or 90, depending on the case; the token value
            // is ignored.
            case 1042:
                currentRowDefCell.setContentRotation(0);
                break;
            case 1043:
                currentRowDefCell.setContentRotation(270);
                break;
            case 1044:
                currentRowDefCell.setContentRotation(90);
                break;
            // Diagonal borders are created and selected in the same way as the cell sides.
            case 1060:
                currentRowDefCell.setBorderTlbr(this.lastBorderSelector = new RTFBorderProperties(myTreeBuilder
                        .getFilter(), 1, 1, 0));
                break;
            case 1061:
                currentRowDefCell.setBorderBltr(this.lastBorderSelector = new RTFBorderProperties(myTreeBuilder
                        .getFilter(), 1, 1, 0));
                break;
            case 1066:
                // Used to set, which tablestyles are used
                this.style.setTableStyleId(token.getControlWordValue());
                break;
            // Preferred cell width value and usage are stored on the open cell unchanged.
            case 1067:
                currentRowDefCell.setPreferredCellWidthValue(controlWordValue);
                break;
            case 1068:
                currentRowDefCell.setPreferredCellWidthValueUsage(controlWordValue);
                break;
            // Row-wide preferred width and usage; they survive initRowDefinition.
            case 1069:
                this.preferredRowWidth = controlWordValue;
                break;
            case 1070:
                this.preferredRowWidthUsage = controlWordValue;
                break;
        }
        // Unmatched control words fall through the switch and change nothing.
        return true;
    }

    // calculates the closest padding circumstances
    private int calcCellPadding(int defaultGap, int defaultValue, int defaultUsage, int cellValue, int cellUsage) {
        // Resolves one margin in two stages. First, the row default counts only with non-zero
        // usage and a value other than -1; otherwise the gap replaces it. Second, the cell value
        // wins only with non-zero cell usage and a value other than -1. Example: gap 108, default
        // 80 with usage 3, cell usage 0 gives 80; default usage 0 gives 108 instead.
        int value = 0;
        // Use default gap between cells: if no special default gap is known use
        // default
        if (defaultUsage == 0 || defaultValue == -1) {
            // A gap of -1 means no half gap is known, so kDefaultRowGap, 0, is used.
            defaultValue = (defaultGap == -1) ? RTFTableRowDef.kDefaultRowGap : defaultGap;
        }
        // use cell padding: if we dont have it use default,else use special
        // value
        if (cellUsage == 0) {
            value = defaultValue;
        } else {
            // Non-zero cell usage with an unset value, -1, still falls back to the resolved
            // default.
            value = (cellValue == -1) ? defaultValue : cellValue;
        }
        return value;
    }

    /**
     * gets the HTML code of the RGB value of the given rtf color
     * 
     * @param index the RTF color
     * @return Returns a html string for #rrggbb or #000000 if it could not be
     *         found
     */
    private String getHTMLColor(int index) {
        // Any exception anywhere in the lookup chain, including one from a null link, is turned
        // into black.
        try {
            return myTreeBuilder.getFilter().getColorTableNative().getColor(index).getColorHTML();
        } catch (Exception e) {
            return "#000000";
        }
    }

    /**
     * Gets the left row indent
     * 
     * @return Gets the left row indent
     */
    public int getRowLeftIndent() {
        // Not reset by initRowDefinition, so it may hold the indent of an earlier row.
        return rowLeftIndent;
    }

    /**
     * True, if this is a header row
     * 
     * @return True, if this is a header row
     */
    public boolean isHeaderRow() {
        return isHeaderRow;
    }

    /**
     * Gets the horizontal align of this row. This can be "left", "center" or "right"
     * 
     * @return Gets the horizontal align of this row. This can be "left", "center" or "right"
     */
    public String getTableHAlign() { /* Initial cannot be "justify" */
        // Only the three alignment tokens and initRowDefinition change this value.
        return tableHAlign;
    }

    /**
     * True, if the table should be autolayout
     * 
     * @return True, if the table should be autolayout
     */
    public boolean isAutoTableLayout() {
        return this.autoTableLayout;
    }

    /**
     * Gets the underlying style
     * 
     * @return Gets the underlying style
     */
    public RTFStyle getStyle() {
        return this.style;
    }

    /**
     * Gets the number of column definitions.
     * 
     * @return Gets the number of column definitions.
     */
    public int size() {
        // Includes the open cell, so it is one more than the number of closed cells.
        return rowdef.size();
    }

    /**
     * Gets the row height
     * 
     * @return Gets the row height
     */
    public int getRowHeight() {
        // 0 after initRowDefinition until a height token arrives.
        return rowHeight;
    }

    /**
     * Gets the preferred row width usage.
     * 
     * @return Gets the preferred row width usage
     */
    public final int getPreferredRowWidthUsage() {
        // The raw token value or the value last set; initRowDefinition leaves it unchanged.
        return preferredRowWidthUsage;
    }

    /**
     * Sets the preferred row width usage.
     * 
     * @param preferredRowWidthUsage the preferred row width usage to set
     */
    public final void setPreferredRowWidthUsage(int preferredRowWidthUsage) {
        this.preferredRowWidthUsage = preferredRowWidthUsage;
    }

    /**
     * Gets the preferred row width
     * 
     * @return Gets the preferred row width
     */
    public final int getPreferredRowWidth() {
        // -1 until a token or the setter supplies a value.
        return preferredRowWidth;
    }

    /**
     * Sets the preferred row width
     * 
     * @param preferredRowWidth the preferred row width to set
     */
    public final void setPreferredRowWidth(int preferredRowWidth) {
        this.preferredRowWidth = preferredRowWidth;
    }

}
