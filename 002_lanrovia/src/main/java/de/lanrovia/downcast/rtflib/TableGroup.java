package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UnitConverter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * A table group: collects head, body and foot rows and column specs, builds the grid layout in
 * renderChildren and writes it in phase 0.
 */
public class TableGroup extends RtfElement
{
  private RtfTableLayout tableLayout = null;

  private HashMap headAttributes = null;
  private HashMap bodyAttributes = null;
  private HashMap footAttributes = null;
  private ArrayList headRows = null;
  private ArrayList footRows = null;
  private ArrayList bodyRows = null;

  // named entries by reference
  private HashMap namedEntries = new HashMap();

  // the frame flag overrides cell based values even if the
  // "FrameOverridesCells" parameter is not set to true
  private boolean frameOverride = false;

  /**
   * Part for which the columns were last built. An empty string forces a rebuild; createRow and
   * createColumn reset it.
   */
  private String lastPart = "";

  private ArrayList columns = null;

  /**
   * Border state carried between writeProperty calls, so the dependent properties only see the
   * right value if they come after the property that sets it.
   */
  private int lastBorderProp = -1;
  private boolean borderHidden = false;

  public TableGroup(RtfDocument doc) throws UpcastException
  {
    super(doc);
    headAttributes = new HashMap();
    bodyAttributes = new HashMap();
    footAttributes = new HashMap();
    headRows = new ArrayList();
    footRows = new ArrayList();
    bodyRows = new ArrayList();
    columns = new ArrayList();
  }

  @Override
  protected void initialize()
  {
    // use cell properties as the property group
    replaceCurrentGroup(new CellProperties(getDocument(), this, true));

    // Property 36 starts at 0 here; writeProperty adds the parent table's own value when writing
    // trleft.
    currentGroupState().setLength(36, 0);

    try
    {
      // Exceptions from these defaults are ignored, so initialization never fails on them.
      addStyleValue(209, CSSValue.createInherit());
      addStyleValue(210, CSSValue.createInherit());
    }
    catch (UpcastException e)
    {
      // ignored by intent
    }
  }

  @Override
  protected void resolveProperties() throws UpcastException
  {
    // first call super

    super.resolveProperties();

    // take over the parent's value if none is set or only an identifier is given

    if (
           (
                (currentGroupState().has(34) == false) ||
                (
                    (currentGroupState().get(
                         34
                         ).getValue().getValueType() == 17)
                )
           )
           &&
           getParent().currentGroupState().has(34)
       )
    {
      applyProperty(RtfProperty.create(
        this,
        34,
        getParent().currentGroupState().get(34).getValue())
        );
    }
  }

  @Override
  public void prepare() throws UpcastException
  {
    super.prepare();
  }

  @Override
  public void renderChildren() throws UpcastException
  {
    // The layout is rebuilt on each call. The grid must exist before the frame is applied and
    // before rows are laid out.
    tableLayout = new RtfTableLayout(this);

    tableLayout.buildGrid();

    // apply the frame to the cells if the frame overrides them
    if (isFrameOverride())
    {
      for (int x = 0; x < tableLayout.getDimensionX(); x++)
      {
        for (int y = 0; y < tableLayout.getDimensionY(); y++)
        {
          ( (
             (RtfTableCell)tableLayout.get(x, y))
             .getCell()).applyFrameOverride();
        }
      }
    }

    tableLayout.layoutRows();
  }

