/*
 * Represents one CSS rule as an RTF style: its selector decides which elements it applies to, and
 * its property list supplies the formatting. The display property chooses whether it becomes a
 * paragraph, character or section style, and whether it is written as a real numbered style.
 * Render pass 1 writes the style's entry into the RTF stylesheet, and pass 0 writes the controls
 * that apply it in the body. renderProperty filters which properties each pass emits, keeping
 * border-suppression state in fields across calls. matches tests an element against the selector,
 * and getWeight adds the rule's order index to the selector weight.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.style.CSSSelector;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSValue;

import java.io.Writer;

import org.xml.sax.Attributes;

public class RTFOStyleDefinition extends RTFOBase implements de.lanrovia.downcast.rtflib.util.ListItemObject, de.lanrovia.downcast.rtflib.util.ListObject
{
  /**
   * Style types assigned by setProperty from display values; 0 means no display value has been
   * seen yet.
   */
  public static final int kParagraphStyle = 1;
  public static final int kCharacterStyle = 2;
  public static final int kSectionStyle = 3;
  public static final int kTableStyle = 4;
  /**
   * Prefix for the search names of selectors that are neither a bare class nor a page rule.
   */
  public static final String kMangledStyleNamePrefix = "_$.";



  /**
   * Kind of the last border style or inside-border property seen by renderProperty; -1 until one
   * is seen.
   */
  private int lastBorderProperty = -1;
  /**
   * True when that last border style was hidden or none, which makes renderProperty skip the same
   * side's width, color and padding.
   */
  private boolean suppressBorderProperties = false;


  private RTFOStylesheet stylesheetParent = null;
  private CSSSelector selector = null;
  private int styleType = 0;
  /**
   * Placeholder that initialize replaces with the owner document's unique number.
   */
  private int styleNumber = 999;
  /**
   * False for internal or unrecognised display values; such styles get no style number control in
   * the body.
   */
  private boolean fRealStyle = true;

  private de.lanrovia.downcast.rtflib.util.ListCollectorItem listInfoRef = null;
  private de.lanrovia.downcast.rtflib.util.ListCollectorItem listItemInfoRef = null;


  private int orderIndex = 0;


  public RTFOStyleDefinition(RTFODocument ownerDocument, CSSSelector sel) throws UpcastException
  {
	super(ownerDocument, false);

	selector = sel;

	// initialize is overridable and runs inside this constructor, so an override runs before the
	// subclass's own field initializers.
	initialize();
	return;
  }


  // Virtual for child classes
  protected void initialize()
  {
	setProperties(new RTFOPropertyList(getOwnerDocument(), this, true));

	styleNumber = getOwnerDocument().getUniqueStyleNumber();
	return;
  }


  public de.lanrovia.downcast.rtflib.RTFOPropertyList getListProperties()
  {
	return getProperties();
  }


  public de.lanrovia.downcast.rtflib.util.ListObject getParentList()
  {
	return null;
  }


  public void setListItemInfoRef(de.lanrovia.downcast.rtflib.util.ListCollectorItem listItemRef)
  {
	listItemInfoRef = listItemRef;
	return;
  }


  public void setListInfoRef(de.lanrovia.downcast.rtflib.util.ListCollectorItem listRef)
  {
	listInfoRef = listRef;
	return;
  }


  // Debug content using verbose form
  public String getContentsDebug()
  {
	return "style#" + getStyleNumber() + "=" + getStyleName() + " @" + getSourceLocation();
  }


  public boolean isRealStyle()
  {
	return fRealStyle;
  }


  public void setRealStyle(boolean fRs)
  {
	fRealStyle = fRs;
	return;
  }


  public void setStyleType(int type)
  {
	styleType = type;
	return;
  }


  public void setStyleNumber(int number)
  {
	styleNumber = number;
	return;
  }


  public int getStyleNumber()
  {
	return styleNumber;
  }


  public int getStyleType()
  {
	return styleType;
  }


  public boolean isGeneralClass()
  {
	// True only for a bare class selector such as .note: attribute class with a value, and no
	// element, ID or page rule.
	return selector.getAttributeName() != null && selector.getAttributeName().equals("class") &&
		   selector.getElementName() == null &&
		   selector.getIDValue() == null &&
		   selector.getPageRuleName() == null &&
		   selector.getAttributeValue() != null;
  }


  public boolean isGeneralClassForStylesheet()
  {
	// Also requires a style type, which setProperty assigns only once a display value arrives.
	return isGeneralClass() && getStyleType() != 0;
  }


  public boolean isPageRule()
  {
	return selector.getPageRuleName() != null;
  }


  public long getWeight()
  {
	// Example: a selector weight of 10 with order indices 0 and 1 gives 10 and 11.
	return selector.getWeight() + getOrderIndex();
  }


  public String getCompatibleSearchName()
  {
	// Class and page-rule selectors use their normalized name. Any other selector gets a mangled
	// name built from all four parts, where Java string concatenation prints an absent part as
	// null; for example, an element selector p gives _$.null.null.p.null.
	if (isGeneralClass())
		return de.lanrovia.util.style.CSSProperties.normalizeSingleClassValue(selector.getAttributeValue());
	else if (isPageRule())
		return de.lanrovia.util.style.CSSProperties.normalizeSingleClassValue(selector.getPageRuleName());
	else
		return kMangledStyleNamePrefix + selector.getAttributeName() + "." + selector.getAttributeValue() + "." + selector.getElementName() + "." + selector.getIDValue();
  }


  public boolean matches(String elementName, Attributes attrs)
  {
	// Page rules never match elements.
	if (selector.getPageRuleName() != null)
		return false;

	if (selector.getElementName() != null &&
		selector.getElementName().equals(elementName) == false)
		return false;

	if (selector.getAttributeName() != null)
	  {
 	  boolean matched = false;
	  // Attribute names are compared with the SAX local name, and a single passing occurrence is
	  // enough. For class, one token matching after both sides are normalized suffices, so
	  // class="a b" matches a selector for b.
	  for (int x = 0; x < attrs.getLength(); x++)
		{
		if (attrs.getLocalName(x).equals(selector.getAttributeName()))
		  {
		  if (selector.getAttributeValue() != null)
		    {
			// class values are split into tokens, other attribute values are compared as a whole
			java.util.List tokens = new java.util.ArrayList();

			if ("class".equalsIgnoreCase(selector.getAttributeName()))
				tokens = Utility.arr2ArrayList(Utility.resolveArgumentString(attrs.getValue(x), null));
			else
				tokens.add(attrs.getValue(x));

			for (int t = 0; t < tokens.size(); t++)
			  {
			  if ("class".equalsIgnoreCase(selector.getAttributeName()))
			    {
				if (de.lanrovia.util.style.CSSProperties.normalizeSingleClassValue(tokens.get(t).toString().trim()).equals(
					de.lanrovia.util.style.CSSProperties.normalizeSingleClassValue(selector.getAttributeValue())))
				  {
				  matched = true;
				  }
				}
			  else
			    {
				if (tokens.get(t).toString().trim().equals(selector.getAttributeValue()))
				  {
				  matched = true;
				  }
				}
			  }
			}
		  else
		    {
			// Just any attribute name, no value -- success!
			matched = true;
			}
		  }
		}

	  if (!matched)
		return false;
	  }

	if (selector.getIDValue() != null)
	  {
	  boolean matchedId = false;
	  // Every attribute of SAX type ID must equal the selector's ID value, and any mismatch
	  // rejects at once. An element with no ID-typed attribute is rejected as well.
	  for (int y = 0; y < attrs.getLength(); y++)
		{
		if (attrs.getType(y).equals("ID"))
		  {
		  if (attrs.getValue(y).equals(selector.getIDValue()) == false)
			{
			return false;
			}
		  matchedId = true;
		  }
		}
	  if (!matchedId)
		return false;
	  }

	return true;
  }


  public void setProperty(int property, CSSValue val) throws UpcastException
  {
	switch (property)
	  {
	  case PropertyConstants.kCSS_Display:
		// block and ilx-internal-block give paragraph styles, while inline and ilx-internal-inline
		// give character styles marked additive. The ilx-internal values are not real styles, so
		// no style number is written for them in the body.
		if (val.getAsString().equals("block"))
		  {
		  setStyleType(kParagraphStyle);
		  }
		else if (val.getAsString().equals("inline"))
		  {
		  setStyleType(kCharacterStyle);
		  setProperty(PropertyConstants.kCSS_Additive, CSSValue.createIdent("true"));
		  }
		else if (val.getAsString().equals("section"))
		  {
		  setStyleType(kSectionStyle);
		  }
		else if (val.getAsString().equals("ilx-internal-block"))
		  {
		  setStyleType(kParagraphStyle);
		  setRealStyle(false);
		  }
		else if (val.getAsString().equals("ilx-internal-inline"))
		  {
		  setStyleType(kCharacterStyle);
		  setProperty(PropertyConstants.kCSS_Additive, CSSValue.createIdent("true"));
		  setRealStyle(false);
		  }
		else
		  {
		  // any other value becomes a character style that is not a real style
		  setStyleType(kCharacterStyle);
		  setProperty(PropertyConstants.kCSS_Additive, CSSValue.createIdent("true"));
		  setRealStyle(false);
		  }
		// After the type has been chosen, the display value itself is stored like any other
		// property.
		super.setProperty(property, val);
		return;
	  default:
		super.setProperty(property, val);
		return;
	  }
  }


  private RTFOStylesheet getStylesheetParent()
  {
	return stylesheetParent;
  }


  public void setStylesheetParent(RTFOStylesheet parent)
  {
	stylesheetParent = parent;
	return;
  }


  public boolean renderProperty(Writer w, int renderPass, RTFOProperty prop) throws UpcastException
  {
	// Returns true to skip the property in this pass and false to render it. List marker font
	// family, size, color and weight are skipped in every pass, and pass 0 also skips the additive
	// flag.
	switch (prop.getKind())
	  {
	  case PropertyConstants.kCSS_ListMarkerFontFamily:
	  case PropertyConstants.kCSS_ListMarkerFontSize:
	  case PropertyConstants.kCSS_ListMarkerColor:
	  case PropertyConstants.kCSS_ListMarkerFontWeight:
	  	return true;
	  default:
	    switch (renderPass)
	      {
	      case 0:
			// exclude unwanted properties
			if (prop.getKind() == PropertyConstants.kCSS_Additive)
		  		return true;
			break;
	      default:
	        // Here we do the skipping of border properties
	        // in the other render passes
	        switch (prop.getKind())
	          {
	              case PropertyConstants.kCSS_BorderTopWidth:
	              case PropertyConstants.kCSS_BorderTopColor:
			      case PropertyConstants.kCSS_PaddingTop:
						  if (lastBorderProperty == PropertyConstants.kCSS_BorderTopStyle && suppressBorderProperties)
							  return true;
						  break;
	              case PropertyConstants.kCSS_BorderRightWidth:
	              case PropertyConstants.kCSS_BorderRightColor:
			      case PropertyConstants.kCSS_PaddingRight:
						  if (lastBorderProperty == PropertyConstants.kCSS_BorderRightStyle && suppressBorderProperties)
							  return true;
	  					  break;
	              case PropertyConstants.kCSS_BorderBottomWidth:
	              case PropertyConstants.kCSS_BorderBottomColor:
			      case PropertyConstants.kCSS_PaddingBottom:
						  if (lastBorderProperty == PropertyConstants.kCSS_BorderBottomStyle && suppressBorderProperties)
							  return true;
	  					  break;
	              case PropertyConstants.kCSS_BorderLeftWidth:
	              case PropertyConstants.kCSS_BorderLeftColor:
			      case PropertyConstants.kCSS_PaddingLeft:
						  if (lastBorderProperty == PropertyConstants.kCSS_BorderLeftStyle && suppressBorderProperties)
							  return true;
						  break;
				  case PropertyConstants.kCSS_BorderTopStyle:
				  case PropertyConstants.kCSS_BorderRightStyle:
				  case PropertyConstants.kCSS_BorderBottomStyle:
				  case PropertyConstants.kCSS_BorderLeftStyle:
				  case PropertyConstants.kCSS_BorderBetweenStyle:
				  case PropertyConstants.kCSS_BorderBarStyle:
				  	lastBorderProperty = prop.getKind();
				  	if (!prop.getPropertyAsString().equals("hidden") && !prop.getPropertyAsString().equals("none"))
				  	  {
					  	// dont' suppress border properties if we have an explicit border specified to a value
				  		suppressBorderProperties = false;
				  	  }
				  	else
				  	  {
				  		suppressBorderProperties = true;
				  	  }
					break;
				  case PropertyConstants.kCSS_BorderHorizontalInsideStyle:
				  case PropertyConstants.kCSS_BorderVerticalInsideStyle:
				  case PropertyConstants.kCSS_BorderHorizontalInsideColor:
				  case PropertyConstants.kCSS_BorderVerticalInsideColor:
				  case PropertyConstants.kCSS_BorderHorizontalInsideWidth:
				  case PropertyConstants.kCSS_BorderVerticalInsideWidth:
					// Inside-border properties are always rendered and clear the suppression flag.
					lastBorderProperty = prop.getKind();
					suppressBorderProperties = false;
					return false;
				  case PropertyConstants.kCSS_BorderBetweenWidth:
				  case PropertyConstants.kCSS_BorderBetweenColor:
					if (lastBorderProperty == PropertyConstants.kCSS_BorderBetweenStyle && suppressBorderProperties)
					  return true;
					break;
				  case PropertyConstants.kCSS_BorderBarWidth:
				  case PropertyConstants.kCSS_BorderBarColor:
					if (lastBorderProperty == PropertyConstants.kCSS_BorderBarStyle && suppressBorderProperties)
					  return true;
					break;
				  default:
					return false;
			  }
			}

		// default - property not implicitly rejected above, should be implicitly accepted
		return false;
	  }
  }


  public boolean isListStyleReference()
  {
	return getProperties().exists(PropertyConstants.kCSS_ListStyleClass);
  }


  public int getListLevelInTree()
  {
	return 0;
  }


  // Writes this style's definition into the RTF stylesheet
  public void makeRTFStylesheet(Writer w) throws UpcastException
  {
	// handle list initialization
	if (listItemInfoRef != null)
	  {
	  // Set before rendering below, so the list item description is part of the properties written
	  // into the stylesheet entry.
	  getProperties().setProperty(PropertyConstants.kCSS_InternalListItemDescription, CSSValue.createObject(listItemInfoRef));
	  }

	try
	{
	switch (getStyleType())
	  {
	  case kParagraphStyle:
		// A paragraph style numbered 0 gets no s control; character and section styles always get
		// theirs, through the asterisk form.
		if (styleNumber != 0)
		  writeRTFControl(w, "s", styleNumber);
		break;
	  case kCharacterStyle:
		writeRTFControlAsterisk(w, "cs", styleNumber);
		break;
	  case kSectionStyle:
		writeRTFControlAsterisk(w, "ds", styleNumber);
		break;
	  }

	// The properties render on a pushed copy of the state that is popped afterwards, so values set
	// while writing the stylesheet do not change the state used for later output.
	getStateStack().pushStack();
	getProperties().absolutizeProperties(true).render(w,1);
	getStateStack().popStack();
	}
	catch (java.io.IOException ioEx)
	{
	throw new UpcastException(ioEx);
	}

	return;
  }


  // Writes the controls that apply this style in the document body
  public void makeRTFBody(Writer w) throws UpcastException
  {
  try
    {
  	switch (getStyleType())
  	  {
  	  case kParagraphStyle:
  	    {
		// reset paragraph and character formatting before applying the style
		writeRTFControl(w, "pard");
		writeRTFControl(w, "plain");
		if (isRealStyle())
	  	  writeRTFControl(w, "s", styleNumber);
		break;
		}
	  case kCharacterStyle:
	    {
		// reset character formatting unless property 4 is set
		if (!getProperties().getPropertyAsBoolean(PropertyConstants.kCSS_Additive, true))
		  writeRTFControl(w, "plain");
		if (isRealStyle())
		  writeRTFControl(w, "cs", styleNumber);
		break;
		}
  	  case kSectionStyle:
  	    {
		break;
		}
	  default:
	    break;
  	  }

  	// The properties render after the style controls, so their controls follow the style
  	// reference.
  	getProperties().render(w,0);
    }
  catch (Exception e)
    {
    throw new UpcastException(e);
    }
  }


  public void render(Writer w, int renderPass) throws UpcastException
  {
	logRenderEnter();

	// Pass 0 writes the body controls and pass 1 the stylesheet entry; other passes write nothing,
	// but still log entry and exit.
	switch(renderPass)
	  {
	  case 0:
		makeRTFBody(w);
		break;
	  case 1:
		makeRTFStylesheet(w);
		break;
	  }

	logRenderExit();

	return;
  }


  protected String getUserClassName()
  {
	return selector.toString();
  }


  public String toString()
  {
	StringBuffer buf = new StringBuffer(512);

	buf.append("[");
	buf.append(styleNumber);
	buf.append("] : type=");
	buf.append(styleType);
	buf.append(" sel=");
	buf.append(selector);
	buf.append("  =  ");
	// Walks the property list's own enumeration from the start to append every property.
	getProperties().resetEnumeration();
	while (getProperties().hasMoreProperties())
	  {
	  RTFOProperty p = getProperties().nextProperty();
	  buf.append(p.toString());
	  }
	return buf.toString();
  }


  protected boolean isInlineElement()
  {
	return false;
  }


  protected boolean isSubdocElement()
  {
	// Style definitions report themselves as subdocument elements, unlike tables and spanspecs.
	return true;
  }


/**
 * @return the orderIndex
 */
public final int getOrderIndex()
  {
  return orderIndex;
  }


/**
 * @param orderIndex the orderIndex to set
 */
public final void setOrderIndex(int orderIndex)
  {
  this.orderIndex = orderIndex;
  }


/**
 * @return the styleName
 */
public final String getStyleName()
  {
  // The style name is the search name, so a bare class selector is named by its normalized class
  // value.
  return getCompatibleSearchName();
  }


/**
 * @return the listInfoRef
 */
public final de.lanrovia.downcast.rtflib.util.ListCollectorItem getListInfoRef()
  {
  return listInfoRef;
  }


/**
 * @return the listItemInfoRef
 */
public final de.lanrovia.downcast.rtflib.util.ListCollectorItem getListItemInfoRef()
  {
  return listItemInfoRef;
  }


  }
