package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;

import java.io.IOException;
import java.io.Writer;

/**
* This class represents the DOM element for RTF annotations.
* <p>Child elements: RTFOParagraph, RTFOTable, RTFOList.
*/
public class RTFOAnnotation extends RTFOFootnote
	{
	/**
	* Annotation author id. Some sort of short-form or nick of the author's name.
	*/
	String authorID = "sw";


	/**
	* Annotation author.
	*/
	String authorName = "Sample Writer";


/**
* RTFOAnnotation constructor.
*/
public RTFOAnnotation (RTFODocument parent, String id, String name)
	throws UpcastException
	{
	// The footnote base is given no anchor.
	super(parent,null);
	// An id alone also serves as the author name. An explicit name overrides it.
	if (id!=null)
		{
		authorID = id;
		authorName = id;
		}
	if (name!=null)
		authorName = name;
	}




/**
* Initialize annotation element and internal state.
* No properties are added.
*/
protected void initialize()
	{
	}


/**
* Render the annotation element to RTF.
*/
public void render (Writer writer, int level)
	throws UpcastException
	{
	logRenderEnter();
	RevisionData rd = getRevdataForRendering();
	try
		{
		RTFOParagraph par = findLastParagraphStart();
		if (par!=null)
			par.suppressParSymbol();

		renderRevisionStart(writer,rd,true);
		// A suppressed ID start is skipped once. Clearing the flag makes the next render write it
		// again.
		if (!isSuppressIDStartWriting()) renderId(writer,level,true);
		setSuppressIDStartWriting(false);

		// Annotation data
		writeOpenGroup(writer);writeRTFControlAsterisk(writer,"atnid");writeText(writer,authorID,0);writeCloseGroup(writer);
		writeOpenGroup(writer);writeRTFControlAsterisk(writer,"atnauthor");writeText(writer,authorName,0);writeCloseGroup(writer);
	
		{
		// The reference mark is written only while property 280 is "auto". It is styled only when
		// "annotation reference" exists with style type 2.
		if (getProperties().getPropertyAsString(PropertyConstants.kCSS_AnnotationMarker,"auto").equals("auto"))
			{
			writeOpenGroup(writer);
			RTFOStyleDefinition style = null;
			try
				{
				// The name contains U+00A0, not a plain space.
				style = getOwnerDocument().getStylesheet().getStyleByName("annotation\u00a0reference");
				}
			catch (Exception e)
				{
				// A failed lookup leaves the mark unstyled instead of failing the render.
				style = null;
				}
			if (style!=null && style.getStyleType()==2)
				style.render(writer,0);
			writeRTFControl(writer,"chatn");
			writeCloseGroup(writer);
			}
		}

		// Annotation body
		writeOpenGroup(writer);
		// The annotation body starts with no table nesting and no inherited left indent.
		getStateStack().setTableNesting(0);getStateStack().setLeftIndentInTwips(0);
		writeRTFControlAsterisk(writer,"annotation");
		{
		if (getProperties().getPropertyAsString(PropertyConstants.kCSS_AnnotationMarker,"auto").equals("auto"))
			{
			writeOpenGroup(writer);
			RTFOStyleDefinition style = null;
			try
				{
				style = getOwnerDocument().getStylesheet().getStyleByName("annotation\u00a0reference");
				}
			catch (Exception e)
				{
				style = null;
				}
			if (style!=null && style.getStyleType()==2)
				style.render(writer,0);
			writeRTFControl(writer,"chatn");
			writeCloseGroup(writer);
			}
		}

		par = findLastParagraphStart();
		if (par!=null)
			par.suppressParSymbol();
		
		renderChildren(writer,level);
		writeCloseGroup(writer); // close annotation block

		renderId(writer,level,false);
		renderRevisionEnd(writer,rd,true);
		}
	catch (IOException ioe)
		{
		throw new UpcastException(ioe);
		}

	logRenderExit();
	}


protected String getUserClassName()
	{
	return "Annotation";
	}


/**
* The following function is used to implement the DOM interface
*/
public RTFOParagraph appendParagraph()
	throws UpcastException
	{
	RTFOParagraph child = null;child = new RTFOParagraph(getOwnerDocument());
	return (RTFOParagraph)appendChild(child);
	}


/**
* The following function is used to implement the DOM interface
*/
public RTFOList appendList()
	throws UpcastException
	{
	RTFOList child = null;child = new RTFOList(getOwnerDocument());
	return (RTFOList)appendChild(child);
	}


/**
* The following function is used to implement the DOM interface
*/
public RTFOTable appendTable()
	throws UpcastException
	{
	RTFOTable child = null;child = new RTFOTable(getOwnerDocument());
	return (RTFOTable)appendChild(child);
	}


}
