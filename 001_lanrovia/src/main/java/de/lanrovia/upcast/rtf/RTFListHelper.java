package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.markup.XNode;
import de.lanrovia.util.style.CSSProperties;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This TreeBuilder class helps to create a list in the upcast document tree.
 * It collects the list items and renders them as nested list structure when finished.
 */
public class RTFListHelper extends RTFBuilderHelper {

	/** This list collects all RTFListHelperItems, so that the list can be built
	 * into the tree later, which makes it possible to post-process the items.
	 * The elements in this list are of type RTFListHelperItem.
	 */
	private Stack listItems = new Stack();

	// The table nesting level at the time of instanciation.
	private int listParentTableNesting = 0;

	// The last item dispatched; it is evaluated when the next item or the end of the list is detected.
	private RTFListHelperItem lastCollectedItem = null;

	// Structure to map from source list group IDs to raw (unprocessed) target list group IDs.
	private Hashtable listIDMapping = new Hashtable();

	/**
	 * Instanciates a new rtf list helper.
	 *
	 * @param parent the parent builder helper
	 * @param filter the tree builder
	 * @param insertionNode the insertion node
	 */
	public RTFListHelper(RTFBuilderHelper parent, RTFTreeBuilder filter, Node insertionNode) {
		super(parent, filter, insertionNode);
		listParentTableNesting = getTreeBuilder().getCurrentStyle().getTableNestingLevel();
	}


	/**
	 * Instantiates a new rtf list helper that starts with the specified list item.
	 *
	 * @param parentListItem the first list item
	 * @param parent the parent
	 * @param filter the filter
	 * @param insertionNode the insertion node
	 */
	public RTFListHelper(RTFListHelperItem parentListItem, RTFBuilderHelper parent, RTFTreeBuilder filter, Node insertionNode) {
		super(parent, filter, insertionNode);
		listParentTableNesting = getTreeBuilder().getCurrentStyle().getTableNestingLevel();
		listItems.push(parentListItem);
	}


	/**
	 * Gets the list group mapping for a given rtf list group ID, generating a new list group ID
	 * if no mapping exists, yet.
	 *
	 * @param listGroupId the list group id
	 *
	 * @return the raw list group mapping
	 */
	private int getListGroupMapping(int listGroupId) {
		// -1 means "no group". It is passed through without reserving an ID.
		if (listGroupId == -1) return -1;
		Integer raw = (Integer)listIDMapping.get(new Integer(listGroupId));
		if (raw == null) {
			// Make a new raw list ID.
			listIDMapping.put(
				new Integer(listGroupId),
				new Integer(getFilter().getRootDestination().getListIDManager().getCreateID(listGroupId)));
			// The key is now present, so this recursion happens at most once.
			return getListGroupMapping(listGroupId);
		}
		else {
			return raw.intValue();
		}
	}


	/**
	 * Informs the list ID manager that all raw list IDs from this list are in use.
	 */
	private void setListGroupsUsed() {
		for (Enumeration e = listIDMapping.keys(); e.hasMoreElements(); ) {
			Object key = e.nextElement();
			// This marks every raw ID reserved by getListGroupMapping, once per rendered list.
			getFilter().getRootDestination().getListIDManager().setID((Integer)listIDMapping.get(key), true);
		}
	}


	/**
	 * Handles the last collected item, deciding whether it belongs to this list.
	 *
	 * @return 0 if processing can continue as normal, 1 if the current list must be finished,
	 *         2 if the current list must be finished and a new list started with the last collected item
	 */
	private int handleLastCollectedItem() {
		if (lastCollectedItem == null) return 0;
			// First, correct some oddities in the items and calculate the indent used for level detection
			RTFListHelperItem lastCollectedItem = this.lastCollectedItem; // local reference, the field is reset below
			// Computed before the pending item is pushed, so only items already in this list
			// count. It is null only while the stack is empty, and then the item is simply pushed.
			RTFListHelperItem leftmostItem = findLeftmostListItem();
			lastCollectedItem.finishChild();
			if (!lastCollectedItem.isListItemStart()) {
				// A content paragraph requires a non-empty stack, since Stack.peek throws
				// EmptyStackException otherwise.
				RTFListHelperItem topStackItem = (RTFListHelperItem)listItems.peek();
				// A positive content indent at most 200 left of the top item snaps to the top
				// item's indent and level. Example: with the top at 720, an indent of 540 snaps
				// (540 >= 520), while 500 does not.
				if (lastCollectedItem.getOriginalContentBoxLeftIndent() >= topStackItem.getLeftIndentForCalculation()-200 &&
				    lastCollectedItem.getOriginalContentBoxLeftIndent() > 0) {
					lastCollectedItem.setLeftIndentForCalculation(topStackItem.getLeftIndentForCalculation());
					lastCollectedItem.setSpecifiedListLevel(topStackItem.getSpecifiedListLevel());
				}
			}
			// only paragraphs that do not start a list item can be empty paragraphs
			if (!lastCollectedItem.isListItemStart()) {
				lastCollectedItem.setEmptyPar(!lastCollectedItem.hasVisualContent());
			}	else lastCollectedItem.setEmptyPar(false);
			int currentLeft = lastCollectedItem.getLeftIndentForCalculation();
			int currentLevel = lastCollectedItem.getSpecifiedListLevel();
			boolean currentIsListStart = lastCollectedItem.isListItemStart();
			if (leftmostItem != null) {
				RTFListHelperItem topStackItem = (RTFListHelperItem)listItems.peek();
				// a content paragraph not indented beyond the leftmost item ends the list if the top item has no visual content
				if (!currentIsListStart && currentLeft <= leftmostItem.getLeftIndentForCalculation() && !topStackItem.hasVisualContent()) {
					return 1;
				}
				// With heuristics switched off, any content paragraph ends the list, and a list
				// start with another list override begins a new list.
				if (!getFilter().getParameterBoolean("ApplyListHeuristics", true)) {
					if (!currentIsListStart) return 1;
					if (topStackItem.getListOverride() != lastCollectedItem.getListOverride()) return 2;
				}

				// List Heuristics.
				if (
						!currentIsListStart &&
						(
							currentLeft < leftmostItem.getLeftIndentForCalculation()
							||currentLeft < 0
							||(currentLeft == 0 && leftmostItem.getLeftIndentForCalculation() > 0)
							|| (currentLeft == 0 && leftmostItem.getLeftIndentForCalculation() == 0 && leftmostItem.getMarkerPositionDelta() == 0)
						)
					) {
					// An item without visual content stays in this list as empty paragraph.
					if (!lastCollectedItem.hasVisualContent()){
						// A content paragraph left of the list normally ends it (return 1).
						// Example: leftmost 720 and paragraph at 360. An empty one instead stays
						// as an empty paragraph at the top item's indent and level.
						lastCollectedItem.setLeftIndentForCalculation(topStackItem.getLeftIndentForCalculation());
						lastCollectedItem.setSpecifiedListLevel(topStackItem.getSpecifiedListLevel());
						lastCollectedItem.setEmptyPar(true);
						this.lastCollectedItem = null;
						listItems.push(lastCollectedItem);
						return 0;
					}
					return 1;
				}
				else
				if (
						currentIsListStart &&
						(
							(
								currentLeft < leftmostItem.getLeftIndentForCalculation() ||
								currentLeft < 0 ||
								(currentLeft == 0 && leftmostItem.getLeftIndentForCalculation() > 0)
							)
							&& currentLevel >= leftmostItem.getSpecifiedListLevel()
						)
					) {
					// A list start left of the leftmost item, at a specified level not above the
					// leftmost's, begins a new list with this item.
					return 2;
				}
			}

			// current item did not trigger a new list; we put it on the stack
			this.lastCollectedItem = null;
			listItems.push(lastCollectedItem);
			return 0;
	}


