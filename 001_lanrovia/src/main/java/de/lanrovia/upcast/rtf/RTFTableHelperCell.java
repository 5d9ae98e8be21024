package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.markup.XMLTools;

import java.io.StringWriter;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents a table cell and acts as an RTFBuilderHelper for the RTF importer.
 * 
 */
public class RTFTableHelperCell extends RTFBuilderHelper {
	/**
	 * These are the codes for verticalAlign, whose default of 1 equals kAlignTop.
	 */
	public static final int kAlignTop = 1;
	public static final int kAlignCenter = 2;
	public static final int kAlignBottom = 3;

	private RTFTableHelper parentTable = null;

	/**
	 * A cell with none of these flags set stands alone. isVisible() and isRightBorderDiscardable()
	 * are derived from them.
	 */
	protected boolean isVStart = false; // indicates if the cell starts a
										// vertically spanned cell.
	protected boolean isHStart = false; // indicates if the cell starts a
										// horizontally spanned cell.
	protected boolean isVMerge = false; // indicates if the cell is merged
										// vertically into a previous cell.
	protected boolean isHMerge = false; // indicates if the cell is merged
										// horizontally into a previous cell.
	protected boolean isHMergeLast = false; // Indicates if cell needs a right
											// border.

	protected boolean isHeaderRow = false; // indicates if this cell is part of
											// a header row
	protected boolean isFooterRow = false; // indicates if this cell is part of
											// a footer row
	protected boolean isLabelColumn = false; // indicates if this cell is part
												// of a label column

	protected int cellLeftX = 0; // starting X position of this cell in the
									// table
	protected int cellRightX = 0; // ending X position of this cell in the table
	protected int cellWidth = -1; // explicit cell width, or -1 to derive it
									// from above positions
	protected int weight = 0;

	// RTF layout formats
	protected int shading = 0; // shading value
	protected int fillPattern = 0; // enumeration code representing the used fill
									// pattern
	protected String fillForeColor = null; // allows hex coding

	protected String fillBackColor = null; // allows hex coding

	// cell sub format
	protected int verticalAlign = 1;
	protected int contentRotation = 0; // stores contents rotation in degrees,
										// or 0 if rotation is off.

	// border formatting
	protected RTFBorderProperties borderTop; // cell top border
	protected RTFBorderProperties borderBottom; // cell bottom border
	protected RTFBorderProperties borderLeft; // cell left border
	protected RTFBorderProperties borderRight; // cell right border
	protected RTFBorderProperties borderTlbr; // cell top-left to bottom-right
												// diagonal border
	protected RTFBorderProperties borderBltr; // cell bottom-left to top-right
												// diagonal border

	// row format mappings
	protected RTFBorderProperties rowBorderTop; // row top border
	protected RTFBorderProperties rowBorderBottom; // row bottom border
	protected RTFBorderProperties rowBorderLeft; // row left border
	protected RTFBorderProperties rowBorderRight; // row right border
	protected RTFBorderProperties rowBorderVerticalInside; // row vertical inner
															// border
	protected RTFBorderProperties rowBorderHorizontalInside; // row horizontal
																// inner border
	protected int cellGap = 0; // indicates the amount the cells are padded
								// (will be padded left and right)

	private int bottomCellMargin = -1; // margin as present in instruction \clpadb
	/**
	 * The four margins start at -1 for unset and their usage fields at 0. The getters return these
	 * defaults when nothing has set them.
	 */
	private int bottomCellMarginUsage = 0; // margin format affection as present
											// in instruction \clpadfb
	private int leftCellMargin = -1; // margin as present in instruction \clpadl
	private int leftCellMarginUsage = 0; // margin format affection as present in
											// instruction \clpadfl
	private int rightCellMargin = -1; // margin as present in instruction \clpadr
	private int rightCellMarginUsage = 0; // margin format affection as present
											// in instruction \clpadfr
	private int topCellMargin = -1; // margin as present in instruction \clpadt
	private int topCellMarginUsage = 0; // margin format affection as present in
										// instruction \clpadft

	private int preferredCellWidthValue = -1;
	private int preferredCellWidthValueUsage = 0;

	/**
	 * The row pair follows the same defaults, -1 for the value and 0 for the usage.
	 */
	private int preferredRowWidthValue = -1;
	private int preferredRowWidthValueUsage = 0;

