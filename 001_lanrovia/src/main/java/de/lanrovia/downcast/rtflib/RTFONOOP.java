/*
 * Attaches children through its append methods. Each method creates a node for the same owner
 * document and casts what appendChild returns. The set covers block nodes (paragraphs, lists,
 * tables) as well as inline ones, although the class reports itself as inline. The name passed to
 * the constructor is only stored; nothing in this class reads it, while the subclass RTFODISCARD
 * returns it as its note.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.util.Vector;

/**
 * Represents a NOOP container element: it writes no RTF of its own, only its children. Although
 * it is inline, it takes block children (paragraphs, lists, tables) as well as inline ones.
 */
public class RTFONOOP extends RTFOBase
	{

	/**
	 * Kept from construction; the user class name is always NOOP regardless.
	 */
	String name = null;

/**
 * The super constructor runs before name is assigned, so name is still null during anything the
 * RTFOBase constructor does.
 */
public RTFONOOP(RTFODocument parent, String n)
	throws UpcastException
	{
	super(parent);
	name = n;
	}


/**
 * The property list is tied to this node with the same true flag that RTFOInline, RTFOChoice and
 * RTFOOLE pass.
 */
protected void initialize()
	{
	setProperties(new RTFOPropertyList(getOwnerDocument(),this,true));
	}


protected String getUserClassName()
	{
	// Every instance reports NOOP, including subclasses that do not override this; RTFODISCARD
	// overrides it.
	return "NOOP";
	}


/**
 * The flag is only reported here. No method of this class checks whether an appended child is a
 * block or inline node.
 */
protected boolean isInlineElement()
	{
	return true;
	}


protected boolean isSubdocElement()
	{
	return false;
	}


/**
 * Among the classes shown, only this one offers appendList and appendTable.
 */
public RTFOParagraph appendParagraph()
	throws UpcastException
	{
	return (RTFOParagraph)appendChild(new RTFOParagraph(getOwnerDocument()));
	}

public RTFOList appendList()
	throws UpcastException
	{
	return (RTFOList)appendChild(new RTFOList(getOwnerDocument()));
	}

public RTFOTable appendTable()
	throws UpcastException
	{
	return (RTFOTable)appendChild(new RTFOTable(getOwnerDocument()));
	}

/**
 * Unlike RTFOInline, this class overrides no endnote, reference, index entry, see, form, choice
 * list or revision appenders.
 */
public RTFOLink appendLink(String targetId, String xlinkShow, String linkTitle)
	throws UpcastException
	{
	return (RTFOLink)appendChild(new RTFOLink(getOwnerDocument(),targetId,xlinkShow,linkTitle));
	}

public RTFOTarget appendTarget(String name)
	throws UpcastException
	{
	return (RTFOTarget)appendChild(new RTFOTarget(getOwnerDocument(),name));
	}

public RTFOEndTarget appendEndTarget(String name)
	throws UpcastException
	{
	return (RTFOEndTarget)appendChild(new RTFOEndTarget(getOwnerDocument(),name));
	}

public RTFOImage appendImage(String source, String format)
	throws UpcastException
	{
	return (RTFOImage)appendChild(new RTFOImage(getOwnerDocument(),source,format));
	}

/**
 * The text is set after appendChild, on the node that was added.
 */
public RTFOText appendText(String text)
	throws UpcastException
	{
	RTFOText child = (RTFOText)appendChild(new RTFOText(getOwnerDocument()));
	child.setData(text);
	return child;
	}

public RTFOInline appendInline()
	throws UpcastException
	{
	return (RTFOInline)appendChild(new RTFOInline(getOwnerDocument()));
	}

public RTFOHighlight appendHighlight(String color)
	throws UpcastException
	{
	return (RTFOHighlight)appendChild(new RTFOHighlight(getOwnerDocument(),color));
	}

public RTFOFootnote appendFootnote(String anchor)
	throws UpcastException
	{
	return (RTFOFootnote)appendChild(new RTFOFootnote(getOwnerDocument(),anchor));
	}

public RTFOTextbox appendTextbox()
	throws UpcastException
	{
	return (RTFOTextbox)appendChild(new RTFOTextbox(getOwnerDocument()));
	}

public RTFOPlain appendPlain()
	throws UpcastException
	{
	return (RTFOPlain)appendChild(new RTFOPlain(getOwnerDocument()));
	}

public RTFOHidden appendHidden()
	throws UpcastException
	{
	return (RTFOHidden)appendChild(new RTFOHidden(getOwnerDocument()));
	}

public RTFOAnnotation appendAnnotation(String authorId, String authorName)
	throws UpcastException
	{
	return (RTFOAnnotation)appendChild(new RTFOAnnotation(getOwnerDocument(),authorId,authorName));
	}

/**
 * The second argument goes to RTFOIndextarget in the position where RTFOInline passes
 * significance.
 */
public RTFOIndextarget appendIndextarget(Vector entries, String id)
	throws UpcastException
	{
	return (RTFOIndextarget)appendChild(new RTFOIndextarget(getOwnerDocument(),entries,id));
	}

public RTFONewline appendNewline(String type)
	throws UpcastException
	{
	return (RTFONewline)appendChild(new RTFONewline(getOwnerDocument(),type));
	}

public RTFOPagebreak appendPagebreak()
	throws UpcastException
	{
	return (RTFOPagebreak)appendChild(new RTFOPagebreak(getOwnerDocument()));
	}

public RTFOColumnbreak appendColumnbreak()
	throws UpcastException
	{
	return (RTFOColumnbreak)appendChild(new RTFOColumnbreak(getOwnerDocument()));
	}

public RTFOGentext appendGentext(String type, String data)
	throws UpcastException
	{
	return (RTFOGentext)appendChild(new RTFOGentext(getOwnerDocument(),type,data));
	}

	}