	/**
	 * Collects the next list item.
	 *
	 * @return true, if dispatch worked, false if RTFTreeBuilder aborts work
	 */
	@Override
	public boolean dispatch() {
		// The pending item is judged first. If it ends this list, the current paragraph is
		// dispatched again to whichever builder is current after specialFinish.
		switch (handleLastCollectedItem()) {
			case 1:
				specialFinish(1); // finish this list and let the parent handle the new content
				return getCurrentBuilder().dispatch();
			case 2: // finish this list and create a new list from the last collected item
				specialFinish(2);
				return getCurrentBuilder().dispatch();
		}

		RTFStyle style = null;
		int headingLevel = 0;
		try {
			// Failures of the style lookup are ignored. The style stays null, which means no
			// heading level.
			style = getTreeBuilder().getCurrentStyle();
		} catch (Exception e) {}

		if (style != null) {
			headingLevel = style.isHeadingStyle();
		}
		// If this can be turned into a heading, this is no list any more but some fake list.
		if (headingLevel != 0) {
			// Cleared so that the builder taking over does not treat this heading paragraph as a
			// list item start.
			getTreeBuilder().getCurrentBuilderState().setMustStartListItem(false);
			finish();
			return getCurrentBuilder().dispatch();
		}
		RTFListHelperItem item = new RTFListHelperItem(this, getTreeBuilder(), null);
		item.setTableNesting(getTreeBuilder().getCurrentBuilderState().getListItemTableNesting());
		if (listItems.size() > 0) {
			// A paragraph nested deeper in tables than the top item always continues that item
			// instead of starting a new one.
			if (((RTFListHelperItem)listItems.peek()).getTableNesting() < item.getTableNesting()) {
				item.setListItemStart(false);
			} else item.setListItemStart(getTreeBuilder().getCurrentBuilderState().getMustStartListItem());
		} else item.setListItemStart(getTreeBuilder().getCurrentBuilderState().getMustStartListItem());
		// set the indents of the item
		if (item.isListItemStart()) {
			item.setLeftIndentForCalculation(getTreeBuilder().getCurrentStyle().getLeftIndent());
			item.setOriginalContentBoxLeftIndent(getTreeBuilder().getCurrentStyle().getLeftIndent());
			// The bounding box adds only a negative (hanging) text indent. Example: left 720 and
			// text indent -360 give 360. A text indent of +200 leaves 720.
			item.setOriginalBoundingBoxLeftIndent(item.getOriginalContentBoxLeftIndent() + Math.min(getTreeBuilder().getCurrentStyle().getTextIndent(),0));
			item.setNumberingTextFragment(getTreeBuilder().getCurrentBuilderState().getOriginalTextFragment());
			// Cleared so the numbering text is not attached to a later item as well.
			getTreeBuilder().getCurrentBuilderState().clearOriginalTextFragment();
		}
		else {
			// For content paragraphs, a hanging first line is already included in the indent used
			// for level detection.
			item.setLeftIndentForCalculation(getTreeBuilder().getCurrentStyle().getLeftIndent()+Math.min(getTreeBuilder().getCurrentStyle().getTextIndent(),0));
			item.setOriginalContentBoxLeftIndent(getTreeBuilder().getCurrentStyle().getLeftIndent()+Math.min(getTreeBuilder().getCurrentStyle().getTextIndent(),0));
			item.setOriginalBoundingBoxLeftIndent(item.getOriginalContentBoxLeftIndent());
		}
		item.setMarkerPositionDelta(getTreeBuilder().getCurrentStyle().getTextIndentWithList());
		item.setSpecifiedListLevel(getTreeBuilder().getCurrentStyle().getListLevel());

		// A content paragraph indented at least as far as the top item continues at the top item's indent.
		if (!item.isListItemStart() && item.getOriginalContentBoxLeftIndent() >= ((RTFListHelperItem)listItems.peek()).getLeftIndentForCalculation()) {
			item.setLeftIndentForCalculation(((RTFListHelperItem)listItems.peek()).getLeftIndentForCalculation());
		}

		// The item is only judged on the next dispatch or finish, once item.dispatch() has
		// collected its contents.
		lastCollectedItem = item;
		return item.dispatch();
	}

	/**
	 * Finds the left-most list item in the current listItems stack.
	 * Items with negative indent may be returned.
	 *
	 * @return the leftmost list item
	 */
	private RTFListHelperItem findLeftmostListItem() {
		int smallestIndent = Integer.MAX_VALUE;
		RTFListHelperItem smallestItem = null;
		for (int i = 0; i < listItems.size(); i++) {
			RTFListHelperItem curr = ((RTFListHelperItem)listItems.elementAt(i));
			// The strict < keeps the earliest item among equal indents.
			if (curr.getLeftIndentForCalculation() < smallestIndent) {
				smallestIndent = curr.getLeftIndentForCalculation();
				smallestItem = curr;
			}
		}
		return smallestItem;
	}


	/**
	 * Finishes this list without processing the last collected item as part of it.
	 *
	 * @param selector 0 -> only finish, 1 -> render the list and append the last collected item's contents
	 *                 to the insertion node, 2 -> render the list and start a new list with the last collected item
	 */
	public void specialFinish(int selector) {
		// The base finish runs before rendering, in every selector case.
		super.finish();
		switch (selector) {
			case 1:
				if (calculateListItemLevels()) {
					renderListItemsToTree(getInsertionNode());
					if (lastCollectedItem.getNumberingTextFragment() != null) {
						try {
							// The cast and attribute failures are ignored. The numbering text then
							// stays unset.
							getDoc().setUpcastAttribute((Element)getInsertionNode(), "numberingtext", XMLTools.collectTextNodesContent(lastCollectedItem.getNumberingTextFragment(), null));
						} catch (Exception e) {
						}
					}
					// The rejected item's contents go directly into the insertion node, after and
					// outside the rendered list.
					getInsertionNode().appendChild(lastCollectedItem.getContents());
				}
				break;
			case 2:
				if (calculateListItemLevels()) {
					renderListItemsToTree(getInsertionNode());
					// This new helper is seeded with the rejected item as its first stack entry.
					// Case 2 then reaches the empty default.
					new RTFListHelper(lastCollectedItem, getParent(), getTreeBuilder(), getInsertionNode());
				}
			default:
		}
	}

