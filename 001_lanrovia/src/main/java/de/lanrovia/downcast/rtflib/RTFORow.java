package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;

/**
 * Table row element. RTFOCell children
 */
public class RTFORow extends RTFOBase {

    /**
     * Default table-row STATIC properties
     */
    private static final boolean kDefaultRowsep = false;
    private static final boolean kDefaultColsep = false;

    /**
     * Default table-row INHERITABLE properties
     */
    private static final String kDefaultValign = "top";
    private static final String kDefaultHalign = "left";

    /**
     * The kind of the border style property last rendered. We need to keep track of this to drop duplicate border
     * properties.
     */
    private int lastBorderProperty = -1;

    /**
     * When true, the border properties belonging to the last rendered border style property are dropped.
     */
    private boolean suppressBorderProperties = false;
    private RTFOTableGroup tableGroupParent = null;

    /**
     * Constructor
     */
    public RTFORow(RTFODocument document)
            throws UpcastException {
        super(document);
    }


    /**
     * See RTFOBase.initialize().
     */
    protected void initialize() {
        // Create an empty RTFOPropertyList to accommodate the attributes we are about to create for this row
        setProperties(new RTFOPropertyList(getOwnerDocument(), this, true));
    }

    /**
     * Copies the row group kind (property 239) from the parent, defaulting to "body", and caches
     * the nearest RTFOTableGroup ancestor.
     */
    protected void initializeTree()
            throws UpcastException {
        // Take over the row group ("head", "body" or "foot") from the parent
        getProperties().setProperty(PropertyConstants.kCSS_TableRowGroup,
                CSSValue
                .createIdent(getParent().getProperties().
                getPropertyAsString(PropertyConstants.kCSS_TableRowGroup, "body")));

        // Find the RTFOTableGroup that is the ancestor of this row and cache it.
        RTFOBase parent = getParent();
        // Walks up until it finds a table group. If there is none, parent ends as null and the
        // cache stays null.
        while ((parent != null) && !(parent instanceof RTFOTableGroup)) {
            parent = parent.getParent();
        }
        tableGroupParent = (RTFOTableGroup) parent;
    }

    /**
     * Access a cached copy of the RTFOTableGroup that is this row's ancestor.
     */
    protected RTFOTableGroup getTableGroupParent() {
        // Resolved lazily on first use. Any exception from initializeTree is swallowed, so callers
        // can receive null here.
        if (tableGroupParent == null) {
            try {
                initializeTree();
            } catch (Exception e) {
                // This exception will occur if parent is null
            }
        }
        return tableGroupParent;
    }

