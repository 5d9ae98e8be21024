package de.lanrovia.downcast.rtflib.util;

import de.lanrovia.downcast.rtflib.RTFOBase;
import de.lanrovia.downcast.rtflib.RTFOColor;
import de.lanrovia.downcast.rtflib.RTFOFont;
import de.lanrovia.downcast.rtflib.RTFOProperty;
import de.lanrovia.downcast.rtflib.RTFOPropertyList;
import de.lanrovia.util.RomanNumeral;
import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;

/**
 * One level of a list group 
 * 
 */
public class ListLevelDefinition extends RTFOBase
{ 
	private int			listLevel = 0;
	private ListGroup	listGroupRef = null; 
	private boolean		overridesStartat = false;
	private int			startAtValue = 1;
	private boolean		overridesFormat = false;
	/**
	 * Create an empty list level definition
	 * @param _listGroupRef Reference to the list group this level is associated with
	 * @param _listLevel 0-based list level
	 * @throws UpcastException on error
	 */
	public ListLevelDefinition(ListGroup _listGroupRef, int _listLevel) throws UpcastException 
	{
		// Only the group's owner document is taken; properties start empty and the start-at and
		// override flags keep their field defaults.
		super(_listGroupRef.getOwnerDocument());
		setListGroupRef(_listGroupRef);
		setListLevel(_listLevel);
	}

	/**
	 * Create a list level definition - constructor as a copy for inheritance.
	 * @param _listGroupRef Reference to the list group this level is associated with
	 * @param _listLevel 0-based list level
	 * @param parent Properties to inherit from
	 * @throws UpcastException on error
	 */
	public ListLevelDefinition(ListGroup _listGroupRef, int _listLevel, ListLevelDefinition parent) throws UpcastException 
	{
		super(_listGroupRef.getOwnerDocument());
		setListGroupRef(_listGroupRef);
		setListLevel(_listLevel);
		// The new property list is built from the parent's properties, so this level starts with
		// the parent's values.
		setProperties(new RTFOPropertyList(getOwnerDocument(), this, parent.getProperties()));
	}

	/** Get reference to the list group this level definition is associated with 
	 * @return List group reference */
	public ListGroup getListGroupRef() 
	{
		return listGroupRef;
	}
	
	/** Set reference to the list group this level definition is associated with
	 * @param _listGroupRef List group reference*/
	protected void setListGroupRef(ListGroup _listGroupRef) 
	{
		listGroupRef = _listGroupRef;
	}

	/** Get the 0-based level number this level definition is for
	 * @return 0-based level number */
	public int getListLevel() 
	{
		return listLevel;
	}

	/** Set the 0-based level number this level definition is for
	 * @param _listLevel 0-based level number */
	protected void setListLevel(int _listLevel) 
	{
		listLevel = _listLevel;
	}
	

	/** Get the value the items on this list level are reset to
	 * @return Start value */
	public final int getStartAtValue() 
	{
		return startAtValue;
	}

	/** Set the list level number of items on this list level to a specific value
	 * @param _startAtValue start value */
	public final void setStartAtValue(int _startAtValue) 
	{
		// Any call marks the level as overriding start-at, even with the default value 1.
		startAtValue = _startAtValue;
		overridesStartat = true;
	}

	/** Get the list start value
	 * @return List start value */
	public int getListStartValue()
	{
		// This is the value written as levelstartat. It is read from property 211 and is separate
		// from startAtValue; it is 1 when the property is absent.
		return getProperties().getPropertyAsInt(PropertyConstants.kCSS_ListNumberingAbsolute, 1);
	}	

	/** Determine whether the list level definition overrides the list format
	 * @return True if it does */
	public final boolean isOverridesFormat() 
	{
		return overridesFormat;
	}

	/** Mark this list level definition as overriding the list format
	 * @param b True if it does */
	public final void setOverridesFormat(boolean b) 
	{
		overridesFormat = b;
	}
	
	/** Determine whether the list level definition overrides the start at
	 * @return True if it does */
	public final boolean isOverridesStartat() 
	{
		return overridesStartat;
	}
	
