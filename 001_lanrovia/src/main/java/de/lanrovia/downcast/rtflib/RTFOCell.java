/*
 * Represents one table cell in the RTF output tree. It finds its table group and row by walking up
 * its parents, and turns CALS table attributes (rowsep, colsep, spanname, namest, nameend,
 * colname, morerows) into explicit cell attributes, column indices and spans. It also builds a
 * synthetic border, alignment and rotation property list, which is merged into the cell's own
 * properties before the base class computes absolute values. Rendering writes paragraph defaults,
 * the table nesting controls, the children and then a cell terminator. renderProperty keeps border
 * state between calls, so it needs each side's style to arrive before that side's width and
 * colour.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/**
 * Cloneable backs copy(), which clones the cell and then gives the clone its own property list.
 */
public class RTFOCell extends RTFOBase implements Cloneable {
  /**
   * Kind of the most recent border style that renderProperty has seen, or -1 before any has been
   * seen. Only renderProperty changes it, so the value carries over from one property to the next.
   */
  private int lastBorderProperty = -1;
  /**
   * True while the border style recorded in lastBorderProperty is "hidden" or "none". While it is
   * true, the matching width and colour are dropped.
   */
  private boolean suppressBorderProperties = false;

  /**
   * Both spans start at 1, and the constructors take the larger of this and the requested value,
   * so a request of 0 or a negative number still gives 1, while 3 gives 3.
   */
  private int colspan = 1;
  private int rowspan = 1;

  /**
   * Zero-based column range from updateSpanInfo; -1 means not yet resolved. The values are kept
   * between calls, and updateSpanInfo checks them again.
   */
  int startCol = -1;
  int endCol = -1;

  /**
   * Set by calcAbsolutePropertyValues(boolean, boolean) just before property calculation. They
   * choose which side borders are inherited or taken from the table.
   */
  private boolean firstInRow = false, lastInRow = false;

  // some connection information
  RTFOTableGroup tableGroupParent = null;
  /**
   * Set either by the four-argument constructor or by setupRelationships. getRowParent returns it
   * as it is, with no lazy lookup.
   */
  RTFORow rowParent = null;

  private String cellWidth = "1*";

  /**
   * Leaves both parent links unset. They are filled in later by initializeTree or by
   * getTableGroupParent.
   */
  public RTFOCell(RTFODocument odocument, int npColspan, int npRowspan) throws UpcastException {
    super(odocument);

    colspan = Math.max(colspan, npColspan);
    rowspan = Math.max(rowspan, npRowspan);
  }

  /**
   * Makes the row both the tree parent and rowParent, so setupRelationships later finds the same
   * row first.
   */
  public RTFOCell(RTFODocument odocument, int npColspan, int npRowspan, RTFORow nrowParent) throws UpcastException {
    super(odocument);
    this.rowParent = nrowParent;
    setParent(rowParent);

    colspan = Math.max(colspan, npColspan);
    rowspan = Math.max(rowspan, npRowspan);
  }

  /**
   * Sets up the relationships of this cell to its parent table group and row.
   * 
   * @throws UpcastException
   */
  @Override
  protected void initializeTree() throws UpcastException {
    setupRelationships();
  }

  /**
   * Walks up the ancestors twice: once to find the nearest table group and once to find the
   * nearest row. When there is no such ancestor the link becomes null. A missing row is also
   * logged as message -167 with the source location, and later code that reads getRowParent then
   * has nothing to work with.
   */
  public void setupRelationships() {
    // find belonging table group
    RTFOBase p = getParent();
    while (p != null && !(p instanceof RTFOTableGroup)) {
      p = p.getParent();
    }
    this.tableGroupParent = (RTFOTableGroup) p;

    // find rowParent:
    p = getParent();
    while (p != null && !(p instanceof RTFORow)) {
      p = p.getParent();
    }
    if (p == null) {
      logMessage(-167, new Object[] { "cell has no parent row at "
          + getSourceLocation() });
    }
    this.rowParent = (RTFORow) p;
  }

