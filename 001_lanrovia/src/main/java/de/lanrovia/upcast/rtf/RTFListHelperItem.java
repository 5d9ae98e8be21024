/*
 * Represents one list item under an RTFListHelper and carries its list properties: override id,
 * level, numbering type and template, marker font, size and color, alignment, follow value,
 * indents and counters. dispatch hands deeper table nesting to an RTFTableHelper. Otherwise it
 * resets per-paragraph values from the current style. When the item starts a list item, it also
 * fills them from the root's list override table and applies the style's text indent. It then
 * clears the builder's must-start flag and delegates to RTFPlainParHelper. toString lists the
 * fields in a compact form.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.markup.XMLTools;

import org.apache.xerces.dom.ElementImpl;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * Helper class for a list item
 */
public class RTFListHelperItem
    extends RTFBuilderHelper
{
	/**
	 * Set once in the constructor by casting the parent, so the parent must be an RTFListHelper or
	 * construction fails with ClassCastException.
	 */
	RTFListHelper listParent = null;

	private int leftIndentForCalculation = 0;

	private int originalContentBoxLeftIndent = 0;

	private int finalListLevel = 0;
	private int listBoxLeftIndent = 0;
	
	private boolean isListItemStart = false;

	private int listHelperTableNesting = 0;
	
	private int originalBoundingBoxLeftIndent = 0;
	
    private boolean isEmptyPar = false;
    
	private int startCounter = 0;
	
	private boolean mustStartNewList = false;

	private String listNumberingTemplate = null;
	/**
	 * Comes from the style's numbering style and may be replaced by the override table; 23 is
	 * forced when a lookup throws.
	 */
	private int listNumberingType = 0;
    private String listNumberTextBefore = "";
    private String listNumberTextAfter = ".";
	
	private int alignment;
	private int levelFollow;
	
	private int markerPositionDelta = 0;
	private String markerFont = null;
	private String markerFontSize = null;
	private String markerColor = null;
	
	private int specifiedLevel = 0;
	/**
	 * -1 means no override; dispatch replaces it from the current style and skips the override
	 * table while it stays -1.
	 */
	private int listOverride = -1;
	private int origListId = -1;
	
	private DocumentFragment numberingTextFragment = null;

    /**
     * Creates a new list item.
     */
    public RTFListHelperItem(RTFBuilderHelper parent, RTFTreeBuilder treeBuilder, Node currentNode)
    {
        super(parent, treeBuilder, currentNode);
        this.listParent = (RTFListHelper) parent;
    }

    /**
     * Finishes this list item.
     */
    @Override
    public void finish()
    {
        super.finish();
    }

	/**
	 * Takes the list properties from the current style and the list override
	 * table, then dispatches the paragraph content.
	 */
	@Override
	public boolean dispatch()
	{
		// Deeper table nesting than the item started with is delegated wholesale, and none of the
		// list properties below are touched then.
		if (getTreeBuilder().getCurrentStyle().getTableNestingLevel() > this.getOriginalTableNestingLevel())
		{
			// nested table inside the list item
			return new RTFTableHelper(this, getTreeBuilder(), currentNode).dispatch();
		}
		
		// Level 0 is treated as level 1, so every override-table lookup below uses a level of at
		// least one.
		if (getSpecifiedListLevel() == 0)
		{
			setSpecifiedListLevel(1);
		}

		// These are reset on every dispatch; the template is cleared, so an earlier paragraph's
		// template does not carry over unless the override table sets it again.
		setListOverride(getTreeBuilder().getCurrentStyle().getListOverrideId());
		setListNumberingType(getTreeBuilder().getCurrentStyle().getListNumberingStyle());
		setListNumberingTemplate(null);

		// Defaults that the override table lookup may replace: alignment 0 and follow 1.
		setAlignment(0);
		setLevelFollow(1);

		if (isListItemStart())
		{
			RTFListOverrideTableDest listOverrideTable = parent.getTreeBuilder().getFilter().getRootDestination().getListOverrideTable();
			
			if ((listOverrideTable != null) && (getListOverride() != -1))
			{
				// Any exception here sets numbering type 23, but properties already set before the
				// failing call keep their new values.
				try
				{
					setOriginalListId(listOverrideTable.getList(getListOverride()).getBaseListReferenceKey());
					
					setListNumberingType(listOverrideTable.getNumberingType(getListOverride(), getSpecifiedListLevel()));
					setListNumberingTemplate(listOverrideTable.getNumberingTemplate(getListOverride(), getSpecifiedListLevel()));
					setListNumberingFont(listOverrideTable.getNumberingFont(getListOverride(), getSpecifiedListLevel()));
					// Only a non-negative size is used, suffixed with pt, so a returned 12 becomes
					// "12pt"; otherwise the marker size keeps its previous value.
					if (listOverrideTable.getNumberingFontSize(getListOverride(), getSpecifiedListLevel(), 6) >= 0)
						setListNumberingFontSize(listOverrideTable.getNumberingFontSize(getListOverride(), getSpecifiedListLevel(), 6) + "pt");
					// A null color leaves the previous marker color in place.
					if (listOverrideTable.getNumberingColor(getListOverride(), getSpecifiedListLevel()) != null)
						setListNumberingColor(listOverrideTable.getNumberingColor(getListOverride(), getSpecifiedListLevel()));
					
					setAlignment(listOverrideTable.getNumberingAlignment(getListOverride(), getSpecifiedListLevel()));
					setLevelFollow(listOverrideTable.getNumberingFollow(getListOverride(), getSpecifiedListLevel()));

					// mark the level of the overridden list as used
					RTFListOverrideDest list = listOverrideTable.getList(getListOverride());
					// Records that this level of the override's list has items, checking first so
					// an already used level is not set again.
					if (!list.isUsed(getSpecifiedListLevel()))
					{
						list.setUsed(getSpecifiedListLevel());
					}
				}
				catch (Exception e)
				{
					setListNumberingType(23);
					setStartCounter(0);
				}
				
				// The item takes the table's current counter for its override and level, then that
				// counter is advanced for the next item at the same override and level. This runs
				// even after the lookups above threw.
				setStartCounter(listOverrideTable.getItemCounter(getListOverride(), getSpecifiedListLevel()));
				listOverrideTable.incrementItemCounter(getListOverride(), getSpecifiedListLevel());
			}
		}
		
		if (isListItemStart())
		{
			// use the style's text indent
			try
			{
				// The base style is looked up by the current style's id with arguments true and 2,
				// and its text indent overwrites the paragraph's.
				RTFStyle officialBaseLevelStyle = getTreeBuilder().getFilter().getStyleTableNative().getStyle(getTreeBuilder().getCurrentStyle().getStyleId(true), 2);
				getTreeBuilder().getCurrentStyle().setPropertyInt(
						getTreeBuilder().getCurrentStyle().getParagraphProperties(), "text-indent", officialBaseLevelStyle.getTextIndent());
			}
			catch (Exception e)
			{
				// ignore, keep paragraph's specific indent
			}
		}

		// Cleared in the shared builder state before the paragraph content is dispatched.
		getTreeBuilder().getCurrentBuilderState().setMustStartListItem(false);

		// The item's result is whatever the plain paragraph helper's dispatch returns.
		return new RTFPlainParHelper(this, getTreeBuilder(),  currentNode).dispatch();
	}

    @Override
    public String toString()
    {
    	// The contents' first child, when present, must be an ElementImpl for the cast; an empty
    	// fragment prints an empty cont field.
    	return "<"
			+ this.isListItemStart() + ";li=" + this.getLeftIndentForCalculation() + ";orli=" + this.getOriginalContentBoxLeftIndent() + ";1stLi=" + this.getListBoxLeftIndent()
			+ ";overr=" + this.getListOverride() + ";origid=" + this.getOriginalListId()
			+ ";start=" + this.getStartCounter() + ";newlist=" + this.getMustStartNewList() + ";ilvl=" + this.getSpecifiedListLevel() + ";num=" + this.getListNumberingType()
			+ ";final=" + this.getFinalListLevel() + ";algn=" + this.getAlignment() + ";follow=" + this.getLevelFollow()
			+ ";firstline=" + this.getMarkerPositionDelta() + ";empty=" + this.isEmptyPar() + ";numberg=" + this.getListNumberingType()
			+ ";numbtmpl=" + this.getListNumberingTemplate()
			+ ";cont=" + ((this.contents.getFirstChild() != null)?((ElementImpl) this.contents.getFirstChild()).toString():"")
			+ ";numfrag=" + this.getNumberingText()
			+ ">";
    	
    }

	public void setListOverride(int listOverride)
	{
		this.listOverride = listOverride;
	}

	public int getListOverride()
	{
		return listOverride;
	}

	public void setOriginalListId(int origListId)
	{
		this.origListId = origListId;
	}

	public int getOriginalListId()
	{
		return origListId;
	}

	public void setSpecifiedListLevel(int level)
	{
		this.specifiedLevel = level;
	}

	public int getSpecifiedListLevel()
	{
		return specifiedLevel;
	}

	public void setAlignment(int alignment)
	{
		this.alignment = alignment;
	}

	public int getAlignment()
	{
		return alignment;
	}

	public void setLevelFollow(int levelFollow)
	{
		this.levelFollow = levelFollow;
	}

	public int getLevelFollow()
	{
		return levelFollow;
	}

	public void setMarkerPositionDelta(int markerPositionDelta)
	{
		this.markerPositionDelta = markerPositionDelta;
	}

	public int getMarkerPositionDelta()
	{
		return markerPositionDelta;
	}

	public void setListNumberingType(int listNumberingType)
	{
		this.listNumberingType = listNumberingType;
	}

	public int getListNumberingType()
	{
		return listNumberingType;
	}

	public void setListNumberingTemplate(String listNumberingTemplate)
	{
		this.listNumberingTemplate = listNumberingTemplate;
	}

	public String getListNumberingTemplate()
	{
		return listNumberingTemplate;
	}

	public void setListNumberingFont(String font)
	{
		this.markerFont = font;
	}

	public String getListNumberingFont()
	{
		return markerFont;
	}

	public void setListNumberingFontSize(String fontSize)
	{
		this.markerFontSize = fontSize;
	}

	public String getListNumberingFontSize()
	{
		return markerFontSize;
	}

	public void setListNumberingColor(String color)
	{
		this.markerColor = color;
	}

	public String getListNumberingColor()
	{
		return markerColor;
	}
	
	public void setLeftIndentForCalculation(int leftIndentForCalculation)
	{
		this.leftIndentForCalculation = leftIndentForCalculation;
	}

	public int getLeftIndentForCalculation()
	{
		return leftIndentForCalculation;
	}

	public void setOriginalContentBoxLeftIndent(int originalContentBoxLeftIndent)
	{
		this.originalContentBoxLeftIndent = originalContentBoxLeftIndent;
	}

	public int getOriginalContentBoxLeftIndent()
	{
		return originalContentBoxLeftIndent;
	}

	public void setListBoxLeftIndent(int listBoxLeftIndent)
	{
		this.listBoxLeftIndent = listBoxLeftIndent;
	}

	public int getListBoxLeftIndent()
	{
		return listBoxLeftIndent;
	}

	public int getOriginalBoundingBoxLeftIndent()
	{
		return originalBoundingBoxLeftIndent;
	}

	public void setOriginalBoundingBoxLeftIndent(int originalBoundingBoxLeftIndent)
	{
		this.originalBoundingBoxLeftIndent = originalBoundingBoxLeftIndent;
	}

	public void setListItemStart(boolean listItemStart)
	{
		isListItemStart = listItemStart;
	}

	public boolean isListItemStart()
	{
		return isListItemStart;
	}

	public void setEmptyPar(boolean emptyPar)
	{
		isEmptyPar = emptyPar;
	}

	public boolean isEmptyPar()
	{
		return isEmptyPar;
	}

	public void setFinalListLevel(int finalLevel)
	{
		this.finalListLevel = finalLevel;
	}

	public int getFinalListLevel()
	{
		return finalListLevel;
	}

	/**
	 * dispatch sets this from the override table's item counter at list item start.
	 */
	public void setStartCounter(int startCounter)
	{
		this.startCounter = startCounter;
	}

	public int getStartCounter()
	{
		return startCounter;
	}

	public void setTableNesting(int tableNesting)
	{
		this.listHelperTableNesting = tableNesting;
	}

	public int getTableNesting()
	{
		return listHelperTableNesting;
	}

	/**
	 * Returns the inherited contents field itself, and setContents replaces it, so callers share
	 * the same fragment.
	 */
	@Override
	public DocumentFragment getContents()
	{
		return contents;
	}

	public void setContents(DocumentFragment contents)
	{
		this.contents = contents;
	}

	public boolean getMustStartNewList()
	{
		return mustStartNewList;
	}

	public void setMustStartNewList(boolean mustStartNewList)
	{
		this.mustStartNewList = mustStartNewList;
	}
	
	public DocumentFragment getNumberingTextFragment()
	{
		return numberingTextFragment;
	}
	
	public void setNumberingTextFragment(DocumentFragment numberingTextFragment)
	{
		this.numberingTextFragment = numberingTextFragment;
	}

	/**
	 * Null when no numbering fragment is set; otherwise the text of its nodes as gathered by
	 * XMLTools.collectTextNodesContent.
	 */
	public String getNumberingText()
	{
		return getNumberingTextFragment()==null ? null :
			XMLTools.collectTextNodesContent(getNumberingTextFragment(), null);
	}

}