	private int bottomRowPadding = -1; // matching table padding for the
										// corresponding cell margins.
	private int leftRowPadding = -1; // matching table padding for the
										// corresponding cell margins.
	private int rightRowPadding = -1; // matching table padding for the
										// corresponding cell margins.
	private int topRowPadding = -1; // matching table padding for the
									// corresponding cell margins.

	// let the cell reference its associated table elements
	private Element cellNode = null;
	private Element rowNode = null;
	private Element tableNode = null;
	// quick access to lower right cell
	private RTFTableHelperCell lowerRightCell = null;

	// table properties
	protected String tableHAlign = "left"; // default alignment for the content
											// of the current table.
	protected boolean autoTableLayout = false; // indicates whether the auto
												// layout (true) or the fixed
												// layout should be used.

	// row format properties
	protected int rowLeftIndent = 0;
	protected int rowHeight = 0;

	protected boolean emptyRow = false;
	
	protected RTFStyle style = null;

	/**
	 * This starts the cell with an empty fragment as its content root. The other constructor
	 * leaves contents and currentNode to the superclass constructor.
	 */
	public RTFTableHelperCell(RTFTreeBuilder parentTreeBuilder) {
		treeBuilder = parentTreeBuilder;
		initialize(((RTFTreeBuilder) treeBuilder).getFilter());

		contents = treeBuilder.getDoc().createDocumentFragment(); // tables do
																	// not have
																	// an outer
																	// paragraphs
																	// frame
																	// per
																	// default

		currentNode = contents;
		insertionNode = null; // cells do not touch their parents' insertion node

		updateCurrentStateInformation();
	}

	public RTFTableHelperCell(RTFBuilderHelper parent,
			RTFTreeBuilder treebuilder, Node node) {
		super(parent, treebuilder, node);
		initialize(treebuilder.getFilter());
		updateCurrentStateInformation();
	}

	/**
	 * Every side border, every row border and the style are created here, so their getters return
	 * objects right after construction. The two diagonal borders are not created and stay null
	 * until set.
	 */
	private void initialize(RtfImporter importer) {
		borderTop = new RTFBorderProperties(importer);
		borderBottom = new RTFBorderProperties(importer);
		borderLeft = new RTFBorderProperties(importer);
		borderRight = new RTFBorderProperties(importer);

		rowBorderTop = new RTFBorderProperties(importer);
		rowBorderBottom = new RTFBorderProperties(importer);
		rowBorderLeft = new RTFBorderProperties(importer);
		rowBorderRight = new RTFBorderProperties(importer);

		rowBorderVerticalInside = new RTFBorderProperties(importer);
		rowBorderHorizontalInside = new RTFBorderProperties(importer);

		style = new RTFStyle(importer);
	}

	/**
	 * Dispatches to other helper types according to current token and token
	 * history.
	 */
	public boolean dispatch() {
		// new cell has begun; decide what to do with the content now present.
		Node currentNode = this.currentNode;

		// This compares the builder's current table nesting with the level this cell was opened
		// at. A deeper level opens a nested table, a shallower one ends this table, and an equal
		// one continues the cell content. The local currentNode shadows the field, and only the
		// nested-table branch moves the field to the enclosing paragraph.
		if (((RTFTreeBuilder) getTreeBuilder()).getCurrentStyle()
				.getTableNestingLevel() > this.getOriginalTableNestingLevel()) {
			// this is a nested table inside this cell with the cell merely
			// consisting of a paragraph (which RTF allows).
			if (isInParagraph(currentNode))
				this.currentNode = this.getEnclosingParagraph(currentNode);
			// dispatch to RTFTableHelper
			RTFTableHelper helper = new RTFTableHelper(this,
					(RTFTreeBuilder) this.getTreeBuilder(), this.currentNode);
			return helper.dispatch();
		} else if (((RTFTreeBuilder) getTreeBuilder()).getCurrentStyle()
				.getTableNestingLevel() < this.getOriginalTableNestingLevel()) {
			// this is the end of the current table. pass through dispatch back
			// to parent.
			return this.getParent().dispatch();
		}

		// maybe we have to start a list
		if (((RTFTreeBuilder) getTreeBuilder()).getCurrentBuilderState()
				.getMustStartListItem()) {
			// At equal nesting, a pending list item takes precedence over a plain paragraph.
			RTFListHelper helper = new RTFListHelper(this,
					(RTFTreeBuilder) this.getTreeBuilder(), currentNode);
			return helper.dispatch();
		} else {
			// otherwise continue with a plain paragraph.
			RTFPlainParHelper helper = new RTFPlainParHelper(this,
					(RTFTreeBuilder) this.getTreeBuilder(), currentNode);
			return helper.dispatch();
		}
	}

