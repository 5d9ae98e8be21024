package de.lanrovia.downcast.rtflib;

import de.lanrovia.downcast.rtflib.util.ListCollectorItem;
import de.lanrovia.downcast.rtflib.util.ListObject;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;

/** All parts of the document consist of RTFOPart.<br /> 
* There should always be at least one part in the document.<br /> 
* Each part is headed by a "sectd" control word.
* <br /><br />
* <pre>
* Part ::= ( props; inlineObject )
* </pre>
**/
public class RTFOPart extends RTFOBase 
                      implements ListObject
{
    //
    // Part ::= ( props; inlineObject )
    //

   private ListCollectorItem listInfoRef = null;
   private int  sectionChildCounter = 0;
/**
 * Create a part object in the RTF document.
 * <br/>
 * Grammar(s) implemented by this constructor:
 * <pre/>
 * Part ::= ( props; inlineObject )
 * </pre>
 * Class derivation:
 * <pre/>
 * RTFOBase
 *     |
 *     +-- RTFOPart
 * </pre>
 * @param ownerDoc Reference to a buffered overlay of the
 * RTF output document (implementation specific functionality).
 * @exception UpcastException Thrown if something fails unexpectedly.
 */
public RTFOPart(RTFODocument ownerDoc) throws UpcastException
   {
   super(ownerDoc);
   }

protected void initialize()
   {
   setProperties(new RTFOPropertyList(getOwnerDocument(),this,true));
   }

public final ListCollectorItem getListInfoRef()
   {
	return listInfoRef;
   }

public final void setListInfoRef(ListCollectorItem d)
	{
	listInfoRef = d;
	}

public RTFOPropertyList getListProperties()
   {
   // Returns a new list on every call rather than the list held by this part.
   return new RTFOPropertyList(getOwnerDocument(),this,true);
   }

public boolean isListStyleReference()
   {
	// True only when the list-style-class property is present, whatever its value.
	return getProperties().exists(PropertyConstants.kCSS_ListStyleClass);
   }
	
public int getListLevelInTree()
	{
	// A part is always treated as level 0 in a list tree.
	return 0;
	}
	
public RTFOParagraph findLastParagraph()  {
	return null;
   }
   
   protected String getUserClassName() { return "Part"; } 
	
   protected boolean isInlineElement() { return false; }
	
   protected boolean isSubdocElement() { return false; }
	
    public void calcAbsolutePropertyValues(boolean phaseStart)  throws UpcastException {
      if (phaseStart)    {
         
         // Every start-phase push must be matched by the end-phase pop below, or the document
         // state stack is left unbalanced for later siblings.
         getOwnerDocument().getStateStack().pushStack();
         // When no page property is set, an empty page name is passed to the page calculation.
         String sPageName = getProperties().getPropertyAsString(PropertyConstants.kCSS_Page, "");
         RTFOPropertyList propPage = getOwnerDocument().getStylesheet().calculatePageProperties(this,sPageName);
         RTFOPropertyList propMerged = RTFOPropertyList.mergePropertyLists(propPage,getProperties());
         // The merged and absolutized list replaces this part's properties, so later lookups see
         // page values too.
         setProperties( propMerged.absolutizeProperties(true) );
         }
      else {
         getOwnerDocument().getStateStack().popStack();
         }
     }
    public boolean renderProperty(Writer file, int indent, RTFOProperty prop) throws UpcastException    {
      switch (prop.getKind()) {
         //*********************************************************
         case PropertyConstants.kCSS_ColumnCount: // column count
            //*********************************************************
            int nCols = prop.getPropertyAsInt();
            // -1 is the "not set" marker for both the width and the spacing.
            int widthOfColumn = getProperties().getPropertyAsTwips(PropertyConstants.kCSS_ColumnWidth,-1);
            // A separator line is drawn only when property 94 is set and its value does not
            // contain "none". When it is absent, the default "none" means no separator.
            boolean bSep = getProperties().getPropertyAsString(PropertyConstants.kCSS_ColumnRule,"none").indexOf("none")==-1;
            int columnSpace = getProperties().getPropertyAsTwips(PropertyConstants.kCSS_ColumnGap,-1);

               try {
                  
                  // The column count is always written first, before any per-column controls.
                  writeRTFControl(file,"cols", nCols);
                  if (bSep) writeRTFControl(file,"linebetcol");
                  if (columnSpace > -1) writeRTFControl(file,"colsx", columnSpace);
                  // Per-column controls are written only for a fixed width. Example: 3 columns,
                  // width 2000 and spacing 300 give colno 1, colw 2000, colsr 300, then colno 2
                  // with the same values, then colno 3, colw 2000 and no colsr. A count of 0 or
                  // less writes no column entries.
                  if (widthOfColumn > -1)   {
                     // since the columns are of a fixed width, we must dump out our colws and colnos
                     for (int i=0;i<nCols;++i)  {
                        writeRTFControl(file,"colno", (i+1));
                        writeRTFControl(file,"colw",  widthOfColumn);
                        if ((i<nCols-1) && (columnSpace > -1)) writeRTFControl(file,"colsr",    columnSpace);// don't dump for last col
                        }
                     }
                  
                  return true;
                  }
               catch (Exception ex)
                  {
                  // Any exception, not only IOException, is wrapped as UpcastException.
                  throw new UpcastException(ex);
                  }
                  
         //*********************************************************
         // The next three props are written together with the column count above
         case PropertyConstants.kCSS_ColumnWidth :
         // If kind 91 is absent, these values are still consumed here and produce no output at
         // all.
         case PropertyConstants.kCSS_ColumnGap :
         case PropertyConstants.kCSS_ColumnRule :
            //*********************************************************
            return true;

         //*********************************************************
         default: break;
            //*********************************************************
         }
      // Every kind not handled above reports false.
      return false;
      }
		
public void render(Writer file, int theIndent) throws UpcastException
   {
	logRenderEnter();
   // The footnote and endnote adjustments below change only this copy.
   RTFOPropertyList prop = getProperties().copy(this);
   // This is the number the next footnote would get if numbering continued. Example: 4 footnotes
   // so far gives 5.
   int myFootCtr = 1+getOwnerDocument().getFootnoteCount();

   // get the initial footnote number for this section, using the running footnote count as the default
   int nFtnNo = prop.getPropertyAsString(PropertyConstants.kCSS_FootnoteNumberingPolicy,"continuous").equals("restartsection") ? 1 : prop.getPropertyAsInt(PropertyConstants.kCSS_FootnoteNumberingStart,myFootCtr);

   // With 4 prior footnotes: a start of 5 becomes "continuous", a start of 1 becomes
   // "restartsection", and a start of 8 stores 284 as 8 - 4 = 4. With no prior footnotes, a
   // restart also equals the running value 1, so it is recorded as "continuous".
   if (nFtnNo == myFootCtr)   {// the section continues the document's footnote numbering

      prop.removeProperty(PropertyConstants.kCSS_FootnoteNumberingStart);
      
      prop.setProperty(PropertyConstants.kCSS_FootnoteNumberingPolicy, CSSValue.createString("continuous"));
      }
   else if (nFtnNo == 1) {
      // footnote numbering restarts in this section
      prop.removeProperty(PropertyConstants.kCSS_FootnoteNumberingStart);
      
      prop.setProperty(PropertyConstants.kCSS_FootnoteNumberingPolicy, CSSValue.createString("restartsection"));
      }
   else { // otherwise, start at an offset from the running count

      // clear the how-restarted prop 
      prop.removeProperty(PropertyConstants.kCSS_FootnoteNumberingPolicy);
      
      // and set the start value as a delta
      prop.setProperty(PropertyConstants.kCSS_FootnoteNumberingStart, CSSValue.createInt(nFtnNo - getOwnerDocument().getFootnoteCount()));
      }

   // now we do it all again for end notes
   int myEndCtr = 1+getOwnerDocument().getEndnoteCount();

   // get the initial endnote number for this section, using the running endnote count as the default
   int nEndNo = prop.getPropertyAsString(PropertyConstants.kCSS_EndnoteNumberingPolicy,"continuous").equals("restartsection") ? 1 : prop.getPropertyAsInt(PropertyConstants.kCSS_EndnoteNumberingStart,myEndCtr);

   // Same three-way decision as for footnotes, using the running endnote count and properties 257
   // and 285.
   if (nEndNo == myEndCtr)   {// the section continues the document's endnote numbering

      prop.removeProperty(PropertyConstants.kCSS_EndnoteNumberingStart);
      prop.setProperty(PropertyConstants.kCSS_EndnoteNumberingPolicy, CSSValue.createString("continuous"));
      }
   else if (nEndNo == 1) {
      // endnote numbering restarts in this section
      prop.removeProperty(PropertyConstants.kCSS_EndnoteNumberingStart);
      
      prop.setProperty(PropertyConstants.kCSS_EndnoteNumberingPolicy, CSSValue.createString("restartsection"));
      }
   else { // otherwise, start at an offset from the running count

      // clear the how-restarted prop 
      prop.removeProperty(PropertyConstants.kCSS_EndnoteNumberingPolicy);
      
      // and set the start value as a delta
      prop.setProperty(PropertyConstants.kCSS_EndnoteNumberingStart, CSSValue.createInt(nEndNo - getOwnerDocument().getEndnoteCount()));
      }

   try {
      // \sectd comes before the properties so they apply on top of RTF's default section
      // formatting.
      writeRTFControl(file,"sectd");

      prop.render(file, theIndent);
		
		// an empty last part still gets a paragraph
		if ((this.getNextSibling()==null) && this.childrenCount()==0)
			{
			// Appended before renderChildren, so the new paragraph is rendered in this same pass.
			// Only a childless last part gets one.
			RTFOParagraph p = appendParagraph();
			p.setProperty(PropertyConstants.kCSS_ParagraphStyle, CSSValue.createString("Normal"));
			}
		
      renderId(file, theIndent, true);
      
      writeNewline(file);

      renderChildren(file, theIndent);
      
      renderId(file, theIndent, false);
      
      // The newline is always written. \sect is written only between parts, so the final part ends
      // without it.
      writeLiteral(file,newline());
      // write \sect to separate \sectd's if there are more sections coming along
      if (getNextSibling() != null)
        writeRTFControl(file,"sect");
	  }
   catch (IOException e) { throw new UpcastException(e); }
	
	// Not reached when a write fails.
	logRenderExit();
	
   }

/**
* Create a new Paragraph inside the contents of the
* object. The new object is added as the last child of this object.
* @return The created object, otherwise null.
* @exception UpcastException Thrown if something fails unexpectedly.
*/
public RTFOParagraph appendParagraph() throws UpcastException   {
   return (RTFOParagraph)appendChild( new RTFOParagraph(getOwnerDocument()) );
   }
/**
* Create a new List inside the contents of the
* object. The new object is added as the last child of this object.
* @return The created object, otherwise null.
* @exception UpcastException Thrown if something fails unexpectedly.
*/
public RTFOList appendList() throws UpcastException   {
   return (RTFOList)appendChild( new RTFOList(getOwnerDocument()) );
   }
/**
* Create a new Table inside the contents of the
* object. The new object is added as the last child of this object.
* @return The created object, otherwise null.
* @exception UpcastException Thrown if something fails unexpectedly.
*/
public RTFOTable appendTable() throws UpcastException   {
   return (RTFOTable)appendChild( new RTFOTable(getOwnerDocument()) );
   }
/**
* Create a new Section inside the contents of the
* object. The new object is added as the last child of this object.
* @return The created object, otherwise null.
* @exception UpcastException Thrown if something fails unexpectedly.
*/
public RTFOSection appendSection() throws UpcastException   {
    return (RTFOSection)appendChild( new RTFOSection(getOwnerDocument()) );
   }
/**
* Create a new Page Header inside the contents of a document.
* @exception UpcastException Thrown if something fails unexpectedly.
*/
public RTFOPageheader appendPageheader(String pageKind) throws UpcastException   {
   // A null pageKind yields a header for all pages.
   return (RTFOPageheader)appendChild( new RTFOPageheader(getOwnerDocument(), pageKind) );
   }
/**
* Create a new Page Footer inside the contents of a document.
* @exception UpcastException Thrown if something fails unexpectedly.
*/
public RTFOPagefooter appendPagefooter(String pageKind) throws UpcastException   {
   // A null pageKind yields a footer for all pages.
   return (RTFOPagefooter)appendChild( new RTFOPagefooter(getOwnerDocument(), pageKind) );
   }
/**
* Create a new Page Break inside the contents of a document.
* @exception UpcastException Thrown if something fails unexpectedly.
*/
public RTFOPagebreak appendPagebreak() throws UpcastException   {
   return (RTFOPagebreak)appendChild(new RTFOPagebreak(getOwnerDocument()) );
   }
/**
* Create a new Column Break inside the contents of a document.
* @exception UpcastException Thrown if something fails unexpectedly.
*/
public RTFOColumnbreak appendColumnbreak() throws UpcastException   {
   return (RTFOColumnbreak)appendChild(new RTFOColumnbreak(getOwnerDocument()) );
   }
/**
* Create a new Textbox inside the contents of the
* object. The new object is added as the last child of this object.
* @return The created object, otherwise null.
* @exception UpcastException Thrown if something fails unexpectedly.
*/
public RTFOTextbox appendTextbox() throws UpcastException   {
    return (RTFOTextbox)appendChild( new RTFOTextbox(getOwnerDocument()) );
   }
/**
* Create a new Generated Text Object inside the contents of the
* object. The new object is added as the last child of this object.
* @param type The type of text to be generated.
* @param text The content of the text to be set on the generated text.
* @return The created object, otherwise null.
* @exception UpcastException Thrown if something fails unexpectedly.
*/
public RTFOGentext appendGentext(String type,String text) throws UpcastException   {
   return (RTFOGentext)appendChild(
               new RTFOGentext(getOwnerDocument(),type, text));
   }
}
