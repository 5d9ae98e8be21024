/*
 * Models one item in a tree of list items and derives the list formatting it needs. Setting its
 * ListRef and ListItemRef registers the item with each of them. resolve computes the merged style
 * and the mlGroup value, which getSignature, applyProperties and diffFlags read, so resolve must
 * run first. register and addToTable walk the tree depth first, filing items into per-level lists
 * and into the document's ListTable.
 */
package de.lanrovia.downcast.rtflib.list;

import de.lanrovia.downcast.rtflib.CellProperties;
import de.lanrovia.downcast.rtflib.RtfDocument;
import de.lanrovia.downcast.rtflib.RtfProperty;
import de.lanrovia.downcast.rtflib.SectionElement;
import de.lanrovia.downcast.rtflib.SectionPart;
import de.lanrovia.downcast.rtflib.StyleRule;
import de.lanrovia.util.style.val.CSSValue;
import de.lanrovia.util.sys.HostProperties;

import java.util.ArrayList;

/**
 * Helper class used to represent a list item.
 *
 */
public class ListItem
{
	private ListRef listRef;
	private ListItemRef itemRef;
	private ListItem parent = null;
	private ArrayList children = new ArrayList();
	private boolean disNumber = false;
	private boolean disStyle = false;
	private int number = 1;
	private boolean firstInList = false;
	private int overrideId = -1;
	/**
	 * The level asked for by the style: property 99 minus 1, or actLevel when that property is
	 * missing.
	 */
	private int specLevel = -1; 
	private int actLevel = -1; // the level that has been assigned after a listwalk
	private int mlGroup = -1;
	private int position = -1; // position in the level list
	private ListItem preceding = null;
	private CellProperties style = null;
	/**
	 * Set only when resolveStyle merges a style reference: 1 if the item's style has property 36,
	 * otherwise 0. Without a reference it stays 1.
	 */
	private int tabMode = 1;
	private boolean hasStyleRef = false;


	public ListItem(ListRef listRef, ListItemRef itemRef, int level)
	{
		setListRef(listRef);
		setItemRef(itemRef);
		// For a StyleRule, both levels take the given level. Otherwise actLevel comes from the
		// item ref's index, so index 2 without property 99 gives specLevel 3 - 1 = 2.
		if(itemRef != null && itemRef instanceof StyleRule)
		{
			setActLevel(level);
			setSpecLevel(level);
		}
		else
		{
			setActLevel(itemRef != null ? itemRef.getIndex() : level);
			setSpecLevel(itemRef != null ? itemRef.getStyle().getIntOr(99, getActLevel()+1)-1 : getActLevel());
		}
	}

	public void resolve()
	{
		// The order matters: findMlGroup reads the style just computed. resolveStyle itself reads
		// the mlGroup left by the previous resolve, which is -1 the first time.
		style = resolveStyle();
		mlGroup = findMlGroup();
	}

	public void addChild(ListItem item)
	{
		children.add(item);
		item.setParent(this);
	}

	private int findMlGroup()
	{
		int cand = -1;
		// Precedence runs resolved style, then item ref, then list ref. The list ref is asked only
		// when the item ref gives -1, and a style that holds 217 overrides both.
		if(getItemRef() != null) cand = getItemRef().getStyle().getIntOr(217, -1);
		if(getListRef()!=null && cand==-1) cand = getListRef().getStyle().getIntOr(217, -1);
		if(style!=null && style.has(217)) cand = style.getIntOr(217, -1);
		return cand;
	}

	public int getMlGroup() {
		return mlGroup;
	}

	public void setLevel(int value)
	{
		CellProperties style_ = resolveStyle();
		setActLevel(value);
		// Pushes children one level deeper, recursively, so setLevel(0) puts children at 1 and
		// grandchildren at 2. Each item's specLevel is recomputed from its freshly resolved style.
		setSpecLevel(style_.getIntOr(99, getActLevel()+1)-1);
		for(int i = children.size()-1; i>=0; i--)
			((ListItem)children.get(i)).setLevel(value+1);
	}



	public void register(ArrayList list)
	{
		// Items at level -1 are not filed themselves, but their children still are.
		if(getActLevel() >= 0)
		{
			ArrayList levelList = null;
			try { levelList = (ArrayList)list.get(getActLevel()); } catch(IndexOutOfBoundsException ex) { levelList = null; }
			// A missing level list is appended at the end. It lands at index actLevel only if the
			// outer list already holds actLevel entries. A depth-first walk keeps this true when
			// each child is exactly one level below its parent.
			if(levelList == null)
			{
				levelList = new ArrayList();
				list.ensureCapacity(getActLevel()+1);
				list.add(levelList);
			}
			// position is the item's index within its level list.
			position = levelList.size();
			levelList.add(this);
		}
		for(int i=0; i < children.size(); i++)
			((ListItem)children.get(i)).register(list);
	}