	/**
	 * Closes this RTFTableHelperCell.
	 */
	public void finish() {
		super.finish();
	}

	/**
	 * Receives communications from other RTFBuilderHelpers. This is important
	 * when nested tables or new cells are encountered inside a cell.
	 */
	public void tell(int what, Object file, Object o) {
		// Codes 0x12 and 0x23 go to the superclass unchanged; any code not listed is ignored.
		switch (what) {
		case 0x12:
		case 0x23:
			super.tell(what, file, o);
			break;
		case 0x03:
			// open a new paragraph and hand back the tokens (see dispatch()).
			new RTFPlainParHelper(this, (RTFTreeBuilder) this.getTreeBuilder(),
					this.currentNode).dispatch();
			// close current paragraph, for the new paragraph is still not in
			// the tree as a child of its DocumentFragment.
			this.getCurrentBuilder().finish();
			break;
		}
	}

	/**
	 * Returns the parent table of this table cell helper.
	 */
	public RTFTableHelper getParentTable() {
		// This throws ClassCastException if the parent helper is not an RTFTableHelper.
		return (RTFTableHelper) this.getParent();
	}

	// ======== GENERIC CELL PROPERTIES ==================================

	/**
	 * Sets the root XML node for all content of this cell.
	 * 
	 * @param cellContents
	 *            the XML DOM content for this table cell.
	 */
	public DocumentFragment setContentsNode(DocumentFragment cellContents) {
		// Only the contents root is replaced; currentNode keeps pointing where it pointed before.
		this.contents = cellContents;
		return cellContents;
	}

	/**
	 * Returns the root XML node of all contents in this cell.
	 */
	public DocumentFragment getContentsNode() {
		return this.contents;
	}

	/**
	 * Indicates whether this cell is the beginning of a spanned cell (used in
	 * vertical merging).
	 */
	public void setVStart(boolean value) {
		this.isVStart = value;
	}

	/**
	 * Returns whether this cell is the beginning of a vertically spanned cell.
	 */
	public boolean getVStart() {
		return this.isVStart;
	}

	/**
	 * Indicates whether this cell is the beginning of a spanned cell (used in
	 * horizontal merging).
	 */
	public void setHStart(boolean value) {
		this.isHStart = value;
	}

	/**
	 * This method gets the value for HStart
	 */
	public boolean getHStart() {
		return this.isHStart;
	}

	/**
	 * Indicates whether this cell is a merged cell (used in horizontal
	 * merging).
	 */
	public void setHMerge(boolean value) {
		this.isHMerge = value;
	}

	/**
	 * This method gets the value of HMerge.
	 */
	public boolean getHMerge() {
		return this.isHMerge;
	}

	/**
	 * Indicates whether this cell is the last cell in a merged range (used in
	 * horizontal merging).
	 */
	public void setHMergeLast(boolean value) {
		this.isHMergeLast = value;
	}

	/**
	 * This method gets the value of HMergeLast.
	 */
	public boolean getHMergeLast() {
		return this.isHMergeLast;
	}

	/**
	 * Indicates whether this cell is a merged cell (used in vertical merging).
	 */
	public void setVMerge(boolean value) {
		this.isVMerge = value;
	}

	/**
	 * This method gets the value of VMerge.
	 */
	public boolean getVMerge() {
		return this.isVMerge;
	}

	/**
	 * Sets the left X border of the cell preliminarily.
	 */
	public void setLeftX(int x) {
		this.cellLeftX = x;
	}

	/**
	 * This method gets the left X border of the cell preliminarily.
	 */
	public int getLeftX() {
		return this.cellLeftX;
	}

	/**
	 * Sets the right X border of the cell preliminarily.
	 */
	public void setRightX(int x) {
		this.cellRightX = x;
	}