	/** Determine whether this list is list-style-none (no markers)
	 * @return True if it is */
	public final boolean isListStyleNone()
	{
		if (getProperties().getPropertyAsString(PropertyConstants.kCSS_ListStyleType, "none").equalsIgnoreCase("none"))
		{
			if (getProperties().getPropertyAsString(PropertyConstants.kCSS_ListMarkerTemplate, "").equals(""))
				return true;
			if (!getLevelNumbersTemplateRTF().equals(""))
				return true;
		}
		return false;
	}

	/** Get string conversion of this object
	 * @return Rough textual description of the level definition */
	@Override
	public String toString()
	{
		String retVal = "";
		getProperties().resetEnumeration();
		while (getProperties().hasMoreProperties())
		{
			RTFOProperty p = getProperties().nextProperty();
			retVal += "{" + p.getName() + "=" + p.getSpecifiedValue() + "}";
		}
		return retVal;
	}

	/** Merge list level definition with a list level definition from list override, if any
	 * @param levelInfoUsedForRendering List level definition from list override
	 * @return Merged list level definition
	 * @throws UpcastException on error */
	public ListLevelDefinition merge(ListLevelDefinition levelInfoUsedForRendering) throws UpcastException
	{
		// The result is always a new definition built from this one, so this definition is never
		// changed. The copy starts with default start-at and override flags.
		ListLevelDefinition retVal = new ListLevelDefinition(getListGroupRef(), getListLevel(), this);
		// With no override level, the plain copy is returned.
		if (levelInfoUsedForRendering == null)
			return retVal;
		// Properties of the override level are merged in only when it is marked as overriding the
		// format.
		if (levelInfoUsedForRendering.isOverridesFormat())
			retVal.setProperties(RTFOPropertyList.mergePropertyLists(retVal.getProperties(), levelInfoUsedForRendering.getProperties()));
		// This copies the start value and also sets the copy's overridesStartat flag.
		if (levelInfoUsedForRendering.isOverridesStartat())
			retVal.setStartAtValue(levelInfoUsedForRendering.getStartAtValue());
		return retVal;
	}
	
	/** Get the RTF-specific list style number for the list-style-type property
	 * @return 0-based RTF list style type number */
	public int getListStyleTypeRTF()
	{
		// The value is trimmed and lower-cased first, so matching ignores case and surrounding
		// spaces. An unknown value maps to 0, the same code as decimal.
		String val = getProperties().getPropertyAsString(PropertyConstants.kCSS_ListStyleType);
		// An absent property gives 0xff, the same code that "none" returns below.
		if (val == null)
			return 0xff;
		val = val.trim().toLowerCase();
		if (val.equals("disc"))					return 23;		// Bullets
		if (val.equals("circle"))				return 18;
		if (val.equals("square"))				return 23;		// Bullets
		if (val.equals("decimal"))    			return 0;
		if (val.equals("decimal-leading-zero"))	return 22;
		if (val.equals("lower-roman"))			return 2;
		if (val.equals("upper-roman"))			return 1;
		if (val.equals("lower-greek"))			return 4;
		if (val.equals("lower-alpha"))			return 4;
		if (val.equals("lower-latin"))			return 4;
		if (val.equals("upper-alpha"))			return 3;
		if (val.equals("upper-latin"))       	return 3;
		if (val.equals("hebrew"))				return 47;
		if (val.equals("armenian"))				return 0;
		if (val.equals("georgian"))				return 0;
		if (val.equals("cjk-ideographic"))		return 10;
		if (val.equals("hiragana"))				return 12;
		if (val.equals("katakana"))				return 12;
		if (val.equals("hiragana-iroha"))		return 13;	
		if (val.equals("katakana-iroha"))		return 13;	
		if (val.equals("none"))         		return 255;
		if (val.equals("hyphen"))       		return 23;			// Bullets
		return 0;
	}
	

	/** Get the default marker template, if the list-style-string property was not specified
	 * @return Marker template */
	public String getDefaultMarkerTemplate()
	{
		// This uses the same trim and lower-case matching as getListStyleTypeRTF.
		String val = getProperties().getPropertyAsString(PropertyConstants.kCSS_ListStyleType);
		if (val == null)
			return "";
		val = val.trim().toLowerCase();
		if (val.equals("disc"))					return "\u2022";
		if (val.equals("circle"))				return "\u25e6";
		if (val.equals("square"))				return "\u25a0";
		if (val.equals("none"))         		return "";
		if (val.equals("hyphen"))       		return "\u2043";
		if (val.equals("box"))       			return "\u25a1";
		if (val.equals("check"))       			return "\u2713";
		if (val.equals("diamond"))       		return "\u25c6";
		// Non-bullet styles fall back to this level's own placeholder, e.g. "%2" for level 2.
		return "%" + getListLevel();
	}


