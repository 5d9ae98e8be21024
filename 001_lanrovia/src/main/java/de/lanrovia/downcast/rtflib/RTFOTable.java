/*
 * Represents a table element. After initialization it settles the frame and border attributes;
 * during property calculation it turns them into border properties for the four outer sides; and
 * while rendering it wraps its children in an RTF group with the table nesting level raised by
 * one. Whether the table is CALS is asked of the first child. That child must be an
 * RTFOTableGroup, added through appendTgroup, before postInitialize or calcAbsolutePropertyValues
 * reach isCALS.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;

public class RTFOTable extends RTFOBase {


  /**
   * Frame value from the element, or the default chosen in postInitialize;
   * calcAbsolutePropertyValues reads it, so postInitialize must have run first.
   */
  private String frame = null;
  /**
   * Border width in pixels, used as the length of every outer border property.
   */
  private double border = 0.0;


  public RTFOTable(RTFODocument ownerDocument) throws UpcastException
  {
	super(ownerDocument);
  }


  protected void initialize()
  {
	setProperties(new RTFOPropertyList(getOwnerDocument(), this, true));

	// The left margin starts at 0 twips.
	getProperties().setPropertyTwips(PropertyConstants.kCSS_MarginLeft, 0);

	return;
  }


  // Override child class
  protected String getUserClassName()
  {
	return "Table";
  }


  // Tables have no last paragraph of their own; return a dummy one
  public RTFOParagraph findLastParagraph()
  {
	try {
	  // A new empty paragraph is built on each call. If that fails, the error is logged and null
	  // is returned, so callers must handle null.
	  return new RTFOParagraph(getOwnerDocument());
	} catch (Exception e2) {
	  logMessage(-161, new Object[]{"table::findLastParagraph(): error creating dummy par"});
  	  return null;
	  }
  }


  private boolean isCALS()
  {
	return ((RTFOTableGroup)getChild(0)).isCALS();
  }


  public void postInitialize() throws UpcastException
  {
	super.postInitialize();


	// Add "frame" processing info. For CALS the default is "frame=all";
	// for HTML-TABLE it is "frame=box" with a border, else "frame=void".
	frame = getElementAttr("frame");


	border = 0.0;
	try {
		// A missing or non-numeric border attribute leaves the width at 0; only whole numbers
		// parse, so border="1.5" also gives 0.
		int bord = Integer.parseInt(getElementAttr("border"));
		border = bord;
	} catch (Exception e) { }


	// substitute defaults - frame
	if (frame == null) {
	  if (isCALS()) {
		frame = "all";
		setElementAttr("frame", "all");
	  } else {
		if (border > 0.0)
		  frame = "box";
		else
		  frame = "void";
		}
	  }


	// Any frame other than void or none needs a visible width, so a zero border becomes 20
	// converted from Units.TW to Units.PX.
	if ((!frame.equalsIgnoreCase("void")) &&
		(!frame.equalsIgnoreCase("none")) &&
		(border == 0.0))
	  {
	  // Default border width if it isn't supplied, but the frame attribute requires one
	  border = getUnitConverter().convert((double)20, Units.TW, Units.PX);
	  }


	// substitute defaults - border
	setElementAttr("border", "" + border);


	return;
  }


  public void calcAbsolutePropertyValues(boolean useUnitConversions) throws UpcastException
  {
	// Frame borders are built only when unit conversions are used; otherwise the base class works
	// on the properties as they are.
	if (useUnitConversions) {
	  RTFOPropertyList doList = new RTFOPropertyList(getOwnerDocument(), this, false);
  	  // Every side starts as style none, black, with the table's border width, and the matching
  	  // frame values below turn sides solid. For example, frame="topbot" gives solid top and
  	  // bottom borders, while left and right stay none and, on a CALS table, are set to hidden.
  	  doList.setPropertySynthetic(PropertyConstants.kCSS_BorderTopStyle, CSSValue.createIdent("none"));
  	  doList.setPropertySynthetic(PropertyConstants.kCSS_BorderTopColor, CSSValue.createColor("black"));
  	  doList.setPropertySynthetic(PropertyConstants.kCSS_BorderTopWidth, CSSValue.createLength(border, Units.PX));
  	  doList.setPropertySynthetic(PropertyConstants.kCSS_BorderLeftStyle, CSSValue.createIdent("none"));
  	  doList.setPropertySynthetic(PropertyConstants.kCSS_BorderLeftColor, CSSValue.createColor("black"));
  	  doList.setPropertySynthetic(PropertyConstants.kCSS_BorderLeftWidth, CSSValue.createLength(border, Units.PX));
  	  doList.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomStyle, CSSValue.createIdent("none"));
  	  doList.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomColor, CSSValue.createColor("black"));
  	  doList.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomWidth, CSSValue.createLength(border, Units.PX));
  	  doList.setPropertySynthetic(PropertyConstants.kCSS_BorderRightStyle, CSSValue.createIdent("none"));
  	  doList.setPropertySynthetic(PropertyConstants.kCSS_BorderRightColor, CSSValue.createColor("black"));
  	  doList.setPropertySynthetic(PropertyConstants.kCSS_BorderRightWidth, CSSValue.createLength(border, Units.PX));


	  if (frame.equalsIgnoreCase("box") ||
	  	  frame.equalsIgnoreCase("border") ||
			frame.equalsIgnoreCase("all") ||
			frame.equalsIgnoreCase("top") ||
			frame.equalsIgnoreCase("topbot") ||
			frame.equalsIgnoreCase("above") ||
			frame.equalsIgnoreCase("hsides"))
	    {
	  	doList.setPropertySynthetic(PropertyConstants.kCSS_BorderTopStyle, CSSValue.createIdent("solid"));
	  	doList.setPropertySynthetic(PropertyConstants.kCSS_BorderTopColor, CSSValue.createColor("black"));
	  	doList.setPropertySynthetic(PropertyConstants.kCSS_BorderTopWidth, CSSValue.createLength(border, Units.PX));
	    }
	  else
	    {
		if (isCALS())
	      {
	  	  // Frame side absent on a CALS table: hide this border
	  	  doList.setProperty(PropertyConstants.kCSS_BorderTopStyle, CSSValue.createIdent("hidden"));
	  	  }
		}
	  if (frame.equalsIgnoreCase("box") ||
	  	  frame.equalsIgnoreCase("border") ||
			frame.equalsIgnoreCase("all") ||
			frame.equalsIgnoreCase("bottom") ||
			frame.equalsIgnoreCase("topbot") ||
			frame.equalsIgnoreCase("below") ||
			frame.equalsIgnoreCase("hsides"))
	    {
	  	doList.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomStyle, CSSValue.createIdent("solid"));
	  	doList.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomColor, CSSValue.createColor("black"));
	  	doList.setPropertySynthetic(PropertyConstants.kCSS_BorderBottomWidth, CSSValue.createLength(border, Units.PX));
	    }
	  else
	    {
		if (isCALS())
	      {
	  	  // Frame side absent on a CALS table: hide this border
	  	  doList.setProperty(PropertyConstants.kCSS_BorderBottomStyle, CSSValue.createIdent("hidden"));
	  	  }
		}
	  if (frame.equalsIgnoreCase("box") ||
	  	  frame.equalsIgnoreCase("border") ||
			frame.equalsIgnoreCase("all") ||
			frame.equalsIgnoreCase("lhs") ||
			frame.equalsIgnoreCase("sides") ||
			frame.equalsIgnoreCase("vsides"))
	    {
	  	doList.setPropertySynthetic(PropertyConstants.kCSS_BorderLeftStyle, CSSValue.createIdent("solid"));
	  	doList.setPropertySynthetic(PropertyConstants.kCSS_BorderLeftColor, CSSValue.createColor("black"));
	  	doList.setPropertySynthetic(PropertyConstants.kCSS_BorderLeftWidth, CSSValue.createLength(border, Units.PX));
	    }
	  else
	    {
		if (isCALS())
	      {
	  	  // Frame side absent on a CALS table: hide this border
	  	  doList.setProperty(PropertyConstants.kCSS_BorderLeftStyle, CSSValue.createIdent("hidden"));
	  	  }
		}
	  if (frame.equalsIgnoreCase("box") ||
	  	  frame.equalsIgnoreCase("border") ||
			frame.equalsIgnoreCase("all") ||
			frame.equalsIgnoreCase("rhs") ||
			frame.equalsIgnoreCase("sides") ||
			frame.equalsIgnoreCase("vsides"))
	    {
	  	doList.setPropertySynthetic(PropertyConstants.kCSS_BorderRightStyle, CSSValue.createIdent("solid"));
	  	doList.setPropertySynthetic(PropertyConstants.kCSS_BorderRightColor, CSSValue.createColor("black"));
	  	doList.setPropertySynthetic(PropertyConstants.kCSS_BorderRightWidth, CSSValue.createLength(border, Units.PX));
	    }
	  else
	    {
		if (isCALS())
	      {
	  	  // Frame side absent on a CALS table: hide this border
	  	  doList.setProperty(PropertyConstants.kCSS_BorderRightStyle, CSSValue.createIdent("hidd"+"en"));
	  	  }
		}

  	  // The frame borders are merged with the table's existing properties before the base class
  	  // computes absolute values.
  	  setProperties(RTFOPropertyList.mergePropertyLists(getProperties(), doList));
	  }

	super.calcAbsolutePropertyValues(useUnitConversions);

	return;
  }


  protected boolean isInlineElement()
  {
	return false;
  }


  protected boolean isSubdocElement()
  {
	return false;
  }


  public void render(Writer w, int renderPass) throws UpcastException
  {
	logRenderEnter();

	// The push raises the nesting level only for this table's children, and the pop below restores
	// the outer level.
	getStateStack().pushStack();
	getStateStack().setTableNesting(getStateStack().getCurrentTableNesting() + 1);

	try {
	// Only pass 0 writes output; other passes still push and pop state.
	if (renderPass == 0)
	  {
	  // Emit a page break if requested ...
	  if (getProperties().getPropertyAsString(PropertyConstants.kCSS_PageBreakBeforeSymbol, "auto").equals("always"))
	    {
		// Set page break, then remove
		getProperties().getProperty(PropertyConstants.kCSS_PageBreakBeforeSymbol).render(w, renderPass, getStateStack().getCurrentProperties(), getProperties());
		// Removing the page break after emitting it stops a later render of this table from
		// breaking the page again.
		getProperties().removeProperty(PropertyConstants.kCSS_PageBreakBeforeSymbol);
		}

	  writeOpenGroup(w);
	  // ID output is written at both the start and end of the group, around the children.
	  renderId(w, renderPass, true);
	  renderChildren(w, renderPass);
	  renderId(w, renderPass, false);
	  writeCloseGroup(w);
	  }
	}
	catch (IOException ioException) {
	throw new UpcastException(ioException);
	}

	getStateStack().popStack();

	logRenderExit();

	return;
  }


  public RTFOTableGroup appendTgroup() throws UpcastException
  {
    // The new table group becomes a child of this table, and isCALS consults the first such child.
    return (RTFOTableGroup)appendChild(new RTFOTableGroup(getOwnerDocument()));
  }


}