	/**
	 * This method gets the right X border of the cell preliminarily.
	 */
	public int getRightX() {
		return this.cellRightX;
	}

	/**
	 * Gets the explicitly set cell width, or else the width computed by
	 * subtracting cellLeftX from cellRightX.
	 */
	public int getCellWidth() {
		// With cellWidth -1, left 1440 and right 4320, the width is 2880. An explicit 0 is
		// returned as 0, and a right position left of the left one gives a negative width.
		return this.cellWidth > -1 ? this.cellWidth : getRightX() - getLeftX();
	}

	/**
	 * Sets the cell width directly instead of deriving it from the X
	 * positions.
	 */
	public void setCellWidth(int w) {
		this.cellWidth = w;
	}

	/**
	 * This method sets the weight of the cell.
	 */
	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * This method gets the weight of the cell.
	 */
	public int getWeight() {
		return this.weight;
	}

	/**
	 * Sets the row of this cell to be a header row, which shall be repeated on
	 * every page.
	 */
	public void setHeaderRow(boolean value) {
		this.isHeaderRow = value;
	}

	/**
	 * Tells if the row that this cell is in should be treated as a header. <br>
	 * RTF set it explicitly via "\trhdr" flag.
	 */
	public boolean isHeaderRow() {
		return this.isHeaderRow;
	}

	/**
	 * This method sets the shading value.
	 */
	public void setShading(int shading) {
		this.shading = shading;
	}

	/**
	 * This method gets the current shading value.
	 */
	public int getShading() {
		return this.shading;
	}

	/**
	 * Sets the pattern for this cell with an integer code representing the used
	 * pattern.
	 */
	public void setFillPattern(int pattern) {
		this.fillPattern = pattern;
	}

	/**
	 * Returns the pattern code used in this cell.
	 */
	public int getFillPattern() {
		return this.fillPattern;
	}

	/**
	 * Sets the fill pattern forecolor.
	 */
	public void setFillForeColor(String forecolor) {
		this.fillForeColor = forecolor;
	}

	/**
	 * Gets the fill pattern forecolor.
	 */
	public String getFillForeColor() {
		return this.fillForeColor;
	}

	/**
	 * Sets the fill pattern backcolor.
	 */
	public void setFillBackColor(String backcolor) {
		this.fillBackColor = backcolor;
	}

	/**
	 * Gets the fill pattern backcolor.
	 */
	public String getFillBackColor() {
		return this.fillBackColor;
	}

	/**
	 * This method sets the vertical alignment for this cell.
	 */
	public void setVerticalAlign(int valign) {
		this.verticalAlign = valign;
	}

	/**
	 * This method gets vertical alignment for this cell.
	 */
	public int getVerticalAlign() {
		return this.verticalAlign;
	}

	/**
	 * Sets the top border of this table cell from an RTF cell border
	 * description.
	 */
	public void setBorderTop(RTFBorderProperties topBorder) {
		this.borderTop = topBorder;
	}

	/**
	 * Returns the top border of this table cell.
	 */
	public RTFBorderProperties getBorderTop() {
		return this.borderTop;
	}

	/**
	 * Sets the bottom border of this table cell from an RTF cell border
	 * description.
	 */
	public void setBorderBottom(RTFBorderProperties bottomBorder) {
		this.borderBottom = bottomBorder;
	}

	/**
	 * Returns the bottom border of this table cell.
	 */
	public RTFBorderProperties getBorderBottom() {
		return this.borderBottom;
	}

	/**
	 * Sets the left border of this table cell from an RTF cell border
	 * description.
	 */
	public void setBorderLeft(RTFBorderProperties leftBorder) {
		this.borderLeft = leftBorder;
	}

	/**
	 * Returns the left border of this table cell.
	 */
	public RTFBorderProperties getBorderLeft() {
		return this.borderLeft;
	}

	/**
	 * Sets the right border of this table cell from an RTF cell border
	 * description.
	 */
	public void setBorderRight(RTFBorderProperties rightBorder) {
		this.borderRight = rightBorder;
	}

	/**
	 * Returns the right border of this table cell.
	 */
	public RTFBorderProperties getBorderRight() {
		return this.borderRight;
	}

