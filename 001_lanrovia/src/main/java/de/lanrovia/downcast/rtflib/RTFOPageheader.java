package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;

public class RTFOPageheader extends RTFOBase {

   /**
    * Defaults to every page; only a non-null constructor argument replaces it.
    */
   String kind = "all";
//
// rtfoPageheader ::= ( props; inlineObject )
//
/**
* Create a header object in the RTF document.
* <br/>
* Grammar(s) implemented by this constructor:
* <pre/>
* rtfoPageheader ::= ( props; inlineObject )
* </pre>
* Class derivation:
* <pre/>
* RTFOBase
*     |
*     +-- RTFOPageheader
* </pre>
* @param ownerDoc Reference to a buffered overlay of the
* RTF output document (implementation specific functionality).
* @param pageKind The kind of page this header is for. Valid values are 'firstpage',
* 'evenpages', 'oddpages', and 'all'.
* @exception UpcastException Thrown if something fails unexpectedly.
*/
public RTFOPageheader(RTFODocument ownerDoc, String pageKind) throws UpcastException   {
   super(ownerDoc);
   // A null pageKind keeps "all". Any other string is stored unchecked and, unless it is one of
   // the three named kinds, renders as a plain header.
   if (pageKind != null) kind = pageKind;
   }

protected void initialize()   {
   setProperties(new RTFOPropertyList(getOwnerDocument(),this,true));
   }
/**
* Get a reference onto the last unclosed paragraph inside of the contents
* of this object.
* @return Always null for headers.
*/
public RTFOParagraph findLastParagraph()  {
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

      // Comparison is exact and case-sensitive. "evenpages" selects the left-hand header and
      // "oddpages" the right-hand one. Anything unrecognised becomes \header, which applies to all
      // pages.
      if (kind.equals("firstpage")) writeRTFControl(file,"headerf");
      else if (kind.equals("evenpages"))  writeRTFControl(file,"headerl");
      else if (kind.equals("oddpages"))   writeRTFControl(file,"headerr");
      else // all pages
         writeRTFControl(file,"header");
      
		// The id markers sit inside the header group: the start id after the control word, the end
		// id before the group is closed.
		renderId(file, indent, true);
	
  		renderChildren(file, indent);

		renderId(file, indent, false);
		
      // Must follow renderChildren so the whole header content is enclosed in this group.
      writeCloseGroup(file);
      }
    catch (IOException ex)
      {
      // I/O errors are rethrown as UpcastException, and logRenderExit is then skipped.
      throw new UpcastException(ex);
      }

	logRenderExit();
   }
	
	protected String getUserClassName() { return "Pageheader"; }
	
	protected boolean isInlineElement()  { return true; }	

	protected boolean isSubdocElement()  { return true; }	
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
}