	/** Get the level text template for the list level in RTF-specific format: length char + marker text,
	 *  where %0 to %8 and %c become level placeholder chars, or "\u2022" if the list style type is bullet chars
	 * @return Level text template in rtf format */
	protected String getLevelTextTemplateRTF() 
	{
		// Example: "%0.%1" becomes the chars 0, '.', 1 with a length char of 3 in front. "%%"
		// gives a literal '%', and "%x" gives 'x' without the percent.
		StringBuffer retVal = new StringBuffer();
		String listStyleString = getProperties().getPropertyAsString(PropertyConstants.kCSS_ListMarkerTemplate, getDefaultMarkerTemplate());
		boolean justSeenPercent = false;
		for (int idx_str = 0; idx_str < listStyleString.length(); idx_str++)
		{
			char c = listStyleString.charAt(idx_str);
			switch (c)
			{
			case '%':
				if (justSeenPercent)
				{	// print the percent
					retVal.append(c);
					justSeenPercent = false;
				}
				else
					justSeenPercent = true;
				break;
			case 'c':
				if (justSeenPercent)
				{	// print the list level number
					// On bullet levels (code 23) every placeholder becomes the bullet char instead
					// of a level number.
					if (getListStyleTypeRTF() == 23)
						retVal.append(new Character('\u2022').toString());	// bullet list: use the bullet char
					else
						retVal.append((char)getListLevel());
					justSeenPercent = false;
				}
				else
					retVal.append(c);
				break;
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
				if (justSeenPercent)
				{	// print the 0-based counter char
					if (getListStyleTypeRTF() == 23)
						retVal.append(new Character('\u2022').toString());	// bullet list: use the bullet char
					else
						retVal.append((char)(c - '0'));
					justSeenPercent = false;
				}
				else
					retVal.append(c);
				break;
			default:
				if (justSeenPercent)
				{
					retVal.append(c);
					justSeenPercent = false;
				}
				else
					retVal.append(c);
				break;
			}
		}
		// The first char holds the marker length, so every index into the result is shifted by
		// one.
		return "" + (char)retVal.length() + retVal.toString();
	}
	

	/** Get the levelnumbers list: the positions of the level placeholder chars in the level text template.
	 * @return Level numbers list */
	protected String getLevelNumbersTemplateRTF()
	{
		String levelTextTemplate = getLevelTextTemplateRTF();
		String retVal = "";
		// The loop starts at 1 to skip the length char, so each index points into the full
		// template. For "%0.%1" the result is chars 1 and 3.
		for (int i = 1; i < levelTextTemplate.length(); i++)
		{
			if (levelTextTemplate.charAt(i) >= '\0' && levelTextTemplate.charAt(i) <= 8)
				retVal += (char)i;
		}
		return retVal;
	}
	
	/** Format the list item number in the style specified
	 * @param style RTF list style type number
	 * @param n Number to format
	 * @return Formatted number string */
	public String formatItemNumber(int style, int n)
	{
		String s = "";
		switch (style)
		{
		case 0:
			s = Integer.toString(n);
			break;
		case 1:
			s = RomanNumeral.toRoman(n, true).toUpperCase();
			break;
		case 2:
			s = RomanNumeral.toRoman(n, true).toLowerCase();
			break;
		case 3:
			// n = 1 gives 'A' and n = 2 gives 'B'; the char is offset from the letter by n - 1.
			s = new Character((char)('A' + n - 1)).toString().toUpperCase();
			break;
		case 4:
			s = new Character((char)('a' + n - 1)).toString().toLowerCase();
			break;
		case 23:
			s = new Character('\u2022').toString();
			break;
		case 255:
			s = "";
			break;
		default:
			s = "?";
			break;
		}
		return s;		
	}
	