  @Override
  public void enterOrExitRevisionScope(boolean enterOrExit) throws UpcastException
  {
    // Only entering builds and merges the dummy group; exiting passes straight to super.
    if (enterOrExit)
    {
      CellProperties dummyGroup = new CellProperties(getDocument(), this, true);

      // frame overrides cell properties -> merge them like they
      // were locally mentioned
      boolean frameOverride = getPipelineContext().getParameterBoolean("FrameOverridesCells", false) ||
        isFrameOverride();
      String valign = null;
      String align = null;

      try
      {
        // A missing attribute makes trim throw, leaving valign null; align is handled the same
        // way.
        valign = getAttribute("valign").trim();
      }
      catch (Exception e)
      {
      }

      try
      {
        align = getAttribute("align").trim();
      }
      catch (Exception e)
      {
      }

      // The first child inherits 12, 16 and 8, and the last child 14, 18 and 10; every child
      // inherits the six below.
      if (isFirstChild())
      {
        dummyGroup.setInitial(12, CSSValue.createInherit());
        dummyGroup.setInitial(16, CSSValue.createInherit());
        dummyGroup.setInitial(8, CSSValue.createInherit());
      }

      if (isLastChild())
      {
        dummyGroup.setInitial(14, CSSValue.createInherit());
        dummyGroup.setInitial(18, CSSValue.createInherit());
        dummyGroup.setInitial(10, CSSValue.createInherit());
      }

      dummyGroup.setInitial(15, CSSValue.createInherit());
      dummyGroup.setInitial(19, CSSValue.createInherit());
      dummyGroup.setInitial(11, CSSValue.createInherit());

      dummyGroup.setInitial(13, CSSValue.createInherit());
      dummyGroup.setInitial(17, CSSValue.createInherit());
      dummyGroup.setInitial(9, CSSValue.createInherit());

      // take over valign and align attributes as initial style properties
      if (valign != null)
      {
        dummyGroup.setInitial(48,
                              CSSValue.createIdent(valign));
      }
      if (align != null)
      {
        dummyGroup.setInitial(26, CSSValue.createIdent(align));
      }

      // if frames overrides cells take over border properties from frame
      if (frameOverride)
      {
        // With frame override, the outer children take the table's computed values instead of
        // inheriting them; the parent must be an RtfTable.
        if (isFirstChild())
        {
          dummyGroup.setCss(
            12,
            ( (RtfTable)getParent()).currentGroupState().get(
              12).getComputedValue());

          dummyGroup.setCss(
            16,
            ( (RtfTable)getParent()).currentGroupState().get(
              16).getComputedValue());

          dummyGroup.setCss(
            8,
            ( (RtfTable)getParent()).currentGroupState().get(
              8).getComputedValue());
        }

        if (isLastChild())
        {
          dummyGroup.setCss(
            14,
            ( (RtfTable)getParent()).currentGroupState().get(
              14).getComputedValue());

          dummyGroup.setCss(
            18,
            ( (RtfTable)getParent()).currentGroupState().get(
              18).getComputedValue());

          dummyGroup.setCss(
            10,
            ( (RtfTable)getParent()).currentGroupState().get(
              10).getComputedValue());
        }

        dummyGroup.setCss(
          15, CSSValue.createInherit());

        dummyGroup.setCss(
          19, CSSValue.createInherit());

        dummyGroup.setCss(
          11, CSSValue.createInherit());

        dummyGroup.setCss(
          13, CSSValue.createInherit());

        dummyGroup.setCss(
          17, CSSValue.createInherit());

        dummyGroup.setCss(
          9, CSSValue.createInherit());
      }

      // The dummy values are merged into the current state, which is then replaced.
      replaceCurrentGroup(CellProperties.merge(currentGroupState(), dummyGroup));
    }

    super.enterOrExitRevisionScope(enterOrExit);
  }

  @Override
  protected String getDisplayName()
  {
    return "Tgroup";
  }

  /**
   * returns a new empty paragraph as a table group has no text block of its own.
   *
   * @return the new paragraph or null on errors
   */
  @Override
  public Paragraph findLastTextBlock2()
  {
    try
    {
      return new Paragraph(getDocument());
    }
    catch (Exception e)
    {
      reportMessage(-161,
        new Object[]
        {"tgroup.findLastParagraph(): error creating dummy par"}
        );
      // in case of errors return null
      return null;
    }
  }

  public void setHeadAttributes(Attributes attrs)
  {
    copyAttributes(attrs, headAttributes);
  }

  public void setBodyAttributes(Attributes attrs)
  {
    copyAttributes(attrs, bodyAttributes);
  }

  public void setFootAttributes(Attributes attrs)
  {
    copyAttributes(attrs, footAttributes);
  }

  public HashMap getBodyAttributes()
  {
    return bodyAttributes;
  }

  public final HashMap getNamedEntries()
  {
    return namedEntries;
  }

  public void setFrameOverride(boolean frameOverride)
  {
    this.frameOverride = frameOverride;
  }