	/**
	 * Sets the top-left to bottom-right diagonal border of this table cell
	 * from an RTF cell border description.
	 */
	public void setBorderTlbr(RTFBorderProperties tlbrBorder) {
		this.borderTlbr = tlbrBorder;
	}

	/**
	 * Returns the top-left to bottom-right diagonal border of this table cell.
	 */
	public RTFBorderProperties getBorderTlbr() {
		return this.borderTlbr;
	}

	/**
	 * Sets the bottom-left to top-right diagonal border of this table cell
	 * from an RTF cell border description.
	 */
	public void setBorderBltr(RTFBorderProperties bltrBorder) {
		this.borderBltr = bltrBorder;
	}

	/**
	 * Returns the bottom-left to top-right diagonal border of this table cell.
	 */
	public RTFBorderProperties getBorderBltr() {
		return this.borderBltr;
	}

	/**
	 * Sets the cell gap (half padding between cells) for the whole row, as
	 * explicitly defined by \trgaph.
	 */
	public void setCellGap(int gap) {
		this.cellGap = gap;
	}

	/**
	 * Gets the cell gap (half padding between cells) for the whole row, as
	 * explicitly defined by \trgaph.
	 */
	public int getCellGap() {
		return this.cellGap;
	}

	/**
	 * Sets the top border description for the whole row, as explicitly defined
	 * by \trbrdrt.
	 */
	public void setRowBorderTop(RTFBorderProperties borderProps) {
		this.rowBorderTop = borderProps;
	}

	/**
	 * Sets the bottom border description for the whole row, as explicitly
	 * defined by \trbrdrb.
	 */
	public void setRowBorderBottom(RTFBorderProperties borderProps) {
		this.rowBorderBottom = borderProps;
	}

	/**
	 * Sets the left border description for the whole row, as explicitly defined
	 * by \trbrdrl.
	 */
	public void setRowBorderLeft(RTFBorderProperties borderProps) {
		this.rowBorderLeft = borderProps;
	}

	/**
	 * Sets the right border description for the whole row, as explicitly
	 * defined by \trbrdrr.
	 */
	public void setRowBorderRight(RTFBorderProperties borderProps) {
		this.rowBorderRight = borderProps;
	}

	/**
	 * Sets the vertical inside border description for the whole row, as
	 * explicitly defined by \trbrdrv.
	 */
	public void setRowBorderVerticalInside(RTFBorderProperties borderProps) {
		this.rowBorderVerticalInside = borderProps;
	}

	/**
	 * Sets the horizontal inside border description for the whole row, as
	 * explicitly defined by \trbrdrh.
	 */
	public void setRowBorderHorizontalInside(RTFBorderProperties borderProps) {
		this.rowBorderHorizontalInside = borderProps;
	}

	/**
	 * Gets the top border description for the whole row, as explicitly defined
	 * by \trbrdrt.
	 */
	public RTFBorderProperties getRowBorderTop() {
		return this.rowBorderTop;
	}

	/**
	 * Gets the bottom border description for the whole row, as explicitly
	 * defined by \trbrdrb.
	 */
	public RTFBorderProperties getRowBorderBottom() {
		return this.rowBorderBottom;
	}

	/**
	 * Gets the left border description for the whole row, as explicitly defined
	 * by \trbrdrl.
	 */
	public RTFBorderProperties getRowBorderLeft() {
		return this.rowBorderLeft;
	}

	/**
	 * Gets the right border description for the whole row, as explicitly
	 * defined by \trbrdrr.
	 */
	public RTFBorderProperties getRowBorderRight() {
		return this.rowBorderRight;
	}

	/**
	 * Gets the vertical inside border description for the whole row, as
	 * explicitly defined by \trbrdrv.
	 */
	public RTFBorderProperties getRowBorderVerticalInside() {
		return this.rowBorderVerticalInside;
	}

	/**
	 * Gets the horizontal inside border description for the whole row, as
	 * explicitly defined by \trbrdrh.
	 */
	public RTFBorderProperties getRowBorderHorizontalInside() {
		return this.rowBorderHorizontalInside;
	}

	/**
	 * Sets the bottom margin value (padding in cell units as defined by
	 * \clpadb&lt;n&gt;) for this cell.
	 */
	public void setBottomCellMargin(int margin) {
		this.bottomCellMargin = margin;
	}

