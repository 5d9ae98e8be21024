/*
 * Models a table row that takes its head, body or foot position from its parent. When a revision
 * scope is entered, it merges per-row defaults into its properties. For kind 256 it renders the
 * table, row group and row properties. It finds the enclosing TableGroup by walking up through its
 * parents and caches it. shouldSkip keeps border state across calls, so a hidden side suppresses
 * its related properties. It also turns property 36 into an absolute trleft position.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;

public class TableRow extends RtfElement {

  /**
   * These two fields hold the last side property seen and whether it was hidden or none; later
   * shouldSkip calls read them.
   */
  private int borderSide = -1;
  private boolean borderOn = false;
  private TableGroup table = null;

  public TableRow(RtfDocument doc) throws UpcastException {
    super(doc);
  }

  @Override
  protected void initialize() {
    replaceCurrentGroup(new CellProperties(getDocument(), this, true));
  }

  @Override
  protected void resolveTable() throws UpcastException {
    // Copies property 239 from the parent, defaulting to body, so isHeader and isFooter can read
    // it from the row itself.
    currentGroupState().setCss(239, CSSValue.createIdent(getParent().currentGroupState().getStringOr(239, "body")));
    RtfElement parent = getParent();
    // Climbs the parents until a TableGroup appears; if there is none, table stays null.
    while (parent != null && !(parent instanceof TableGroup))
      parent = parent.getParent();
    table = (TableGroup) parent;
  }

  protected TableGroup getTable() {
    // Resolves the table lazily; any error is ignored, so the result may still be null.
    if (table == null)
      try {
        resolveTable();
      } catch (Exception e) {
      }
    return table;
  }

  @Override
  public void enterOrExitRevisionScope(boolean mode) throws UpcastException {
    String valign = null;
    String align = null;
    try {
      // A missing or failing attribute lookup leaves valign or align null, so no alignment default
      // is set for it.
      valign = getAttribute("valign").trim();
    } catch (Exception e) {
    }
    try {
      align = getAttribute("align").trim();
    } catch (Exception e) {
    }

    if (mode) {
      CellProperties cp = new CellProperties(getDocument(), this, true);
      // The frame override applies when the FrameOverridesCells pipeline parameter is true or the
      // table reports it.
      boolean overrideFrame = getPipelineContext().getParameterBoolean("FrameOverridesCells", false) || getTable().isFrameOverride();
      // First rows inherit properties 12, 16 and 8, and last rows inherit 14, 18 and 10; a row
      // that is both gets all six.
      if (isFirstChild()) {
        cp.setInitial(12, CSSValue.createInherit());
        cp.setInitial(16, CSSValue.createInherit());
        cp.setInitial(8, CSSValue.createInherit());
      }
      if (isLastChild()) {
        cp.setInitial(14, CSSValue.createInherit());
        cp.setInitial(18, CSSValue.createInherit());
        cp.setInitial(10, CSSValue.createInherit());
      }

      if (valign != null)
        cp.setInitial(48, CSSValue.createIdent(valign));
      if (align != null)
        cp.setInitial(26, CSSValue.createIdent(align));

      // take the outer borders from the table itself
      if (overrideFrame) {
        // With the override active, these same properties take the computed values from the parent
        // table instead.
        if (isFirstChild()) {
          cp.setCss(12, getTable().getParentTable().currentGroupState().get(12).getComputedValue());
          cp.setCss(16, getTable().getParentTable().currentGroupState().get(16).getComputedValue());
          cp.setCss(8, getTable().getParentTable().currentGroupState().get(8).getComputedValue());
        }
        if (isLastChild()) {
          cp.setCss(14, getTable().getParentTable().currentGroupState().get(14).getComputedValue());
          cp.setCss(18, getTable().getParentTable().currentGroupState().get(18).getComputedValue());
          cp.setCss(10, getTable().getParentTable().currentGroupState().get(10).getComputedValue());
        }
      }

      // The new defaults are merged with the row's existing group before the superclass handles
      // the scope change.
      replaceCurrentGroup(CellProperties.merge(currentGroupState(), cp));
    }

    super.enterOrExitRevisionScope(mode);
  }

  @Override
  public Paragraph findLastTextBlock2() {
    return null;
  }

  public String getRowPosition() {
    return isHeader() ? "head" :
           (isFooter() ? "foot" :
            "body");
  }

  protected boolean isHeader() {
    return currentGroupState().getStringOr(239, "body").equals("head");
  }

  protected boolean isFooter() {
    return currentGroupState().getStringOr(239, "body").equals("foot");
  }

  @Override
  protected boolean isInline() {
    return false;
  }

  @Override
  protected boolean isBlockLevel() {
    return false;
  }

  @Override
  public boolean shouldSkip(Writer out, int kind, RtfProperty prop) throws UpcastException {
    // hackish elimination of other border properties
    switch (prop.getProperty()) {
      case 8:
      case 12:
      case 42:
        if (borderSide == 16 && borderOn)
          return true;
        break;

      case 9:
      case 13:
      case 41:
        if (borderSide == 17 && borderOn)
          return true;
        break;

      case 10:
      case 14:
      case 43:
        if (borderSide == 18 && borderOn)
          return true;
        break;

      case 11:
      case 15:
      case 40:
        if (borderSide == 19 && borderOn)
          return true;
        break;

      case 16:
      case 17:
      case 18:
      case 19:
        // A side with value hidden or none is dropped and sets borderOn; its three related
        // properties are then dropped too, while any other value clears the flag.
        borderSide = prop.getProperty();
        if (!prop.getValueString().equals("hidden") && !prop.getValueString().equals("none")) {
          borderOn = false;
        } else {
          borderOn = true;
          return true;
        }
        break;

      case 20:
      case 21:
        borderSide = prop.getProperty();
        borderOn = false;
        break;

      case 22:
      case 24:
        if (borderSide == 20 && borderOn)
          return true;
        break;

      case 23:
      case 25:
        if (borderSide == 21 && borderOn)
          return true;
        break;

      // table row left indent taken from the table definition
      case 36:
        try {
          // The row position is the writer's current left margin (0 if unset) plus this property's
          // twips value plus the table's own property 36. For example, 720 + 100 + 0 writes
          // trleft820. The property is then skipped, since trleft replaces it.
          writeControlWord(out, "trleft", getDocument().getWriterState().getLeftMargin(0) + prop.getTwipsValue() + ((RtfTable) getParent().getParent()).currentGroupState().getLengthOr(36, 0));
          return true;
        } catch (IOException ex) {
          throw new UpcastException(ex);
        }

      default:
        return false;
    }
    return false;
  }

  @Override
  public void write(Writer out, int kind) throws UpcastException {
    beginRendering();
    switch (kind) {
      // Only kind 256 writes anything: the table, then the row group, then the row, so the row's
      // values come last.
      case 256:
        ((RtfTable) getParent().getParent()).currentGroupState().render(out, 0);
        ((TableGroup) getParent()).currentGroupState().render(out, 0);
        currentGroupState().render(out, 0);
        break;
    }
    endRendering();
  }

  @Override
  protected String getDisplayName() {
    return "Row";
  }

  @Override
  public TableCell createCell(int rowspan, int colspan) throws UpcastException {
    // Each new cell is pushed as a child of this row with the given row and column spans.
    return (TableCell) pushElement(new TableCell(getDocument(), rowspan, colspan));
  }
}