	private CellProperties resolveStyle()
	{
		CellProperties use = null;
		// With neither reference the result is null, and applyProperties then does nothing.
		if(getListRef()==null && getItemRef() == null)
			return null;

		// The list ref's style is used when there is no item ref, or when the list ref is neither
		// a SectionElement nor a SectionPart. Otherwise the item ref's style is taken as it is.
		if(getListRef()!=null && (getItemRef()==null || !(getListRef() instanceof SectionElement) && !(getListRef() instanceof SectionPart)))
		{
			if(getItemRef()==null)
				use = getListRef().getStyle();
			else // default
			{
				ListItemRef ir = getItemRef();
				// follow the styles that continue this item's group and level
				if(ir instanceof StyleRule)
				{
					StyleRule sr = (StyleRule)ir;
					int group = getMlGroup();
					int spec = getSpecLevel();
					// Keeps the last style in an unbroken run of following styles whose end field
					// has the same mlGroup and specLevel. The walk stops at the first style that
					// differs or has no end field.
					for(StyleRule s=getDocument().getStyleTable().nextStyle(sr); s!=null && s.getEndField()!=null; s=getDocument().getStyleTable().nextStyle(s))
						if(s.getEndField().getMlGroup() == group && s.getEndField().getSpecLevel() == spec)
								sr = s;
							else
								break;
					use = sr.getStyle();
				}
				else
					use = CellProperties.merge(getListRef().getStyle(), getItemRef().getStyle());
			}
		}
		else
			use = getItemRef().getStyle();

		// resolve style reference
		RtfProperty styleRef=null;
		// Property 304 names a style rule to merge in, unless it holds the inherit keyword. A rule
		// with display type 1 is merged and sets hasStyleRef. A missing rule, or one of another
		// display type, only logs a warning.
		if((styleRef = use.get(304)) != null && !styleRef.isInheritKeyword())
		{
			String styleName = styleRef.getValueString();
			if(getDocument() != null)
			{
				StyleRule styleRule = getDocument().getStyleTable().findStyle(styleName);
				if(styleRule != null)
				{
					if(styleRule.getDisplayType() == 1)
					{
						setHasStyleRef(true);
						if(use.has(36))
						{
							tabMode=1;
						}
						else
						{
							tabMode=0;
						}

						use = CellProperties.merge(styleRule.getProperties(), use);
					}
					else
						getDocument().getLogger2().warn("the list style reference class \"" + styleName + "\" is not a paragraph style - ignored");
				}
				else
					getDocument().getLogger2().warn("the list style reference class \"" + styleName + "\" is not defined in the document's stylesheet - ignored");
			}
		}

		return use;
	}


	public String getSignature()
	{
		// Needs a style set by resolve. Joins 11 values, each followed by the U+EEEE separator.
		// Absent strings become empty, absent lengths become -1, and 218 defaults to "%%".
		StringBuffer sig = new StringBuffer(150);
		sig.append(style.getStringOr(219, ""));
		sig.append('\ueeee');
		sig.append(style.getStringOr(220, ""));
		sig.append('\ueeee');
		sig.append(style.getStringOr(272, ""));
		sig.append('\ueeee');
		sig.append(style.getLengthOr(273, -1));
		sig.append('\ueeee');
		sig.append(style.getStringOr(306,""));
		sig.append('\ueeee');
		sig.append(style.getLengthOr(221,-1));
		sig.append('\ueeee');
		sig.append(style.getStringOr(218, "%%"));
		sig.append('\ueeee');
		sig.append(style.getStringOr(70, ""));
		sig.append('\ueeee');
		sig.append(style.getStringOr(30, ""));
		sig.append('\ueeee');
		sig.append(style.getStringOr(29, ""));
		sig.append('\ueeee');
		sig.append(style.getStringOr(36, ""));
		sig.append('\ueeee');
		return sig.toString();
	}