	/**
	 * Sets the top margin value (padding in cell units as defined by
	 * \clpadt&lt;n&gt;) for this cell.
	 */
	public void setTopCellMargin(int margin) {
		this.topCellMargin = margin;
	}

	/**
	 * Sets the left margin value (padding in cell units as defined by
	 * \clpadl&lt;n&gt;) for this cell.
	 */
	public void setLeftCellMargin(int margin) {
		this.leftCellMargin = margin;
	}

	/**
	 * Sets the right margin value (padding in cell units as defined by
	 * \clpadr&lt;n&gt;) for this cell.
	 */
	public void setRightCellMargin(int margin) {
		this.rightCellMargin = margin;
	}

	/**
	 * Sets the bottom cell margin usage value (as defined by
	 * \clpadfb&lt;n&gt;) for this cell
	 */
	public void setBottomCellMarginUsage(int usage) {
		this.bottomCellMarginUsage = usage;
	}

	/**
	 * Sets the top cell margin usage value (as defined by
	 * \clpadft&lt;n&gt;) for this cell
	 */
	public void setTopCellMarginUsage(int usage) {
		this.topCellMarginUsage = usage;
	}

	/**
	 * Sets the left cell margin usage value (as defined by
	 * \clpadfl&lt;n&gt;) for this cell
	 */
	public void setLeftCellMarginUsage(int usage) {
		this.leftCellMarginUsage = usage;
	}

	/**
	 * Sets the right cell margin usage value (as defined by
	 * \clpadfr&lt;n&gt;) for this cell
	 */
	public void setRightCellMarginUsage(int usage) {
		this.rightCellMarginUsage = usage;
	}

	/**
	 * Gets the cell-specific bottom margin value for this cell, or -1 if not
	 * set.
	 */
	public int getBottomCellMargin() {
		return this.bottomCellMargin;
	}

	/**
	 * Gets the cell-specific top margin value for this cell, or -1 if not set.
	 */
	public int getTopCellMargin() {
		return this.topCellMargin;
	}

	/**
	 * Gets the cell-specific left margin value for this cell, or -1 if not
	 * set.
	 */
	public int getLeftCellMargin() {
		return this.leftCellMargin;
	}

	/**
	 * Gets the cell-specific right margin value for this cell, or -1 if not
	 * set.
	 */
	public int getRightCellMargin() {
		return this.rightCellMargin;
	}

	/**
	 * Gets the cell-specific bottom margin usage setting for this cell.
	 */
	public int getBottomCellMarginUsage() {
		return this.bottomCellMarginUsage;
	}

	/**
	 * Gets the cell-specific top margin usage setting for this cell.
	 */
	public int getTopCellMarginUsage() {
		return this.topCellMarginUsage;
	}

	/**
	 * Gets the cell-specific left margin usage setting for this cell.
	 */
	public int getLeftCellMarginUsage() {
		return this.leftCellMarginUsage;
	}

	/**
	 * Gets the cell-specific right margin usage setting for this cell.
	 */
	public int getRightCellMarginUsage() {
		return this.rightCellMarginUsage;
	}

	/**
	 * Sets the row padding for a specific edge in this row.
	 */
	public void setBottomRowPadding(int padding) {
		this.bottomRowPadding = padding;
	}

	/**
	 * Sets the row padding for a specific edge in this row.
	 */
	public void setTopRowPadding(int padding) {
		this.topRowPadding = padding;
	}

	/**
	 * Sets the row padding for a specific edge in this row.
	 */
	public void setLeftRowPadding(int padding) {
		this.leftRowPadding = padding;
	}

	/**
	 * Sets the row padding for a specific edge in this row.
	 */
	public void setRightRowPadding(int padding) {
		this.rightRowPadding = padding;
	}

	/**
	 * Gets the row padding for the bottom edge, or -1 if not set.
	 */
	public int getBottomRowPadding() {
		return this.bottomRowPadding;
	}

	/**
	 * Gets the row padding for the top edge, or -1 if not set.
	 */
	public int getTopRowPadding() {
		return this.topRowPadding;
	}

	/**
	 * Gets the row padding for the left edge, or -1 if not set.
	 */
	public int getLeftRowPadding() {
		return this.leftRowPadding;
	}