  /**
   * Writes the inherited rowsep and colsep back onto the cell so that calcAbsolutePropertyValues
   * can read them directly. rowsep is looked up on the cell, then the row, then a matching
   * spanspec. After that come the column definition (found from the spanspec's start column in the
   * row's group, or from this cell), the table group, and finally the table with "1" as the
   * default. colsep follows the same chain but skips the row. Example: no rowsep anywhere and no
   * spanspec gives "1".
   */
  public void makeCALSInheritanceExplicit() {
    String rowsep = null;
    String colsep = null;
    rowsep = getElementAttr("rowsep");
    colsep = getElementAttr("colsep");
    if (rowsep == null) {
      RTFORow row = getRowParent();
      rowsep = row.getElementAttr("rowsep");

      if (rowsep == null) {

        RTFOTableGroup rtfotg = getTableGroupParent();
        // ss is null when no spanspec matches this cell's spanname. That case looks up the column
        // definition for the cell itself, in the else branch below.
        RTFOSpanspec ss = rtfotg.getSpanspec(getElementAttr("spanname"));
        RTFOCol rtfoc = null;

        if (ss != null) {
          // check spanspec definition
          rowsep = ss.getElementAttr("rowsep");
          if (rowsep == null) {
            // try column definition
            rtfoc = rtfotg.getColumnDefinition(rtfotg.getColumnIndexFromName(ss.getElementAttr("namest")), row
                .getRowGroup());
            if (rtfoc != null) {

              rowsep = rtfoc.getElementAttr("rowsep");
              if (rowsep == null) {

                // check group inherited value
                rowsep = rtfotg.getElementAttr("rowsep");
                if (rowsep == null) {
                  // store the default value on the table
                  RTFOTable t = (RTFOTable) rtfotg.getParent();
                  // In this branch only, the table's default is also stored on the table, so later
                  // lookups read "1" as a real attribute.
                  rowsep = t.getElementAttr("rowsep", "1");
                  t.setElementAttr("rowsep", rowsep);
                }
              }
            } else {
              // check group inherited value
              rowsep = rtfotg.getElementAttr("rowsep");
              if (rowsep == null) {
                rowsep = ((RTFOTable) rtfotg.getParent()).getElementAttr("rowsep", "1");
              }
            }
          }
        } else {
          rtfoc = rtfotg.getColumnDefinition(this);
          if (rtfoc != null) {
            rowsep = rtfoc.getElementAttr("rowsep");
            if (rowsep == null) {
              // check group inherited value
              rowsep = rtfotg.getElementAttr("rowsep");
              if (rowsep == null) {
                rowsep = ((RTFOTable) rtfotg.getParent()).getElementAttr("rowsep", "1");
              }
            }
          } else {
            // check group inherited value
            rowsep = rtfotg.getElementAttr("rowsep");
            if (rowsep == null) {
              rowsep = ((RTFOTable) rtfotg.getParent()).getElementAttr("rowsep", "1");
            }
          }
        }
      }
    }
    // Unlike rowsep, colsep never consults the row. It goes from the cell straight to the
    // spanspec, column, group and table chain.
    if (colsep == null) {
      RTFORow row = getRowParent();

      RTFOTableGroup rtfotg = getTableGroupParent();
      RTFOSpanspec ss = rtfotg.getSpanspec(getElementAttr("spanname"));
      RTFOCol rtfoc = null;

      if (ss != null) {
        // check spanspec definition
        colsep = ss.getElementAttr("colsep");
        if (colsep == null) {
          // try column definition
          rtfoc = rtfotg.getColumnDefinition(rtfotg.getColumnIndexFromName(ss.getElementAttr("namest")), row
              .getRowGroup());
          if (rtfoc != null) {

            colsep = rtfoc.getElementAttr("colsep");
            if (colsep == null) {
              // check group inherited value
              colsep = rtfotg.getElementAttr("colsep");
              if (colsep == null) {
                // store the default value on the table
                RTFOTable t = (RTFOTable) rtfotg.getParent();
                colsep = t.getElementAttr("colsep", "1");
                t.setElementAttr("colsep", colsep);
              }
            }
          } else {
            // check group inherited value
            colsep = rtfotg.getElementAttr("colsep");
            if (colsep == null) {
              colsep = ((RTFOTable) rtfotg.getParent()).getElementAttr("colsep", "1");
            }
          }
        }
      } else {
        rtfoc = rtfotg.getColumnDefinition(this);
        if (rtfoc != null) {
          colsep = rtfoc.getElementAttr("colsep");
          if (colsep == null) {
            // check group inherited value
            colsep = rtfotg.getElementAttr("colsep");
            if (colsep == null) {
              colsep = ((RTFOTable) rtfotg.getParent()).getElementAttr("colsep", "1");
            }
          }
        } else {
          // check group inherited value
          colsep = rtfotg.getElementAttr("colsep");
          if (colsep == null) {
            colsep = ((RTFOTable) rtfotg.getParent()).getElementAttr("colsep", "1");
          }
        }
      }
    }

    // set the attributes now as new element attributes
    setElementAttr("rowsep", rowsep);
    setElementAttr("colsep", colsep);

  }

