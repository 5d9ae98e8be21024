package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;

public class RTFOTable extends RTFOBase {


  private String frame = null;
  private double border = 0.0;


  public RTFOTable(RTFODocument ownerDocument) throws UpcastException
  {
	super(ownerDocument);
  }


  protected void initialize()
  {
	setProperties(new RTFOPropertyList(getOwnerDocument(), this, true));

	// Property 36 starts at 0 twips.
	getProperties().setPropertyTwips(36, 0);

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
	// Each call builds a new unattached paragraph; null if that fails.
	try {
	  return new RTFOParagraph(getOwnerDocument());
	} catch (Exception e2) {
	  logMessage(-161, new Object[]{"table::findLastParagraph(): error creating dummy par"});
  	  return null;
	  }
  }


  private boolean isCALS()
  {
	// The first child must be an RTFOTableGroup; a table without children fails here.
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
		// A missing attribute or a non-integer value such as "1.5" leaves border at 0.
		int bord = Integer.parseInt(getElementAttr("border"));
		border = bord;
	} catch (Exception e) { }


	// substitute defaults - frame
	if (frame == null) {
	  // Only the CALS default is written back to the element attribute.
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
	// converted from unit 5 to unit 8.
	if ((!frame.equalsIgnoreCase("void")) &&
		(!frame.equalsIgnoreCase("none")) &&
		(border == 0.0))
	  {
	  // Default border width if it isn't supplied, but the frame attribute requires one
	  border = getUnitConverter().convert((double)20, 5, 8);
	  }


	// substitute defaults - border
	setElementAttr("border", "" + border);


	return;
  }


  public void calcAbsolutePropertyValues(boolean useUnitConversions) throws UpcastException
  {
	if (useUnitConversions) {
	  // Every side starts as none, black and the border width. Sides named by the frame then
	  // become solid. Top is 16/12/8, bottom 18/14/10, left 19/15/11 and right 17/13/9.
	  RTFOPropertyList doList = new RTFOPropertyList(getOwnerDocument(), this, false);
  	  doList.setPropertySynthetic(16, CSSValue.createIdent("none"));
  	  doList.setPropertySynthetic(12, CSSValue.createColor("black"));
  	  doList.setPropertySynthetic(8, CSSValue.createLength(border, 8));
  	  doList.setPropertySynthetic(19, CSSValue.createIdent("none"));
  	  doList.setPropertySynthetic(15, CSSValue.createColor("black"));
  	  doList.setPropertySynthetic(11, CSSValue.createLength(border, 8));
  	  doList.setPropertySynthetic(18, CSSValue.createIdent("none"));
  	  doList.setPropertySynthetic(14, CSSValue.createColor("black"));
  	  doList.setPropertySynthetic(10, CSSValue.createLength(border, 8));
  	  doList.setPropertySynthetic(17, CSSValue.createIdent("none"));
  	  doList.setPropertySynthetic(13, CSSValue.createColor("black"));
  	  doList.setPropertySynthetic(9, CSSValue.createLength(border, 8));


	  if (frame.equalsIgnoreCase("box") ||
	  	  frame.equalsIgnoreCase("border") ||
			frame.equalsIgnoreCase("all") ||
			frame.equalsIgnoreCase("top") ||
			frame.equalsIgnoreCase("topbot") ||
			frame.equalsIgnoreCase("above") ||
			frame.equalsIgnoreCase("hsides"))
	    {
	  	doList.setPropertySynthetic(16, CSSValue.createIdent("solid"));
	  	doList.setPropertySynthetic(12, CSSValue.createColor("black"));
	  	doList.setPropertySynthetic(8, CSSValue.createLength(border, 8));
	    }
	  else
	    {
		// Only CALS tables mark absent sides hidden; HTML tables keep none.
		if (isCALS())
	      {
	  	  // Frame side absent on a CALS table: hide this border
	  	  doList.setProperty(16, CSSValue.createIdent("hidden"));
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
	  	doList.setPropertySynthetic(18, CSSValue.createIdent("solid"));
	  	doList.setPropertySynthetic(14, CSSValue.createColor("black"));
	  	doList.setPropertySynthetic(10, CSSValue.createLength(border, 8));
	    }
	  else
	    {
		if (isCALS())
	      {
	  	  // Frame side absent on a CALS table: hide this border
	  	  doList.setProperty(18, CSSValue.createIdent("hidden"));
	  	  }
		}
	  if (frame.equalsIgnoreCase("box") ||
	  	  frame.equalsIgnoreCase("border") ||
			frame.equalsIgnoreCase("all") ||
			frame.equalsIgnoreCase("lhs") ||
			frame.equalsIgnoreCase("sides") ||
			frame.equalsIgnoreCase("vsides"))
	    {
	  	doList.setPropertySynthetic(19, CSSValue.createIdent("solid"));
	  	doList.setPropertySynthetic(15, CSSValue.createColor("black"));
	  	doList.setPropertySynthetic(11, CSSValue.createLength(border, 8));
	    }
	  else
	    {
		if (isCALS())
	      {
	  	  // Frame side absent on a CALS table: hide this border
	  	  doList.setProperty(19, CSSValue.createIdent("hidden"));
	  	  }
		}
	  if (frame.equalsIgnoreCase("box") ||
	  	  frame.equalsIgnoreCase("border") ||
			frame.equalsIgnoreCase("all") ||
			frame.equalsIgnoreCase("rhs") ||
			frame.equalsIgnoreCase("sides") ||
			frame.equalsIgnoreCase("vsides"))
	    {
	  	doList.setPropertySynthetic(17, CSSValue.createIdent("solid"));
	  	doList.setPropertySynthetic(13, CSSValue.createColor("black"));
	  	doList.setPropertySynthetic(9, CSSValue.createLength(border, 8));
	    }
	  else
	    {
		if (isCALS())
	      {
	  	  // Frame side absent on a CALS table: hide this border
	  	  doList.setProperty(17, CSSValue.createIdent("hidd"+"en"));
	  	  }
		}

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

	// Nesting is raised on the pushed copy, so popStack restores the outer level.
	getStateStack().pushStack();
	getStateStack().setTableNesting(getStateStack().getCurrentTableNesting() + 1);

	try {
	// Only pass 0 writes output; other passes just push and pop the state.
	if (renderPass == 0)
	  {
	  // Emit a page break if requested ...
	  if (getProperties().getPropertyAsString(271, "auto").equals("always"))
	    {
		// Set page break, then remove
		getProperties().getProperty(271).render(w, renderPass, getStateStack().getCurrentProperties(), getProperties());
		// Removed after writing so a later render does not repeat the page break.
		getProperties().removeProperty(271);
		}

	  writeOpenGroup(w);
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
    return (RTFOTableGroup)appendChild(new RTFOTableGroup(getOwnerDocument()));
  }


}