	/**
	 * Calculates the list levels of the collected items and renders them into the tree.
	 */
	@Override
	public void finish() {
		switch (handleLastCollectedItem()) {
			case 0:
				super.finish();
				break;
			case 1:
				specialFinish(1);
				return;
			case 2:
				specialFinish(2);
				// The builder current after starting the new list is finished too, so the rejected
				// item is rendered as well.
				getCurrentBuilder().finish();
				return;
			default:
		}

		if (calculateListItemLevels()) {
			// build list items into the tree
			renderListItemsToTree(getInsertionNode());
		}
	}


	/**
	 * Calculate list item levels.
	 * This method alters all list items, so that they receive a final virtual list level,
	 * list box indents, numbering templates and list start flags.
	 *
	 * @return false, if there was an error and the items could not be set, otherwise true
	 */
	private boolean calculateListItemLevels() {
		Vector leftIndentsSorted = new Vector(); // collect all different indents so we can tell level numbers
		Vector virtualListLevelsSorted = new Vector(); // collect the new list levels

		// Iterate through all list items to collect all indents.
		for (int i = 0; i < listItems.size(); i++) {
			int rawIndent = ((RTFListHelperItem)listItems.elementAt(i)).getOriginalContentBoxLeftIndent();
			int correctedIndent = ((RTFListHelperItem)listItems.elementAt(i)).getLeftIndentForCalculation();
			if (((RTFListHelperItem)listItems.elementAt(i)).isListItemStart()) {
				sortIntegerIn(leftIndentsSorted, correctedIndent); // add this value to list (if not already present)
			}
		}

		// flatten differences in indent smaller than 200, keeping the smaller indent
		int lastIndex = leftIndentsSorted.size()-1;
		// Adjacent indents less than 200 apart collapse onto the smaller one. After a removal, the
		// new neighbour is compared with the same kept value again. Example: [360, 500, 700, 720]
		// becomes [360, 700]. lastIndex is recomputed on each pass because the vector shrinks.
		for (int i = 0; i < lastIndex; i++, lastIndex = leftIndentsSorted.size()-1) {
			while (leftIndentsSorted.size() > i+1 &&
			       ((Integer)leftIndentsSorted.elementAt(i+1)).intValue() - ((Integer)leftIndentsSorted.elementAt(i)).intValue() < 200) {
				leftIndentsSorted.removeElementAt(i+1);
			}
		}

		Hashtable useLevelOffset = new Hashtable(); // store for each entry whether the specified list level must be added to its virtual level

		// iterate now through all list items and assign a final virtual list levels
		for (int i = 0; i < listItems.size(); i++) {
			if (((RTFListHelperItem)listItems.elementAt(i)).isListItemStart()) {
				// For list starts, both indents are set to the same value in dispatch. Every
				// dropped indent lies less than 200 above a kept one, so a match is always found
				// here.
				int virtualListLevel = findMatchingLeftIndentIndex(leftIndentsSorted, ((RTFListHelperItem)listItems.elementAt(i)).getOriginalContentBoxLeftIndent());
				useLevelOffset.put(new Integer(i), new Boolean(false));
				int j = i-1;
				// find previous items of the same list at this indent but with another specified level
				while (j >= 0) {
					// The offset applies when an earlier item of the same original list falls into
					// the same indent bucket with a different specified level. This keeps such
					// items on separate levels even though they share an indent.
					if (findMatchingLeftIndentIndex(leftIndentsSorted, ((RTFListHelperItem)listItems.elementAt(j)).getOriginalContentBoxLeftIndent()) == virtualListLevel &&
					    (((RTFListHelperItem)listItems.elementAt(j)).getOriginalListId() == ((RTFListHelperItem)listItems.elementAt(i)).getOriginalListId()) &&
					    (((RTFListHelperItem)listItems.elementAt(j)).getSpecifiedListLevel() != ((RTFListHelperItem)listItems.elementAt(i)).getSpecifiedListLevel()))
					{
						useLevelOffset.put(new Integer(i), new Boolean(true));
					}
					j--;
				}
				// assign the virtual list level
				if ((Boolean)useLevelOffset.get(new Integer(i))) {
					// The key is bucket*20 + specifiedLevel-1. For example, bucket 1 with
					// specified level 3 gives 22, and bucket 1 without offset gives 20. Keys stay
					// inside their bucket's range of 20 only while the specified level is at most
					// 20. Specified level 1 shares the key of the plain bucket.
					sortIntegerIn(virtualListLevelsSorted, virtualListLevel*20+((RTFListHelperItem)listItems.elementAt(i)).getSpecifiedListLevel()-1);
				} else {
					sortIntegerIn(virtualListLevelsSorted, virtualListLevel*20);
				}
			}
		}

		for (int i = 0; i < listItems.size(); i++) {
			if (((RTFListHelperItem)listItems.elementAt(i)).isListItemStart()) {
				int levelIndex;
				if ((Boolean)useLevelOffset.get(new Integer(i))) {
					levelIndex = findMatchingLeftIndentIndex(leftIndentsSorted, ((RTFListHelperItem)listItems.elementAt(i)).getOriginalContentBoxLeftIndent())*20+((RTFListHelperItem)listItems.elementAt(i)).getSpecifiedListLevel()-1;
				}
				else levelIndex = findMatchingLeftIndentIndex(leftIndentsSorted, ((RTFListHelperItem)listItems.elementAt(i)).getOriginalContentBoxLeftIndent())*20;
				((RTFListHelperItem)listItems.elementAt(i)).setFinalListLevel(virtualListLevelsSorted.indexOf(new Integer(levelIndex))+1);
			}
		}

		// Content paragraphs take indent and level of the list item they belong to.
		for (int i = 0; i < listItems.size(); i++) {
			if (!((RTFListHelperItem)listItems.elementAt(i)).isListItemStart()) {
				// Items are visited in ascending order, so a content paragraph can inherit from an
				// earlier content paragraph that has already received its level. The returned
				// index is not needed here.
				getOpenListItem(i);
			}
		}


		// Now, list new start flags are applied.
		int[] levels = new int[virtualListLevelsSorted.size()+1]; // index of the last list start item of that level

		for (int i = 0; i <= virtualListLevelsSorted.size(); i++) levels[i] = -1;
		for (int i = 0; i < listItems.size(); i++) {
			RTFListHelperItem current = (RTFListHelperItem)listItems.elementAt(i);
			if (current.isListItemStart()) {
				if (levels[current.getFinalListLevel()] == -1) {
					current.setMustStartNewList(true);
				}
				else {
					RTFListHelperItem compare = ((RTFListHelperItem)listItems.elementAt(levels[current.getFinalListLevel()]));
					if (compare.getListNumberingType() != current.getListNumberingType()) {
						current.setMustStartNewList(true);
					} else if (current.getStartCounter() != compare.getStartCounter()+1 && current.getListOverride() != 0 && current.getListNumberingType() != 23) {
						// a new list must be started if the counter does not continue the previous one
						current.setMustStartNewList(true);
					} else if (current.getListNumberingType() == 23 && (
							        (current.getListNumberingFont() != compare.getListNumberingFont() && (current.getListNumberingFont() == null || !current.getListNumberingFont().equals(compare.getListNumberingFont()))) ||
							        (current.getListNumberingFontSize() != compare.getListNumberingFontSize() && (current.getListNumberingFontSize() == null || !current.getListNumberingFontSize().equals(compare.getListNumberingFontSize()))) ||
							        (current.getListNumberingTemplate() != compare.getListNumberingTemplate() && (current.getListNumberingTemplate() == null || !current.getListNumberingTemplate().equals(compare.getListNumberingTemplate())))
								)) {
						// bullet lists with a different bullet font, size or template start a new list
						current.setMustStartNewList(true);
					} else {
						current.setMustStartNewList(false);
					}
				}
				// The last start at each level is kept until the next start at the same level
				// replaces it. Starts at other levels do not reset it.
				levels[current.getFinalListLevel()] = i;
			}
		}

		// Now determine list box indent for each virtual list level.
		int[] levelListBoxLeftIndent = new int[virtualListLevelsSorted.size()+1];
		for (int i = 0; i <= virtualListLevelsSorted.size(); i++) levelListBoxLeftIndent[i] = -1;

		for (int i = 0; i < listItems.size(); i++) {
			RTFListHelperItem current = ((RTFListHelperItem)listItems.elementAt(i));
			if (current.isListItemStart() && levelListBoxLeftIndent[current.getFinalListLevel()] == -1) {
				// The first list start at a level fixes the box indent for every later item of
				// that level. A content paragraph whose level has no earlier start gets -1.
				levelListBoxLeftIndent[current.getFinalListLevel()] = current.getLeftIndentForCalculation();
			}
			current.setListBoxLeftIndent(levelListBoxLeftIndent[current.getFinalListLevel()]);
		}

		// Create a mapping between specified list levels and final list levels.
		int[] specifiedLevelToFinalLevel = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

		// Process all items and set final list numbering templates.
		for (int i = 0; i < listItems.size(); i++) {
			RTFListHelperItem current = (RTFListHelperItem)listItems.elementAt(i);
			// The mapping is filled in document order, so an item's template can only use final
			// levels of items at or before it. Specified levels must lie in 0..10 to index this
			// array. Each specified level is stored at its own index.
			specifiedLevelToFinalLevel[current.getSpecifiedListLevel()] = current.getFinalListLevel();
			// The template is replaced in place. determineMarkerFormatting later reads this
			// rewritten form, so this step must run before renderListItemsToTree.
			current.setListNumberingTemplate(getUpdatedListNumberTemplate(current, specifiedLevelToFinalLevel));
		}

		if (getLogger().isDebugEnabled()) {
			getLogger().verbose("useListLevel: " + useLevelOffset.toString());
			getLogger().verbose("leftIndentsSorted: " + leftIndentsSorted.toString());
			getLogger().verbose("virtualListLevelsSorted: " + virtualListLevelsSorted.toString());
			getLogger().verbose("finallistitems: "); for (int i = 0; i < listItems.size(); i++) {getLogger().verbose("[" + i + "] " + listItems.elementAt(i).toString());}
		}
		return true;
	}