  public boolean isFrameOverride()
  {
    return frameOverride;
  }

  /**
   * A null origin starts a fresh build from the rows of the given part; a non-null origin is used
   * for nested rows and appends to the current columns. A call for the part last built returns at
   * once.
   */
  public void buildColumns(ArrayList origin, String part) throws UpcastException
  {
    if (lastPart.equals(part))
    {
      return;
    }

    if (origin == null)
    {
      columns = new ArrayList();

      if (part.equals("head"))
      {
        origin = headRows;
      }
      else if (part.equals("body"))
      {
        origin = bodyRows;
      }
      else if (part.equals("foot"))
      {
        origin = footRows;
      }

      // A head or foot without rows falls back to the body rows.
      if (origin.size() == 0)
      {
        origin = bodyRows;
      }
    }

    for (int i = 0; i < origin.size(); i++)
    {
      RtfElement child = (RtfElement)origin.get(i);

      if (child instanceof RowElement)
      {
        RowElement row = (RowElement)child;

        // nested rows: collect their column specs as well
        if (row.getLevel() > 0)
        {
          buildColumns(row.getChildren(), part);
          lastPart = "";
        }
      }

      // otherwise its a column spec
      else if (child instanceof TableCell2)
      {
        TableCell2 spec = (TableCell2)child;
        TableCell2 column = new TableCell2(getDocument());

        int index;

        // get column index by colnum, alternatively by order in collection
        try
        {
          // colnum is 1-based: "3" gives index 2. A missing or non-numeric value uses the next
          // position.
          index = Integer.parseInt(spec.getAttribute("colnum")) - 1;
        }
        catch (Exception e)
        {
          index = columns.size();
        }

        // report on missing colnums
        if (index > columns.size())
          getLogger2().message(-193, new Object[]{getSourceLocation(),
                      "colspec at index " + (columns.size() + 1) + " has colnum attribute value of " + (index + 1)});

        column.setLeft(index);

        column.setId( (spec.getAttribute("colname") == null) ?
          "column" + index :
          spec.getAttribute("colname")
          );

        if (spec.getAttribute("colwidth") != null)
        {
          column.setWidth(spec.getAttribute("colwidth"));
        }
        // Checked last, so width wins over colwidth when both are given.
        if (spec.getAttribute("width") != null)
        {
          column.setWidth(spec.getAttribute("width"));
        }

        // copy of the column spec's current group
        column.replaceCurrentGroup(spec.currentGroupState().copyWithOwner(column));

        // backlink to specified source attributes
        column.setAttributes(spec.getAttributes());

        // collect column spec element
        columns.add(column);

        int span = 1;
        try
        {
          span = Integer.parseInt(spec.getAttribute("span"));
        }
        catch (Exception e)
        {
          span = 1;
        }

        // Invalid spans and spans below 1 become 1. A span of 3 at index 2 adds references with
        // index 3 and 4, named column3 and column4.
        span = Math.max(span, 1);

        // put span many column reference objects in the collection
        for (int j = 1; j < span; j++)
        {
          // Each extra column is built from the one before it.
          column = new TableCell2(getDocument(), column);

          index += 1;
          column.setLeft(index);
          column.setId("column" + index);
          columns.add(column);
        }
      }
      else
      {
        // report error and ignore unsupported object
        getLogger2().message(-167, new Object[]
          {
          "an object other than 'col', 'colgroup' or 'colspec' was encountered in the column specification collector list in the tgroup element at " +
          getSourceLocation()}
          );
      }
    }

    // left and right are needed to compute the span in X direction
    for (int i = 0; i < columns.size(); i++)
    {
      ( (TableCell2)columns.get(i)).setRight(columns.size() - 1);
      ( (TableCell2)columns.get(i)).setParent(getParent());
    }

    // subsequent calls for the same part are ignored
    lastPart = part;
  }

  // returns the column index or -1 if not found
  public int findColumnIndex(String columnName)
  {
    for (int i = 0; i < columns.size(); i++)
    {
      if ( ( (TableCell2)columns.get(i)).getId().equals(columnName))
      {
        return i;
      }
    }

    return -1;
  }

