package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;

public class RTFOPagefooter extends RTFOBase {

   /**
    * Defaults to every page; only a non-null constructor argument replaces it.
    */
   String kind = "all";
//
// rtfoPagefooter ::= ( props; inlineObject )
//
/**
* Create a footer object in the RTF document.
* <br/>
* Grammar(s) implemented by this constructor:
* <pre/>
* rtfoPagefooter ::= ( props; inlineObject )
* </pre>
* Class derivation:
* <pre/>
* RTFOBase
*     |
*     +-- RTFOPagefooter
* </pre>
* @param ownerDoc Reference to a buffered overlay of the
* RTF output document (implementation specific functionality).
* @param pageKind The kind of page this footer is for. Valid values are 'firstpage',
* 'evenpages', 'oddpages', and 'all'.
* @exception UpcastException Thrown if something fails unexpectedly.
*/
public RTFOPagefooter(RTFODocument ownerDoc, String pageKind) throws UpcastException    {
   super(ownerDoc);
   // A null pageKind keeps "all". Any other string is accepted as is and, unless it is one of the
   // three named kinds, renders as a plain footer.
   if (pageKind != null) kind = pageKind;
   }

protected void initialize()   {
   setProperties(new RTFOPropertyList(getOwnerDocument(),this,true));
   }
/**
* Get a reference onto the last unclosed paragraph inside of the contents
* of this object.
* @return Always null for footers.
*/
public RTFOParagraph findLastParagraph()   {
   return null;
   }
public void render(Writer file, int indent) throws UpcastException    {
	logRenderEnter();
   try {
      
      RTFOParagraph pLastPara = findLastParagraphStart();
      if (pLastPara != null)   {
         }
      // now we can open our group
      writeOpenGroup(file);

      // Matching is exact and case-sensitive. Even pages map to the left-hand footer and odd pages
      // to the right-hand one. Every other value, including misspelled kinds, falls through to
      // \footer for all pages.
      if (kind.equals("firstpage"))    writeRTFControl(file,"footerf");
      else if (kind.equals("evenpages"))  writeRTFControl(file,"footerl");
      else if (kind.equals("oddpages"))   writeRTFControl(file,"footerr");
      else // all
         writeRTFControl(file,"footer");

      // The start id follows the destination control word, so it lies inside the footer group. The
      // end id is written before the group closes.
      renderId(file, indent, true);

      renderChildren(file, indent);

      renderId(file, indent, false);

      // Closes the group opened before the control word. It must come after all children so their
      // content stays inside the footer destination.
      writeCloseGroup(file);
      }
   catch (IOException ex)
      {
      // Write failures surface as UpcastException. In that case logRenderExit below is never
      // reached.
      throw new UpcastException(ex);
      }
	
	logRenderExit();
   }
	
	protected String getUserClassName() { return "Pagefooter"; }
	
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
* Create a new Textbox inside the contents of the
* object. The new object is added as the last child of this object.
* @return The created object, otherwise null.
* @exception UpcastException Thrown if something fails unexpectedly.
*/
public RTFOTextbox appendTextbox() throws UpcastException   {
   return (RTFOTextbox)appendChild( new RTFOTextbox(getOwnerDocument()) );
   }

protected boolean isInlineElement()  { return true; }	

protected boolean isSubdocElement()  { return true; }	

}