	/**
	 * Returns the updated list number template for the given list item, translating the level
	 * placeholders of the template to final list levels.
	 *
	 * @param item the rtf list helper item for which to calculate the new list numbering template
	 * @param specifiedLevelToFinalLevel the specified level to final level mapping list
	 *
	 * @return the updated list numbering template, prefixed by its length
	 */
	private String getUpdatedListNumberTemplate(RTFListHelperItem item, int[] specifiedLevelToFinalLevel) {
		String raw = item.getListNumberingTemplate();
		StringBuffer res = new StringBuffer();

		if (raw == null) {
			// produce a default list numbering template, depending on the list number type
			switch (item.getListNumberingType()) {
				case 0:
					raw = "\002\377."; // number followed by "."
					break;
				case 1:
					raw = "\002\377.";
					break;
				case 2:
					raw = "\003(\377)";
					break;                                       // "(1)", "(2)", ...
				case 3:
					raw = "\002\377.";
					break;
				case 4:
					raw = "\002\377)";
					break; // number followed by ")"
				case 5:
					raw = "\001\377";
					break;
				case 6:
					raw = "\001\377";
					break;
				case 22:
					raw = "\001\377";
					break;                                          // no separator
				case 23:
					raw = "\001\267";
					break;                                          // Bullet
				case 255:
					raw = "\000";
					break;                                       // No numbering
				default:
					getLogger().message(-132, new Object[] {new Integer(item.getListNumberingType())});
					raw = "\002\377."; // falling back to "1.", "2.", ...
			}
		}

		// Process the template; the first character holds the length.
		for (int i = 1; i < raw.length(); i++) {
			int nextChar = raw.charAt(i);
			// the placeholder of the item's own level is treated as \377
			if (nextChar == item.getSpecifiedListLevel()-1) {
				nextChar = 0377;
			}
			switch (nextChar) {
				case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8:
					// Placeholders are 0-based and the mapping is indexed by specified level,
					// hence +1 on lookup and -1 on the result. For example, a mapped final level 2
					// becomes placeholder 1.
					nextChar = specifiedLevelToFinalLevel[nextChar+1]-1; // level placeholders 0..8 are mapped to final levels
					break;
				case 0377:
					nextChar = item.getFinalListLevel()-1; // \377 is the marker for the current level
					break;
				default:
					break; // other characters are kept
			}
			res.append((char)nextChar);
		}
		// The result is the rewritten content prefixed by one character holding its length. The
		// length character of raw is skipped on input and never read, so the length is recounted.
		// Example: raw "\002\377." for an item at final level 3 becomes "\002\002.", which
		// listNumberTemplateToString turns into "%2.".
		return "" + (char)res.toString().length() + res.toString();
	}


