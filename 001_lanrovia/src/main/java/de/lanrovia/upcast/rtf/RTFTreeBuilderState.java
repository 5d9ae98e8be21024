/*
 * Holds the state of one tree builder level: the pending list-item flag, parent node, sub-document
 * type, index entry level, shape flag, the current table row definition, and a render delayer that
 * buffers bookmarks and index targets. The original text fragment and the list-item table nesting
 * are not stored here but read through the owning tree builder, so they always show that builder's
 * current values. Buffered bookmarks and index targets stay in the delayer until
 * flushBookmarksAndIndextargetsTo appends them to a node and replaces the delayer with an empty
 * one.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.markup.XMLTools;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/*
*  This class is for holding the state of the tree builder.  It also buffers bookmarks and
*  index targets until they can be written to a node.
*/
public class RTFTreeBuilderState implements Cloneable {
	private RTFTableRowDef tableRowDef;
	private RTFTreeBuilder myTreeBuilder = null;
	private boolean mustStartListItem = false;
	private Node parentNode = null;
	private int subDocType = 0;
	private RTFNodeRenderDelayer nodeRenderDelayer = null;

	private int indexEntryLevel = 0;
	private boolean isWithinShape = false;

	public RTFTreeBuilderState(RTFTreeBuilder nearbyTreeBuilder) {
		myTreeBuilder = nearbyTreeBuilder;
		// Each state gets its own delayer built on the builder's document, so it starts with no
		// buffered bookmarks or index targets.
		nodeRenderDelayer = new RTFNodeRenderDelayer(getTreeBuilder().getDoc());
		tableRowDef = new RTFTableRowDef(myTreeBuilder);
	}

	private RTFTreeBuilder getTreeBuilder() {
		return myTreeBuilder;
	}

	@Override
	public String toString() {
		// The text shown is gathered from the builder's fragment, not from this state.
		return "{origText='"
				+ XMLTools.collectTextNodesContent(getOriginalTextFragment(), null) + "'; mustStartListItem="
				+ mustStartListItem + "; subDocType=" + subDocType + "}";
	}

	public boolean getMustStartListItem() {
		return this.mustStartListItem;
	}

	public void cancelMustStartListItem() {
		this.mustStartListItem = false;
	}

	public void setMustStartListItem(boolean newValue) {
		this.mustStartListItem = newValue;
	}

	public final int getIndexEntryLevel() {
		return this.indexEntryLevel;
	}

	public final void setIndexEntryLevel(int newValue) {
		this.indexEntryLevel = newValue;
	}

	public void flushBookmarksAndIndextargetsTo(Node node) {
		// A text node cannot take children, so the flush goes to its parent instead.
		if (node != null && node instanceof Text) {
			node = node.getParentNode();
		}
		// When node is null or is neither an element nor a fragment, nothing is appended and the
		// buffered items are kept for a later flush.
		if (node != null && (node instanceof Element || node instanceof DocumentFragment)) {
			// Both fragments are read from the builder's current state's delayer, while the
			// replacement below is set on this state.
			node.appendChild(getTreeBuilder().getCurrentBuilderState().getNodeRenderDelayer()
					.getBookmarksAsDocFragment());
			node.appendChild(getTreeBuilder().getCurrentBuilderState().getNodeRenderDelayer()
					.getIndextargetsAsDocFragment());
			setNodeRenderDelayer(new RTFNodeRenderDelayer(getTreeBuilder().getDoc()));
		}
	}

	public RTFNodeRenderDelayer getNodeRenderDelayer() {
		return nodeRenderDelayer;
	}

	public void setNodeRenderDelayer(RTFNodeRenderDelayer nodeRenderDelayer) {
		this.nodeRenderDelayer = nodeRenderDelayer;
	}

	public int getListItemTableNesting() {
		return getTreeBuilder().getCurrentStyle().getTableNestingLevel();
	}

	public DocumentFragment getOriginalTextFragment() {
		return getTreeBuilder().getOriginalTextFragment();
	}

	/**
	 * Clears the fragment on the tree builder itself, so getOriginalTextFragment on any state of
	 * that builder returns null afterwards.
	 */
	public void clearOriginalTextFragment() {
		getTreeBuilder().setOriginalTextFragment(null);
	}

	public Node getParentNode() {
		return parentNode;
	}

	public void setParentNode(Node newValue) {
		parentNode = newValue;
	}

	public int getSubDocType() {
		return subDocType;
	}

	public void setSubDocType(int newValue) {
		subDocType = newValue;
	}

	public RTFTableRowDef getTableRowDef() {
		return tableRowDef;
	}

	/**
	 * Replaces the row definition with a new one bound to the same builder, dropping everything
	 * collected in the old one.
	 */
	public void invalidateTableRowDef() {
		tableRowDef = new RTFTableRowDef(getTreeBuilder());
	}

	public boolean isWithinShape() {
		return isWithinShape;
	}

	public void setWithinShape(boolean aFlag) {
		isWithinShape = aFlag;
	}
}