	/** Get the literal string for the current level number.
	 * Level number is replaced with templates of the parent tree levels and replaced by their list-styles, too.
	 * @param listInfo List info on the level
	 * @return Template containing the current list string
	 * @throws UpcastException Normally, no exception is generated!*/
	public String getLevelNumberStringRTF(ListCollectorItem listInfo) throws UpcastException
	{
		// traverse from item to parent and fetch the numbers
		StringBuffer sb = new StringBuffer();
		// Slots are indexed by the actual list level, so a level of 15 or more does not fit in
		// this array.
		ListCollectorItem[] listInfoPerLevel = new ListCollectorItem[15];	// assume maximum number of levels
		
		ListCollectorItem curInfo = listInfo;
		// The walk stops at a missing parent or at a negative level. Each item fills the slot for
		// its own level.
		while (curInfo != null && curInfo.getActualListLevel() >= 0)
		{
			listInfoPerLevel[curInfo.getActualListLevel()] = curInfo;
			curInfo = curInfo.getParent();
		}

		String template = getLevelTextTemplateRTF();
		// The length char is dropped here so that only marker text and placeholders remain.
		template = template.substring(1);
		for (int idx = 0; idx < template.length(); idx++)
		{
			char c = template.charAt(idx);
			if (c >= 0 && c <= 8) // replace 0-8 chars with list level forwarded number
			{
				if (listInfoPerLevel[c] != null)
				{
					ListLevelDefinition lld = listInfoPerLevel[c].getListLevelDefinitionForRendering();
					// Each ancestor's number is formatted with that ancestor's own rendering
					// style, not this level's style.
					sb.append(formatItemNumber(lld.getListStyleTypeRTF(), listInfoPerLevel[c].getItemNumber()));
				}
				else
					sb.append('?');
			}
			else
				sb.append(c);
		}
		// Example: "%0.%1" with items 2 and 3, both decimal and followed by a tab, gives "2.3\t".
		sb.append(getListMarkerFollowChar());
		return sb.toString();
	}
	
	/** Get the RTF-specific list marker alignment code based on the list-marker-alignment property
	 * @return 0 = left, 1 = centered (in space dedicated with hanging indent), 2 = right */
	protected int getListMarkerAlignRTF()
	{
		// Matching is case-sensitive, and any value not listed here is treated as left.
		String align = getProperties().getPropertyAsString(PropertyConstants.kCSS_ListMarkerAlign, "left");
		if (align.equals("left"))		return 0;
		if (align.equals("center"))	return 1;
		if (align.equals("right"))	return 2;
		return 0;
	}
	
	/** Get the RTF-property setting for whether the list needs to restart at the number specified
	 * in case a higher level list number gets incremented.
	 * @return The setting of levelnorestart property */
	protected boolean getListRestartOnParentIncrement()
	{
		// Only "never" disables the restart. Any other value, including an absent property, keeps
		// it.
		String val = getProperties().getPropertyAsString(PropertyConstants.kCSS_ListNumberingRestart, "on-parent-increment");
		if (val.equals("never"))
			return false;
		return true;
	}
	

	/** Get the list marker position value based on list-style-position, or the supplied RTF-specific property
	 * @return 0=tab, 1=space, 2=nothing */
	protected int getListMarkerFollowRTF()
	{
		boolean listStylePositionInside = getProperties().getPropertyAsString(PropertyConstants.kCSS_ListStylePosition, CSSProperties.getPropertyDefaultValue(30).getAsString()).equals("inside");
		// Without property 220, a list with no markers gets "none". Otherwise inside positioning
		// gives "space" and outside gives "tab".
		String val = getProperties().getPropertyAsString(PropertyConstants.kCSS_ListMarkerFollow, getListStyleTypeRTF() == 255? "none": listStylePositionInside? "space" : "tab" );
		if (val.equals("tab"))		return 0;
		if (val.equals("space"))		return 1;
		if (val.equals("nothing") ||
				val.equals("none"))	return 2;
		// Unrecognised values fall back to tab, the same as getListMarkerFollowChar's default.
		return 0;
	}

	/** Get the character which follows the number
	 * @return \tab, \space or \nothing */
	protected String getListMarkerFollowChar()
	{
		switch (getListMarkerFollowRTF())
		{
		case 0: return "\t";
		case 1: return " ";
		case 2: return "";
		default: return "\t";
		}
	}
	
