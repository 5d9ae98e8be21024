package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;

import java.io.IOException;
import java.io.Writer;

public class RTFOPartbreak extends RTFOBase {
/**
 * Create a section break object in the RTF document.
 * <br/>
 * Grammar(s) implemented by this constructor:
 * <pre/>
 * rtfoPartbreak ::= ( props; inlineObject )
 * </pre>
 * Class derivation:
 * <pre/>
 * RTFOBase
 *     |
 *     +-- RTFOPartbreak
 * </pre>
 * @param ownerDoc Reference to a buffered overlay of the
 * RTF output document (implementation specific functionality).
 * @exception UpcastException Thrown if something fails unexpectedly.
 */
public RTFOPartbreak(RTFODocument ownerDoc)
                     throws UpcastException
  {
  super(ownerDoc);
  }

protected void initialize() throws UpcastException
  {
  setProperties(new RTFOPropertyList(getOwnerDocument(),this,true));
  }
   
	protected String getUserClassName() { return "Partbreak"; }

    /**
     * Unlike a part, this does not push or pop the document state stack, so it has no end-phase
     * work.
     */
    public void calcAbsolutePropertyValues(boolean phaseStart)  throws UpcastException {
      if (phaseStart)    {
         // A missing property 62 means an empty page name is passed on.
         String sPageName = getProperties().getPropertyAsString(PropertyConstants.kCSS_Page, "");
         RTFOPropertyList propPage = getOwnerDocument().getStylesheet().calculatePageProperties(this,sPageName);
         RTFOPropertyList propMerged = RTFOPropertyList.mergePropertyLists(propPage,getProperties());
         setProperties( propMerged.absolutizeProperties(true) );
         }
     }

    /**
     * Column properties are written the same way as for a part: 91 writes the count together with
     * 92 to 94, and those three produce nothing on their own.
     */
    public boolean renderProperty(Writer file, int indent, RTFOProperty prop) throws UpcastException    {
      switch (prop.getKind()) {
         //*********************************************************
         case PropertyConstants.kCSS_ColumnCount: // column count
            //*********************************************************
            int nCols = prop.getPropertyAsInt();
            int widthOfColumn = getProperties().getPropertyAsTwips(PropertyConstants.kCSS_ColumnWidth,-1);
            boolean bSep = getProperties().getPropertyAsString(PropertyConstants.kCSS_ColumnRule,"none").indexOf("none")==-1;
            int columnSpace = getProperties().getPropertyAsTwips(PropertyConstants.kCSS_ColumnGap,-1);

               try {
                  
                  writeRTFControl(file,"cols", nCols);
                  if (bSep) writeRTFControl(file,"linebetcol");
                  if (columnSpace > -1) writeRTFControl(file,"colsx", columnSpace);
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
                  throw new UpcastException(ex);
                  }
                  
         //*********************************************************
         // The next three props are written together with the column count above
         case PropertyConstants.kCSS_ColumnWidth :
         case PropertyConstants.kCSS_ColumnGap :
         case PropertyConstants.kCSS_ColumnRule :
            //*********************************************************
            return true;

         //*********************************************************
         default: break;
            //*********************************************************
         }
      return false;
      }

public void render(Writer file, int indent) throws UpcastException
   {
	logRenderEnter();
   try
      {
      // Inside a paragraph or heading the section can be ended directly;
      // otherwise a minimal local paragraph is written to carry the \sect.
      
      if (findAncestorOfType(new Class[]{RTFOParagraph.class, RTFOHeading.class}) != null)
         {
         // A paragraph or heading ancestor already provides paragraph context, so the section can
         // end immediately.
         writeRTFControl(file,"sect");
         }
      else
         {
         // The group keeps the paragraph reset and spacing controls from leaking into the content
         // that follows.
         writeOpenGroup(file); // open the local group
            writeRTFControl(file,"pard");
            writeRTFControl(file,"plain");
            // In RTF a negative \sl with \slmult0 means exact line spacing, so -20 twips makes
            // this carrier paragraph exactly one point high.
            writeRTFControl(file,"sl", -20L);
            writeRTFControl(file,"slmult",0L);
            writeRTFControl(file,"sect");
         writeCloseGroup(file); // close the local group
         }
            
      // The new section's defaults and properties follow the \sect written above. Reversing them
      // would apply the properties to the section being closed.
      writeRTFControl(file,"sectd");
      getProperties().render(file, indent);
      renderId(file, indent, true);
      renderChildren(file, indent);
      renderId(file, indent, false);
      }
   catch (IOException e)
      {
      throw new UpcastException(e);
      }

	logRenderExit();
   }
/**
* Part breaks inside part breaks are not allowed.
* @exception UpcastException Always thrown.
*/
public RTFOPartbreak appendPartbreak() throws UpcastException   {
   // Always throws, so nesting a part break inside a part break is rejected at build time.
   throw new UpcastException(logMessage(-144,
      this.getClass().getName() + 
      " <-append- " + "RTFOPartbreak"));
	}

protected boolean isInlineElement() { return true; }
	
protected boolean isSubdocElement() { return false; }

}
