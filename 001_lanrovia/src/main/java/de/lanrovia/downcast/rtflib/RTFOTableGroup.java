/*
 * Models a table group in the RTF output tree and renders it as a grid of rows and cells. While
 * the tree is built, it collects head, body and foot element attributes, span specs and raw column
 * specs for each section. appendCol and appendColgroup file each spec under the current
 * table-row-group. calcColumns flattens one section at a time into columnSpecifications and caches
 * which section it built; the column getters call it first. calcAbsolutePropertyValues() creates
 * and lays out the RTFOTableGrid, so it must run before getColumnDefinition(RTFOCell) and
 * render(). renderProperty keeps state between calls to drop border width, color and padding after
 * a hidden or none style.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;

public class RTFOTableGroup extends RTFOBase {

    /**
     * Null until calcAbsolutePropertyValues() builds and lays it out.
     */
    private RTFOTableGrid grid = null;
    /**
     * Filled through setElementAttributesInternal by the matching setter; the getters return these
     * same map objects.
     */
    private HashMap theadAttributes = new HashMap();
    private HashMap tbodyAttributes = new HashMap();
    private HashMap tfootAttributes = new HashMap();
    /**
     * Raw specs for each section in the order appendCol and appendColgroup added them; calcColumns
     * expands them, including colgroup children and span attributes.
     */
    private ArrayList columnSpecsHead = new ArrayList(); // items are of
    // type RTFOCol or RTFOColgroup
    private ArrayList columnSpecsFoot = new ArrayList(); // items are of
    // type RTFOCol or RTFOColgroup
    private ArrayList columnSpecsBody = new ArrayList(); // items are of
    // type RTFOCol or RTFOColgroup
    private HashMap spanSpecs = new HashMap();
    /**
     * When true, unitless column widths are read as points instead of pixels, and the table frame
     * always overrides cell borders.
     */
    private boolean CALSFlag = false; // indicates whether the table is CALS
    // or "HTML-style"
    private String colspecInfoValidSection = "";
    /**
     * One flattened RTFOCol per column, with spans expanded, for the section named in
     * colspecInfoValidSection. An empty section name marks this list as stale.
     */
    private ArrayList columnSpecifications = new ArrayList(); // will contain the
    // PROCESSED colspec
    // information of the section
    // named by colspecInfoValidSection

    // these are used to suppress border properties following a border
    // style property
    private int lastBorderProperty = -1;
    /**
     * This flag and lastBorderProperty (-1 until a style is seen) carry state across
     * renderProperty calls. The outcome therefore depends on the order properties arrive: a side's
     * style must come before its width, color and padding.
     */
    private boolean suppressBorderProperties = false;

    public RTFOTableGroup(RTFODocument ownerDocument) throws UpcastException {
        super(ownerDocument);
    }

    protected void initialize() {
        // The property list is replaced first, then the group's left margin is forced to 0 twips;
        // renderProperty adds the table's own margin when it writes trleft.
        this.setProperties(new RTFOPropertyList(this.getOwnerDocument(), this, true));

        // reset the table indentation
        this.getProperties().setPropertyTwips(PropertyConstants.kCSS_MarginLeft, 0);

        // inherit the horizontal and vertical border-spacing properties
        try {
            // If setting either inherited border-spacing value fails, the error is swallowed and
            // the value stays unset.
            this.setProperty(PropertyConstants.kCSS_BorderSpacingHorizontal, CSSValue.createInherit());
            this.setProperty(PropertyConstants.kCSS_BorderSpacingVertical, CSSValue.createInherit());
        } catch (UpcastException e) {
        }
    }

    protected void initializeTree() throws UpcastException {
        super.initializeTree();

        // take over the width property from the parent unless it is set here
        if ((!this.getProperties().exists(PropertyConstants.kCSS_Width)) || (this.getProperties().getProperty(PropertyConstants.kCSS_Width).getSpecifiedValue().getValueType() == 17)) {
            // Reached when no width is set here or its specified value type is 17; the parent's
            // specified width is copied only if the parent has a width.
            if (this.getParent().getProperties().exists(PropertyConstants.kCSS_Width))
                this.setProperty(RTFOProperty.createFromCSSValue(this, PropertyConstants.kCSS_Width, this.getParent().getProperties().getProperty(
                    PropertyConstants.kCSS_Width).getSpecifiedValue()));
        }
    }

    public void postInitialize() throws UpcastException {
        super.postInitialize();
    }

    public void calcAbsolutePropertyValues() throws UpcastException {

        // layout the table object grid
        this.grid = new RTFOTableGrid(this);
        // The grid must exist before both the CALS pass and the grid property calculation below,
        // since both read its slots.
        this.grid.layout();

        // make CALS cell border inheritance explicit
        if (this.isCALS()) {
            // Every slot is visited, spanned ones included, so a cell covering several slots gets
            // makeCALSInheritanceExplicit once per slot.
            for (int x = 0; x < this.grid.getDimensionX(); x++) {
                for (int y = 0; y < this.grid.getDimensionY(); y++) {
                    RTFOCell cell = ((RTFOTableGridObject) this.grid.get(x, y)).getCellObject();
                    cell.makeCALSInheritanceExplicit();
                }
            }
        }

        // calculate property values for the table object grid
        this.grid.calcAbsolutePropertyValues();
    }

    public void calcAbsolutePropertyValues(boolean mergeFrame) throws UpcastException {
        // With mergeFrame false, no overlay is built and only the base calculation runs.
        if (mergeFrame) {
            // generate a properties overlay
            RTFOPropertyList overlay = new RTFOPropertyList(this.getOwnerDocument(), this, true);

            // the frame overrides the cells if the module parameter says so
            // or if this is a CALS table
            boolean frameOverwritesCells = this.getModule().getParameterBoolean("FrameOverridesCells", false);
            // CALS tables always let the frame override cells, whatever the FrameOverridesCells
            // parameter says.
            if (this.isCALS()) frameOverwritesCells = true;

            String valign = null, align = null;

            // read the alignment attributes (valign, align)
            try {
                // If the attribute is missing and getElementAttr returns null, trim() throws, and
                // the catch leaves valign null so no vertical alignment is added.
                valign = this.getElementAttr("valign").trim();
            } catch (Exception e) {
            }
            try {
                align = this.getElementAttr("align").trim();
            } catch (Exception e) {
            }

            // Only the first group gets a top-border overlay and only the last gets a bottom one,
            // so edges between groups get none; left and right inherit for every group.
            if (this.isfirstChild()) {
                overlay.setPropertySynthetic(PropertyConstants.kCSS_BorderTopColor, CSSValue.createInherit()); // top
                overlay.setPropertySynthetic(PropertyConstants.kCSS_BorderTopStyle, CSSValue.createInherit());
                overlay.setPropertySynthetic(PropertyConstants.kCSS_BorderTopWidth, CSSValue.createInherit());
            }
            if (this.isLastChild()) {
                overlay.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomColor, CSSValue.createInherit()); // bottom
                overlay.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomStyle, CSSValue.createInherit());
                overlay.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomWidth, CSSValue.createInherit());
            }
            overlay.setPropertySynthetic(PropertyConstants.kCSS_BorderLeftColor, CSSValue.createInherit());
            overlay.setPropertySynthetic(PropertyConstants.kCSS_BorderLeftStyle, CSSValue.createInherit());
            overlay.setPropertySynthetic(PropertyConstants.kCSS_BorderLeftWidth, CSSValue.createInherit());
            overlay.setPropertySynthetic(PropertyConstants.kCSS_BorderRightColor, CSSValue.createInherit());
            overlay.setPropertySynthetic(PropertyConstants.kCSS_BorderRightStyle, CSSValue.createInherit());
            overlay.setPropertySynthetic(PropertyConstants.kCSS_BorderRightWidth, CSSValue.createInherit());

            if (valign != null) overlay.setPropertySynthetic(PropertyConstants.kCSS_VerticalAlign, CSSValue.createIdent(valign));
            if (align != null) overlay.setPropertySynthetic(PropertyConstants.kCSS_TextAlign, CSSValue.createIdent(align));

            // Here the top and bottom entries are set again from the table's computed border
            // values, and left and right inherit through setProperty rather than
            // setPropertySynthetic.
            if (frameOverwritesCells) {
                // take over the computed values of the table
                if (this.isfirstChild()) {
                    overlay.setProperty(PropertyConstants.kCSS_BorderTopColor, this.getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderTopColor).getComputedValue());
                    overlay.setProperty(PropertyConstants.kCSS_BorderTopStyle, this.getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderTopStyle).getComputedValue());
                    overlay.setProperty(PropertyConstants.kCSS_BorderTopWidth, this.getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderTopWidth).getComputedValue());
                }
                if (this.isLastChild()) {
                    overlay.setProperty(PropertyConstants.kCSS_BorderBottomColor, this.getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderBottomColor).getComputedValue());
                    overlay.setProperty(PropertyConstants.kCSS_BorderBottomStyle, this.getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderBottomStyle).getComputedValue());
                    overlay.setProperty(PropertyConstants.kCSS_BorderBottomWidth, this.getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderBottomWidth).getComputedValue());
                }
                overlay.setProperty(PropertyConstants.kCSS_BorderLeftColor, CSSValue.createInherit());
                overlay.setProperty(PropertyConstants.kCSS_BorderLeftStyle, CSSValue.createInherit());
                overlay.setProperty(PropertyConstants.kCSS_BorderLeftWidth, CSSValue.createInherit());
                overlay.setProperty(PropertyConstants.kCSS_BorderRightColor, CSSValue.createInherit());
                overlay.setProperty(PropertyConstants.kCSS_BorderRightStyle, CSSValue.createInherit());
                overlay.setProperty(PropertyConstants.kCSS_BorderRightWidth, CSSValue.createInherit());
            }

            // The overlay is merged with the current properties before the base calculation, so
            // its entries take part in computing absolute values.
            this.setProperties(RTFOPropertyList.mergePropertyLists(this.getProperties(), overlay));
        }
        super.calcAbsolutePropertyValues(mergeFrame);
    }

    protected String getUserClassName() {
        return "Tgroup";
    }

    public RTFOParagraph findLastParagraph() {
        RTFOParagraph rc = null;

        try {
            // Returns a new, empty paragraph rather than one taken from the tree; if creating it
            // fails, the error is logged and null is returned.
            rc = new RTFOParagraph(this.getOwnerDocument());
        } catch (Exception e) {
            this.logMessage(-161, new Object[]{"tgroup.findLastParagraph(): error creating dummy par"});
        }

        return rc;
    }

    public void setTheadAttributes(Attributes thead_attributes) {
        this.setElementAttributesInternal(thead_attributes, this.theadAttributes);
    }

    public void setTbodyAttributes(Attributes tbody_attributes) {
        this.setElementAttributesInternal(tbody_attributes, this.tbodyAttributes);
    }

    public void setTfootAttributes(Attributes tfoot_attributes) {
        this.setElementAttributesInternal(tfoot_attributes, this.tfootAttributes);
    }

    public Stack getTheadAttributesAsStack() {
        return Utility.convertHashMapToStack(this.getTheadAttributes());
    }

    public Stack getTbodyAttributesAsStack() {
        return Utility.convertHashMapToStack(this.getTbodyAttributes());
    }

    public Stack getTfootAttributesAsStack() {
        return Utility.convertHashMapToStack(this.getTfootAttributes());
    }

    public HashMap getTheadAttributes() {
        return this.theadAttributes;
    }

    public HashMap getTbodyAttributes() {
        return this.tbodyAttributes;
    }

    public HashMap getTfootAttributes() {
        return this.tfootAttributes;
    }

    public final HashMap getSpanSpecs() {
        return this.spanSpecs;
    }

    public void setCALSFlag(boolean status) {
        this.CALSFlag = status;
    }

    public boolean isCALS() {
        return this.CALSFlag;
    }

    // this must be called for every section from which the colspec information
    // will be read
    // param: colspecFormatinformationArrayList can be set to null to use the
    // collected colspecs of the section
    public void calcColumns(ArrayList colspecFormatinformationArrayList, String section) throws UpcastException {
        // Early return when this section was the last one built, so the cached list is reused
        // until something clears colspecInfoValidSection.
        if (colspecInfoValidSection.equals(section)) // the information for
            // that section is assumed
            // not to change
            return;

        // A null list picks the stored specs for the section and starts a fresh result. A non-null
        // list, such as colgroup children during recursion, appends to the existing
        // columnSpecifications.
        if (colspecFormatinformationArrayList == null) {
            this.columnSpecifications = new ArrayList();

            // Precondition: the section must be head, body or foot; any other value leaves the
            // list null, and size() below throws a NullPointerException.
            if (section.equals("head"))
                colspecFormatinformationArrayList = this.columnSpecsHead;
            else if (section.equals("body"))
                colspecFormatinformationArrayList = this.columnSpecsBody;
            else if (section.equals("foot"))
                colspecFormatinformationArrayList = this.columnSpecsFoot;

            // A section without its own colspecs falls back to the body's colspecs. Example: a
            // head with no colspecs is laid out with the body's columns.
            if (colspecFormatinformationArrayList.size() == 0) // if no colspecs
                // are defined in
                // a section, the
                // body is used
                colspecFormatinformationArrayList = this.columnSpecsBody;
        }

        Object temp = null;
        for (int m = 0; m < colspecFormatinformationArrayList.size(); m++) {
            temp = colspecFormatinformationArrayList.get(m);
            if (temp instanceof RTFOColgroup) {
                RTFOColgroup g = (RTFOColgroup) temp;

                // The recursive call appends the children to the same list and, on finishing,
                // marks this section valid. The reset on the next line is needed: without it, the
                // next colgroup's recursive call would see its section as valid and return without
                // adding its columns.
                if (g.childrenCount() > 0) this.calcColumns(g.getChildren(), section);
                this.colspecInfoValidSection = "";
            } else if (temp instanceof RTFOCol) {
                RTFOCol col = (RTFOCol) temp;

                RTFOCol c2 = new RTFOCol(this.getOwnerDocument());

                // A colnum attribute is 1-based and stored 0-based, so colnum="3" gives index 2. A
                // missing or unparsable colnum uses the next list position. The spec is still
                // appended at the end, so only its column number follows colnum, not its list
                // position.
                int index = -1;
                try { // get explicit colnum
                    index = Integer.parseInt(col.getElementAttr("colnum")) - 1;
                } catch (Exception nfe) {
                    index = this.columnSpecifications.size();
                }

                // log if the explicit colnum skips columns
                if (index > this.columnSpecifications.size()) this.getLogger().message(
                    -193,
                    new Object[]{
                        this.getSourceLocation(),
                        "colspec at index " + (this.columnSpecifications.size() + 1)
                        + " has colnum attribute value of " + (index + 1)});

                c2.setColumnNumber(index);
                // Unnamed columns get generated names from the 0-based index, such as column2,
                // which getColumnIndexFromName can find.
                c2.setColumnName(col.getElementAttr("colname") == null ? "column" + index : col.getElementAttr("colname"));
                // width is applied after colwidth, so when both are present width wins.
                if (col.getElementAttr("colwidth") != null) c2.setColumnWidth(col.getElementAttr("colwidth"));
                if (col.getElementAttr("width") != null) c2.setColumnWidth(col.getElementAttr("width"));

                // take over the gathered property values
                c2.setProperties(col.getProperties().copy(c2));

                // take over the element attributes
                c2.setElementAttributesInternal(col.getElementAttributesInternal());

                this.columnSpecifications.add(c2);

                // check for a span attribute
                int spanValue = 1;
                // A missing or non-numeric span stays 1, and Math.max also turns zero or negative
                // spans into 1.
                try { // may fail on missing attribute
                    spanValue = Integer.parseInt(col.getElementAttr("span"));
                } catch (Exception e) {
                }
                spanValue = Math.max(spanValue, 1);

                // so we iterate over the span value
                for (int y = 1; y < spanValue; y++) {
                    // Each extra column is built from the previous one via the RTFOCol copy
                    // constructor and gets the next number and a generated name. Example: span="3"
                    // at index 0 gives column 0 (colname or column0), then column1 and column2.
                    c2 = new RTFOCol(this.getOwnerDocument(), c2); // based on
                    // previous
                    // column
                    index++;
                    c2.setColumnNumber(index);
                    c2.setColumnName("column" + index);

                    // add it
                    this.columnSpecifications.add(c2);
                }
            } else {
                // Entries that are neither RTFOCol nor RTFOColgroup are logged and skipped.
                this
                    .getLogger()
                    .message(
                        -167,
                        new Object[]{"an object other than 'col', 'colgroup' or 'colspec' was encountered in the column specification collector list in the tgroup element at "
                            + this.getSourceLocation()});
            }
        }

        // notify the colspecs of their max value (they need to know, if they
        // are THE LAST colspec)
        for (int x = 0; x < this.columnSpecifications.size(); x++) {
            ((RTFOCol) this.columnSpecifications.get(x)).setMaxColumnNumber(this.columnSpecifications.size() - 1);
            ((RTFOCol) this.columnSpecifications.get(x)).setParent(this.getParent());
        }

        // record this completed action
        this.colspecInfoValidSection = section;
    }

    /**
     * Returns the list position of the first spec with this name, or -1. It does not call
     * calcColumns, so it searches whichever section was built most recently.
     */
    public int getColumnIndexFromName(String name) {
        for (int x = 0; x < this.columnSpecifications.size(); x++) {
            if (((RTFOCol) this.columnSpecifications.get(x)).getColumnName().equals(name)) return x;
        }
        return -1;
    }

    /**
     * Returns -1 when the index is out of range, the column has no width, the unit is relative or
     * reported as kDefault, or the conversion fails.
     */
    public int getColumnWidthAsTwips(int index, String section) throws UpcastException {
        this.calcColumns(null, section);
        try {
            double val = 0;
            String width = ((RTFOCol) this.columnSpecifications.get(index)).getColumnWidth();

            // if colspec doesn't exist, or colwidth isn't specced
            if (width == null) return -1;

            try { // first try a single real number
                // Plain numbers are points in CALS tables and pixels otherwise. Example: colwidth
                // 72 in a CALS table is 72 pt, which rounds to 1440 twips.
                val = Double.parseDouble(width);
                if (this.isCALS())
                    return (int) Math.round(this.getUnitConverter().convert(val, Units.PT, Units.TW));
                else
                    return (int) Math.round(this.getUnitConverter().convert(val, Units.PX, Units.TW));
            } catch (Exception e) {
                // a width with a unit: only absolute units are converted
                switch (this.getUnitConverter().getUnit(width)) {
                    case Units.kDefault: {
                        return -1;
                    }
                    default: {
                        // Only absolute units are converted to a fixed twip count; relative units
                        // return -1.
                        if (!this.getUnitConverter().isRelativeUnit(this.getUnitConverter().getUnit(width))) {
                            try {
                                return (int) Math.round(this.getUnitConverter().convert(width, Units.TW));
                            } catch (Exception e2) {
                                return -1;
                            }
                        }
                        return -1;
                    }
                }
            }
        } catch (Exception ex) {
            // the col specs are not - yet or anymore - valid
        }
        return -1;
    }

    /**
     * Returns the raw width string, or null when the index is out of range or the column has no
     * width.
     */
    public String getColumnWidth(int index, String section) throws UpcastException {
        this.calcColumns(null, section);
        try {
            return ((RTFOCol) this.columnSpecifications.get(index)).getColumnWidth();
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Returns null for an index outside the section's flattened columns.
     */
    public RTFOCol getColumnDefinition(int index, String section) throws UpcastException {
        this.calcColumns(null, section);
        try {
            return ((RTFOCol) this.columnSpecifications.get(index));
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Finds the slot where this cell starts, meaning it is neither horizontally nor vertically
     * spanned. It builds the specs for that row's section and returns the spec at the slot's
     * column y, or null if none. It requires the grid built by calcAbsolutePropertyValues().
     */
    public RTFOCol getColumnDefinition(RTFOCell rtfoc) throws UpcastException {
        for (int x = 0; x < this.grid.getDimensionX(); x++) {
            for (int y = 0; y < this.grid.getDimensionY(); y++) {
                RTFOTableGridObject gob = (RTFOTableGridObject) this.grid.get(x, y);
                if ((gob.getCellObject() == rtfoc) && (gob.spanHorizontal != RTFOTableGridObject.kIsSpanned)
                    && (gob.spanVertical != RTFOTableGridObject.kIsSpanned)) {

                    // The section for grid row x is read from the row object of its first slot.
                    String section = ((RTFOTableGridObject) this.grid.get(x, 0)).getRowObject().getRowGroup();
                    this.calcColumns(null, section);

                    try {
                        return ((RTFOCol) this.columnSpecifications.get(y));
                    } catch (Exception ex) {
                    }
                    return null;

                }
            }
        }
        return null;
    }

    public RTFOSpanspec getSpanspec(String spanname) {
        return (RTFOSpanspec) this.spanSpecs.get(spanname);
    }

    public RTFOTable getTable() {
        // Precondition: the parent is an RTFOTable; otherwise the cast throws ClassCastException.
        return (RTFOTable) this.getParent();
    }

    protected boolean isInlineElement() {
        return false;
    }

    protected boolean isSubdocElement() {
        return false;
    }

    /**
     * Returns true when the property was written here or must be dropped, and false for all
     * others.
     */
    public boolean renderProperty(Writer writer, int level, RTFOProperty p) throws UpcastException {

        switch (p.getKind()) {
            case PropertyConstants.kCSS_BorderTopWidth:
            case PropertyConstants.kCSS_BorderTopColor:
            case PropertyConstants.kCSS_PaddingTop: {
                // A side's width, color or padding is dropped only if the last style seen was for
                // the same side and was hidden or none. Example: BorderTopStyle none followed by
                // BorderTopWidth drops the width; a BorderLeftStyle seen in between would let it
                // through.
                if (this.lastBorderProperty == PropertyConstants.kCSS_BorderTopStyle) if (this.suppressBorderProperties) {
                    return true;
                }
                break;
            }
            case PropertyConstants.kCSS_BorderRightWidth:
            case PropertyConstants.kCSS_BorderRightColor:
            case PropertyConstants.kCSS_PaddingRight: {
                if (this.lastBorderProperty == PropertyConstants.kCSS_BorderRightStyle) if (this.suppressBorderProperties) {
                    return true;
                }
                break;
            }
            case PropertyConstants.kCSS_BorderBottomWidth:
            case PropertyConstants.kCSS_BorderBottomColor:
            case PropertyConstants.kCSS_PaddingBottom: {
                if (this.lastBorderProperty == PropertyConstants.kCSS_BorderBottomStyle) if (this.suppressBorderProperties) {
                    return true;
                }
                break;
            }
            case PropertyConstants.kCSS_BorderLeftWidth:
            case PropertyConstants.kCSS_BorderLeftColor:
            case PropertyConstants.kCSS_PaddingLeft: {
                if (this.lastBorderProperty == PropertyConstants.kCSS_BorderLeftStyle) if (this.suppressBorderProperties) {
                    return true;
                }
                break;
            }

            case PropertyConstants.kCSS_BorderTopStyle:
            case PropertyConstants.kCSS_BorderRightStyle:
            case PropertyConstants.kCSS_BorderBottomStyle:
            case PropertyConstants.kCSS_BorderLeftStyle: {
                // Records which side's style came last, so that the later width, color and padding
                // checks apply suppression to that side only.
                this.lastBorderProperty = p.getKind();

                // if the property is "hidden" or "none", then suppress
                // the dependent border properties
                if (p.getPropertyAsString().equals("hidden") || p.getPropertyAsString().equals("none"))
                    this.suppressBorderProperties = true;
                else
                    this.suppressBorderProperties = false;
                break;
            }
            case PropertyConstants.kCSS_BorderHorizontalInsideStyle:
            case PropertyConstants.kCSS_BorderVerticalInsideStyle: {
                // The inside horizontal and vertical styles use the same state and suppress only
                // their own color and width below.
                this.lastBorderProperty = p.getKind();

                // if the property is "hidden" or "none", then suppress
                // the dependent border properties
                if (p.getPropertyAsString().equals("hidden") || p.getPropertyAsString().equals("none"))
                    this.suppressBorderProperties = true;
                else
                    this.suppressBorderProperties = false;
                break;
            }
            case PropertyConstants.kCSS_BorderHorizontalInsideColor:
            case PropertyConstants.kCSS_BorderHorizontalInsideWidth: {
                if (this.lastBorderProperty == PropertyConstants.kCSS_BorderHorizontalInsideStyle) if (this.suppressBorderProperties) {
                    return true;
                }
                break;
            }

            case PropertyConstants.kCSS_BorderVerticalInsideColor:
            case PropertyConstants.kCSS_BorderVerticalInsideWidth: {
                if (this.lastBorderProperty == PropertyConstants.kCSS_BorderVerticalInsideStyle) if (this.suppressBorderProperties) {
                    return true;
                }
                break;
            }
            case PropertyConstants.kCSS_MarginLeft: { // table left indentation
                try {
                    // trleft sums the current left indent from the state stack, this group's own
                    // margin and the parent table's left margin. Example: indent 720 plus group 0
                    // plus table 360 gives trleft 1080.
                    this.writeRTFControl(
                        writer,
                        "trleft",
                        (this.getOwnerDocument().getStateStack().getCurrentLeftIndentInTwips(0)
                            + p.getPropertyAsTwips() + ((RTFOTable) this.getParent()).getProperties().getPropertyAsTwips(
                            PropertyConstants.kCSS_MarginLeft, 0)));
                    return true;
                } catch (IOException e) {
                    throw new UpcastException(e);
                }
            }
            default:
                break;
        }

        return false;
    }

    public void render(Writer writer, int level) throws UpcastException {

        this.logRenderEnter();

        // put out the table, row and cell dimensions
        if (level == 0) {
            // Only at level 0 are column widths computed and the grid written, between the opening
            // and closing renderId calls; at other levels only the log entries are written.
            this.renderId(writer, level, true);

            this.grid.calculateColumnWidths();
            this.grid.render(writer, level);

            this.renderId(writer, level, false);
        }

        this.logRenderExit();
    }

    public void appendToSpanspecs(String id, RTFOSpanspec spanspec) {
        // A later spanspec with the same id replaces the earlier one.
        this.spanSpecs.put(id, spanspec);
    }

    public RTFORow appendRow() throws UpcastException {
        return (RTFORow) this.appendChild(new RTFORow(this.getOwnerDocument()));
    }

    public RTFOColgroup appendColgroup() throws UpcastException {
        RTFOColgroup rc = new RTFOColgroup(this.getOwnerDocument());
        ArrayList columnSpecifications = null;

        // The target list follows the group's table-row-group property, defaulting to body; a
        // value other than head, body or foot leaves the list null, and add throws a
        // NullPointerException.
        if (this.getProperties().getPropertyAsString(PropertyConstants.kCSS_TableRowGroup, "body").equals("head"))
            columnSpecifications = this.columnSpecsHead;
        else if (this.getProperties().getPropertyAsString(PropertyConstants.kCSS_TableRowGroup, "body").equals("body"))
            columnSpecifications = this.columnSpecsBody;
        else if (this.getProperties().getPropertyAsString(PropertyConstants.kCSS_TableRowGroup, "body").equals("foot"))
            columnSpecifications = this.columnSpecsFoot;

        columnSpecifications.add(rc);

        // Clearing the cached section forces the next calcColumns call to rebuild with the new
        // spec.
        this.colspecInfoValidSection = "";

        return rc;
    }

    public RTFOCol appendCol() throws UpcastException {
        RTFOCol rc = new RTFOCol(this.getOwnerDocument());
        ArrayList columnSpecifications = null;

        if (this.getProperties().getPropertyAsString(PropertyConstants.kCSS_TableRowGroup, "body").equals("head"))
            columnSpecifications = this.columnSpecsHead;
        else if (this.getProperties().getPropertyAsString(PropertyConstants.kCSS_TableRowGroup, "body").equals("body"))
            columnSpecifications = this.columnSpecsBody;
        else if (this.getProperties().getPropertyAsString(PropertyConstants.kCSS_TableRowGroup, "body").equals("foot"))
            columnSpecifications = this.columnSpecsFoot;
        columnSpecifications.add(rc);

        this.colspecInfoValidSection = "";

        return rc;
    }

    public RTFOSpanspec appendSpanspec() throws UpcastException {
        // The spanspec only gets this group as its parent; it is not stored until
        // appendToSpanspecs is called with its id.
        RTFOSpanspec rc = new RTFOSpanspec(this.getOwnerDocument());
        rc.setParent(this);
        return rc;
    }

}