	/**
	 * Gets the row padding for the right edge, or -1 if not set.
	 */
	public int getRightRowPadding() {
		return this.rightRowPadding;
	}

	/*
	 * Returns the row XML node for this table cell. This can be used to alter
	 * the formatting of all cells in the row.
	 */
	public org.w3c.dom.Element getRowElement() {
		return this.rowNode;
	}

	/*
	 * Returns the cell XML node for this table cell.
	 */
	public org.w3c.dom.Element getCellElement() {
		return this.cellNode;
	}

	/*
	 * Returns the table XML node this cell belongs to. This can be used to style
	 * the whole table.
	 */
	public org.w3c.dom.Element getTableElement() {
		return this.tableNode;
	}

	/**
	 * Sets the cell XML node for this cell.
	 */
	public void setCellElement(org.w3c.dom.Element node) {
		this.cellNode = node;
	}

	/**
	 * Sets the row XML node for this cell.
	 */
	public void setRowElement(org.w3c.dom.Element node) {
		this.rowNode = node;
	}

	/**
	 * Sets the table XML node for this cell.
	 */
	public void setTableElement(org.w3c.dom.Element node) {
		this.tableNode = node;
	}

	/**
	 * Makes the lower right cell object this cell object belongs to accessible
	 * in a simple manner without the need to visit a two-dimensional grid.
	 */
	public void setLowerRightGridObject(RTFTableHelperCell rightMostCell) {
		this.lowerRightCell = rightMostCell;

	}

	/**
	 * Can be used to get the lower right grid object without the necessity to
	 * visit a row grid. Might return the own object if it is the lower right
	 * cell itself. Returns null if it has not been set.
	 */
	public RTFTableHelperCell getLowerRightGridObject() {
		return this.lowerRightCell;
	}

	/**
	 * Sets the left indentation of the table paragraphs in twips. This is
	 * normally taken from trleft in the row definition block.
	 */
	public void setRowLeftIndent(int indent) {
		this.rowLeftIndent = indent;
	}

	/**
	 * Gets the left indentation of the table paragraphs in twips.
	 */
	public int getRowLeftIndent() {
		return this.rowLeftIndent;
	}

	/**
	 * Sets the height of a table row in 20'th of a point, as specified by
	 * \trrh&lt;n&gt;.
	 */
	public void setRowHeight(int value) {
		this.rowHeight = value;
	}

	/**
	 * Gets the height of a table row in 20'th of a point, as specified by
	 * \trrh&lt;n&gt;.
	 */
	public int getRowHeight() {
		return this.rowHeight;
	}

	/**
	 * Sets the \trempty-Value set for all cells in the row.
	 */
	public void setEmptyRow(boolean val) {
		this.emptyRow = val;
	}

	/**
	 * Gets the \trempty-Value set for all cells in the row.
	 */
	public boolean getEmptyRow() {
		return this.emptyRow;
	}

	/**
	 * Sets the horizontal alignment of the table.
	 */
	public void setTableHAlign(String align) {
		this.tableHAlign = align;
	}

	/**
	 * Gets the horizontal alignment of the table.
	 */
	public String getTableHAlign() {
		return this.tableHAlign;
	}

	/**
	 * Defines whether the present table uses an automatic table layout (one
	 * that always fits the cell contents) or a fixed one.
	 */
	public void setAutoTableLayout(boolean isAutoTableLayout) {
		this.autoTableLayout = isAutoTableLayout;
	}

	/**
	 * Gets the information whether auto table layout mode should be used.
	 */
	public boolean isAutoTableLayout() {
		return this.autoTableLayout;
	}

	/**
	 * Sets the style of this cell.
	 * 
	 * @param cellStyle
	 *            the style to use for this cell.
	 */
	public void setStyle(RTFStyle cellStyle) {
		this.style = cellStyle;
	}

	/**
	 * Gets the style of this cell.
	 * 
	 * @return style
	 */
	public RTFStyle getStyle() {
		return this.style;
	}

	/**
	 * Returns the status of the right border of this cell, i.e. tells if the
	 * right border is no longer needed as its neighbor's left border may cover
	 * for it. This is the case for horizontally merged cells that are not the
	 * last cell of their merged range.
	 */
	public boolean isRightBorderDiscardable() {
		// Only a cell with HMerge set and HMergeLast clear gives true; HStart plays no part here.
		return (this.getHMerge() && !this.getHMergeLast());
	}