	/**
	 * Looks backwards from listItems[start] for the item whose indent the item at start continues,
	 * and copies that item's indent and final list level to the item at start.
	 *
	 * @param start the index of the item to fix up
	 *
	 * @return the index preceding the matching item, or 0
	 */
	private int getOpenListItem(int start) {
		if (start == 0) return 0;
		RTFListHelperItem lookForThis = (RTFListHelperItem)listItems.elementAt(start);
			int stopAtLevel = ((RTFListHelperItem)listItems.elementAt(start-1)).getFinalListLevel();
			// A predecessor less than 200 away is adopted directly.
			if (Math.abs(((RTFListHelperItem)listItems.elementAt(start)).getLeftIndentForCalculation() - ((RTFListHelperItem)listItems.elementAt(start-1)).getLeftIndentForCalculation()) < 200) {
				lookForThis.setLeftIndentForCalculation(((RTFListHelperItem)listItems.elementAt(start-1)).getLeftIndentForCalculation());
				lookForThis.setFinalListLevel(((RTFListHelperItem)listItems.elementAt(start-1)).getFinalListLevel());
				return start-1;
			}
			start--;
			while (start >= 0) {
				RTFListHelperItem current = ((RTFListHelperItem)listItems.elementAt(start--));
				// Go back, as long as the list level does not rise.
				if (current.getFinalListLevel() <= stopAtLevel) {
					stopAtLevel = current.getFinalListLevel();
					// The first candidate with indent below lookFor+200 is adopted. Example: for
					// 720, a level-2 item at 1440 is skipped (-720), and a level-1 item at 360 is
					// taken.
					if (lookForThis.getLeftIndentForCalculation() - current.getLeftIndentForCalculation() > -200) {
						lookForThis.setLeftIndentForCalculation(current.getLeftIndentForCalculation());
						lookForThis.setFinalListLevel(current.getFinalListLevel());
						// start is already decremented, so this is the index before the match.
						return start;
					}
				}
			}
			// Nothing matched: take indent and level of the first item.
			lookForThis.setFinalListLevel(((RTFListHelperItem)listItems.elementAt(0)).getFinalListLevel());
			lookForThis.setLeftIndentForCalculation(((RTFListHelperItem)listItems.elementAt(0)).getLeftIndentForCalculation());
		return 0;
	}


	/**
	 * Inserts an element into a sorted vector of integers, if it's not already contained in that vector; otherwise does nothing.
	 *
	 * @param v The vector to insert the integer into
	 * @param element The element to insert into the vector
	 */
	private static void sortIntegerIn(Vector v, int element) {
		for (int i = 0; i < v.size(); i++) {
			if (((Integer)v.elementAt(i)).intValue() > element) {
				v.insertElementAt(new Integer(element), i);
				return;
			} else if (((Integer)v.elementAt(i)).intValue() == element) {
				return;
			}
		}
		v.addElement(new Integer(element)); // greatest element added at end of list
	}

	/**
	 * Looks for a value with an offset &lt;200 from a given list of values.
	 *
	 * @param v The vector to search
	 * @param element The element to search for (find only first match!)
	 *
	 * @return the index where the match was found, -1 if not found
	 */
	private static int findMatchingLeftIndentIndex(Vector v, int element) {
		for (int i = 0; i < v.size(); i++) {
			// The match is strict (< 200) and takes the first hit. v is ascending, so on a tie the
			// lower indent wins.
			if (Math.abs(((Integer)v.elementAt(i)).intValue() - element) < 200) {
				return i;
			}
		}
		return -1;
	}


	/**
	 * Renders the list items assigned to this helper into the tree.
	 *
	 * @param insertionNode the insertion node
	 */
	private void renderListItemsToTree(Node insertionNode) {
		int curLevel = 0;
		int curOrigLevel = 0;
		Node currentListElement = insertionNode;
		try {
			for (int i = 0; i < listItems.size(); i++) {
				RTFListHelperItem current = (RTFListHelperItem)listItems.elementAt(i);
				int targetLevel = current.getFinalListLevel();

				// A new list at a level already open climbs one level above and descends again, so
				// a fresh list element is created. Example: current 2, target 2 syncs to 1 and
				// then back to 2.
				if (current.getMustStartNewList() && curLevel >= targetLevel) {
					currentListElement = syncListLevels(curLevel, targetLevel-1, currentListElement, i);
					curLevel = targetLevel-1;
				}

				currentListElement = syncListLevels(curLevel, targetLevel, currentListElement, i);
				curLevel = targetLevel;

				// Find the enclosing list element on this level
				while (currentListElement != null && currentListElement != getInsertionNode()) {
					if (currentListElement instanceof Element && getDoc().getUpcastNodeName(currentListElement).equals("list")) break;
					currentListElement = currentListElement.getParentNode();
				}

				if (current.isListItemStart()) { // top-level item of the list
					Element listItem = getDoc().createElementNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", "item");
					if (current.getNumberingText() != null) {
						try {
							getDoc().setUpcastAttribute(listItem, "numberingtext", current.getNumberingText());
						} catch (Exception e) {
						}
					}
					listItem.appendChild(current.getContents());
					currentListElement.appendChild(listItem);
				}
				else {
					Node lastChild = currentListElement.getLastChild();
					// check whether this and all following items are empty paragraphs
					if (current.isEmptyPar()) {
						// This applies when this paragraph and all following ones are empty and
						// the previous one is not. It reads item i-1, so it relies on i > 0.
						boolean hasVisibleAfter = false; for (int j = i; j < listItems.size(); j++) hasVisibleAfter |= !((RTFListHelperItem)listItems.elementAt(j)).isEmptyPar();
						if (!hasVisibleAfter && !((RTFListHelperItem)listItems.elementAt(i-1)).isEmptyPar()) {
							// place all remaining items outside the list
							currentListElement = syncListLevels(curLevel, 0, currentListElement, i);
							for (; i < listItems.size(); i++) {
								currentListElement.appendChild(((RTFListHelperItem)listItems.elementAt(i)).getContents());
							}
							continue;
						}
					}

					if (lastChild != null) {
						if (lastChild instanceof Element) {
							if (getDoc().getUpcastNodeName((Element)lastChild).equals("item")) {
								((Element)lastChild).appendChild(current.getContents());
							} else {
								// no item to append to: create a new item
								Element listItem = getDoc().createElementNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", "item");
								try {
									if (current.getNumberingTextFragment() != null) {
										getDoc().setUpcastAttribute(listItem, "numberingtext", XMLTools.collectTextNodesContent(current.getNumberingTextFragment(), null));
									}
								} catch (Exception e) {
								}
								listItem.appendChild(current.getContents());
								currentListElement.appendChild(listItem);
								getLogger().message(-49, new Object[] {getFilter().makePositionString()});
							}
						} else {
							getLogger().message(-50, new Object[] {getFilter().makePositionString()});
						}
					} else {
						getLogger().message(-51, new Object[] {getFilter().makePositionString()});
					}
				}

			}
		} catch (UpcastException e) {}

		// This runs even when an UpcastException stopped rendering early, so every group ID mapped
		// so far is marked used.
		setListGroupsUsed();
	}


