/*
 * Keeps a row of TableCellDestination blocks and the formatting state that the token stream builds
 * for them. applyToken routes each token to one of four places: the current block (borders,
 * shading, patterns, colors, padding, rotation), the `flags` border being edited (style bits,
 * width, color), pending row fields, or the styleBuffer paragraph properties. openBlock finishes
 * the open block with the pending padding and positioning values, then appends a new block. reset
 * must run, or openBlock must be called, before applyToken, because applyToken always fetches the
 * current block.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.CSSProperties;

import java.util.Vector;

public class FormatStateStack {

    /**
     * Blocks in order. Only openBlock appends to it and only reset empties it, so currentIndex
     * stays at items.size() - 1 as long as no outside code edits this public Vector.
     */
    public Vector items = new Vector();

    private int blockStart = 0;
    /**
     * -1 means no block is open. currentBlock needs 0 or more, otherwise Vector.elementAt throws
     * ArrayIndexOutOfBoundsException.
     */
    private int currentIndex = -1;
    /**
     * Border that the next style, width and color tokens change. Border tokens point it at the
     * instance they just created, and openBlock replaces it with a fresh one.
     */
    private BorderProperties flags;
    private int indexLevel = 0;
    private int nestLevel = 0;
    private boolean floatRight = false;
    private boolean suppressed = false;

    protected BorderProperties marginFlags;
    protected BorderProperties paddingFlags;
    protected BorderProperties borderFlags;
    protected BorderProperties widthFlags;
    protected BorderProperties heightFlags;
    protected BorderProperties inheritedFlags;

    /**
     * Pending per-side padding specs and values, with -1 marking an unset spec. openBlock reads
     * them when it finishes a block. Neither openBlock nor reset clears them, so they carry into
     * later blocks until a token changes them.
     */
    private int leftSpec = -1;
    private int leftValue = 0;
    private int topSpec = -1;
    private int topValue = 0;
    private int rightSpec = -1;
    private int rightValue = 0;
    private int bottomSpec = -1;
    private int bottomValue = 0;
    private int defaultSpec = -1;

    /**
     * Pending positioning values, each paired with a mode field. openBlock copies a value to the
     * finished block only when its paired mode equals 3.
     */
    private int floatSide = -1;
    private int clearMode = 0;
    private int widthValue = -1;
    private int heightMode = 0;
    private int heightValue = -1;
    private int alignMode = 0;
    private int alignValue = -1;

    private int textMode = 0;
    private String textAlign = "left";

    /**
     * Gathers paragraph properties from the 1002 to 1026 token range; reset leaves it as is.
     */
    private RtfStyle styleBuffer = null;

    private LayoutContext owner = null;

    public FormatStateStack(LayoutContext lc) {
        this.owner = lc;

        flags = new BorderProperties(lc.getModule());
        marginFlags = new BorderProperties(lc.getModule());
        paddingFlags = new BorderProperties(lc.getModule());
        borderFlags = new BorderProperties(lc.getModule());
        widthFlags = new BorderProperties(lc.getModule());
        heightFlags = new BorderProperties(lc.getModule());
        inheritedFlags = new BorderProperties(lc.getModule());
        styleBuffer = new RtfStyle(lc.getModule());
    }

    /**
     * Empties the blocks and resets the row flags. It then opens a first block at left X
     * Integer.MIN_VALUE; because currentIndex is -1 at that point, openBlock skips finishing a
     * previous block. indexLevel, the padding and positioning fields and styleBuffer keep their
     * values.
     */
    public void reset() {
        items.removeAllElements();
        currentIndex = -1;
        suppressed = false;
        flags = new BorderProperties(owner.getModule());
        nestLevel = 0;
        textAlign = "left";
        floatRight = false;
        openBlock(Integer.MIN_VALUE);
    }

    public boolean hasOpenBlock() {
        return currentIndex > -1;
    }

    /**
     * Gives the open block lastLeftX as its right edge and resolves its padding, then starts the
     * new block at that same X. For example, openBlock(1440) ends the current block at 1440 and
     * begins the next at 1440.
     */
    public void openBlock(int lastLeftX) {
        TableCellDestination tcd = null;

        if (hasOpenBlock()) {
            TableCellDestination d = currentBlock();
            d.setCellRightX(lastLeftX);

            // Left and bottom fall back to base 0, while top and right fall back to defaultSpec,
            // so a defaultSpec token affects only those two sides.
            d.setPaddingLeft(resolveValue(0, leftSpec, leftValue, d.getPaddingLeft(), d.getPaddingLeftUnit()));
            d.setPaddingBottom(resolveValue(0, bottomSpec, bottomValue, d.getPaddingBottom(), d.getPaddingBottomUnit()));
            d.setPaddingTop(resolveValue(defaultSpec, topSpec, topValue, d.getPaddingTop(), d.getPaddingTopUnit()));
            d.setPaddingRight(resolveValue(defaultSpec, rightSpec, rightValue, d.getPaddingRight(), d.getPaddingRightUnit()));

            // Mode and value pairs as written: heightMode with widthValue, alignMode with
            // heightValue, textMode with alignValue, clearMode with floatSide. Each applies only
            // at mode 3.
            if (heightMode == 3)
                d.setHorizontalOffset(widthValue);

            if (alignMode == 3)
                d.setVerticalOffset(heightValue);


            if (textMode == 3)
                d.setHorizontalDistance(alignValue);

            if (clearMode == 3)
                d.setVerticalDistance(floatSide);

            // Replaces the Integer.MIN_VALUE left X set by reset with min(0, indexLevel). An
            // indexLevel of -360 gives -360, while 500 gives 0.
            if (blockAt(0).getCellLeftX() == Integer.MIN_VALUE)
                blockAt(0).setCellLeftX(Math.min(0, getIndexLevel()));
        }

        items.addElement(tcd = new TableCellDestination(owner));

        currentIndex++;
        tcd.setCellLeftX(lastLeftX);

        // A fresh border object, so style tokens for the new block do not change the last border
        // object handed to the previous block.
        flags = new BorderProperties(owner.getModule());
    }

    public TableCellDestination currentBlock() {
        return (TableCellDestination) items.elementAt(currentIndex);
    }

    public TableCellDestination blockAt(int i) {
        if (items.size() <= i)
            return null;
        return (TableCellDestination) items.elementAt(i);
    }

    public boolean applyToken(RtfToken token) throws UpcastException {
        int command = token.getType();
        int v = token.getValue();

        // Fetched for every token, even for those that never touch the cell, so an open block is
        // required.
        TableCellDestination cell = currentBlock();

        switch (command) {
            case 364:
                // Sets bit 0x100 and leaves every other bit of the style as it was.
                flags.setStyle(flags.getStyle() | 0x00100);
                break;
            case 365:
                // Keeps the high byte and replaces the low byte with the number. For example,
                // style 0x0305 becomes 0x0300 + 1 = 0x0301, so the 0x200 bit survives.
                flags.setStyle((flags.getStyle() & 0xff00) + 1);
                break;
            case 366:
                flags.setStyle((flags.getStyle() & 0xff00) + 2);
                break;
            case 367:
                flags.setStyle((flags.getStyle() & 0xff00) + 3);
                break;
            case 368:
                flags.setStyle((flags.getStyle() & 0xff00) + 4);
                break;
            case 369:
                flags.setStyle((flags.getStyle() & 0xff00) + 5);
                break;
            case 370:
                flags.setStyle((flags.getStyle() & 0xff00) + 6);
                break;
            case 371:
                // Mask 0xf900 also clears bits 0x200 and 0x400 before one of them is added back
                // with the low number. Style 0x0103 becomes 0x0100, then 0x0100 + 5 + 0x200 =
                // 0x0305.
                flags.setStyle((flags.getStyle() & 0xf900) + 5 + 0x200);
                break;
            case 372:
                flags.setStyle((flags.getStyle() & 0xff00) + 7);
                break;
            case 373:
                flags.setStyle((flags.getStyle() & 0xff00) + 8);
                break;
            case 374:
                flags.setStyle((flags.getStyle() & 0xff00) + 9);
                break;
            case 375:
                flags.setStyle((flags.getStyle() & 0xf900) + 10 + 0x200);
                break;
            case 376:
                flags.setStyle((flags.getStyle() & 0xf900) + 11 + 0x200);
                break;
            case 377:
                flags.setStyle((flags.getStyle() & 0xf900) + 12 + 0x200);
                break;
            case 378:
                flags.setStyle((flags.getStyle() & 0xff00) + 10);
                break;
            case 379:
                flags.setStyle((flags.getStyle() & 0xff00) + 11);
                break;
            case 380:
                flags.setStyle((flags.getStyle() & 0xff00) + 12);
                break;
            case 381:
                flags.setStyle((flags.getStyle() & 0xf900) + 10 + 0x400);
                break;
            case 382:
                flags.setStyle((flags.getStyle() & 0xf900) + 11 + 0x400);
                break;
            case 383:
                flags.setStyle((flags.getStyle() & 0xf900) + 12 + 0x400);
                break;
            case 384:
                flags.setStyle((flags.getStyle() & 0xff00) + 13);
                break;
            case 385:
                flags.setStyle((flags.getStyle() & 0xff00) + 14);
                break;
            case 386:
                flags.setStyle((flags.getStyle() & 0xff00) + 15);
                break;
            case 387:
                flags.setStyle((flags.getStyle() & 0xff00) + 16);
                break;
            case 388:
                flags.setStyle((flags.getStyle() & 0xff00) + 17);
                break;
            case 601:
                // flags now refers to the object just passed to the cell setter, so later style,
                // width and color tokens modify that same instance.
                cell.setTopBorder(flags = new BorderProperties(owner.getModule(), 1, 1, 0));
                break;
            case 602:
                cell.setLeftBorder(flags = new BorderProperties(owner.getModule(), 1, 1, 0));
                break;
            case 603:
                cell.setBottomBorder(flags = new BorderProperties(owner.getModule(), 1, 1, 0));
                break;
            case 604:
                cell.setRightBorder(flags = new BorderProperties(owner.getModule(), 1, 1, 0));
                break;
            case 605:
            case 931:
                // Paired token types share a branch. For example, 605 and 931 both set shading
                // from the token value.
                cell.setShading(v);
                break;
            case 606:
            case 932:
                cell.setPattern(1);
                break;
            case 607:
            case 933:
                cell.setPattern(2);
                break;
            case 608:
            case 934:
                cell.setPattern(3);
                break;
            case 609:
            case 935:
                cell.setPattern(4);
                break;
            case 610:
            case 936:
                cell.setPattern(5);
                break;
            case 611:
            case 937:
                cell.setPattern(6);
                break;
            case 612:
            case 938:
                cell.setPattern(7);
                break;
            case 613:
            case 939:
                cell.setPattern(8);
                break;
            case 614:
            case 940:
                cell.setPattern(9);
                break;
            case 615:
            case 941:
                cell.setPattern(10);
                break;
            case 616:
            case 942:
                cell.setPattern(11);
                break;
            case 617:
            case 943:
                cell.setPattern(12);
                break;
            case 618:
                cell.setVerticalAlign(1);
                break;
            case 619:
                cell.setVerticalAlign(2);
                break;
            case 620:
                cell.setVerticalAlign(3);
                break;
            case 621:
            case 945:
                cell.setBackgroundColor(colorName(v));
                break;
            case 622:
            case 944:
                cell.setForegroundColor(colorName(v));
                break;
            case 629:
                // Also moves the first block's left X to this value, overriding the
                // Integer.MIN_VALUE from reset.
                indexLevel = v;
                if (blockAt(0) != null)
                    blockAt(0).setCellLeftX(indexLevel);
                break;
            case 669:
                suppressed = true;
                break;
            case 686:
                // Written straight onto the current block. When openBlock finishes that block,
                // resolveValue keeps this value unless the block's unit for that side is 0 or the
                // value is -1.
                cell.setPaddingLeft(v);
                break;
            case 687:
                cell.setPaddingBottom(v);
                break;
            case 688:
                cell.setPaddingTop(v);
                break;
            case 689:
                cell.setPaddingRight(v);
                break;
            case 690:
                cell.setPaddingLeftUnit(v);
                break;
            case 691:
                cell.setPaddingBottomUnit(v);
                break;
            case 692:
                cell.setPaddingTopUnit(v);
                break;
            case 693:
                cell.setPaddingRightUnit(v);
                break;
            case 708:
                defaultSpec = v;
                break;
            case 709:
                // Side specs and values take effect only through resolveValue the next time
                // openBlock runs.
                leftSpec = v;
                break;
            case 710:
                bottomSpec = v;
                break;
            case 711:
                topSpec = v;
                break;
            case 712:
                rightSpec = v;
                break;
            case 713:
                leftValue = v;
                break;
            case 714:
                bottomValue = v;
                break;
            case 715:
                topValue = v;
                break;
            case 716:
                rightValue = v;
                break;
            case 717:
                cell.setDiagonalDownBorder(flags = new BorderProperties(owner.getModule(), 1, 1, 0));
                break;
            case 718:
                cell.setDiagonalUpBorder(flags = new BorderProperties(owner.getModule(), 1, 1, 0));
                break;
            case 719:
                cell.setInsideHorizontalBorder(flags = new BorderProperties(owner.getModule(), 1, 1, 0));
                break;
            case 720:
                cell.setInsideVerticalBorder(flags = new BorderProperties(owner.getModule(), 1, 1, 0));
                break;
            case 721:
                cell.setStartBorder(flags = new BorderProperties(owner.getModule(), 1, 1, 0));
                break;
            case 722:
                cell.setEndBorder(flags = new BorderProperties(owner.getModule(), 1, 1, 0));
                break;
            case 723:
            case 766:
            case 986:
                // Clears every style bit, including 0x100, 0x200 and 0x400.
                flags.setStyle(0);
                break;
            case 724:
                flags.setStyle((flags.getStyle() & 0xff00) + 18);
                break;
            case 725:
                flags.setStyle((flags.getStyle() & 0xff00) + 19);
                break;
            case 727:
                flags.setWidth(v);
                break;
            case 728:
                flags.setColor(v);
                break;
            case 767:
                widthValue = v;
                break;
            case 768:
                heightValue = v;
                break;
            case 769:
                alignValue = v;
                break;
            case 770:
                floatSide = v;
                break;
            case 771:
                heightMode = v;
                break;
            case 772:
                alignMode = v;
                break;
            case 773:
                textMode = v;
                break;
            case 774:
                clearMode = v;
                break;
            case 777:
                textAlign = "left";
                break;
            case 778:
                textAlign = "center";
                break;
            case 779:
                textAlign = "right";
                break;
            case 803:
                nestLevel = v;
                break;
            case 976:
                // Only the value 1 sets floatRight; 0 or any other value clears it.
                floatRight = v == 1;
                break;

            case 1002:
            case 1004:
                // Paired tokens write the same paragraph property, taking the token value, into
                // styleBuffer.
                styleBuffer.putInt(styleBuffer.getParagraphProps(), CSSProperties.translateToName(78), token.getValue());
                break;
            case 1003:
            case 1010:
                styleBuffer.putInt(styleBuffer.getParagraphProps(), CSSProperties.translateToName(75), token.getValue());
                break;
            case 1005:
                styleBuffer.putString(styleBuffer.getParagraphProps(), CSSProperties.translateToName(58), "center");
                break;
            case 1006:
                styleBuffer.putString(styleBuffer.getParagraphProps(), CSSProperties.translateToName(58), "inside");
                break;
            case 1007:
                styleBuffer.putString(styleBuffer.getParagraphProps(), CSSProperties.translateToName(58), "left");
                break;
            case 1008:
                styleBuffer.putString(styleBuffer.getParagraphProps(), CSSProperties.translateToName(58), "outside");
                break;
            case 1009:
                styleBuffer.putString(styleBuffer.getParagraphProps(), CSSProperties.translateToName(58), "right");
                break;
            case 1017:
                styleBuffer.putInt(styleBuffer.getParagraphProps(), CSSProperties.translateToName(36), token.getValue());
                break;
            case 1018:
                styleBuffer.putInt(styleBuffer.getParagraphProps(), CSSProperties.translateToName(37), token.getValue());
                break;
            case 1019:
                styleBuffer.putInt(styleBuffer.getParagraphProps(), CSSProperties.translateToName(38), token.getValue());
                break;
            case 1020:
                styleBuffer.putInt(styleBuffer.getParagraphProps(), CSSProperties.translateToName(39), token.getValue());
                break;
            case 1026:
                try {
                    // Sets the property to "left" through the 1007 branch when it reads "none" or
                    // when the lookup ends in a NullPointerException. Any other value is left
                    // unchanged.
                    if (styleBuffer.getDeepString(styleBuffer.getParagraphProps(), CSSProperties.translateToName(58))
                            .equals("none"))
                        applyToken(new RtfToken(1007, 1));
                } catch (NullPointerException e) {
                    applyToken(new RtfToken(1007, 1));
                }
                break;
            case 1042:
                cell.setTextRotation(0);
                break;
            case 1043:
                cell.setTextRotation(270);
                break;
            case 1044:
                cell.setTextRotation(90);
                break;
        }
        // Returns true for every token; unknown types fall through the switch with no effect.
        return true;
    }

    // a value already set on the cell wins; otherwise the side value, falling back to the base value
    private int resolveValue(int basespec, int valuespec, int value, int origvalue, int origspec) {
        // A side counts as specified only with a nonzero value and a spec other than -1. Otherwise
        // the base spec applies, with -1 read as 0. For example, value 0, spec 3 and base -1 give
        // 0, while value 120 with spec 3 gives 120.
        int specifics = 0;
        if ((value != 0) && (valuespec != -1))
            specifics = value;
        else
            specifics = basespec == -1 ? 0 : basespec;

        // With cell unit 3 and cell value 200 the result stays 200. With unit 0, or with value -1,
        // the side or base value computed above is used instead.
        return (origspec == 0) ? specifics : (origvalue == -1) ? specifics : origvalue;
    }

    private String colorName(int colorid) {
        try {
            // A null color table, or a null result from getColor, raises an exception here and
            // yields "#000000".
            return owner.getModule().getColorTableNative().getColor(colorid).getHexValue();
        } catch (Exception e) {
            return "#000000";
        }
    }

    public int getIndexLevel() {
        return indexLevel;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public boolean isFloatRight() {
        return floatRight;
    }

    public RtfStyle getStyleBuffer() {
        return styleBuffer;
    }

    public int getNestLevel() {
        return nestLevel;
    }
}