	@Override
	public boolean renderProperty(Writer w, int level, RTFOProperty rtfoProp) throws UpcastException 
	{
		switch (rtfoProp.getKind())
		{
		case PropertyConstants.kCSS_InternalListItemDescription:
		case PropertyConstants.kCSS_ListStyleType:
		case PropertyConstants.kCSS_ListStylePosition:
			return true;	
		default:
			return false;
		}		
	}
	
	@Override
	public void render(Writer w, int mode) throws UpcastException 
	{
		logRenderEnter();
		try
		{
			if (mode == 0)
				throw new IOException();
			if (mode == 1)
			{
				writeRTFControl(w, "listlevel");
				writeRTFControl(w, "levelnfc", getListStyleTypeRTF());					// Old
				writeRTFControl(w, "levelnfcn", getListStyleTypeRTF());					// New
				writeRTFControl(w, "leveljc", getListMarkerAlignRTF());					// Old
				writeRTFControl(w, "leveljcn", getListMarkerAlignRTF());					// New
				writeRTFControl(w, "levelstartat", getListStartValue());
				// The levelnorestart flag is the inverse of getListRestartOnParentIncrement: 0
				// means restart.
				writeRTFControl(w, "levelnorestart", getListRestartOnParentIncrement()?"0":"1");
					
				writeOpenGroup(w);
				writeRTFControl(w, "leveltext");	
				String str = getLevelTextTemplateRTF();
				RTFOFont listMarkerFont = getListMarkerFont();
				// The font push here must be matched by the pop below; both are guarded by the
				// same null check.
				if (listMarkerFont != null)
				{
					// we need to switch the font here: this may result in a different font
					// than specified in body
					getStateStack().pushStack();
					getStateStack().setFont(RTFOProperty.createFromCSSValue(
							this, 
							PropertyConstants.kCSS_FontFamily,
							CSSValue.createString(listMarkerFont.getFontName(0))));
				}
				writeLiteral(w, " ");
				// The length char goes out as an RTF character. The rest is written as text, so
				// the placeholder control chars are kept in the output.
				writeRTFCharacters(w, str.substring(0, 1), 8);
				writeText(w, str.substring(1), 0);
				if (listMarkerFont != null)
				{
					getStateStack().popStack(); // the same as above
				}
				writeLiteral(w, ";");
				writeCloseGroup(w);
				writeOpenGroup(w);
				writeRTFControl(w, "levelnumbers");	
				// These are index chars pointing into the level text, not readable text.
				writeText(w, getLevelNumbersTemplateRTF(), 8);
				writeLiteral(w, ";");
				writeCloseGroup(w);
				writeRTFControl(w, "levelfollow", getListMarkerFollowRTF());
				writeRTFControl(w, "levelnorestart", getListRestartOnParentIncrement()?"0":"1");
				
				getProperties().render(w, mode);
			}
		}
		catch (IOException ioEx)
		{
			throw new UpcastException(ioEx);
		}
		logRenderExit();
	}
		
	public RTFOFont getListMarkerFont()
	{
		return (RTFOFont)getProperties().getProperty(PropertyConstants.kCSS_ListMarkerFontFamily);
	}
	
	public String getListMarkerFontWeight()
	{
		return getProperties().getPropertyAsString(PropertyConstants.kCSS_ListMarkerFontWeight);
	}
	
	public RTFOColor getListMarkerColor()
	{
		return (RTFOColor)getProperties().getProperty(PropertyConstants.kCSS_ListMarkerColor);
	}

	public int getListMarkerFontSizeHP()
	{
		int fontSizeTwips = getProperties().getPropertyAsTwips(PropertyConstants.kCSS_ListMarkerFontSize, -1);
		// The result is -1 when property 273 is absent or negative, and no conversion is done
		// then.
		if (fontSizeTwips < 0)
			return -1;
		return (int)getUnitConverter().convert(fontSizeTwips, Units.TW, Units.HP);
	}

	@Override
	protected boolean isInlineElement()
	{
		return false;
	}
	@Override
	protected boolean isSubdocElement()
	{
		return true;
	}

}