    /**
     * With clearProperties set, builds synthetic border and alignment properties, merges them into
     * the current list, then lets the base class compute values. Without it, only the base class
     * runs.
     */
    public void calcAbsolutePropertyValues(boolean clearProperties)
            throws UpcastException {
        // the valign and halign attributes
        String valign = null;
        String halign = null;

        // Save this in a local, it is queried often below
        boolean framesOverride = false;

        // Check for the alignment attributes
        try {
            // Surrounding whitespace is trimmed. Any exception leaves the value null, so no
            // alignment override is set below.
            valign = getElementAttr("valign").trim();
        } catch (Exception e) {
        }
        try {
            halign = getElementAttr("align").trim();
        } catch (Exception e) {
        }

        if (clearProperties) {
            RTFOPropertyList newProps = new RTFOPropertyList(getOwnerDocument(), this, true);

            // Frames override cells when the module parameter FrameOverridesCells is set or the
            // table group is CALS.
            if (getModule().getParameterBoolean("FrameOverridesCells", false)
                    || getTableGroupParent().isCALS()) {
                framesOverride = true;
            }

            // The first and last rows inherit the outer borders
            if (isfirstChild()) {
                // The first row inherits kinds 12, 16 and 8, and the last row inherits 14, 18 and
                // 10. A single-row group gets all six.
                newProps.setPropertySynthetic(PropertyConstants.kCSS_BorderTopColor,
                        CSSValue.createInherit());
                newProps.setPropertySynthetic(PropertyConstants.kCSS_BorderTopStyle,
                        CSSValue.createInherit());
                newProps.setPropertySynthetic(PropertyConstants.kCSS_BorderTopWidth,
                        CSSValue.createInherit());
            }
            if (isLastChild()) {
                newProps.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomColor,
                        CSSValue.createInherit());
                newProps.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomStyle,
                        CSSValue.createInherit());
                newProps.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomWidth,
                        CSSValue.createInherit());
            }

            // Override the properties we were created with
            if (valign != null) {
                newProps.setPropertySynthetic(PropertyConstants.kCSS_VerticalAlign,
                        CSSValue.createIdent(valign));
            }
            if (halign != null) {
                newProps.setPropertySynthetic(PropertyConstants.kCSS_TextAlign,
                        CSSValue.createIdent(halign));
            }

            // When the table frame overrides the cells, the first and last rows
            // take the table's computed border values
            if (framesOverride) {

                // First row of the first table group
                if (getTableGroupParent().isfirstChild() && this.isfirstChild()) {
                    // Only the first row of the first group takes the table's computed values for
                    // 12, 16 and 8. Rows that are merely first in a later group keep the inherit
                    // values set above.
                    newProps.setProperty(PropertyConstants.kCSS_BorderTopColor,
                            getTableGroupParent().getTable().getProperties().
                            getProperty(PropertyConstants.kCSS_BorderTopColor).
                            getComputedValue());
                    newProps.setProperty(PropertyConstants.kCSS_BorderTopStyle,
                            getTableGroupParent().getTable().getProperties().
                            getProperty(PropertyConstants.kCSS_BorderTopStyle).
                            getComputedValue());
                    newProps.setProperty(PropertyConstants.kCSS_BorderTopWidth,
                            getTableGroupParent().getTable().getProperties().
                            getProperty(PropertyConstants.kCSS_BorderTopWidth).
                            getComputedValue());
                }

                // Last row of the last table group
                if (getTableGroupParent().isLastChild() && this.isLastChild()) {
                    // Only the last row of the last group takes the table's computed values for
                    // 14, 18 and 10.
                    newProps.setProperty(PropertyConstants.kCSS_BorderBottomColor,
                            getTableGroupParent().getTable().getProperties().
                            getProperty(PropertyConstants.kCSS_BorderBottomColor).
                            getComputedValue());
                    newProps.setProperty(PropertyConstants.kCSS_BorderBottomStyle,
                            getTableGroupParent().getTable().getProperties().
                            getProperty(PropertyConstants.kCSS_BorderBottomStyle).
                            getComputedValue());
                    newProps.setProperty(PropertyConstants.kCSS_BorderBottomWidth,
                            getTableGroupParent().getTable().getProperties().
                            getProperty(PropertyConstants.kCSS_BorderBottomWidth).
                            getComputedValue());
                }
            }

            // Merge the new properties with the old properties
            setProperties(RTFOPropertyList.mergePropertyLists(getProperties(), newProps));
        }

        // Let the ancestor handle the call now
        super.calcAbsolutePropertyValues(clearProperties);
    }


    /**
     * See RTFOBase.findLastParagraph(). This function will always return <CODE>null</CODE>.
     */
    public RTFOParagraph findLastParagraph() {
        return null;
    }


    /**
     * @return The row group of this row: "head", "foot" or "body".
     */
    public String getRowGroup() {
        if (this.isHeaderRow()) {
            return "head";
        } else if (this.isFooterRow()) {
            return "foot";
        } else {
            return "body";
        }
    }


    /**
     * @return A <CODE>boolean</CODE> that indicates whether or not the row is a header row.
     */
    protected boolean isHeaderRow() {
        // A row with no table-row-group property counts as a body row.
        return getProperties().getPropertyAsString(PropertyConstants.kCSS_TableRowGroup, "body").equals("head");
    }


    /**
     * @return A <CODE>boolean</CODE> that indicates whether or not the row is a footer row.
     */
    protected boolean isFooterRow() {
        return getProperties().getPropertyAsString(PropertyConstants.kCSS_TableRowGroup, "body").equals("foot");
    }


    /**
     * @return Whether horizontal rules are drawn
     */
    public boolean getRowsep() {
        // Precedence runs group element attribute, then the head/foot/body attribute, then the
        // row's own attribute, each overwriting the last. Any value other than "0" after trimming
        // means rules are drawn. An exception while reading an attribute keeps the value found
        // so far.
        boolean rowsep = kDefaultRowsep;

        try {
            rowsep = !(tableGroupParent.getElementAttr("rowsep").trim().equals("0"));
        } catch (Exception e) {
        }

        try {
            if (isHeaderRow()) {
                rowsep = !(((String) tableGroupParent.getTheadAttributes().get("rowsep")).trim().equals("0"));
            } else if (isFooterRow()) {
                rowsep = !(((String) tableGroupParent.getTfootAttributes().get("rowsep")).trim().equals("0"));
            } else {
                rowsep = !(((String) tableGroupParent.getTbodyAttributes().get("rowsep")).trim().equals("0"));
            }
        } catch (Exception e) {
            // Keep the value taken from the group element
        }

        try {
            rowsep = !(getElementAttr("rowsep").trim().equals("0"));
        } catch (Exception e) {
        }

        return rowsep;
    }


    /**
     * @return Whether vertical rules are drawn
     */
    public boolean getColsep() {
        // Same precedence and "0" rule as getRowsep, applied to colsep.
        boolean colsep = kDefaultColsep;

        try {
            colsep = !(tableGroupParent.getElementAttr("colsep").trim().equals("0"));
        } catch (Exception e) {
        }

        try {
            if (isHeaderRow()) {
                colsep = !(((String) tableGroupParent.getTheadAttributes().get("colsep")).trim().equals("0"));
            } else if (isFooterRow()) {
                colsep = !(((String) tableGroupParent.getTfootAttributes().get("colsep")).trim().equals("0"));
            } else {
                colsep = !(((String) tableGroupParent.getTbodyAttributes().get("colsep")).trim().equals("0"));
            }
        } catch (Exception e) {
            // Keep the value taken from the group element
        }

        try {
            colsep = !(getElementAttr("colsep").trim().equals("0"));
        } catch (Exception e) {
        }

        return colsep;
    }

    /**
     * See RTFOBase.isInlineElement()
     */
    protected boolean isInlineElement() {
        return false;
    }


    /**
     * See RTFOBase.isSubdocElement()
     */
    protected boolean isSubdocElement() {
        return false;
    }


    /**
     * See RTFOBase.renderProperty()
     */
    public boolean renderProperty(Writer writer, int level, RTFOProperty p)
            throws UpcastException {
        // Border properties following a suppressed border style property are dropped
        switch (p.getKind()) {
            // Each group is skipped only while the last style kind seen is its matching one (16,
            // 17, 18 or 19 here; 20 and 21 further down) and suppression is on. Returning true
            // means the property is not written.
            case PropertyConstants.kCSS_BorderTopWidth:
            case PropertyConstants.kCSS_BorderTopColor:
            case PropertyConstants.kCSS_PaddingTop:
                if (lastBorderProperty == PropertyConstants.kCSS_BorderTopStyle && suppressBorderProperties) {
                    return true;
                }
                break;
            case PropertyConstants.kCSS_BorderRightWidth:
            case PropertyConstants.kCSS_BorderRightColor:
            case PropertyConstants.kCSS_PaddingRight:
                if (lastBorderProperty == PropertyConstants.kCSS_BorderRightStyle && suppressBorderProperties) {
                    return true;
                }
                break;
            case PropertyConstants.kCSS_BorderBottomWidth:
            case PropertyConstants.kCSS_BorderBottomColor:
            case PropertyConstants.kCSS_PaddingBottom:
                if (lastBorderProperty == PropertyConstants.kCSS_BorderBottomStyle && suppressBorderProperties) {
                    return true;
                }
                break;
            case PropertyConstants.kCSS_BorderLeftWidth:
            case PropertyConstants.kCSS_BorderLeftColor:
            case PropertyConstants.kCSS_PaddingLeft:
                if (lastBorderProperty == PropertyConstants.kCSS_BorderLeftStyle && suppressBorderProperties) {
                    return true;
                }
                break;
            // Style kinds record themselves, so the dependent kinds that follow can be matched
            // against them. This only works if the style kind is rendered before its dependents.
            case PropertyConstants.kCSS_BorderTopStyle:
            case PropertyConstants.kCSS_BorderRightStyle:
            case PropertyConstants.kCSS_BorderBottomStyle:
            case PropertyConstants.kCSS_BorderLeftStyle:
                // remember the kind of property that was last set
                lastBorderProperty = p.getKind();

                if (!p.getPropertyAsString().equals("hidden")
                        && !p.getPropertyAsString().equals("none")) {
                    suppressBorderProperties = false;
                } else {
                    suppressBorderProperties = true;
                }
                break;
            case PropertyConstants.kCSS_BorderHorizontalInsideStyle:
            case PropertyConstants.kCSS_BorderVerticalInsideStyle:
                // remember the kind of property that was last set
                lastBorderProperty = p.getKind();
                suppressBorderProperties = false;
                break;
            case PropertyConstants.kCSS_BorderHorizontalInsideColor:
            case PropertyConstants.kCSS_BorderHorizontalInsideWidth:
                if (lastBorderProperty == PropertyConstants.kCSS_BorderHorizontalInsideStyle && suppressBorderProperties) {
                    return true;
                }
                break;
            case PropertyConstants.kCSS_BorderVerticalInsideColor:
            case PropertyConstants.kCSS_BorderVerticalInsideWidth:
                if (lastBorderProperty == PropertyConstants.kCSS_BorderVerticalInsideStyle && suppressBorderProperties) {
                    return true;
                }
                break;
            case PropertyConstants.kCSS_MarginLeft:
                // The row's left indent is the current left indent plus the row's and the table's indent
                try {
                    // trleft is the current left indent plus this property plus the table's
                    // property 36 (0 if absent), e.g. 720 + 0 + 360 = 1080 twips. The cast
                    // requires the grandparent to be the RTFOTable.
                    writeRTFControl(writer, "trleft", getOwnerDocument().getStateStack().getCurrentLeftIndentInTwips(0) +
                            p.getPropertyAsTwips() +
                            ((RTFOTable) (getParent().getParent())).getProperties()
                            .getPropertyAsTwips(PropertyConstants.kCSS_MarginLeft, 0));
                    // This means we processed the property
                    return true;
                } catch (IOException ioe) {
                    throw new UpcastException(ioe);
                }
            // Kinds not listed return false, so they are not processed here.
            default:
                return false;
        }
        return false;
    }


    /**
     * See RTFOBase.render(). Writes out the table's, the table group's and the row's properties.
     */
    public void render(Writer writer, int indent)
            throws UpcastException {
        logRenderEnter();

        // Only indent 256 writes anything; any other value leaves the row silent. Properties are
        // written from outermost to innermost, so the row's own settings come last. The casts
        // require the parent to be a table group and the grandparent a table.
        switch (indent) {
            case 256:
                // Write out the row's general properties
                ((RTFOTable) (getParent().getParent())).getProperties().render(writer, 0);
                ((RTFOTableGroup) getParent()).getProperties().render(writer, 0);
                getProperties().render(writer, 0);
                break;
            default:
                break;
        }
        logRenderExit();
    }


    /**
     * See RTFOBase.getUserClassName().
     */
    protected String getUserClassName() {
        return "Row";
    }


    /**
     * Append a new cell as a child of this object.
     *
     * @return The newly appended cell object.
     */
    public RTFOCell appendCell(int columnsSpanned, int rowsSpanned)
            throws UpcastException {
        // The cell is created with this row's owner document, and the span counts are passed
        // through unchanged.
        return (RTFOCell) appendChild(new RTFOCell(getOwnerDocument(), columnsSpanned, rowsSpanned));
    }
}
