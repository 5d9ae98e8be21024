/*
 * Writes a shape as an RTF shpgrp group. write reads position, size, anchoring, wrapping and
 * z-index from attributes and turns them into named properties through the PropertyContainer
 * helpers. It writes all collected properties and then the children inside an shpinst group,
 * followed by an shpresult group holding fallback text. The properties map persists on the
 * element, and each helper keeps any entry that already exists. A property set before write, or by
 * an earlier write, therefore takes precedence over the value computed here.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;

/***
 * Represents a Shape element.
 */
public class RtfShape extends PropertyContainer {
    /***
     * Constructs a new Shape.
     *
     * @param d Document into which the shape is being inserted.
     */
    public RtfShape(RtfDocument d) throws UpcastException {
        super(d);
    }

    /***
     * Initializes the element.
     */
    @Override
    protected void initialize() {
    }

    /***
     * Returns the element name for display.
     */
    @Override
    protected String getDisplayName() {
        return "Shape";
    }

    /***
     * Performs rendering.
     *
     * @param w Target Writer.
     * @param where Rendering mode.
     */
    @Override
    public void write(Writer w, int where)
        throws UpcastException {

        beginRendering();

        long left;
        long top;
        long width;
        long height;

        writeBoundary(w, where, true);

        // Each coordinate goes through the document's unit converter with mode 5 and is rounded to
        // a whole number. Missing x and y default to 0pt, and missing width and height default to
        // 1in.
        top = Math.round(getUnitConverter().convert(
                               getAttributeOrDefault("y", "0pt"),
                               5));

        left = Math.round(getUnitConverter().convert(
                               getAttributeOrDefault("x", "0pt"),
                               5));

        width  = Math.round(getUnitConverter().convert(
            getAttributeOrDefault("width", "1in"),
            5));
        height = Math.round(getUnitConverter().convert(
            getAttributeOrDefault("height", "1in"),
            5));

        String horiz = getAttributeOrDefault("refx", "column");
        String vert = getAttributeOrDefault("refy", "paragraph");
        String wrap = getAttributeOrDefault("wrap", "none");
        // A z-index that isn't an integer makes parseInt throw NumberFormatException, which isn't
        // caught here and leaves write before any group is opened.
        int zindex = Integer.parseInt(getAttributeOrDefault("z-index", "0"));
        // The presence of a PageHeader child alone sets shpfhdr to 1.
        boolean header = findChild(new Class[]{PageHeader.class}) != null;


        try {
            //
            // Opens the shape group and its instruction group.
            //
            openGroup(w);
            // shpgrp wraps both the shpinst group and the shpresult group.
            writeFlag(w, "shpgrp");
            openGroup(w);
            writeKeyword(w, "shpinst");

            addProperty(getOrCreateDecimalLongProperty("shpfhdr",
                                                       header ? 1 : 0));
            // A zero or positive z-index keeps the shape in front of text and uses the z-index
            // itself as the order. A negative one puts the shape behind the document and offsets
            // the order by getLevel2: a z-index of -2 with getLevel2 returning 10 gives shpz 8.
            if (zindex >= 0) {
                addProperty(getOrCreateDecimalLongProperty("shpfblwtxt",
                                                           (long) 0));
                addProperty(getOrCreateStringProperty("fBehindDocument", "0"));
                addProperty(getOrCreateDecimalLongProperty("shpz",
                                                           (long) zindex));
            } else {
                addProperty(getOrCreateDecimalLongProperty("shpfblwtxt",
                                                           (long) 1));
                addProperty(getOrCreateStringProperty("fBehindDocument", "1"));
                addProperty(getOrCreateDecimalLongProperty("shpz",
                                (long) (zindex + getDocument().getLevel2())));
            }

            // Each wrap name maps to an shpwr value. The "around" and "tightly around" variants
            // also add shpwrk for the side. A name not listed adds neither.
            if (wrap.equals("block")) {
                addProperty(getOrCreateDecimalProperty("shpwr", "1"));
            } else if (wrap.equals("around sides")) {
                addProperty(getOrCreateDecimalProperty("shpwr", "2"));
                addProperty(getOrCreateDecimalProperty("shpwrk", "0"));
            } else if (wrap.equals("around left")) {
                addProperty(getOrCreateDecimalProperty("shpwr", "2"));
                addProperty(getOrCreateDecimalProperty("shpwrk", "1"));
            } else if (wrap.equals("around right")) {
                addProperty(getOrCreateDecimalProperty("shpwr", "2"));
                addProperty(getOrCreateDecimalProperty("shpwrk", "2"));
            } else if (wrap.equals("around largest")) {
                addProperty(getOrCreateDecimalProperty("shpwr", "2"));
                addProperty(getOrCreateDecimalProperty("shpwrk", "3"));
            } else if (wrap.equals("none")) {
                addProperty(getOrCreateDecimalProperty("shpwr", "3"));
            } else if (wrap.equals("tightly around sides")) {
                addProperty(getOrCreateDecimalProperty("shpwr", "4"));
                addProperty(getOrCreateDecimalProperty("shpwrk", "0"));
            } else if (wrap.equals("tightly around left")) {
                addProperty(getOrCreateDecimalProperty("shpwr", "4"));
                addProperty(getOrCreateDecimalProperty("shpwrk", "1"));
            } else if (wrap.equals("tightly around right")) {
                addProperty(getOrCreateDecimalProperty("shpwr", "4"));
                addProperty(getOrCreateDecimalProperty("shpwrk", "2"));
            } else if (wrap.equals("tightly around largest")) {
                addProperty(getOrCreateDecimalProperty("shpwr", "4"));
                addProperty(getOrCreateDecimalProperty("shpwrk", "3"));
            } else if (wrap.equals("through")) {
                addProperty(getOrCreateDecimalProperty("shpwr", "5"));
            }
            // Flags go to the writer at once while properties are only collected, so shpbxignore
            // and shpbyignore appear before every property in the output.
            writeFlag(w, "shpbxignore");

            // A refx or refy value that isn't listed adds no posrelh or posrelv entry.
            if (horiz.equals("margin")) {
                addProperty(getOrCreateStringProperty("posrelh", "0"));
            } else if (horiz.equals("page")) {
                addProperty(getOrCreateStringProperty("posrelh", "1"));
            } else if (horiz.equals("column")) {
                addProperty(getOrCreateStringProperty("posrelh", "2"));
            } else if (horiz.equals("character")) {
                addProperty(getOrCreateStringProperty("posrelh", "3"));
            } else if (horiz.equals("left-margin")) {
                addProperty(getOrCreateStringProperty("posrelh", "4"));
            } else if (horiz.equals("right-margin")) {
                addProperty(getOrCreateStringProperty("posrelh", "5"));
            } else if (horiz.equals("inside-margin")) {
                addProperty(getOrCreateStringProperty("posrelh", "6"));
            } else if (horiz.equals("outside-margin")) {
                addProperty(getOrCreateStringProperty("posrelh", "7"));
            }
            writeFlag(w, "shpbyignore");

            if (vert.equals("margin")) {
                addProperty(getOrCreateStringProperty("posrelv", "0"));
            } else if (vert.equals("page")) {
                addProperty(getOrCreateStringProperty("posrelv", "1"));
            } else if (vert.equals("paragraph")) {
                addProperty(getOrCreateStringProperty("posrelv", "2"));
            } else if (vert.equals("line")) {
                addProperty(getOrCreateStringProperty("posrelv", "3"));
            } else if (vert.equals("top-margin")) {
                addProperty(getOrCreateStringProperty("posrelv", "4"));
            } else if (vert.equals("bottom-margin")) {
                addProperty(getOrCreateStringProperty("posrelv", "5"));
            } else if (vert.equals("inside-margin")) {
                addProperty(getOrCreateStringProperty("posrelv", "6"));
            } else if (vert.equals("outside-margin")) {
                addProperty(getOrCreateStringProperty("posrelv", "7"));
            }

            // Edges are derived from the origin and size: top 100 with height 1440 gives shpbottom
            // 1540, and right is left plus width in the same way.
            addProperty(getOrCreateDecimalLongProperty("shpleft", left));
            addProperty(getOrCreateDecimalLongProperty("shptop", top));
            addProperty(getOrCreateDecimalLongProperty("shpbottom",
                                                       top+height));
            addProperty(getOrCreateDecimalLongProperty("shpright",
                                                       left + width));
            // The group coordinate space starts at 0,0 and spans the shape's own width and height.
            addProperty(getOrCreateLongProperty("groupLeft", (long) 0));
            addProperty(getOrCreateLongProperty("groupTop", (long) 0));
            addProperty(getOrCreateLongProperty("groupBottom", height));
            addProperty(getOrCreateLongProperty("groupRight",  width));

            // All collected properties are written before the children, and both are written
            // inside shpinst.
            writeProperties(w, where);
            writeChildren(w, where);

            closeGroup(w);

            // A separate shpresult group carries a fixed text after the shape instruction closes.
            openGroup(w);
            writeKeyword(w, "shpresult");
            writeText(w, "This shape requires Word 97 or later for " +
                             "correct display.", where);
            closeGroup(w);

            closeGroup(w);

        } catch (IOException e) {
            throw new UpcastException(e);
        }

        writeBoundary(w, where, false);

        endRendering();
    }

    /***
     * Factory method for new child items.
     */
    @Override
    public LineShape newLine()
        throws UpcastException {
        // The shape factories attach line, drawing and Bookmark2 children for this document
        // through addChild.
        return (LineShape) addChild(new LineShape(getDocument()));
    }

    @Override
    public DrawingShape newDrawing()
        throws UpcastException {
        return (DrawingShape) addChild(new DrawingShape(getDocument()));
    }

    @Override
    public Bookmark2 newBookmark2(String a, String b)
        throws UpcastException {
        return (Bookmark2) addChild(new Bookmark2(getDocument(), a, b));
    }

    /***
     * A Shape is inline.
     */
    @Override
    protected boolean isInline() {
        // Overrides PropertyContainer to report inline while still being block-level, so both
        // checks return true for a shape.
        return true;
    }

    /***
     * A Shape is always block-level.
     */
    @Override
    protected boolean isBlockLevel() {
        return true;
    }

}