	/**
	 * Moves to the list element of the specified target list level, creating
	 * new list elements if the target level is deeper than the current one.
	 *
	 * @param currentLevel the current level
	 * @param targetLevel the target level
	 * @param currentListElement the current list element
	 * @param targetIndex the index of the item the levels are synchronized for
	 *
	 * @return the list element at the target level
	 */
	private Node syncListLevels(int currentLevel, int targetLevel, Node currentListElement, int targetIndex)
		throws UpcastException
		{
		if (currentLevel == targetLevel) {
			return currentListElement;
		}

		// Going up first finds the nearest list element, then climbs one enclosing list per level.
		// Climbing never goes past the insertion node.
		if (currentLevel >= targetLevel) {
			// *** target level is lower - go up until we find the appropriate LIST element
			while (currentListElement != null && currentListElement != insertionNode) {
				if (currentListElement instanceof Element && getDoc().getUpcastNodeName(currentListElement).equals("list")) {
					break;
				}
				currentListElement = currentListElement.getParentNode();
			}
			for (int i = currentLevel; i > targetLevel && currentListElement != getInsertionNode(); i--) {
				do {
					currentListElement = currentListElement.getParentNode();
				} while (currentListElement != null && currentListElement != getInsertionNode() && (!(currentListElement instanceof Element) || !getDoc().getUpcastNodeName(currentListElement).equals("list")));
			}
		} else {
			boolean newlyStarted = false;
			// *** target level is deeper - create new list levels until we have the appropriate level
			for (int i = currentLevel+1; i <= targetLevel; i++) {
				// From the second new level on, the new list needs an item wrapper, because lists
				// only nest inside items.
				if (newlyStarted) {
					Element listItem = getDoc().createElementNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", "item");
					currentListElement.appendChild(listItem);
					currentListElement = listItem;
				}

				// *** style info retrieval section ***
				int lstyl = determineListType(targetIndex, i);
				int lstyn = determineStartAtValue(targetIndex, i);
				int lind = determineListLeftIndent(targetIndex);
				String alignment = determineMarkerAlignment(targetIndex, i);
				String follow = determineMarkerFollow(targetIndex, i);
				int mdelta = determineMarkerPositionDelta(targetIndex, i);
				String fmtstring = determineMarkerFormatting(targetIndex, i);
				int gid = getListGroupMapping(determineListGroup(targetIndex, i));
				String mfresult = determineMarkerFont(targetIndex, i);
				String mcresult = determineMarkerColor(targetIndex, i);
				String mszresult = determineMarkerFontSize(targetIndex, i);
				int sind = determineFinalListLevel(targetIndex);

				// *** generate new LIST element section ***
				Element listElement = getDoc().createElementNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", "list");
				XNode listNode = getFilter().getXNode(listElement);
				RTFStyle style = new RTFStyle(getFilter());
				style.setPropertyInt(style.getParagraphProperties(), "_lstyl", lstyl);
				style.setPropertyInt(style.getParagraphProperties(), CSSProperties.translateToName(99), sind);
				style.setLeftIndent(lind);
				style.setPropertyString(style.getParagraphProperties(), CSSProperties.translateToName(219), alignment);
				style.setPropertyString(style.getParagraphProperties(), CSSProperties.translateToName(220), follow);
				style.setPropertyInt(style.getParagraphProperties(), CSSProperties.translateToName(221), mdelta);
				style.setPropertyString(style.getParagraphProperties(), CSSProperties.translateToName(218), fmtstring);
				if (mfresult != null) style.setPropertyString(style.getParagraphProperties(), CSSProperties.translateToName(272), mfresult);
				if (mszresult != null) style.setPropertyString(style.getParagraphProperties(), CSSProperties.translateToName(273), mszresult);
				if (mcresult != null) style.setPropertyString(style.getParagraphProperties(), CSSProperties.translateToName(306), mcresult);
				if (gid != -1) {
					style.setPropertyInt(style.getParagraphProperties(), CSSProperties.translateToName(217), gid);
				}
				listNode.setBaseStyle(style);
				// A start value is set only above 1 and never for bullet lists (type 23).
				if (lstyn > 1 && lstyl != 23) { // bullet lists get no start value
					style.setPropertyInt(style.getParagraphProperties(), CSSProperties.translateToName(211), lstyn);
				}


				if (currentListElement instanceof Element) {
					Element enclosing = ((Element)currentListElement);
					// A new list nests inside the last child only when that child is an item.
					// Otherwise a message is logged, the element is unchanged and newlyStarted
					// stays false. A non-element last child fails the cast and is logged too.
					if (enclosing.hasChildNodes()) {
						try {
							Element last = (Element)enclosing.getLastChild();
							if (getDoc().getUpcastNodeName(last).equals("item")) {
								last.appendChild(listElement);
								currentListElement = listElement;
								newlyStarted = true;
							} else {
								getLogger().message(-52, new Object[] {getFilter().makePositionString(), getDoc().getUpcastNodeName(last)});
							}
						} catch (Exception e) {
							getLogger().message(-53, new Object[] {getFilter().makePositionString()});
						}
					} else {
						currentListElement = enclosing.appendChild(listElement);
						newlyStarted = true; // now it's time to create the first item.
					}
				} else {
					currentListElement = currentListElement.appendChild(listElement);
					newlyStarted = true; // now it's time to create the first item.
				}

			}

		}
		// This is reached only when climbing ran past the root of the tree.
		if (currentListElement == null) throw new NullPointerException("syncListLevels(): Severe list structure error: Enclosing LIST element not found!");
		return currentListElement;
	}


	/**
	 * Determines the list number type for the list to be started at the specified level.
	 *
	 * @param fromIndex the index in the listItems stack at which to start searching
	 * @param targetLevel the target level
	 *
	 * @return the list number type
	 */
	private int determineListType(int fromIndex, int targetLevel) {
		// Try to find list item from the actual stack position on
		for (int i = fromIndex; i < listItems.size(); i++) {
			RTFListHelperItem current = (RTFListHelperItem)listItems.elementAt(i);
			if (current.getFinalListLevel() == targetLevel && current.isListItemStart()) {
				return current.getListNumberingType();
			}
		}
		// A message is logged when no start lies at or after fromIndex. The search then goes
		// backward, and finally defaults to 23 (bullet).
		getLogger().message(-87, new Object[] {getFilter().makePositionString(),
		                                                 new Integer(fromIndex), new Integer(targetLevel), new Integer(listItems.size())});
		// Try to find list item below the actual stack position
		for (int i = fromIndex-1; i >= 0; i--) {
			RTFListHelperItem current = (RTFListHelperItem)listItems.elementAt(i);
			if (current.getFinalListLevel() == targetLevel && current.isListItemStart()) {
				return current.getListNumberingType();
			}
		}
		return 23; // bullet
	}