	public void applyProperties(ListDefinition listLevel, boolean overwrite)
	{
		CellProperties levelStyle = listLevel.getLevelStyle();
		int[] props = new int[] {
				219,
				220,
				272,
				273,
				306,
				221,
				218,
				70,
				30,
				29,
				36,
				289
		};
		// Returns without marking the level as applied when resolve found no style.
		if(style==null) return;
		listLevel.setApplied(true);
		for(int i = 0; i < props.length; i++)
		{
			// A value is copied only when the item's style has it and either the level lacks it or
			// overwrite is true. 289 is copied here but is not part of the signature.
			if(style.has(props[i]) && (!levelStyle.has(props[i]) || overwrite))
			{ 
				levelStyle.addValue(style.get(props[i]));
				switch(props[i])
				{
				case 218: // number format is relative to its list level
					// Example: actLevel 2 and specLevel 0 shift the level digits in the format by
					// 2.
					if(getActLevel() != getSpecLevel()) 
						levelStyle.addValue(offsetDigits(levelStyle.get(props[i]), getActLevel() - getSpecLevel()));
					break;
				default: 
					break;
				}
			}
		}
	}
	private RtfProperty offsetDigits(RtfProperty p, int offset)
	{
		// With a style reference the offset becomes 0, so the format is copied unchanged.
		if(hasStyleRef()) offset = 0;
		StringBuffer newVal = new StringBuffer();
		String v = p.getValueString();
		int digitLike = 0;
		for(int i = 0; i < v.length(); i++)
		{
			char c = v.charAt(i);
			switch(c)
			{
			case '0': case '1': case '2': case '3': case '4':
			case '5': case '6': case '7': case '8':
				// A digit from 0 to 8 is shifted by character code only when it follows an
				// unpaired %, so "%0.%1" with offset 1 becomes "%1.%2". A "%%" pair resets the
				// flag, which leaves the 1 in "%%1" as it is. The digit 9 and all other characters
				// clear the flag.
				if(digitLike!=0)
				{
					newVal.append((char)((int)c + offset));
					digitLike = 0;
				}
				else
					newVal.append(c);
				break;
			case '%':
			    newVal.append(c);
			    if(digitLike!=0) digitLike = 0;
			    else digitLike = 1;
			    break;
			default:
			    newVal.append(c);
			    digitLike = 0;
			}
		}
		return RtfProperty.create(p.getContext(), p.getProperty(), CSSValue.createString(newVal.toString()));

	}

	/**
	 * Get overrideId.
	 * @return int
	 */
	public final int getOverrideId()
	{
		return overrideId;
	}

	/**
	 * Set overrideId.
	 * @param overrideId The overrideId to set
	 */
	public final void setOverrideId(int overrideId)
	{
		this.overrideId = overrideId;
	}

	/**
	 * Get actLevel.
	 * @return int
	 */
	public final int getActLevel()
	{
		return actLevel;
	}

	/**
	 * Set actLevel.
	 * @param actLevel The actLevel to set
	 */
	public final void setActLevel(int actLevel)
	{
		this.actLevel = actLevel;
	}

	/**
	 * Get preceding.
	 * @return ListItem
	 */
	public final ListItem getPreceding()
	{
		return preceding;
	}

	/**
	 * Set preceding.
	 * @param preceding The preceding to set
	 */
	public final void setPreceding(ListItem preceding)
	{
		this.preceding = preceding;
	}

	/**
	 * Get listRef.
	 * @return ListRef
	 */
	public final ListRef getListRef()
	{
		return listRef;
	}

	/**
	 * Set listRef.
	 * @param listRef The listRef to set
	 */
	public final void setListRef(ListRef listRef)
	{
		this.listRef = listRef;
		if(listRef!=null &&
				!(listRef instanceof SectionElement))
			listRef.addItem2(this);
	}

	/**
	 * Get itemRef.
	 * @return ListItemRef
	 */
	public final ListItemRef getItemRef()
	{
		return itemRef;
	}

	/**
	 * Set itemRef.
	 * @param itemRef The itemRef to set
	 */
	public final void setItemRef(ListItemRef itemRef)
	{
		this.itemRef = itemRef;
		if(itemRef != null) itemRef.addItem(this);
	}

	/**
	 * Get number.
	 * @return int
	 */
	public final int getNumber()
	{
		return number;
	}

	/**
	 * Set number.
	 * @param number The number to set
	 */
	public final void setNumber(int number)
	{
		this.number = number;
	}

	/**
	 * Get firstInList.
	 * @return boolean
	 */
	public final boolean isFirstInList()
	{
		return firstInList;
	}

	/**
	 * Set firstInList.
	 * @param firstInList The firstInList to set
	 */
	public final void setFirstInList(boolean firstInList)
	{
		this.firstInList = firstInList;
	}

	/**
	 * Get parent.
	 * @return ListItem
	 */
	public final ListItem getParent()
	{
		return parent;
	}

