/*
 * Holds the state of one table cell while its content is built as a DOM fragment. That state
 * covers geometry (edges, explicit width, spans), merge and header flags, borders, paddings,
 * shading, alignment and indents, plus the DOM elements the cell is placed into. Most members are
 * plain accessors that other table code fills in. In shouldEnd the cell compares the context's
 * table depth with its own depth to pick the handler that decides; handleCommand reacts to three
 * commands and ignores the rest. toString gives a one-line text dump including the serialised
 * content.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.upcast.modules.context.RtfImporter;

import java.io.StringWriter;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TableCellDestination extends RtfHandler
{
	private TableLayout tableLayout = null;

	/**
	 * The four merge flags are only stored and read back here; nothing in this class combines them
	 * or checks that a start flag and a merge flag agree.
	 */
	protected boolean vStart = false;
	protected boolean hStart = false;
	protected boolean vMerge = false;
	protected boolean hMerge = false;
	protected boolean header = false;
	protected boolean nesting = false;
	protected boolean bordersHidden = false;
	/**
	 * The edge positions feed getCellWidth whenever no explicit width is set; their order is not
	 * enforced, so a right edge left of the left edge gives a negative width.
	 */
	protected int cellLeftX = 0;
	protected int cellRightX = 0;
	// explicitly given cell width, -1 if not set
	protected int explicitWidth = -1;
	protected int spanCount = 0;
	// paddings / vertical alignment
	protected int paddingTop = 0;
	protected int paddingBottom = 0;
	protected String cellVAlign = null;
	protected String textDirection = null;
	// how many columns this cell spans
	protected int columnSpan = 1;
	/**
	 * Defaults to 0, whereas columnSpan defaults to 1, so a row span that was never set reads as
	 * 0, not 1.
	 */
	protected int rowSpan = 0;

	// attributes
	protected BorderProperties topBorder;
	protected BorderProperties leftBorder;
	protected BorderProperties bottomBorder;
	protected BorderProperties rightBorder;
	protected BorderProperties topPadding;
	protected BorderProperties leftPadding;
	protected BorderProperties bottomPadding;
	protected BorderProperties rightPadding;
	protected BorderProperties shadingFill;
	protected BorderProperties shadingPattern;

	protected int cellIndex = 0;
	/**
	 * Each border width starts at -1 and each colour at 0, so -1 is what a width that was never
	 * set reads as. These ints are separate from the BorderProperties objects, and neither updates
	 * the other.
	 */
	private int topBorderWidth = -1;
	private int topBorderColor = 0;
	private int leftBorderWidth = -1;
	private int leftBorderColor = 0;
	private int rightBorderWidth = -1;
	private int rightBorderColor = 0;
	private int bottomBorderWidth = -1;
	private int bottomBorderColor = 0;
	/**
	 * Edge indices likewise start at -1 until the table code assigns them.
	 */
	private int leftEdgeIndex = -1;
	private int topEdgeIndex = -1;
	private int bottomEdgeIndex = -1;
	private int rightEdgeIndex = -1;
	/**
	 * These DOM elements are only held here; this class never creates them and never attaches
	 * content to them.
	 */
	private Element cellElement = null;
	private Element tableRowElement = null;
	private Element contentElement = null;
	// parent cell
	private TableCellDestination parentCell = null;
	/**
	 * Alignment is a free string defaulting to "left"; the setter stores any value, including
	 * null.
	 */
	protected String alignment = "left";
	protected boolean suppressed = false;

	// indents and stuff
	protected int leftIndent = 0;
	protected int rightIndent = 0;
	protected boolean fitText = false;

	/**
	 * initBorders replaces this with a new RtfStyle, so after either constructor it is not null
	 * despite this initialiser.
	 */
	protected RtfStyle shading = null;

	/**
	 * Builds a cell without a parent handler: it keeps the given context, creates an empty
	 * fragment from the context's DOM helper, makes that fragment the current node and leaves
	 * insertNode null.
	 */
	public TableCellDestination(LayoutContext parent)
	{
		this.context = parent;

		// copy stuff from context
		initBorders(parent.getModule());

		fragment = this.context.getDomHelper().createDocumentFragment();
		currentNode = fragment;
		insertNode = null;

		updateState();
	}

	/**
	 * Both constructors call this, so each cell gets its own ten BorderProperties objects and its
	 * own RtfStyle; cells share them only if a setter is later given a shared object.
	 */
	private void initBorders(RtfImporter module)
	{
		topBorder = new BorderProperties(module);
		leftBorder = new BorderProperties(module);
		bottomBorder = new BorderProperties(module);
		rightBorder = new BorderProperties(module);
		topPadding = new BorderProperties(module);
		leftPadding = new BorderProperties(module);
		bottomPadding = new BorderProperties(module);
		rightPadding = new BorderProperties(module);
		shadingFill = new BorderProperties(module);
		shadingPattern = new BorderProperties(module);
		shading = new RtfStyle(module);
	}

	/**
	 * Builds a cell under a parent handler. Unlike the other constructor it creates no fragment
	 * itself, so the fragment and current node are whatever the superclass constructor leaves.
	 */
	public TableCellDestination(RtfHandler parent, LayoutContext context, Node insertNode)
	{
		super(parent, context, insertNode);
		// copy stuff from parent
		initBorders(context.getModule());
		updateState();
	}

	@Override
	public boolean shouldEnd()
	{
		// The node that is current on entry is saved, because the nested-table branch may move
		// currentNode to a paragraph ancestor, while the list and inline branches use this saved
		// node.
		Node target = currentNode;

		// If the context's table depth is greater than this cell's depth, a nested table has begun
		// and a TableLayout decides. If it is smaller, the parent handler decides. At equal depth
		// a ListBuilder decides when the numbering reports a list item, else an InlineStyler.
		// Example: context depth 2 in a cell of depth 1 takes the nested-table branch.
		if (getContext().getProperties().getTableDepth() > getDepth())
		{
			// new table nested down
			// ==> use TableLayout instead
			if (hasParagraphAncestor(target))
				currentNode = getParagraphAncestor(target);
			// By this point currentNode may have moved up to the enclosing paragraph ancestor, and
			// it stays there after the call; the cell answers with the new layout's decision.
			TableLayout layout = new TableLayout(this, getContext(), currentNode);
			return layout.shouldEnd();
		}
		else if (getContext().getProperties().getTableDepth() < getDepth())
		{
			// an upper-level table
			return getParent().shouldEnd();
		}
		else if (getContext().getNumbering().isListItem()) // at same level
		{
			// same level and in list
			return new de.lanrovia.upcast.rtf.ListBuilder(this, getContext(), target).shouldEnd();
		}
		else
		{
			// same level
			return new de.lanrovia.upcast.rtf.InlineStyler(this, getContext(), target).shouldEnd();
		}
	}

	@Override
	public void finish()
	{
		super.finish();
	}

	/**
	 * Only three commands have an effect: 3 runs an inline styler on the current node and then
	 * finishes the active handler, 18 and 35 pass through to the superclass, and every other
	 * command is dropped.
	 */
	@Override
	public void handleCommand(int command, Object arg0, Object arg1)
	{
		switch (command)
		{
			case 3:
				// The styler's shouldEnd result is not used; only the call's side effects matter
				// before the active handler is finished.
				new InlineStyler(this, getContext(), currentNode).shouldEnd();
				getActive().finish();
				break;

			case 18:
			case 35:
				super.handleCommand(command, arg0, arg1);
				break;
			default:
				break;
		}
	}

	/**
	 * Returns the fragment just stored, so a caller can assign and use it in one expression.
	 */
	public DocumentFragment setFragment(DocumentFragment fragment)
	{
		return this.fragment = fragment;
	}

	public DocumentFragment getFragment()
	{
		return this.fragment;
	}

	public void setVStart(boolean vStart)
	{
		this.vStart = vStart;
	}

	public boolean isVStart()
	{
		return this.vStart;
	}

	public void setHStart(boolean hStart)
	{
		this.hStart = hStart;
	}

	public boolean isHStart()
	{
		return this.hStart;
	}

	public void setHMerge(boolean hMerge)
	{
		this.hMerge = hMerge;
	}

	public boolean isHMerge()
	{
		return this.hMerge;
	}

	public void setVMerge(boolean vMerge)
	{
		this.vMerge = vMerge;
	}

	public boolean isVMerge()
	{
		return this.vMerge;
	}

	public void setCellLeftX(int cellLeftX)
	{
		this.cellLeftX = cellLeftX;
	}

	public int getCellLeftX()
	{
		return this.cellLeftX;
	}

	public void setCellRightX(int cellRightX)
	{
		this.cellRightX = cellRightX;
	}

	public int getCellRightX()
	{
		return this.cellRightX;
	}

	/**
	 * An explicit width of 0 or more takes priority. Otherwise the width is the right edge minus
	 * the left edge, so edges 1440 and 4320 give 2880. Setting the explicit width back to -1
	 * restores the edge difference.
	 */
	public int getCellWidth()
	{
		return (explicitWidth > -1 ? explicitWidth : getCellRightX() - getCellLeftX());
	}

	/**
	 * sets an explicitly specified cell width
	 */
	public void setExplicitWidth(int explicitWidth)
	{
		this.explicitWidth = explicitWidth;
	}

	public void setSpanCount(int spanCount)
	{
		this.spanCount = spanCount;
	}

	public int getSpanCount()
	{
		return this.spanCount;
	}

	/**
	 * declares this cell as a header
	 */
	public void setHeader(boolean header)
	{
		this.header = header;
	}

	public boolean isHeader()
	{
		return this.header;
	}

	/**
	 * These int paddings are separate from the BorderProperties paddings further down; setting one
	 * kind does not change the other.
	 */
	public void setPaddingTop(int paddingTop)
	{
		this.paddingTop = paddingTop;
	}

	public int getPaddingTop()
	{
		return this.paddingTop;
	}

	public void setPaddingBottom(int paddingBottom)
	{
		this.paddingBottom = paddingBottom;
	}

	public int getPaddingBottom()
	{
		return this.paddingBottom;
	}

	public void setCellVAlign(String cellVAlign)
	{
		this.cellVAlign = cellVAlign;
	}

	public String getCellVAlign()
	{
		return this.cellVAlign;
	}

	public void setTextDirection(String textDirection)
	{
		this.textDirection = textDirection;
	}

	public String getTextDirection()
	{
		return this.textDirection;
	}

	public void setColumnSpan(int columnSpan)
	{
		this.columnSpan = columnSpan;
	}

	public int getColumnSpan()
	{
		return this.columnSpan;
	}

	public void setTopBorder(BorderProperties topBorder)
	{
		this.topBorder = topBorder;
	}

	public BorderProperties getTopBorder()
	{
		return this.topBorder;
	}

	public void setLeftBorder(BorderProperties leftBorder)
	{
		this.leftBorder = leftBorder;
	}

	public BorderProperties getLeftBorder()
	{
		return this.leftBorder;
	}

	public void setBottomBorder(BorderProperties bottomBorder)
	{
		this.bottomBorder = bottomBorder;
	}

	public BorderProperties getBottomBorder()
	{
		return this.bottomBorder;
	}

	public void setRightBorder(BorderProperties rightBorder)
	{
		this.rightBorder = rightBorder;
	}

	public BorderProperties getRightBorder()
	{
		return this.rightBorder;
	}

	public void setCellIndex(int cellIndex)
	{
		this.cellIndex = cellIndex;
	}

	public int getCellIndex()
	{
		return cellIndex;
	}

	public void setTopPadding(BorderProperties topPadding)
	{
		this.topPadding = topPadding;
	}

	public void setLeftPadding(BorderProperties leftPadding)
	{
		this.leftPadding = leftPadding;
	}

	public void setBottomPadding(BorderProperties bottomPadding)
	{
		this.bottomPadding = bottomPadding;
	}

	public void setRightPadding(BorderProperties rightPadding)
	{
		this.rightPadding = rightPadding;
	}

	public void setShadingFill(BorderProperties shadingFill)
	{
		this.shadingFill = shadingFill;
	}

	public void setShadingPattern(BorderProperties shadingPattern)
	{
		this.shadingPattern = shadingPattern;
	}

	public BorderProperties getTopPadding()
	{
		return this.topPadding;
	}

	public BorderProperties getLeftPadding()
	{
		return this.leftPadding;
	}

	public BorderProperties getBottomPadding()
	{
		return this.bottomPadding;
	}

	public BorderProperties getRightPadding()
	{
		return this.rightPadding;
	}

	public BorderProperties getShadingFill()
	{
		return this.shadingFill;
	}

	public BorderProperties getShadingPattern()
	{
		return this.shadingPattern;
	}

	public void setTopBorderWidth(int topBorderWidth)
	{
		this.topBorderWidth = topBorderWidth;
	}

	public void setBottomBorderWidth(int bottomBorderWidth)
	{
		this.bottomBorderWidth = bottomBorderWidth;
	}

	public void setLeftBorderWidth(int leftBorderWidth)
	{
		this.leftBorderWidth = leftBorderWidth;
	}

	public void setRightBorderWidth(int rightBorderWidth)
	{
		this.rightBorderWidth = rightBorderWidth;
	}

	public void setTopBorderColor(int topBorderColor)
	{
		this.topBorderColor = topBorderColor;
	}

	public void setBottomBorderColor(int bottomBorderColor)
	{
		this.bottomBorderColor = bottomBorderColor;
	}

	public void setLeftBorderColor(int leftBorderColor)
	{
		this.leftBorderColor = leftBorderColor;
	}

	public void setRightBorderColor(int rightBorderColor)
	{
		this.rightBorderColor = rightBorderColor;
	}

	public int getTopBorderWidth()
	{
		return this.topBorderWidth;
	}

	public int getLeftBorderWidth()
	{
		return this.leftBorderWidth;
	}

	public int getRightBorderWidth()
	{
		return this.rightBorderWidth;
	}

	public int getTopBorderColor()
	{
		return this.topBorderColor;
	}

	public int getBottomBorderColor()
	{
		return this.bottomBorderColor;
	}

	public int getLeftBorderColor()
	{
		return this.leftBorderColor;
	}

	public int getRightBorderColor()
	{
		return this.rightBorderColor;
	}

	public int getBottomBorderWidth()
	{
		return this.bottomBorderWidth;
	}

	public int getLeftEdgeIndex()
	{
		return this.leftEdgeIndex;
	}

	public void setLeftEdgeIndex(int leftEdgeIndex)
	{
		this.leftEdgeIndex = leftEdgeIndex;
	}

	public void setRightEdgeIndex(int rightEdgeIndex)
	{
		this.rightEdgeIndex = rightEdgeIndex;
	}

	public void setTopEdgeIndex(int topEdgeIndex)
	{
		this.topEdgeIndex = topEdgeIndex;
	}

	public void setBottomEdgeIndex(int bottomEdgeIndex)
	{
		this.bottomEdgeIndex = bottomEdgeIndex;
	}

	public int getRightEdgeIndex()
	{
		return this.rightEdgeIndex;
	}

	public int getTopEdgeIndex()
	{
		return this.topEdgeIndex;
	}

	public int getBottomEdgeIndex()
	{
		return this.bottomEdgeIndex;
	}

	public Element getCellElement()
	{
		return cellElement;
	}

	public Element getContentElement()
	{
		return contentElement;
	}

	public void setCellElement(Element cellElement)
	{
		this.cellElement = cellElement;
	}

	public void setTableRowElement(Element tableRowElement)
	{
		this.tableRowElement = tableRowElement;
	}

	public void setContentElement(Element contentElement)
	{
		this.contentElement = contentElement;
	}

	/**
	 * getParentCell returns null until this is called.
	 */
	public void setParentCell(TableCellDestination parentCell)
	{
		this.parentCell = parentCell;
	}

	public TableCellDestination getParentCell()
	{
		return parentCell;
	}

	public void setLeftIndent(int leftIndent)
	{
		this.leftIndent = leftIndent;
	}

	public int getLeftIndent()
	{
		return leftIndent;
	}

	public void setRightIndent(int rightIndent)
	{
		this.rightIndent = rightIndent;
	}

	public int getRightIndent()
	{
		return rightIndent;
	}

	public void setFitText(boolean fitText)
	{
		this.fitText = fitText;
	}

	public boolean isFitText()
	{
		return fitText;
	}

	public void setAlignment(String alignment)
	{

		this.alignment = alignment;
	}

	public String getAlignment()
	{
		return alignment;
	}

	public void setSuppressed(boolean suppressed)
	{
		this.suppressed = suppressed;
	}

	public boolean isSuppressed()
	{
		return suppressed;
	}

	public void setShading(RtfStyle shading)
	{
		this.shading = shading;
	}

	public RtfStyle getShading()
	{
		return shading;
	}

	/**
	 * Builds a one-line text dump. Fragment serialisation failures are swallowed, so the contents
	 * part then shows whatever the writer received before the error.
	 */
	@Override
	public String toString()
	{
		StringWriter sw = new StringWriter();
		if (getFragment() != null)
		{
			try
			{
				// Only the fragment's first child is serialised; any later siblings are missing
				// from the dump.
				XMLTools.serializeNode(getFragment().getFirstChild(), true, sw);
			}
			catch (Exception ex)
			{
			}
		}
		// cellWidth shows the raw explicit width (-1 when unset) beside the derived
		// getCellWidth(). Borders are listed top, right, left, bottom, and contents reads <null>
		// when there is no fragment or it has no child.
		return "THC#" + "isHStart=" + hStart + ";isVStart=" + vStart + ";isHMerge=" + hMerge + ";isVMerge=" + vMerge + ";cellLeftX=" + cellLeftX + ";cellRightX=" + cellRightX + ";cellWidth=" + explicitWidth + ";getCellWidth()=" + getCellWidth()
				+ ";nesting=" + getDepth() + ";isHeader=" + isHeader() + ";borders={" + getTopBorder().toString() + "|" + getRightBorder().toString() + "|" + getLeftBorder().toString() + "|" + getBottomBorder().toString() + "}" + ";contents="
				+ (getFragment() == null || getFragment().getFirstChild() == null ? "<null>" : sw.toString()) + "\n";
	}

	/**
	 * Declared final, unlike the other accessors, so subclasses cannot override how the row span
	 * is read or written.
	 */
	public final int getRowSpan()
	{
		return rowSpan;
	}

	public final void setRowSpan(final int rowSpan)
	{
		this.rowSpan = rowSpan;
	}

	/*
	 * Cell formatting that the format state stack sets: left and right padding, the units of the paddings,
	 * offsets and distances of a floating table, shading pattern and percentage, colours, vertical alignment,
	 * text rotation and the further borders.
	 */
	protected int paddingLeft = 0;
	/**
	 * These left and right padding ints join the top and bottom ones declared earlier. Each
	 * padding has its own unit field, and nothing here converts between value and unit.
	 */
	protected int paddingRight = 0;
	protected int paddingLeftUnit = 0;
	protected int paddingRightUnit = 0;
	protected int paddingTopUnit = 0;
	protected int paddingBottomUnit = 0;
	protected int horizontalOffset = 0;
	protected int verticalOffset = 0;
	protected int horizontalDistance = 0;
	protected int verticalDistance = 0;
	protected int pattern = 0;
	protected int verticalAlign = 0;
	protected int textRotation = 0;
	protected int shadingPercent = 0;
	/**
	 * Background and foreground colours are held as strings, whereas the border colours above are
	 * ints.
	 */
	protected String backgroundColor = null;
	protected String foregroundColor = null;
	/**
	 * initBorders does not create these six borders, so they stay null until a setter supplies
	 * one.
	 */
	protected BorderProperties diagonalDownBorder = null;
	protected BorderProperties diagonalUpBorder = null;
	protected BorderProperties insideHorizontalBorder = null;
	protected BorderProperties insideVerticalBorder = null;
	protected BorderProperties startBorder = null;
	protected BorderProperties endBorder = null;

	public void setPaddingLeft(int paddingLeft)
	{
		this.paddingLeft = paddingLeft;
	}

	public int getPaddingLeft()
	{
		return this.paddingLeft;
	}

	public void setPaddingRight(int paddingRight)
	{
		this.paddingRight = paddingRight;
	}

	public int getPaddingRight()
	{
		return this.paddingRight;
	}

	public void setPaddingLeftUnit(int paddingLeftUnit)
	{
		this.paddingLeftUnit = paddingLeftUnit;
	}

	public int getPaddingLeftUnit()
	{
		return this.paddingLeftUnit;
	}

	public void setPaddingRightUnit(int paddingRightUnit)
	{
		this.paddingRightUnit = paddingRightUnit;
	}

	public int getPaddingRightUnit()
	{
		return this.paddingRightUnit;
	}

	public void setPaddingTopUnit(int paddingTopUnit)
	{
		this.paddingTopUnit = paddingTopUnit;
	}

	public int getPaddingTopUnit()
	{
		return this.paddingTopUnit;
	}

	public void setPaddingBottomUnit(int paddingBottomUnit)
	{
		this.paddingBottomUnit = paddingBottomUnit;
	}

	public int getPaddingBottomUnit()
	{
		return this.paddingBottomUnit;
	}

	public void setHorizontalOffset(int horizontalOffset)
	{
		this.horizontalOffset = horizontalOffset;
	}

	public void setVerticalOffset(int verticalOffset)
	{
		this.verticalOffset = verticalOffset;
	}

	public void setHorizontalDistance(int horizontalDistance)
	{
		this.horizontalDistance = horizontalDistance;
	}

	public void setVerticalDistance(int verticalDistance)
	{
		this.verticalDistance = verticalDistance;
	}

	public void setPattern(int pattern)
	{
		this.pattern = pattern;
	}

	public void setVerticalAlign(int verticalAlign)
	{
		this.verticalAlign = verticalAlign;
	}

	public void setTextRotation(int textRotation)
	{
		this.textRotation = textRotation;
	}

	/** the shading in hundredths of a percent (\\clshdng) */
	public void setShading(int shadingPercent)
	{
		// This overload of setShading writes only the percentage and leaves the RtfStyle in
		// shading untouched; for example, 2500 stands for 25 percent.
		this.shadingPercent = shadingPercent;
	}

	public void setBackgroundColor(String backgroundColor)
	{
		this.backgroundColor = backgroundColor;
	}

	public void setForegroundColor(String foregroundColor)
	{
		this.foregroundColor = foregroundColor;
	}

	public void setDiagonalDownBorder(BorderProperties diagonalDownBorder)
	{
		this.diagonalDownBorder = diagonalDownBorder;
	}

	public void setDiagonalUpBorder(BorderProperties diagonalUpBorder)
	{
		this.diagonalUpBorder = diagonalUpBorder;
	}

	public void setInsideHorizontalBorder(BorderProperties insideHorizontalBorder)
	{
		this.insideHorizontalBorder = insideHorizontalBorder;
	}

	public void setInsideVerticalBorder(BorderProperties insideVerticalBorder)
	{
		this.insideVerticalBorder = insideVerticalBorder;
	}

	public void setStartBorder(BorderProperties startBorder)
	{
		this.startBorder = startBorder;
	}

	public void setEndBorder(BorderProperties endBorder)
	{
		this.endBorder = endBorder;
	}
}