  /**
   * determines the width of a column by its 0 based index.
   *
   * @param index the x cell of the grid to find a width designator for
   *
   * @param part the table part ("head", "body" or "foot")
   *
   * @return the width of a column in twips, -1 if no valid absolute width could be found
   *
   */
  public int getColumnWidth(int index, String part) throws UpcastException
  {
    // build columns
    buildColumns((ArrayList)null, part);

    try
    {
      double v = 0;
      String s;

      if ( (s = ( (TableCell2)columns.get(index)).getWidth()) == null)
      {
        return -1;
      }

      // plain numbers: unit depends on the frame override flag
      try
      {
        // Plain numbers have no unit, so the unit assumed for conversion depends on the frame
        // override flag.
        v = Double.parseDouble(s);

        if (isFrameOverride())
        {
          return (int)Math.round(getUnitConverter().convert(v,
            6,
            5));
        }
        else
        {
          return (int)Math.round(getUnitConverter().convert(v,
            8,
            5));
        }
      }
      catch (Exception e)
      {
      }

      // check length or percentage unit
      switch (getUnitConverter().getUnit(s))
      {
        // no valid unit: invalid format
        case 255:
          return -1;

          // absolute unit: convert, relative unit: invalid
        default:
          if (getUnitConverter().isRelativeUnit(getUnitConverter().getUnit(s)))
          {
            return -1;
          }
          else
          {
            try
            {
              v = Math.round(getUnitConverter().convert(s, 5));
              return (int)v;
            }
            catch (Exception e)
            {
              return -1;
            }
          }
      }
    }
    catch (Exception e)
    {
      // Any other failure, including an index outside the columns, gives -1.
      return -1;
    }
  }