	/**
	 * Determines initial list start value for the list at the given level.
	 *
	 * @param fromIndex the index in the listItems array to start searching for a list start at the target level.
	 * @param targetLevel the target level
	 *
	 * @return the start counter at which the list should be started
	 */
	private int determineStartAtValue(int fromIndex, int targetLevel) {
		// Try to find list item from the actual stack position on
		for (int i = fromIndex; i < listItems.size(); i++) {
			RTFListHelperItem current = (RTFListHelperItem)listItems.elementAt(i);
			if (current.getFinalListLevel() == targetLevel && current.isListItemStart()) {
				return current.getStartCounter();
			}
		}
		getLogger().message(-88, new Object[] {getFilter().makePositionString(),
		                                                 new Integer(fromIndex), new Integer(targetLevel), new Integer(listItems.size())});
		// A result of 0 means no start value is written, because of the > 1 check in
		// syncListLevels.
		return 0;
	}


	/**
	 * Determines the list indent (relative to parent) for the specified index.
	 * This is the distance between the list box indent at the current virtual list level and
	 * the list box indent at the preceding virtual list level.
	 *
	 * @param i the index to determine the list indent for in relation to its preceding list indent
	 *
	 * @return the relative list indent
	 */
	private int determineListLeftIndent(int i) {
		RTFListHelperItem item = (RTFListHelperItem)listItems.elementAt(i);
		int currentLevel = item.getFinalListLevel();
		// find list indent at previous virtual list level, searching backwards from current index
		for (int j = i-1; j >= 0; j--) {
			RTFListHelperItem jItem = (RTFListHelperItem)listItems.elementAt(j);
			if (jItem.getFinalListLevel() == currentLevel-1) {
				// The indent is relative to the nearest earlier item one level up. Example: 1440 -
				// 720 = 720. Without such an item, the absolute box indent is returned.
				return item.getListBoxLeftIndent() - jItem.getListBoxLeftIndent();
			}
		}
		return item.getListBoxLeftIndent();
	}


	/**
	 * Determines the marker position delta of the list start item at the given final list level.
	 *
	 * @param i the index _from which_ to search. (Search direction is to positive, then negative)
	 * @param finalListLevel the final list level to search for
	 *
	 * @return the marker position delta, -360 if no item was found
	 */
	private int determineMarkerPositionDelta(int i, int finalListLevel) {
		RTFListHelperItem item = (RTFListHelperItem)listItems.elementAt(i);
		int value = -360;
		for (int j = i; j < listItems.size(); j++) {
			RTFListHelperItem jItem = (RTFListHelperItem)listItems.elementAt(j);
			if (jItem.getFinalListLevel() == finalListLevel && jItem.isListItemStart()) {
				return jItem.getMarkerPositionDelta();
			}
		}
		for (int j = i-1; j >= 0; j--) {
			RTFListHelperItem jItem = (RTFListHelperItem)listItems.elementAt(j);
			if (jItem.getFinalListLevel() == finalListLevel && jItem.isListItemStart()) {
				return jItem.getMarkerPositionDelta();
			}
		}
		// -360 is used when no start exists at this level in either direction.
		return value;
	}


	/**
	 * Determines the raw group id from the list.
	 *
	 * @param i the index from which to search
	 * @param finalListLevel the final list level
	 *
	 * @return the group id from the list, -1 if none was found
	 */
	private int determineListGroup(int i, int finalListLevel) {
		RTFListHelperItem item = (RTFListHelperItem)listItems.elementAt(i);
		int result = -1;

		for (int j = i; j < listItems.size(); j++) {
			RTFListHelperItem jItem = (RTFListHelperItem)listItems.elementAt(j);
			if (jItem.getFinalListLevel() == finalListLevel && jItem.isListItemStart()) {
				result = jItem.getOriginalListId();
				break;
			}
		}
		// Only forward is searched. -1 means no group, which getListGroupMapping passes through
		// and syncListLevels omits.
		return result;
	}

	/**
	 * Determines the list marker alignment.
	 *
	 * @param i the index from which to search
	 * @param finalListLevel the final list level
	 *
	 * @return the list marker alignment as String ("left", "right", "center")
	 */
	private String determineMarkerAlignment(int i, int finalListLevel) {
		RTFListHelperItem item = (RTFListHelperItem)listItems.elementAt(i);
		int value = 0;
		for (int j = i; j < listItems.size(); j++) {
			RTFListHelperItem jItem = (RTFListHelperItem)listItems.elementAt(j);
			if (jItem.getFinalListLevel() == finalListLevel && jItem.isListItemStart()) {
				switch (jItem.getAlignment()) {
					case 1:
						return "center";
					case 2:
						return "right";
					default:
						return "left";
				}
			}
		}
		for (int j = i-1; j >= 0; j--) {
			RTFListHelperItem jItem = (RTFListHelperItem)listItems.elementAt(j);
			if (jItem.getFinalListLevel() == finalListLevel && jItem.isListItemStart()) {
				value = jItem.getAlignment();
				break;
			}
		}
		switch (value) {
			case 1:
				return "center";
			case 2:
				return "right";
			default:
				return "left";
		}
	}


	/**
	 * Determines the list marker follow.
	 *
	 * @param i the index in the listItems array to search.
	 * @param finalListLevel the final list level
	 *
	 * @return the list marker follow as a String ("tab", "space", "none")
	 */
	private String determineMarkerFollow(int i, int finalListLevel) {
		RTFListHelperItem item = (RTFListHelperItem)listItems.elementAt(i);
		int value = 1;
		for (int j = i; j < listItems.size(); j++) {
			RTFListHelperItem jItem = (RTFListHelperItem)listItems.elementAt(j);
			if (jItem.getFinalListLevel() == finalListLevel && jItem.isListItemStart()) {
				switch (jItem.getLevelFollow()) {
					case 0:
						return "tab";
					case 2:
						return "none";
					default:
						return "space";
				}
			}
		}
		for (int j = i-1; j >= 0; j--) {
			RTFListHelperItem jItem = (RTFListHelperItem)listItems.elementAt(j);
			if (jItem.getFinalListLevel() == finalListLevel && jItem.isListItemStart()) {
				value = jItem.getLevelFollow();
				break;
			}
		}
		switch (value) {
			case 0:
				return "tab";
			case 2:
				return "none";
			default:
				return "space";
		}
	}