  /**
   * Stores the position of this cell within its row and computes the property values.
   */
  public void calcAbsolutePropertyValues(boolean lfirstInRow, boolean llastInRow) throws UpcastException {

    // The internalCall override below reads these two flags, so they must be stored before the
    // base calculation starts.
    this.firstInRow = lfirstInRow;
    this.lastInRow = llastInRow;

    super.calcAbsolutePropertyValues();
  }

  @Override
  public void calcAbsolutePropertyValues(boolean internalCall) throws UpcastException {
    // Only an internal call builds the extra list. Otherwise the method goes straight to the base
    // class.
    if (internalCall) {
      RTFOPropertyList consolidatedProperties = new RTFOPropertyList(getOwnerDocument(), this, true);

      // Table border values are copied onto outer-edge cells when the module parameter
      // FrameOverridesCells is set or the group is CALS.
      boolean inheritOuterValues = this.getModule().getParameterBoolean("FrameOverridesCells", false)
          || getTableGroupParent().isCALS();

      // we want to inherit &valign; and &align; values
      String valignStr = null, alignStr = null, rowsepStr = null, colsepStr = null, rotateStr = null;

      // An absent attribute makes trim() throw, and the catch leaves the string null. Later steps
      // test for null to detect the absence.
      try {
        valignStr = getElementAttr("valign").trim();
      } catch (Exception ignore) {}
      try {
        alignStr = getElementAttr("align").trim();
      } catch (Exception ignore) {}
      try {
        rowsepStr = getElementAttr("rowsep").trim();
      } catch (Exception ignore) {}
      try {
        colsepStr = getElementAttr("colsep").trim();
      } catch (Exception ignore) {}
      try {
        rotateStr = getElementAttr("rotate").trim();
      } catch (Exception ignore) {}

      // Sides on the outer edge of the row, or of the row group for the top and bottom, start as
      // inherit. Later steps may overwrite them.
      if (firstInRow) {
        // we inherit starting rules
        consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderLeftColor, CSSValue
            .createInherit());
        consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderLeftStyle, CSSValue
            .createInherit());
        consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderLeftWidth, CSSValue
            .createInherit());
      }
      if (lastInRow) {
        // we inherit ending rules
        consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderRightColor, CSSValue
            .createInherit());
        consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderRightStyle, CSSValue
            .createInherit());
        consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderRightWidth, CSSValue
            .createInherit());
      }
      if (getRowParent().isfirstChild()) {
        // we inherit starting rules
        consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderTopColor, CSSValue
            .createInherit());
        consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderTopStyle, CSSValue
            .createInherit());
        consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderTopWidth, CSSValue
            .createInherit());
      }
      if (getRowParent().isLastChild()) {
        // we inherit ending rules
        consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomColor, CSSValue
            .createInherit());
        consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomStyle, CSSValue
            .createInherit());
        consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomWidth, CSSValue
            .createInherit());
      }

      // The valign and align text is passed through unchanged as CSS identifiers.
      if (valignStr != null) {
        consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_VerticalAlign, CSSValue
            .createIdent(valignStr));
      }
      if (alignStr != null) {
        consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_TextAlign, CSSValue
            .createIdent(alignStr));
      }
      // Any rotate value other than "0" gives a fixed 90 degrees. For example "1" and "90" rotate
      // alike, while "0" or an absent value add nothing.
      if (rotateStr != null && !rotateStr.equals("0")) {
        consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_ContentRotation, CSSValue.createAngle(90.0,
            Units.DEG));
      }
      // rowsep "0" sets the bottom border style to hidden, and any other value sets it to solid. An
      // absent rowsep inherits the bottom style, width and color. This block runs after the edge
      // steps and sets all three in every branch.
      if (rowsepStr != null) {
        if (rowsepStr.equals("0")) {
          consolidatedProperties.setProperty(PropertyConstants.kCSS_BorderBottomStyle, CSSValue
              .createIdent("hidden"));
          // 20 twips is one point, and the same width is used for visible and hidden rules alike.
          consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomWidth, CSSValue
              .createLength(20.0, Units.TW));
          consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomColor, CSSValue
              .createAlias(3));
        } else {
          consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomStyle, CSSValue
              .createIdent("solid"));
          consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomWidth, CSSValue
              .createLength(20.0, Units.TW));
          consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomColor, CSSValue
              .createAlias(3));
        }
      } else {
        consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomStyle, CSSValue
            .createInherit());
        consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomWidth, CSSValue
            .createInherit());
        consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomColor, CSSValue
            .createInherit());
      }
      // Same scheme as rowsep, applied to the right border style, width and color.
      if (colsepStr != null) {
        if (colsepStr.equals("0")) {
          consolidatedProperties.setProperty(PropertyConstants.kCSS_BorderRightStyle, CSSValue
              .createIdent("hidden"));
          consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderRightWidth, CSSValue
              .createLength(20.0, Units.TW));
          consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderRightColor, CSSValue
              .createAlias(3));
        } else {
          consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderRightStyle, CSSValue
              .createIdent("solid"));
          consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderRightWidth, CSSValue
              .createLength(20.0, Units.TW));
          consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderRightColor, CSSValue
              .createAlias(3));
        }
      } else {
        consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderRightStyle, CSSValue
            .createInherit());
        consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderRightWidth, CSSValue
            .createInherit());
        consolidatedProperties.setPropertySynthetic(PropertyConstants.kCSS_BorderRightColor, CSSValue
            .createInherit());
      }

      // This runs after the rowsep and colsep steps, so on outer edges the table's border wins.
      // For example, the last cell of a row with colsep "0" gets the table's right border when
      // that border's style is not "none".
      if (inheritOuterValues) {

        // we inherit the starting table border design for the starting border - if defined
        if (firstInRow) {
          if (!getTableGroupParent().getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderLeftStyle)
              .getComputedValue().getAsString().equals("none")) {
            consolidatedProperties.setProperty(PropertyConstants.kCSS_BorderLeftColor, getTableGroupParent()
                .getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderLeftColor)
                .getComputedValue());
            consolidatedProperties.setProperty(PropertyConstants.kCSS_BorderLeftStyle, getTableGroupParent()
                .getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderLeftStyle)
                .getComputedValue());
            consolidatedProperties.setProperty(PropertyConstants.kCSS_BorderLeftWidth, getTableGroupParent()
                .getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderLeftWidth)
                .getComputedValue());
          }
        }
        if (lastInRow) {
          if (!getTableGroupParent().getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderRightStyle)
              .getComputedValue().getAsString().equals("none")) {
            consolidatedProperties.setProperty(PropertyConstants.kCSS_BorderRightColor, getTableGroupParent()
                .getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderRightColor)
                .getComputedValue());
            consolidatedProperties.setProperty(PropertyConstants.kCSS_BorderRightStyle, getTableGroupParent()
                .getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderRightStyle)
                .getComputedValue());
            consolidatedProperties.setProperty(PropertyConstants.kCSS_BorderRightWidth, getTableGroupParent()
                .getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderRightWidth)
                .getComputedValue());
          }
        }

        // first row of the first group and last row of the last group take the table's borders
        if (getRowParent().isfirstChild() && getTableGroupParent().isfirstChild()) {
          if (!getTableGroupParent().getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderTopStyle)
              .getComputedValue().getAsString().equals("none")) {
            consolidatedProperties.setProperty(PropertyConstants.kCSS_BorderTopColor, getTableGroupParent()
                .getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderTopColor)
                .getComputedValue());
            consolidatedProperties.setProperty(PropertyConstants.kCSS_BorderTopStyle, getTableGroupParent()
                .getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderTopStyle)
                .getComputedValue());
            consolidatedProperties.setProperty(PropertyConstants.kCSS_BorderTopWidth, getTableGroupParent()
                .getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderTopWidth)
                .getComputedValue());
          }
        }
        // The bottom edge is taken only when both the row is last in its group and the group is
        // last in the table.
        if (getRowParent().isLastChild() && getTableGroupParent().isLastChild()) {
          if (!getTableGroupParent().getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderBottomStyle)
              .getComputedValue().getAsString().equals("none")) {
            consolidatedProperties.setProperty(PropertyConstants.kCSS_BorderBottomColor, getTableGroupParent()
                .getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderBottomColor)
                .getComputedValue());
            consolidatedProperties.setProperty(PropertyConstants.kCSS_BorderBottomStyle, getTableGroupParent()
                .getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderBottomStyle)
                .getComputedValue());
            consolidatedProperties.setProperty(PropertyConstants.kCSS_BorderBottomWidth, getTableGroupParent()
                .getTable().getProperties().getProperty(PropertyConstants.kCSS_BorderBottomWidth)
                .getComputedValue());
          }
        }

      }

      // The merged list replaces the cell's property list before the base class computes absolute
      // values from it.
      setProperties(RTFOPropertyList.mergePropertyLists(getProperties(), consolidatedProperties));

    }

    // This runs for both internal and external calls.
    super.calcAbsolutePropertyValues(internalCall);
  }

  protected RTFORow getRowParent() {
    return rowParent;
  }

  /**
   * When the group link is still null, the tree links are set up on demand. Any exception is
   * swallowed, so the result can still be null.
   */
  protected RTFOTableGroup getTableGroupParent() {
    if (this.tableGroupParent == null) {
      try {
        initializeTree();
      } catch (Exception ignore) {}
    }
    return tableGroupParent;
  }

  public int getColspan() {
    return colspan;
  }

  public int getRowspan() {
    return rowspan;
  }

  /**
   * Passes the CALS flag on to the parent table group.
   */
  public void setCALSFlag(boolean ncalsFlag) {
    getTableGroupParent().setCALSFlag(ncalsFlag);
  }

  @Override
  protected void initialize() throws UpcastException {
    // Each cell starts with an empty property list owned by itself.
    setProperties(new RTFOPropertyList(getOwnerDocument(), this, true));
  }

  @Override
  public RTFOParagraph findLastParagraph() {
    // A cell returns no last paragraph to this lookup. render uses findLastParagraphStart instead.
    return null;
  }

  /**
   * Object.clone copies the fields shallowly, so the clone shares references such as rowParent and
   * tableGroupParent. Only the property list is copied, and the copy is owned by the clone. If
   * cloning fails, -100 is logged and this same cell is returned.
   */
  public RTFOCell copy() {
    try {
      RTFOCell copy = (RTFOCell) (this.clone());
      copy.setProperties(this.getProperties().copy(copy));
      return copy;
    } catch (CloneNotSupportedException cnex) {
      logMessage(-100, (Object[]) null);
    }

    return this;
  }

  /**
   * Resolves the cell's column range and spans. A spanspec's namest and nameend take priority. Two
   * different names give a range, for example indices 1 and 3 give colspan 3. A reversed or
   * unresolved range falls back to colname as a single column. If nothing at all is defined, the
   * range starts at currentColumnIndex, for example 2 with colspan 2 gives 2 to 3.
   */
  public void updateSpanInfo(int currentColumnIndex) {
    String namest, nameend, morerows, colname, spanname;

    namest = getElementAttr("namest");
    nameend = getElementAttr("nameend");
    morerows = getElementAttr("morerows");
    colname = getElementAttr("colname");
    spanname = getElementAttr("spanname");

    // a spanspec reference overrides namest and nameend
    if (spanname != null) {
      RTFOSpanspec patm = null;
      // An unknown spanspec name is logged as -143, and the cell's own namest and nameend stay in
      // use.
      if ((patm = getTableGroupParent().getSpanspec(spanname)) == null) {
        logMessage(-143, new Object[] {
            "no matching <spanspec/> definition referenced by the name '" + spanname + "' could be found at "
                + getSourceLocation() });
      } else {
        namest = patm.namest;
        nameend = patm.nameend;
      }
    }

    // determine column span, -1 means undefined
    if (namest != null && nameend != null && !namest.equals(nameend)) {
      startCol = getTableGroupParent().getColumnIndexFromName(namest);
      endCol = getTableGroupParent().getColumnIndexFromName(nameend);
    }
    // A range that is still invalid, with no colname and not fully undefined, is left unchanged,
    // and colspan is left unchanged too.
    if (endCol < 0 || startCol < 0 || endCol < startCol) {
      if (colname != null) {
        // single column
        startCol = getTableGroupParent().getColumnIndexFromName(colname);
        endCol = startCol;
        colspan = 1;
      } else if (startCol == -1 && endCol == -1) {
        // undefined completely
        startCol = currentColumnIndex;
        // no explicit CALS definitions
        endCol = startCol + colspan - 1;
      }

    } else {
      colspan = endCol - startCol + 1;
    }

    // get row span
    if (morerows != null) {
      try {
        rowspan = Integer.parseInt(morerows) + 1;
      } catch (Exception nfex) {}
    }
  }

  public void updatePropertiesFromHTML(int colCount) {
  }

  /**
   * Reset border rendering handling.
   */
  @Override
  public boolean renderProperty(Writer out, int mode, RTFOProperty prop) throws UpcastException {
    // Decides per property whether to drop it, and writes nothing itself. It returns true for
    // dropped properties. The choice depends on the style kind seen last, so each side's style has
    // to be handled before its width and colour.
    switch (prop.getKind()) {
      case PropertyConstants.kCSS_BorderTopWidth:
      case PropertyConstants.kCSS_BorderTopColor:
        // For example, top style "hidden" followed by top width returns true and drops the width.
        // With top style "solid" it returns false.
        if ((lastBorderProperty == PropertyConstants.kCSS_BorderTopStyle) && suppressBorderProperties) {
          return true;
        }
        break;

      case PropertyConstants.kCSS_BorderRightWidth:
      case PropertyConstants.kCSS_BorderRightColor:
        if ((lastBorderProperty == PropertyConstants.kCSS_BorderRightStyle) && suppressBorderProperties) {
          return true;
        }
        break;

      case PropertyConstants.kCSS_BorderBottomWidth:
      case PropertyConstants.kCSS_BorderBottomColor:
        if ((lastBorderProperty == PropertyConstants.kCSS_BorderBottomStyle) && suppressBorderProperties) {
          return true;
        }
        break;

      case PropertyConstants.kCSS_BorderLeftWidth:
      case PropertyConstants.kCSS_BorderLeftColor:
        if ((lastBorderProperty == PropertyConstants.kCSS_BorderLeftStyle) && suppressBorderProperties) {
          return true;
        }
        break;

      // these are the triggers:
      case PropertyConstants.kCSS_BorderTopStyle:
      case PropertyConstants.kCSS_BorderRightStyle:
      case PropertyConstants.kCSS_BorderBottomStyle:
      case PropertyConstants.kCSS_BorderLeftStyle:

      case PropertyConstants.kCSS_BorderBetweenStyle:
      case PropertyConstants.kCSS_BorderBarStyle:

        // A style of hidden or none is itself still returned as false, so the style stays while
        // its width and colour are dropped.
        lastBorderProperty = prop.getKind();
        if (prop.getPropertyAsString().equals("hidden") || prop.getPropertyAsString().equals("none")) {
          suppressBorderProperties = true;
          return false;
        }
        suppressBorderProperties = false;
        break;

      case PropertyConstants.kCSS_BorderHorizontalInsideStyle:
      case PropertyConstants.kCSS_BorderVerticalInsideStyle:
        // The two inside styles fall through on purpose: they record themselves as the last trigger,
        // then share the reset and the return true with the inside colours and widths.
        lastBorderProperty = prop.getKind();
      case PropertyConstants.kCSS_BorderHorizontalInsideColor:
      case PropertyConstants.kCSS_BorderVerticalInsideColor:
      case PropertyConstants.kCSS_BorderHorizontalInsideWidth:
      case PropertyConstants.kCSS_BorderVerticalInsideWidth:
        // Inside styles, colours and widths are always dropped, and they clear the suppression
        // state for the next side.
        suppressBorderProperties = false;
        return true;

      case PropertyConstants.kCSS_BorderBetweenWidth:
      case PropertyConstants.kCSS_BorderBetweenColor:
        if ((lastBorderProperty == PropertyConstants.kCSS_BorderBetweenStyle) && suppressBorderProperties) {
          return true;
        }
        break;

      case PropertyConstants.kCSS_BorderBarWidth:
      case PropertyConstants.kCSS_BorderBarColor:
        if ((lastBorderProperty == PropertyConstants.kCSS_BorderBarStyle) && suppressBorderProperties) {
          return true;
        }
        break;

      default:
        // Properties other than borders are never dropped here.
        return false;
    }
    return false;
  }

  /**
   * Renders the contained text and other rtf paragraphs and lists in the table cell.
   * 
   * @throws UpcastException
   */
  @Override
  public void render(Writer out, int mode) throws UpcastException {
    logRenderEnter();
    try {
      switch (mode) {
        case 0:

          // suppress last children paragraph ending symbol
          RTFOParagraph p = this.findLastParagraphStart();
          if (p != null) {
            p.suppressParSymbol();
          }

          // write cell id
          renderId(out, mode, true);

          // at first, write defaults:
          writeRTFControl(out, "pard");

          int currentTableNesting;
          // Inside a table, intbl marks the paragraph as table text and itap gives the nesting
          // depth. At depth 0 only itap 0 is written.
          if ((currentTableNesting = getStateStack().getCurrentTableNesting()) > 0) {
            writeRTFControl(out, "intbl");
            writeRTFControl(out, "itap", currentTableNesting);
          } else {
            writeRTFControl(out, "itap", currentTableNesting);
          }

          // render children
          renderChildren(out, mode);

          renderId(out, mode, false);

          // Depth 1 ends the cell with cell, and any other depth ends it with nestcell.
          if (getStateStack().getCurrentTableNesting() == 1) {
            writeRTFControl(out, "cell");
          } else {
            writeRTFControl(out, "nestcell");
          }

          break;

        // Mode 256 writes only the cell's properties, in property mode 0. Any other mode writes
        // nothing.
        case 256:
          getProperties().render(out, 0);
          break;
      }
    } catch (IOException ioex) {
      // I/O failures are wrapped, so callers deal with only UpcastException.
      throw new UpcastException(ioex);
    }

    logRenderExit();
  }

  @Override
  protected boolean isInlineElement() {
    return false;
  }

  @Override
  protected boolean isSubdocElement() {
    return false;
  }

  @Override
  protected String getUserClassName() {
    return "Cell";
  }

  @Override
  public RTFOIndextarget appendIndextarget(Vector xref_ids, String indexify_string) throws UpcastException {
    // Each append method creates the child in the same owner document, attaches it through
    // appendChild and returns it with its concrete type.
    return (RTFOIndextarget) this.appendChild(new RTFOIndextarget(getOwnerDocument(), xref_ids,
        indexify_string));
  }

  @Override
  public RTFOParagraph appendParagraph() throws UpcastException {
    return (RTFOParagraph) this.appendChild(new RTFOParagraph(getOwnerDocument()));
  }

  @Override
  public RTFOList appendList() throws UpcastException {
    return (RTFOList) this.appendChild(new RTFOList(getOwnerDocument()));
  }

  @Override
  public RTFOTable appendTable() throws UpcastException {
    return (RTFOTable) this.appendChild(new RTFOTable(getOwnerDocument()));
  }
}