  /**
   * determines the width of a column (symbolic) by its 0 based index
   *
   * @param index the x cell of the grid to find a width designator for
   *
   * @return the width of a column in its original CSS designator, see getColumnWidth(int
   * index, String part)
   */
  public String getColumnWidthText(int index, String part) throws UpcastException
  {
    buildColumns((ArrayList)null, part);

    try
    {
      return ( (TableCell2)columns.get(index)).getWidth();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public TableCell2 getColumn(int index, String part) throws UpcastException
  {
    buildColumns((ArrayList)null, part);

    try
    {
      return (TableCell2)columns.get(index);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public TableCell2 findColumnForCell(TableCell cell) throws UpcastException
  {
    for (int x = 0; x < tableLayout.getDimensionX(); x++)
    {
      for (int y = 0; y < tableLayout.getDimensionY(); y++)
      {
        RtfTableCell rtfCell = (RtfTableCell)tableLayout.get(x, y);

        // matches, but a cell might belong to more than one column: dont take spanned cells
        if ( (rtfCell.getCell() == cell) && (rtfCell.spanH != 2) &&
            (rtfCell.spanV != 2))
        {
          // then build column collection
          buildColumns( (ArrayList)null, ( (RtfTableCell)tableLayout.get(x, 0)).getRow().getPart());

          try
          {
            return (TableCell2)columns.get(y);
          }
          catch (Exception e)
          {
            return null;
          }
        }
      }
    }

    return null;
  }

  public NamedEntry getNamedEntry(String ref)
  {
    return (NamedEntry)namedEntries.get(ref);
  }

  /**
   * returns the parent table.
   *
   * @return the parent RtfTable
   */
  public RtfTable getParentTable()
  {
    return (RtfTable)getParent();
  }

  @Override
  protected boolean isInline()
  {
    return false;
  }

  @Override
  protected boolean isBlockLevel()
  {
    return false;
  }

  /**
   * suppresses border properties after hidden inside borders and writes the row's left
   * indent.
   *
   * @return true if the property has been handled
   */
  @Override
  public boolean writeProperty(Writer wr, int phase, RtfProperty prop)
    throws UpcastException
  {
    switch (prop.getProperty())
    {
      case 8:
      case 12:
      case 42:
        // These are suppressed only right after writeProperty has seen property 16 with a hidden
        // or none value.
        if ( (lastBorderProp == 16) && (borderHidden == true))
        {
          return true;
        }
        break;

      case 9:
      case 13:
      case 41:
        if ( (lastBorderProp == 17) && (borderHidden == true))
        {
          return true;
        }
        break;

      case 10:
      case 14:
      case 43:
        if ( (lastBorderProp == 18) && (borderHidden == true))
        {
          return true;
        }
        break;

      case 11:
      case 15:
      case 40:
        if ( (lastBorderProp == 19) && (borderHidden == true))
        {
          return true;
        }
        break;

      // remember whether this border is hidden and suppress it if so
      case 16:
      case 17:
      case 18:
      case 19:
        // For 16 to 19, a hidden or none value also suppresses the property itself.
        lastBorderProp = prop.getProperty();
        if (
            prop.getValueString().equals("hidden") ||
            prop.getValueString().equals("none"))
        {
          borderHidden = true;
          return true;
        }
        borderHidden = false;
        break;

      // remember whether this border is hidden
      case 20:
      case 21:
        lastBorderProp = prop.getProperty();
        if (
            prop.getValueString().equals("hidden") ||
            prop.getValueString().equals("none"))
        {
          borderHidden = true;
          // Unlike 16 to 19, a hidden 20 or 21 is still written; only the dependent properties
          // after it are suppressed.
          break;
        }
        borderHidden = false;
        break;

      case 22:
      case 24:
        if ( (lastBorderProp == 20) && (borderHidden == true))
        {
          return true;
        }
        break;

      case 23:
      case 25:
        if ( (lastBorderProp == 21) && (borderHidden == true))
        {
          return true;
        }
        break;

      case 36:
        try
        {
          // trleft is the sum of the writer's indent 0, this property in twips and the parent
          // table's 36 (0 if absent). Example: 100+200+300 gives trleft600.
          writeControlValue(wr, "trleft",
                                     (long)(getDocument().getWriterState().getIndent(0) +
                                     prop.getTwipsValue() +
                                     ( (RtfTable)getParent()).currentGroupState().getLengthOr(
                                       36, 0))
                                     );
          return true;
        }
        catch (IOException e)
        {
          throw new UpcastException(e);
        }

      default:
        return false;
    }

    return false;
  }

  @Override
  public void write(Writer wr, int phase) throws UpcastException
  {
    beginRendering();

    // Only phase 0 writes, and it needs the layout built by renderChildren; column widths are
    // computed right before the layout is written.
    if (phase == 0)
    {
      writeBoundary(wr, phase, true);

      tableLayout.calculateColumnWidths2();
      tableLayout.writeRtf(wr, phase);

      writeBoundary(wr, phase, false);
    }

    endRendering();
  }

  public void putNamedEntry(String ref, NamedEntry entry)
  {
    namedEntries.put(ref, entry);
  }

  @Override
  public TableRow createBlock() throws UpcastException
  {
    return (TableRow)addChild(new TableRow(getDocument()));
  }

  @Override
  public RowElement createRow() throws UpcastException
  {
    RowElement row = new RowElement(getDocument());

    ArrayList rows = null;

    // The part comes from property 239 and defaults to "body".
    if (currentGroupState().getStringOr(239,
                                        "body").equals("head"))
    {
      rows = headRows;
    }
    else if (currentGroupState().getStringOr(239,
                                             "body").equals("body"))
    {
      rows = bodyRows;
    }
    else if (currentGroupState().getStringOr(239,
                                             "body").equals("foot"))
    {
      rows = footRows;
    }

    rows.add(row);

    // columns have to be rebuilt
    lastPart = "";

    return row;
  }

  @Override
  public TableCell2 createColumn() throws UpcastException
  {
    TableCell2 col = new TableCell2(getDocument());

    ArrayList rows = null;

    if (currentGroupState().getStringOr(239,
                                        "body").equals("head"))
    {
      rows = headRows;
    }
    else if (currentGroupState().getStringOr(239,
                                             "body").equals("body"))
    {
      rows = bodyRows;
    }
    else if (currentGroupState().getStringOr(239,
                                             "body").equals("foot"))
    {
      rows = footRows;
    }

    rows.add(col);

    // columns have to be rebuilt
    lastPart = "";

    return col;
  }

  @Override
  public NamedEntry createEntry() throws UpcastException
  {
    NamedEntry entry = new NamedEntry(getDocument());
    // The entry gets its parent but is not registered; putNamedEntry stores it under a reference.
    entry.setParent(this);
    return entry;
  }
}
