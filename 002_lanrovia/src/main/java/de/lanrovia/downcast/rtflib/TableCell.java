/*
 * Models one table cell that resolves its own borders and spans and writes itself as an RTF cell.
 * After linkParents finds the enclosing row and table group, resolveSeparators settles rowsep and
 * colsep through a chain of fallbacks, and computeSpan derives the column range and row span. When
 * the revision scope is entered, frame position, separators, alignment and rotation become a
 * CellProperties set merged over the current group. While that set renders, filterProperty drops
 * edge entries that follow a hidden style, and writeCell wraps the output in the cell control
 * words for the nesting level.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

public class TableCell extends RtfElement implements Cloneable
  {
  /**
   * lastBorder and borderHidden carry state from one filterProperty call to the next, so the
   * result depends on the order in which properties are rendered.
   */
  private int lastBorder = -1;
  private boolean borderHidden = false;
  private int colSpan = 1;
  private int rowSpan = 1;
  
  /**
   * Column bounds set by computeSpan; -1 means not yet known.
   */
  int startCol=-1;
  int endCol=-1;
  
  /**
   * Set by setFrameEdges and read when the revision scope is entered.
   */
  private boolean frameTop=false;
  private boolean frameLeft=false;
  
  TableGroup table=null;

  TableRow row=null;
  
  private String colWidth="1*";

  /**
   * Spans below 1 are raised to 1, so a colSpan of 0 gives 1.
   */
  public TableCell (RtfDocument doc, int colSpan, int rowSpan) throws UpcastException
    {
    super (doc);
    this.colSpan=Math.max (this.colSpan, colSpan);
    this.rowSpan=Math.max (this.rowSpan, rowSpan);
    }

  /**
   * The row also becomes the parent, so linkParents finds it as the first candidate.
   */
  public TableCell (RtfDocument doc, int colSpan, int rowSpan, TableRow row) throws UpcastException
    {
    super (doc);
    this.row=row;
    setParent (row);
    this.colSpan=Math.max (this.colSpan, colSpan);
    this.rowSpan=Math.max (this.rowSpan, rowSpan);
    }
  
  /**
   * Links this cell to its surrounding table group and row.
     */
  @Override
  protected void resolveParents() throws UpcastException
    {
    linkParents();
    }
  
  /**
   * Both searches walk up from the direct parent. table stays null when no TableGroup encloses the
   * cell, and a missing row is reported as error -167 and leaves row null.
   */
  public void linkParents ()
    {
    //the nearest enclosing table group
    RtfElement e=getParent();
    while (e!=null && !(e instanceof TableGroup)) e=e.getParent();
    table=(TableGroup)e;
    
    //the nearest enclosing row
    e=getParent();
    while (e!=null && !(e instanceof TableRow)) e=e.getParent();
    if (e==null) reportError (-167, new Object[]{"cell has no parent row at "+getSourceLocation()});
    row=(TableRow)e;
    }
  
  /**
   * rowsep comes from the first source that has it: the cell, the row, the spanspec named by
   * spanname, the column at namest, the table group, and finally the enclosing RtfTable with
   * default "1". Without a matching spanspec, the column comes from findColumnForCell. colsep
   * follows the same chain but skips the row. Both results are stored back on the cell.
   */
  public void resolveSeparators ()
    {
    String rowSep=null;
    String colSep=null;
    rowSep=getAttribute ("rowsep");
    colSep=getAttribute ("colsep");
   
    if (rowSep==null)
      {
      TableRow row=getRow();
      //Rule 1 (attribute by the row attr)
      rowSep=row.getAttribute ("rowsep");
      if (rowSep==null)
        {
        //Rule 2 (attribute by the column attr)
        TableGroup table=getTable();
        NamedEntry e=table.getNamedEntry (getAttribute ("spanname"));
        if (e!=null)
          {
            rowSep=e.getAttribute ("rowsep");
          if (rowSep==null)
            {
            //Rule 2b
            TableCell2 col=table.getColumn (table.findColumnIndex (e.getAttribute ("namest")), row.getRowPosition()); 
            if (col!=null)
              {
              rowSep=col.getAttribute ("rowsep");
              if (rowSep==null)
                {
                //Rule 3 (attribute by the table attr)
                rowSep=table.getAttribute ("rowsep");
                if (rowSep==null)
                  {
                  //Rule 4 (predefined)
                  RtfTable t=(RtfTable)table.getParent();
                  // Only on this path is the default also written onto the RtfTable.
                  rowSep=t.getAttributeOrDefault ("rowsep", "1");
                  t.putAttribute ("rowsep", rowSep);
                  }
                }
              } 
            else
              {
              rowSep=table.getAttribute ("rowsep");
              if (rowSep==null)
                {
                //Rule 4 (predefined)
                rowSep=((RtfTable)table.getParent()).getAttributeOrDefault ("rowsep", "1");
                }
              }
            }
          } 
        else
          {
          //our cell has no spanspec .. take the most obvious column entry from the table
          TableCell2 col=table.findColumnForCell (this);
          if (col!=null)
            {
            rowSep=col.getAttribute ("rowsep");
            if (rowSep==null)
              {
              //Rule 3 (attribute by the table attr)
              rowSep=table.getAttribute ("rowsep");
              if (rowSep==null)
                {
                rowSep=((RtfTable)table.getParent()).getAttributeOrDefault ("rowsep", "1");
                }
              }
            } 
          else
            {//nothing found .. take the most obvious table entry from the table
            rowSep=table.getAttribute ("rowsep");
            if (rowSep==null)
              {
              //Rule 4 (predefined)
              rowSep=((RtfTable)table.getParent()).getAttributeOrDefault ("rowsep", "1");
              }
            }
          }
        }
      }
    if (colSep==null)
      {
      //Rule 2 (attribute by the column attr)
      TableRow row=getRow();
      TableGroup table=getTable();
      NamedEntry e=table.getNamedEntry (getAttribute ("spanname"));
      if (e!=null)
        {
        colSep=e.getAttribute ("colsep");
        if (colSep==null)
          {
          //Rule 2b
          TableCell2 col=table.getColumn (table.findColumnIndex (e.getAttribute ("namest")), row.getRowPosition()); 
          if (col!=null)
            {
            colSep=col.getAttribute ("colsep");
            if (colSep==null)
              {
              //Rule 3 (attribute by the table attr)
              colSep=table.getAttribute ("colsep");
              if (colSep==null)
                {
                //Rule 4 (predefined)
                RtfTable t=(RtfTable)table.getParent();
                colSep=t.getAttributeOrDefault ("colsep", "1");
                t.putAttribute ("colsep", colSep);
                }
              }
            } 
          else
            {
            colSep=table.getAttribute ("colsep");
            if (colSep==null)
              {
              //Rule 4 (predefined)
              colSep=((RtfTable)table.getParent()).getAttributeOrDefault ("colsep", "1");
              }
            }
          }
        } 
      else
        {
        //our cell has no spanspec .. take the most obvious column entry from the table
        TableCell2 col=table.findColumnForCell (this);
        if (col!=null)
          {
          colSep=col.getAttribute ("colsep");
          if (colSep==null)
            {
            //Rule 3 (attribute by the table attr)
            colSep=table.getAttribute ("colsep");
            if (colSep==null)
              {
              colSep=((RtfTable)table.getParent()).getAttributeOrDefault ("colsep", "1");
              }
            }
          } 
        else
          {//nothing found .. take the most obvious table entry from the table
          colSep=table.getAttribute ("colsep");
          if (colSep==null)
            {
            //Rule 4 (predefined)
            colSep=((RtfTable)table.getParent()).getAttributeOrDefault ("colsep", "1");
            }
          }
        }
      }
    // Both attributes are written even when the cell already had them, so enterOrExitRevisionScope
    // can read them from the cell alone.
    putAttribute ("rowsep", rowSep);
    putAttribute ("colsep", colSep);
    }
  
  /**
   * The flags must be set before the revision scope is entered, since Steps 1 and 3 there read
   * them.
   */
  public void setFrameEdges (boolean top, boolean left) throws UpcastException
    {
    frameTop=top;
    frameLeft=left;
    super.renderChildren ();
    }

  
  @Override
  public void enterOrExitRevisionScope(boolean enter) throws UpcastException
    {
    // g starts from the defaults and is merged over the current group at the end, so the cell's
    // settings sit on top of the values already in force.
    if (enter)
      {//finalize additions to our property group
      CellProperties g=new CellProperties(getDocument(),this,true);
      boolean isFrameOverride=getPipelineContext().getParameterBoolean ("FrameOverridesCells", false) || getTable().isFrameOverride();
      
      String valign=null, align=null, rowsep=null, colsep=null, rotate=null;
      // A missing attribute makes trim throw, and the catch leaves the variable null, meaning not
      // set.
      try {valign=getAttribute ("valign").trim();} catch (Exception e){}
      try {align=getAttribute ("align").trim();} catch (Exception e){}
      try {rowsep=getAttribute ("rowsep").trim();} catch (Exception e){}
      try {colsep=getAttribute ("colsep").trim();} catch (Exception e){}
      try {rotate=getAttribute ("rotate").trim();} catch (Exception e){}
      
      //Step 1: edges lying on the frame are inherited
      if (frameTop)
      {
      g.setInitial (15, CSSValue.createInherit());
      g.setInitial (19, CSSValue.createInherit());
      g.setInitial (11, CSSValue.createInherit());
      }
      if (frameLeft)
      {
      g.setInitial (13, CSSValue.createInherit());
      g.setInitial (17, CSSValue.createInherit());
      g.setInitial (9, CSSValue.createInherit());
      }
      // The first and last rows mark their outer edge ids as inherit in the same way as the frame
      // edges.
      if (getRow().isFirstChild())
      {
      g.setInitial (12, CSSValue.createInherit());
      g.setInitial (16, CSSValue.createInherit());
      g.setInitial (8, CSSValue.createInherit());      
      }
      if (getRow().isLastChild())
      {
      g.setInitial (14, CSSValue.createInherit());
      g.setInitial (18, CSSValue.createInherit());
      g.setInitial (10, CSSValue.createInherit());
      }
      
      //Step 2: cell based assignment
      if (valign!=null) g.setInitial (48, CSSValue.createIdent (valign));
      if (align!=null) g.setInitial (26, CSSValue.createIdent (align));
      // Any rotate value other than "0" gives a 90 degree angle in unit 15; no other angle is
      // produced.
      if (rotate!=null && !rotate.equals ("0")) g.setInitial (299, CSSValue.createAngle (90.0, 15));
      

      //rowsep and colsep: "0" hides the border, any other value draws a solid one,
      //a missing attribute inherits it
			if (rowsep!=null)
        {
        // "0" stores 18 with setCss as a non inherited entry, so in merge it replaces whatever the
        // current group holds. "solid" goes in through setInitial and is inherited, so a non
        // inherited entry already in the group wins over it.
        if (rowsep.equals ("0"))
          {
          g.setCss (18, CSSValue.createIdent("hidden"));
          g.setInitial (10, CSSValue.createLength (20.0, 5));
          g.setInitial (14, CSSValue.createAlias (3));
          }
        else 
          {
            g.setInitial (18, CSSValue.createIdent("solid"));
            g.setInitial (10, CSSValue.createLength (20.0, 5));
            g.setInitial (14, CSSValue.createAlias (3));
          }
        }
      else 
        {
        // Each branch of this step sets ids 18, 10 and 14, and the next one sets 17, 9 and 13, so
        // for those ids the inherit markers from Step 1 are replaced.
        g.setInitial (18, CSSValue.createInherit());
        g.setInitial (10, CSSValue.createInherit());
        g.setInitial (14, CSSValue.createInherit());
        }
      
			if (colsep!=null)
        {
        if (colsep.equals ("0"))
        {
          g.setCss (17, CSSValue.createIdent ("hidden"));
          g.setInitial (9, CSSValue.createLength (20.0, 5));
          g.setInitial (13, CSSValue.createAlias (3));
        }
        else 
          {
            g.setInitial (17, CSSValue.createIdent ("solid"));
            g.setInitial (9, CSSValue.createLength (20.0, 5));
            g.setInitial (13, CSSValue.createAlias (3));
          }
        }
      else 
        {
        g.setInitial (17, CSSValue.createInherit());
        g.setInitial (9, CSSValue.createInherit());
        g.setInitial (13, CSSValue.createInherit());
        }

      //Step 3: frame edges take the borders currently set on the parent table
      if (isFrameOverride)
        {
	      // Each value is copied from the parent table's current group state with setCss, so it is
	      // non inherited and overrides the group in merge; an id unset there throws
	      // NullPointerException out of this method.
	      if (frameTop)
		      {
		      g.setCss (15, getTable().getParentTable().currentGroupState().get (15).getComputedValue());
		      g.setCss (19, getTable().getParentTable().currentGroupState().get (19).getComputedValue());
		      g.setCss (11, getTable().getParentTable().currentGroupState().get (11).getComputedValue());
		      }
	      if (frameLeft)
		      {
		      g.setCss (13, getTable().getParentTable().currentGroupState().get (13).getComputedValue());
		      g.setCss (17, getTable().getParentTable().currentGroupState().get (17).getComputedValue());
		      g.setCss (9, getTable().getParentTable().currentGroupState().get (9).getComputedValue());
		      }
	      if (getRow().isFirstChild())
		      {
		      g.setCss (12, getTable().getParentTable().currentGroupState().get (12).getComputedValue());
		      g.setCss (16, getTable().getParentTable().currentGroupState().get (16).getComputedValue());
		      g.setCss (8, getTable().getParentTable().currentGroupState().get (8).getComputedValue());      
		      }
	      if (getRow().isLastChild())
		      {
		      g.setCss (14, getTable().getParentTable().currentGroupState().get (14).getComputedValue());
		      g.setCss (18, getTable().getParentTable().currentGroupState().get (18).getComputedValue());
		      g.setCss (10, getTable().getParentTable().currentGroupState().get (10).getComputedValue());
		      }
	      }

      // The current group is the base and g's entries override it as far as merge allows; the
      // result replaces the group before the superclass handles the scope.
      replaceCurrentGroup (CellProperties.merge (currentGroupState(), g));
      }
    super.enterOrExitRevisionScope (enter);
    }

  protected TableRow getRow()
    {
    return this.row;
    }
  
  /**
   * Resolves the parents on first use; failures are swallowed, so the result may be null.
   */
  protected TableGroup getTable()
    {
    if (this.table==null)
      {
      try
        {
        resolveParents();
        }
      catch (Exception e)
        {
        }
      }
    return this.table;
    }
  
  public int getColSpan()
    {
    return colSpan;
    }

  public int getRowSpan()
    {
    return rowSpan;
    }
  
  public void setTableFlag (boolean yes)
    {
    
    // The table group's flag is what isFrameOverride reads in enterOrExitRevisionScope, for this
    // and every other cell of that group.
    getTable().setFrameOverride (yes);
    }

  @Override
  protected void initDefaultProps() throws UpcastException
    {
    // The cell's group starts with the default entries only.
    CellProperties m=new CellProperties (getDocument(),this,true);
    replaceCurrentGroup (m);
    }

  
  @Override
  public Paragraph findLastTextBlock2()
    {
      // Always returns null; writeCell uses findLastTextBlock instead.
      return null;
    }

  
  public TableCell copy()
    {
    try
      {
      // clone copies field references, so the copy is given its own property set bound to itself.
      // If cloning fails, error -100 is reported and this cell itself is returned.
      TableCell h=(TableCell)clone();
      //the copy gets its own property set
      h.replaceCurrentGroup (currentGroupState().copyWithOwner (h));
      return h;
      }
    catch (CloneNotSupportedException e)
      {
      reportError (-100, (Object[])null);
      return this;
      }
    }

  /**
   * Computes the first and last column and the row span of this cell
   * from its namest, nameend, colname, spanname and morerows attributes.
     */
  public void computeSpan (int colIndex)
    {
    String start=getAttribute ("namest");
    String end=getAttribute ("nameend");
    String morerows=getAttribute ("morerows");
    String colname=getAttribute ("colname");
    
    String spanname=getAttribute ("spanname");
    // A spanspec's names override namest and nameend; an unknown spanname is reported as error
    // -143 and the cell's own attributes stay in use.
    if (spanname!=null)
      {
      NamedEntry e=null;
      if ((e=getTable().getNamedEntry (spanname))==null)
        reportError (-143, new Object[]{"no matching <spanspec/> definition referenced by "
                +"the name '"+spanname+"' could be found at "+getSourceLocation()});
      if (e!=null)
        {
        start=e.startName;
        end=e.endName;
        }
      }
    // A start and end naming the same column do not count as a span, so the cell falls through to
    // colname or colIndex.
    if (start!=null && end!=null && !start.equals (end))
      {
     //span through a column attribute set
     startCol=getTable().findColumnIndex (start);
     endCol=getTable().findColumnIndex (end);
      }
    
    // Example: namest at index 1 and nameend at index 3 give colSpan 3-1+1=3; if end lies before
    // start, the span is ignored.
    if (endCol>=0 && startCol>=0 && endCol>=startCol)
      {
      //multiple columns req
      colSpan=endCol-startCol+1;
      }
    else
      {
      if (colname!=null)
        {
        //single column spanning
        startCol=getTable().findColumnIndex (colname);//we have a colname
        endCol=startCol;
        colSpan=1;
        }
      else if (startCol==-1 && endCol==-1)
        {
        //set this column as single column spanning cell
        startCol=colIndex;
        // Runs only while both bounds are still -1. Example: colIndex 2 with a constructor colSpan
        // of 2 gives columns 2 to 3.
        endCol=startCol+colSpan-1;
        }
      }
    if (morerows!=null)
      {
      try
        {
        // morerows counts extra rows, so "2" gives rowSpan 3; a value that does not parse leaves
        // rowSpan as it was.
        rowSpan=Integer.parseInt (morerows)+1;
        }
      catch (Exception e)
        {
        //ignored
        }
      }
    }
  
  /**
   * Returns true to suppress a property. Ids 16 to 19 record themselves as the last style id and
   * whether their value is hidden or none. Ids 8 and 12 depend on 16, 9 and 13 on 17, 10 and 14 on
   * 18, and 11 and 15 on 19, and are dropped when their id was the last recorded and hidden.
   * Example: 17 with "none" is written itself, then a later 9 or 13 is dropped.
   */
  @Override
  public boolean filterProperty (Writer w, int mode, RtfProperty prop) throws UpcastException 
    {
    //entries of an edge whose last written style was hidden or none are suppressed
    switch (prop.getProperty()) {
    case 8:
    case 12:
      if (this.lastBorder==16 && borderHidden) return true;
      break;
    case 9:
    case 13:
      if (this.lastBorder==17 && borderHidden) return true;
      break;
    case 10:
    case 14:
      if (this.lastBorder==18 && borderHidden) return true;
      break;
    case 11:
    case 15:
      if (this.lastBorder==19 && borderHidden) return true;
      break;
    case 16:
    case 17:
    case 18:
    case 19:
      this.lastBorder=prop.getProperty();
      if (prop.getValueString ().equals ("hidden") || prop.getValueString ().equals ("none")) 
        {
        borderHidden=true;
        return false;
        }
      borderHidden=false;
      break;
    case 20:
    case 21:
      // Ids 20 and 21 record themselves and fall through, so like 22 to 25 they set borderHidden
      // and are always suppressed.
      this.lastBorder=prop.getProperty();
    case 22:
    case 23:
    case 24:
    case 25:
        borderHidden=true;
      return true;
    }
    return false;
  }

  @Override
  public void writeCell(Writer w, int writeMode) throws UpcastException
    {
    beginRendering();
    try
      {
      switch (writeMode)
        {
        // Mode 0 first suppresses the last paragraph's mark, then writes a group holding pard,
        // intbl only when nested deeper than 0, itap with the level, and the properties. It ends
        // with cell at level 1 and nestcell at any other level.
        case 0:
          {
          Paragraph p=findLastTextBlock();
          if (p!=null)
            {
            p.suppressMark();
            }
          writeGroup (w, writeMode, true);
          
          writeControlWord (w, "pard");
        
          int level=getWriterState().getNestingLevel();
          if (level>0)
            {
            writeControlWord (w, "intbl");
            
            //every written cell gets "itap" terms to denote the nesting level
            writeControlWord (w, "itap", level);
            }
          else
            writeControlWord (w, "itap", level);
          
          writeProperties (w, writeMode);
          
          writeGroup (w, writeMode, false);

          //write cell control term (,nestcell) depending on the current level
          if (getWriterState().getNestingLevel()==1)
            {
            writeControlWord (w, "cell");
            }
          else
            {
            writeControlWord (w, "nestcell");
            }
          break;
          }
        case 256:
          {
          // Mode 256 writes only the property group, rendered in mode 0; any other mode writes
          // nothing between beginRendering and endRendering.
          currentGroupState().render (w,0);
          }          
        }
      }
    catch (IOException e)
      {
      // IO failures reach the caller wrapped in UpcastException.
      throw new UpcastException (e);
      }
    endRendering();
    }

  @Override
  protected String getDisplayName()
    {
    return "Cell";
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

  @Override
  public Fields addText(Vector buffer, String text) throws UpcastException
    {
    // Appends a new Fields item built from the buffer and text and returns it.
    return (Fields)addItem (new Fields (getDocument(),buffer,text));
    }
  
  /**
   * Appends a paragraph.
   * @return Paragraph
   * @throws UpcastException
   */
  @Override
  public Paragraph addGroup() throws UpcastException
    {
    return (Paragraph)addItem (new Paragraph (getDocument()));
    }
  
  /**
   * Appends a list.
   * @return RtfList
   * @throws UpcastException 
   */
  @Override
  public RtfList addBlock() throws UpcastException
    {
    return (RtfList)addItem (new RtfList (getDocument()));
    }
  
  /**
   * Appends a table.
   * @return RtfTable
   * @throws UpcastException
   */
  @Override
  public RtfTable addAttributes() throws UpcastException
    {
    return (RtfTable)addItem (new RtfTable (getDocument()));
    }
  
  }