	/**
	 * Determines the list marker formatting.
	 *
	 * @param i the index from which to search
	 * @param finalListLevel the final list level
	 *
	 * @return the list marker formatting string
	 */
	private String determineMarkerFormatting(int i, int finalListLevel) {
		String value = ((RTFListHelperItem)listItems.elementAt(i)).getListNumberingTemplate();
		for (int j = i; j < listItems.size(); j++) {
			RTFListHelperItem jItem = (RTFListHelperItem)listItems.elementAt(j);
			if (jItem.getFinalListLevel() == finalListLevel && jItem.isListItemStart()) {
				return listNumberTemplateToString(jItem.getListNumberingTemplate(), getLogger());
			}
		}
		for (int j = i-1; j >= 0; j--) {
			RTFListHelperItem jItem = (RTFListHelperItem)listItems.elementAt(j);
			if (jItem.getFinalListLevel() == finalListLevel && jItem.isListItemStart()) {
				value = jItem.getListNumberingTemplate();
				break;
			}
		}
		// Falls back to the template of the item at i when no start exists at the level.
		return listNumberTemplateToString(value, getLogger());
	}


	/**
	 * Converts a list numbering template into a format string, in which level placeholders
	 * are written as "%" followed by the level number and "%" is doubled.
	 *
	 * @param template the template to translate, its first character holding the length
	 * @param logger a logger to print some messages to, or null
	 *
	 * @return the format string
	 */
	public static String listNumberTemplateToString(String template, LogSource logger) {
		StringBuffer res = new StringBuffer();
		if (template != null) {
			for (int i = 1; i < template.length(); i++) {
				char currentNumber = template.charAt(i);
				// Characters 0..8 are level placeholders written as "%n". A literal "%" is
				// doubled. A null template yields "" and logs a message when a logger is given.
				if (currentNumber >= 0 && currentNumber < 9) res.append("%" + (int)currentNumber);
				else {
					if (currentNumber == '%') {
						res.append('%');
					}
					res.append(currentNumber);
				}
			}
		} else {
			if (logger != null) logger.message(-131, (Object[])null);
		}
		return res.toString();
	}


	/**
	 * Determines the list marker font. If no list start item is found at the
	 * given level, "Arial" is returned.
	 *
	 * @param i the index from which to search
	 * @param finalListLevel the final list level
	 *
	 * @return the font name
	 */
	private String determineMarkerFont(int i, int finalListLevel) {
		RTFListHelperItem item = (RTFListHelperItem)listItems.elementAt(i);

		for (int j = i; j < listItems.size(); j++) {
			RTFListHelperItem jItem = (RTFListHelperItem)listItems.elementAt(j);
			if (jItem.getFinalListLevel() == finalListLevel && jItem.isListItemStart()) {
				return jItem.getListNumberingFont();
			}
		}
		for (int j = i-1; j >= 0; j--) {
			RTFListHelperItem jItem = (RTFListHelperItem)listItems.elementAt(j);
			if (jItem.getFinalListLevel() == finalListLevel && jItem.isListItemStart()) {
				return jItem.getListNumberingFont();
			}
		}
		return "Arial";
	}


	/**
	 * Determines the list marker color stored in the list's item
	 * at the given final list level. If there is no such color specified,
	 * null is returned.
	 *
	 * @param i the index from which to search
	 * @param finalListLevel the final list level
	 *
	 * @return the list marker color, or null
	 */
	private String determineMarkerColor(int i, int finalListLevel) {
		RTFListHelperItem item = (RTFListHelperItem)listItems.elementAt(i);

		for (int j = i; j < listItems.size(); j++) {
			RTFListHelperItem jItem = (RTFListHelperItem)listItems.elementAt(j);
			if (jItem.getFinalListLevel() == finalListLevel && jItem.isListItemStart()) {
				return jItem.getListNumberingColor();
			}
		}
		for (int j = i-1; j >= 0; j--) {
			RTFListHelperItem jItem = (RTFListHelperItem)listItems.elementAt(j);
			if (jItem.getFinalListLevel() == finalListLevel && jItem.isListItemStart()) {
				return jItem.getListNumberingColor();
			}
		}
		return null;
	}


	/**
	 * Determines the list marker font size. If no list start item is found at the
	 * given level, "12pt" is returned.
	 *
	 * @param i the index from which to search
	 * @param finalListLevel the final list level
	 *
	 * @return the font size
	 */
	private String determineMarkerFontSize(int i, int finalListLevel) {
		RTFListHelperItem item = (RTFListHelperItem)listItems.elementAt(i);

		for (int j = i; j < listItems.size(); j++) {
			RTFListHelperItem jItem = (RTFListHelperItem)listItems.elementAt(j);
			if (jItem.getFinalListLevel() == finalListLevel && jItem.isListItemStart()) {
				return jItem.getListNumberingFontSize();
			}
		}
		for (int j = i-1; j >= 0; j--) {
			RTFListHelperItem jItem = (RTFListHelperItem)listItems.elementAt(j);
			if (jItem.getFinalListLevel() == finalListLevel && jItem.isListItemStart()) {
				return jItem.getListNumberingFontSize();
			}
		}
		return "12pt";
	}


	/**
	 * Determines the final list level of the specified item.
	 *
	 * @param i the index of the item
	 *
	 * @return the final list level
	 */
	private int determineFinalListLevel(int i) {
		return ((RTFListHelperItem)listItems.elementAt(i)).getFinalListLevel();
	}


	/**
	 * Dispatches and passes the message on to the current builder.
	 *
	 * @param messageSource the message source
	 * @param message the message ID
	 * @param parameter a message-type-specific parameter, or null
	 */
	@Override
	public void tell(int messageSource, Object message, Object parameter) {
		// Dispatching first lets the pending item be judged. The message then reaches whichever
		// builder is current afterwards.
		dispatch();
		getCurrentBuilder().tell(messageSource, message, parameter);
	}


	/** Map to translate Word list bullet characters to Unicode characters. */
	private static Hashtable listTemplateBulletsMap = new Hashtable();
	static {
		listTemplateBulletsMap.put(new Character((char)0xf0b7), new Character((char)0x2022));
		listTemplateBulletsMap.put(new Character((char)0xf076), new Character((char)0x2756));
		listTemplateBulletsMap.put(new Character((char)0xf0d8), new Character((char)0x27a2));
		listTemplateBulletsMap.put(new Character((char)0xf0a7), new Character((char)0x25aa));
		listTemplateBulletsMap.put(new Character((char)0xf0a8), new Character((char)0x2666));
		listTemplateBulletsMap.put(new Character((char)0xf0e8), new Character((char)0x2794));
		listTemplateBulletsMap.put(new Character((char)0xf0fc), new Character((char)0x2713)); // tick
	}


}