	/**
	 * returns the description of this table cell
	 */
	public String toString() {
		StringWriter data = new StringWriter();

		try {
			// Serialization errors are swallowed, so the description may then show partial or
			// empty contents. Only the fragment's first child is serialized.
			if (this.getContentsNode() != null)
				XMLTools.serializeNode(this
						.getContentsNode().getFirstChild(), true, data);
		} catch (Exception e) {
		}

		// The four side borders must be non-null here; a side border set to null makes this throw
		// NullPointerException.
		return "THC#isHStart=" + this.isHStart + ";isVStart=" + this.isVStart
				+ ";isHMerge=" + this.isHMerge + ";isVMerge=" + this.isVMerge
				+ ";isHMergeLast=" + this.isHMergeLast + ";cellLeftX="
				+ this.cellLeftX + ";cellRightX=" + this.cellRightX
				+ ";cellWidth=" + this.cellWidth + ";getCellWidth()="
				+ this.getCellWidth() + ";nesting="
				+ this.getOriginalTableNestingLevel() + ";isHeader="
				+ this.isHeaderRow() + ";borders={"
				+ this.getBorderTop().toString() + "|"
				+ this.getBorderRight().toString() + "|"
				+ this.getBorderBottom().toString() + "|"
				+ this.getBorderLeft().toString() + "}" + ";contents="
				+ (this.getContentsNode() != null
						&& this.getContentsNode().getFirstChild() != null ? data
						.toString() : "<null>") + "\n";
	}

	/**
	 * The value is in degrees, and 0 means rotation is off.
	 */
	public final int getContentRotation() {
		return this.contentRotation;
	}

	/**
	 * Sets the rotation of the cell contents in degrees, or 0 if rotation is
	 * off.
	 */
	public final void setContentRotation(int contentRotation) {
		this.contentRotation = contentRotation;
	}

	/**
	 * Returns the preferred cell width value.
	 * 
	 * @return The preferred width value, or -1 if not set
	 * @see RTFTableHelperCell#getPreferredCellWidthValueUsage()
	 */
	public final int getPreferredCellWidthValue() {
		return this.preferredCellWidthValue;
	}

	/**
	 * Sets the preferred cell width value.
	 * 
	 * @param preferredCellWidthValue
	 *            The preferred width value.
	 */
	public final void setPreferredCellWidthValue(int preferredCellWidthValue) {
		this.preferredCellWidthValue = preferredCellWidthValue;
	}

	/**
	 * Returns the unit in which the preferred cell width value is specified.
	 * 
	 * @return the unit code of the preferred cell width value
	 * @see RTFTableHelperCell#getPreferredCellWidthValue()
	 */
	public final int getPreferredCellWidthValueUsage() {
		return this.preferredCellWidthValueUsage;
	}

	/**
	 * Sets the unit in which the preferred cell width value is specified.
	 * 
	 * @param preferredCellWidthValueUsage
	 *            the unit code of the preferred cell width value
	 */
	public final void setPreferredCellWidthValueUsage(
			int preferredCellWidthValueUsage) {
		this.preferredCellWidthValueUsage = preferredCellWidthValueUsage;
	}

	public final int getPreferredRowWidthValue() {
		return this.preferredRowWidthValue;
	}

	public final void setPreferredRowWidthValue(int preferredRowWidthValue) {
		this.preferredRowWidthValue = preferredRowWidthValue;
	}

	public final int getPreferredRowWidthValueUsage() {
		return this.preferredRowWidthValueUsage;
	}

	public final void setPreferredRowWidthValueUsage(
			int preferredRowWidthValueUsage) {
		this.preferredRowWidthValueUsage = preferredRowWidthValueUsage;
	}

	/**
	 * Returns true if the cell is visually occupied by this cell. In RTF
	 * lingo... neither spanned on the x nor on the y axis.
	 */
	public final boolean isVisible() {
		// HStart and VStart are not consulted, so the first cell of a span counts as visible while
		// the cells merged into it do not.
		return !this.getVMerge() && !this.getHMerge();
	}

	/**
	 * Returns true if the cell is spanned. See isVisible().
	 */
	public final boolean isSpanned() {
		return !isVisible();
	}
}
