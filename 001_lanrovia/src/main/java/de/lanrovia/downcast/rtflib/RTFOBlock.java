package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;

import java.io.Writer;
import java.util.Vector;

/**
* Represents the DOM element for block elements.
* <p>Child elements: RTFOParagraph, RTFOTable, RTFOList, RTFOTextbox,
* RTFOPagebreak, RTFOColumnbreak, RTFOIndextarget and inline elements.
*/
public class RTFOBlock extends RTFOBase
	{
	
	private String note;
	
public RTFOBlock (RTFODocument parent, String blockNote)
	throws UpcastException
	{
	super(parent);
	note = blockNote;
	}


protected void initialize()
	{
	setProperties(new RTFOPropertyList(getOwnerDocument(),this,true));
	}


protected String getUserClassName()
	{
	return "Block";
	}


protected boolean isInlineElement()
	{
	return false;
	}


protected boolean isSubdocElement()
	{
	return false;
	}


public void render (Writer writer, int level)
	throws UpcastException
	{
	logRenderEnter();
	// The push/pop pair limits the indent change to this block's children. The pop must follow the
	// last child.
	getStateStack().pushStack();
	// Indents accumulate. With 720 twips inherited and leftIndent 360, children render at 1080
	// twips.
	long indent = getStateStack().getCurrentLeftIndentInTwips(0);
	long leftIndent = getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MarginLeft,0);
	getStateStack().setLeftIndentInTwips((int)(indent+leftIndent));

	// The ID start and end bracket the children.
	renderId(writer,level,true);
	renderChildren(writer,level);
	renderId(writer,level,false);
	getStateStack().popStack();
	logRenderExit();
	}


/**
 * Each append method builds the child in this block's owner document and returns appendChild's
 * result cast to the requested type.
 */
public RTFOParagraph appendParagraph()
	throws UpcastException
	{
	RTFOParagraph child = null;child = new RTFOParagraph(getOwnerDocument());
	return (RTFOParagraph)appendChild(child);
	}


public RTFOList appendList()
	throws UpcastException
	{
	RTFOList child = null;child = new RTFOList(getOwnerDocument());
	return (RTFOList)appendChild(child);
	}


public RTFOTable appendTable()
	throws UpcastException
	{
	RTFOTable child = null;child = new RTFOTable(getOwnerDocument());
	return (RTFOTable)appendChild(child);
	}


public RTFOPagebreak appendPagebreak()
	throws UpcastException
	{
	RTFOPagebreak child = null;child = new RTFOPagebreak(getOwnerDocument());
	return (RTFOPagebreak)appendChild(child);
	}


public RTFOColumnbreak appendColumnbreak()
	throws UpcastException
	{
	RTFOColumnbreak child = null;child = new RTFOColumnbreak(getOwnerDocument());
	return (RTFOColumnbreak)appendChild(child);
	}


public RTFOTextbox appendTextbox()
	throws UpcastException
	{
	RTFOTextbox child = null;child = new RTFOTextbox(getOwnerDocument());
	return (RTFOTextbox)appendChild(child);
	}


public RTFOGentext appendGentext(String type, String text)
	throws UpcastException
	{
	RTFOGentext child = null;child = new RTFOGentext(getOwnerDocument(),type,text);
	return (RTFOGentext)appendChild(child);
	}


public RTFOImage appendImage(String source, String format)
	throws UpcastException
	{
	RTFOImage child = null;child = new RTFOImage(getOwnerDocument(),source,format);
	return (RTFOImage)appendChild(child);
	}


public RTFOFootnote appendFootnote(String anchor)
	throws UpcastException
	{
	RTFOFootnote child = null;child = new RTFOFootnote(getOwnerDocument(),anchor);
	return (RTFOFootnote)appendChild(child);
	}


public RTFOEndnote appendEndnote(String anchor)
	throws UpcastException
	{
	RTFOEndnote child = null;child = new RTFOEndnote(getOwnerDocument(),anchor);
	return (RTFOEndnote)appendChild(child);
	}


/**
 * Null author values keep the defaults set in RTFOAnnotation.
 */
public RTFOAnnotation appendAnnotation(String authorId, String authorName)
	throws UpcastException
	{
	RTFOAnnotation child = null;child = new RTFOAnnotation(getOwnerDocument(),authorId,authorName);
	return (RTFOAnnotation)appendChild(child);
	}


public RTFOTarget appendTarget(String name)
	throws UpcastException
	{
	RTFOTarget child = null;child = new RTFOTarget(getOwnerDocument(),name);
	return (RTFOTarget)appendChild(child);
	}


public RTFOObject appendObject(String source, String type)
	throws UpcastException
	{
	RTFOObject child = null;child = new RTFOObject(getOwnerDocument(),source,type);
	return (RTFOObject)appendChild(child);
	}


public RTFOEndTarget appendEndTarget(String name)
	throws UpcastException
	{
	RTFOEndTarget child = null;child = new RTFOEndTarget(getOwnerDocument(),name);
	return (RTFOEndTarget)appendChild(child);
	}


public RTFOIndextarget appendIndextarget(Vector entries, String id)
	throws UpcastException
	{
	RTFOIndextarget child = null;child = new RTFOIndextarget(getOwnerDocument(),entries,id);
	return (RTFOIndextarget)appendChild(child);
	}


public RTFOFormText appendFormText(String name, String defaultText, String format, String helpText,
	String statusText, String entryMacro, String exitMacro, boolean enabled, boolean calculate)
	throws UpcastException
	{
	RTFOFormText child = null;child = new RTFOFormText(getOwnerDocument(),name,defaultText,format,helpText,statusText,entryMacro,exitMacro,enabled,calculate);
	return (RTFOFormText)appendChild(child);
	}


public RTFOFormCheckbox appendFormCheckbox(String name, String defaultValue, String helpText, String statusText, String macro, boolean enabled, boolean checked)
	throws UpcastException
	{
	RTFOFormCheckbox child = null;child = new RTFOFormCheckbox(getOwnerDocument(),name,defaultValue,helpText,statusText,macro,enabled,checked);
	return (RTFOFormCheckbox)appendChild(child);
	}


public RTFOFormDropdown appendFormDropdown(String name, String defaultValue, String helpText, String statusText, String macro, boolean enabled, boolean sorted)
	throws UpcastException
	{
	RTFOFormDropdown child = null;child = new RTFOFormDropdown(getOwnerDocument(),name,defaultValue,helpText,statusText,macro,enabled,sorted);
	return (RTFOFormDropdown)appendChild(child);
	}


}