	/**
	 * Set parent.
	 * @param parent The parent to set
	 */
	public final void setParent(ListItem parent)
	{
		this.parent = parent;
	}

	/**
	 * Get disNumber.
	 * @return boolean
	 */
	public final boolean isDisNumber()
	{
		return disNumber;
	}

	/**
	 * Set disNumber.
	 * @param disNumber The disNumber to set
	 */
	public final void setDisNumber(boolean disNumber)
	{
		this.disNumber = disNumber;
	}
	/**
	 * Get disStyle.
	 * @return boolean
	 */
	public final boolean isDisStyle()
	{
		return disStyle;
	}

	/**
	 * Set disStyle.
	 * @param disLevel The disStyle to set
	 */
	public final void setDisStyle(boolean disLevel)
	{
		this.disStyle = disLevel;
	}

	private RtfDocument getDocument()
	{
		// The item ref's document takes precedence. With neither reference the result is null.
		if(getItemRef() != null) return getItemRef().getDocument();
		if(getListRef() != null) return getListRef().getDocument();
		return null;
	}

	private de.lanrovia.downcast.rtflib.ListTable getListTable()
	{
		return getDocument().getListTable();
	}

	public void addToTable(ArrayList levelMap)
	{
		// Like register, this skips items at level -1 but still descends into their children.
		if(getActLevel()!=-1)
			getListTable().applyListItem(levelMap, this);
		for(int i = 0; i < children.size(); i++)
			((ListItem)children.get(i)).addToTable(levelMap);
	}
	public ListDefinition getListLevel()
	{
		// With a style reference the level is looked up by specLevel, otherwise by actLevel.
		return getListTable().mergeLevel(getOverrideId(), hasStyleRef() ? getSpecLevel() : getActLevel());
	}

	/**
	 * Get hasStyleRef.
	 * @return boolean
	 */
	public final boolean hasStyleRef()
	{
		return hasStyleRef;
	}

	/**
	 * Set hasStyleRef.
	 * @param hasStyleRef The hasStyleRef to set
	 */
	public final void setHasStyleRef(boolean hasStyleRef)
	{
		this.hasStyleRef = hasStyleRef;
	}

	public final boolean hasMlGroup() {
		return mlGroup!=-1;
	}

	@Override
	public String toString()
	{
		StringBuffer tmp = new StringBuffer();
		// Indents 2 × (actLevel + 1) spaces. It calls getSignature, so the style must already be
		// resolved.
		for(int i = -1; i < getActLevel(); i++) tmp.append("  ");
		tmp.append((getActLevel() == -1 ? "GROUPER_" : "") + " #_" + hashCode() + " number="+getNumber()+" listref="+(listRef!=null?""+listRef.hashCode():"(null)")+" itemref="+(itemRef!=null?""+itemRef.hashCode():"(null)")+" actLevel="+getActLevel()+" specLevel="+getSpecLevel()+" mlgroup="+mlGroup+"=>"+getMlGroup()+" preceding="+ (preceding!=null?""+preceding.hashCode():"(null)")+" 1stinl="+firstInList+" overrid="+overrideId+" disNumber="+disNumber + " disStyle="+ disStyle + " sig="+getSignature()+""+" cdata="+(itemRef!=null?itemRef.getCharData():"(null)")+HostProperties.getLineSep());
		for(int i = 0; i < children.size(); i++)
			tmp.append(children.get(i).toString());
		return tmp.toString();
	}

	public int diffFlags(ListItem next)
	{
		int diff = 0;
		// Bit 0 (value 1) marks a numbering break, where next's number is not this number plus 1.
		// When next is first in its list, the break counts only if both items share an mlGroup.
		// Bit 1 (value 2) marks different signatures. Example: numbers 3 and 5, next not first,
		// with equal signatures, gives 1.
		if(!next.isFirstInList())
		{
			if(getNumber()+1 != next.getNumber())
				diff |= 1<<0;
		}
		else
		{
			if(getMlGroup()==next.getMlGroup() && getNumber()+1 != next.getNumber())
				diff |= 1<<0;
		}
		if(!(getSignature().equals(next.getSignature())))
			diff |= 1<<1;
		return diff;
	}

	public int getTabMode()
	{
		return tabMode;
	}
	
	public CellProperties getStyle() {
		return style;
	}

	/**
	 * Get specLevel.
	 * @return int
	 */
	public final int getSpecLevel()
	{
		return specLevel;
	}

	/**
	 * Set specLevel.
	 * @param specLevel The specLevel to set
	 */
	public final void setSpecLevel(int specLevel)
	{
		this.specLevel = specLevel;
	}

}
