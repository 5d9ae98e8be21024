package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.markup.XNode;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.style.CSSProperties;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

// Sammelt die Absaetze einer Liste und baut daraus verschachtelte list/item-Elemente.
public class ListBuilder extends RtfHandler {
	private Stack<ListParagraph> items = new Stack<ListParagraph>();
	private int listMode = 0;
	private ListParagraph pendingItem = null;
	// map listlevel -> virtual listlevel
	private Hashtable<Integer, Integer> levelMap = new Hashtable<Integer, Integer>();

	public ListBuilder(RtfHandler parent, LayoutContext context, Node insertnode) {
		super(parent, context, insertnode);
		listMode = getContext().getCurrentStyle().getNestingLevel();
	}

	public ListBuilder(ListParagraph li, RtfHandler parent, LayoutContext context, Node insertnode) {
		super(parent, context, insertnode);
		listMode = getContext().getCurrentStyle().getNestingLevel();
		items.push(li);
	}

	private int virtualLevel(int list_level) {
		if (list_level == -1) {
			// no level given
			return -1;
		}

		Integer vl = (Integer) levelMap.get(new Integer(list_level));
		if (vl == null) {
			levelMap.put(new Integer(list_level), new Integer(getModule().getRootDestination().getLevelPool().allocate(list_level)));
			return virtualLevel(list_level);
		}
		else {
			return vl.intValue();
		}
	}

	private void releaseLevels() {
		Enumeration<Integer> e = levelMap.keys();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			getModule().getRootDestination().getLevelPool().release(
				((Integer) levelMap.get(o)).intValue(), true
			);
		}
	}

	private int chooseAction() {
		if (pendingItem == null)
			return 0;

		// Hole ausstehendes Element heraus
		ListParagraph nextitem = pendingItem;

		// Hole das Element mit dem kleinsten Einzug heraus
		ListParagraph bottomitem = smallestIndentItem();

		nextitem.complete();

		// If we are not already a list item, try to adopt listitem properties from the top
		// list item, by assigning our indent and list level from that of the top. This can lead to
		// wrong indents, so double check.
		if (!nextitem.isListItem() && items.size() > 0) {
			ListParagraph topitem = (ListParagraph) items.peek();

			if ((nextitem.getParagraphIndent() >= topitem.getIndent()) &&
				 (nextitem.getParagraphIndent() > 0)) {
				nextitem.setIndent(topitem.getIndent());
				nextitem.setListLevel(topitem.getListLevel());
			}
		}

		if (!nextitem.isListItem()) {
			nextitem.setSeparate(!nextitem.isTabbed());
		}
		else {
			nextitem.setSeparate(false);
		}

		int li  = nextitem.getIndent();
		int u = nextitem.getListLevel();
		boolean f = nextitem.isListItem();

		if (bottomitem == null && !f) {
			// text before the first list item is not part of a list
			return 1;
		}

		if (bottomitem != null) {
			// We know that there is at least one top item on the stack
			ListParagraph topitem = (ListParagraph) items.peek();
			if (!f && (li <= bottomitem.getIndent()) && !(topitem.isTabbed())) {
				// Text ohne Listennummer nach oder auf der selben Position wie eine Nummer,
				// muss vorher schon eine Liste gestartet sein
				return 1;
			}

			// Erzwinge fortsetzung/neue Liste, wenn Listenformatierung nicht erwuenscht ist.
			if (!getModule().getParameterBoolean("ApplyListHeuristics", true)) {
				if (!f) {
					// Siehe oben.
					return 1;
				}
				else {
					// Neue Liste, wenn die Listentypen verschieden sind.
					if (topitem.getListType() != nextitem.getListType()) {
						return 2;
					}
				}
			}

			if (!f
					&& ((li < bottomitem.getIndent()) || (li < 0) || ((li == 0) && (bottomitem.getIndent() > 0))
							// Keine Nummer, erster Rand == 0, zweiter Rand == 0, und
							// Einzug (im Original) == 0...
							|| ((li == 0) && (bottomitem.getIndent() == 0) && (bottomitem.getHangingIndent() == 0)))) {
				if (!nextitem.isTabbed()) {
					nextitem.setIndent(topitem.getIndent());
					nextitem.setListLevel(topitem.getListLevel());
					nextitem.setSeparate(true);
					pendingItem = null;
					items.push(nextitem);
					return 0;
				}
				else {
					// Tabbing ueber ersten Rand
					return 1;
				}
			}

			if (f
					&& ((li < bottomitem.getIndent()) || (li < 0) || ((li == 0) && (bottomitem.getIndent() > 0)))
					&& (u >= bottomitem.getListLevel())) {
				return 2;
			}
		}

		pendingItem = null;
		items.push(nextitem);
		return 0;
	}

	@Override
	public boolean shouldEnd() {
		switch (chooseAction()) {
			case 0:
				// continue inserting into list
				break;
			case 1:
				// execute list statements
				emitAction(1);
				return getActive().shouldEnd();
			case 2:
				// execute list statements
				emitAction(2);
				return getActive().shouldEnd();
		}

		// Have to start a new listitem
		RtfStyle e = null;
		int outlineLevel = 0;

		// Vorsichtshalber try-catch...
		try {
			e = getContext().getCurrentStyle();
		}
		catch (Exception e1) {
			// do nothing if exception occur
		}

		if (e != null) {
			outlineLevel = e.getOutlineLevel();
		}

		if (outlineLevel != 0) {
			// Outline-Levels werden nicht verarbeitet!
			getContext().getNumbering().setListItem(false);

			// close the listlevel
			finish();

			// let the parent process the controlword
			return getActive().shouldEnd();
		}

		ListParagraph nextitem = new ListParagraph(this, getContext(), null);
		nextitem.setStyleIndex(getContext().getNumbering().getStyleIndex());

		if (items.size() > 0) {
			ListParagraph olditem = (ListParagraph) items.peek();
			if (olditem.getDepth() < nextitem.getDepth()) {
				nextitem.setListItem(false);
			}
			else {
				nextitem.setListItem(getContext().getNumbering().isListItem());
			}
		}
		else {
			nextitem.setListItem(getContext().getNumbering().isListItem());
		}

		if (nextitem.isListItem()) {
			nextitem.setIndent(getContext().getCurrentStyle().getLeftMargin());
			nextitem.setParagraphIndent(getContext().getCurrentStyle().getLeftMargin());
			nextitem.setBulletIndent(nextitem.getParagraphIndent() + Math.min(getContext().getCurrentStyle().getFirstLineIndent(), 0));

			nextitem.setNumberingNode(getContext().getNumbering().getNumberingNode());
			// Eine Nummer funktioniert nur einmalig
			getContext().getNumbering().clearNumbering();
		}
		else {
			nextitem.setIndent(getContext().getCurrentStyle().getLeftMargin() + Math.min(getContext().getCurrentStyle().getFirstLineIndent(), 0));
			nextitem.setParagraphIndent(getContext().getCurrentStyle().getLeftMargin() + Math.min(getContext().getCurrentStyle().getFirstLineIndent(), 0));
			nextitem.setBulletIndent(nextitem.getParagraphIndent());
		}
	
		nextitem.setOverride(getContext().getCurrentStyle().getListIndex());
		nextitem.setListLevel(getContext().getCurrentStyle().getListLevel());

		if (!nextitem.isListItem() && items.size() > 0 && nextitem.getParagraphIndent() >= items.peek().getIndent()) {
			nextitem.setIndent(((ListParagraph) items.peek()).getIndent());
		}

		pendingItem = nextitem;
		return nextitem.shouldEnd();
	}

	private ListParagraph smallestIndentItem() {
		int smallestIndent = Integer.MAX_VALUE;
		ListParagraph smallestElem = null;

		for (int i = 0; i < items.size(); i++) {
			ListParagraph li = (ListParagraph) items.elementAt(i);

			if (li.getIndent() < smallestIndent) {
				smallestIndent = li.getIndent();
				smallestElem = li;
			}
		}

		return smallestElem;
	}

	public void emitAction(int action) {
		super.finish();

		switch (action) {
			case 0 :
				return;
			case 1 :
				// close & continue
				assignListIds();
				appendItems(getInsertNode());

				// Gebe Nummerntext 
				if (pendingItem.getNumberingNode() != null) {
					try {
						getConfig().setInternalAttribute((Element)getInsertNode(), "numberingtext", XMLTools.collectTextNodesContent(pendingItem.getNumberingNode(), null));
					}
					catch (Exception exc) {
						// do nothing because of no numberingtext
					}
				}

				getInsertNode().appendChild(pendingItem.getContent());
				break;
			case 2 :
				// close & new
				assignListIds();
				appendItems(getInsertNode());
				new ListBuilder(pendingItem, getParent(), getContext(), getInsertNode());
				break;
		}
	}

	@Override
	public void finish() {
		switch (chooseAction()) {
			case 0 :
				// close list normally
				super.finish();
				break;
			case 1 :
				// close & continue
				emitAction(1);
				return;
			case 2 :
				// close & new
				emitAction(2);
				getActive().finish();
				return;
		}

		if (assignListIds()) {
			appendItems(getInsertNode());
		}
	}

	private boolean assignListIds() {
		Vector<Integer> leftIndentsSorted = new Vector<Integer>();
		Vector<Integer> virtualListLevelsSorted = new Vector<Integer>();
		int i, j, k;
		//Crawl through the list and create leftIndents. Squish leftIndents that are within 200 twips of each other.
		for (i = 0; i < items.size(); i++) {
			int type = ((ListParagraph) items.elementAt(i)).getParagraphIndent();
			int indent = ((ListParagraph) items.elementAt(i)).getIndent();
			if (((ListParagraph) items.elementAt(i)).isListItem())
				insertSorted(leftIndentsSorted, indent);
		}
		k = leftIndentsSorted.size() - 1;
		// loop again, now using strict indexing because the array size is decreasing.
		for (i = 0; i < k; i++, k = leftIndentsSorted.size() - 1) {
			// Remove any following indents that are too close to the current indent.
			while ((leftIndentsSorted.size() > i + 1)
					&& (((Integer) leftIndentsSorted.elementAt(i + 1)).intValue()
							- ((Integer) leftIndentsSorted.elementAt(i)).intValue() < 200)) {
				leftIndentsSorted.removeElementAt(i + 1);
			}
		}
		// Crawl through the list and create virtualListLevels, which combine the indent index with the list level of nested items.
		Hashtable<Integer, Boolean> useListLevel = new Hashtable<Integer, Boolean>();

		for (i = 0; i < items.size(); i++) {
			if (((ListParagraph) items.elementAt(i)).isListItem()) {
				// Find the indent level allowing for squished indents
				int whichIndent = findNearIndex(leftIndentsSorted, ((ListParagraph) items.elementAt(i)).getParagraphIndent());
				//initialize hashtable
				useListLevel.put(new Integer(i), new Boolean(false));
				//Click backwards through the list
				for (j = i - 1; j >= 0; j--) {
					if ((findNearIndex(leftIndentsSorted, ((ListParagraph) items.elementAt(j)).getParagraphIndent()) == whichIndent)
							&& (((ListParagraph) items.elementAt(j)).getListId() == ((ListParagraph) items.elementAt(i)).getListId())
							&& (((ListParagraph) items.elementAt(j)).getListLevel() != ((ListParagraph) items.elementAt(i)).getListLevel())) {
						useListLevel.put(new Integer(i), new Boolean(true));
					}
				}
				if (((Boolean) useListLevel.get(new Integer(i))).booleanValue()) {
					insertSorted(virtualListLevelsSorted,
						whichIndent * 20 + ((ListParagraph) items.elementAt(i)).getListLevel() - 1
					);
				}
				else {
					insertSorted(virtualListLevelsSorted, whichIndent * 20);
				}
			}
		}

		for (i = 0; i < items.size(); i++) {
			if (((ListParagraph) items.elementAt(i)).isListItem()) {
				k =
					(useListLevel.get(new Integer(i)).equals(new Boolean(true)))
						? (findNearIndex(leftIndentsSorted, ((ListParagraph) items.elementAt(i)).getParagraphIndent()) * 20
							+ ((ListParagraph) items.elementAt(i)).getListLevel()) - 1
						: (findNearIndex(leftIndentsSorted, ((ListParagraph) items.elementAt(i)).getParagraphIndent()) * 20);

				((ListParagraph) items.elementAt(i)).setLevel(virtualListLevelsSorted.indexOf(new Integer(k)) + 1); 
			}
		}

		// After being assigned a place (indent) and first item, all non-list items get the indent of the last previous list item.
		for (i = 0; i < items.size(); i++) {
			if (! ((ListParagraph) items.elementAt(i)).isListItem()) {
				linkPreviousItem(i);
			}
		}

		// Determine whether this is the start of a new list, or continuation of another list.
		int[] mapLastIdx = new int[virtualListLevelsSorted.size() + 1];
		for (i = 0; i <= virtualListLevelsSorted.size(); i++) {
			mapLastIdx[i] = -1;
		}
		ListParagraph temp, last;
		for (i = 0; i < items.size(); i++) {
			if ((temp = ((ListParagraph) items.elementAt(i))).isListItem()) {
				if (mapLastIdx[temp.getLevel()] == -1) {
					temp.setNewList(true);
				}
				else {
					last = (ListParagraph) items.elementAt(mapLastIdx[temp.getLevel()]);
					if (last.getNumberingType() != temp.getNumberingType()) {
						// different numbering types => new list
						temp.setNewList(true);
					}
					else if (((temp.getStart() != (last.getStart() + 1)) && (temp.getListType() != 0) && (temp.getNumberingType() != 23))
							|| ((temp.getNumberingType() == 23)
								// bullets: a different font, font size or numbering text starts a new list
								&& (((temp.getFontName() != last.getFontName()) && ((temp.getFontName() == null) || (!temp.getFontName().equals(last.getFontName()))))
									|| ((temp.getFontSize() != last.getFontSize()) && ((temp.getFontSize() == null) || (!temp.getFontSize().equals(last.getFontSize()))))
									|| ((temp.getNumberTemplate() != last.getNumberTemplate()) && ((temp.getNumberTemplate() == null) || (!temp.getNumberTemplate().equals(last.getNumberTemplate()))))))) {
						temp.setNewList(true);
					}
					else {
						// Don't forget to make sure it has this because it may have changed earlier.
						temp.setNewList(false);
					}
				}

				mapLastIdx[temp.getLevel()] = i;
			}
		}
		// Now sweep through the list again, take the beginning indent from the first list item of each level and propagate it to all later items of that level.
		int[] mapLastIndent = new int[virtualListLevelsSorted.size() + 1];
		for (i = 0; i <= virtualListLevelsSorted.size(); i++) {
			mapLastIndent[i] = -1;
		}
		for (i = 0; i < items.size(); i++) {
			if ((temp = ((ListParagraph) items.elementAt(i))).isListItem()) {
				if ((mapLastIndent[temp.getLevel()] == -1)) {
					mapLastIndent[temp.getLevel()] = temp.getIndent();
				}
				temp.setStartIndent(mapLastIndent[temp.getLevel()]);
			}
		}

		// Now loop through the items list and put in proper numbering text. First, map the list level to the virtual level.

		int[] mapLevelToLvlt = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

		for (i = 0; i < items.size(); i++) {
			temp = (ListParagraph) items.elementAt(i);
			mapLevelToLvlt[temp.getListLevel()] = temp.getLevel();

			temp.setNumberingText(buildNumberingText(temp, mapLevelToLvlt));
		}
		if (getLogger().isDebugEnabled()) {
			getLogger().verbose("useListLevel: " + useListLevel.toString());
			getLogger().verbose("leftIndentsSorted: " + leftIndentsSorted.toString());
			getLogger().verbose("virtualListLevelsSorted: " + virtualListLevelsSorted.toString());
			getLogger().verbose("finallistitems: ");
			for (i = 0; i < items.size(); i++) {
				getLogger().verbose("[" + i + "] " + items.elementAt(i).toString());
			}
		}
		return true;
	}

	private String buildNumberingText(ListParagraph lp, int[] mapLevelToLvlt) {
		int i, cc;
		String sNumTextIn = lp.getNumberTemplate();
		StringBuffer newNumText = new StringBuffer();

		if (sNumTextIn == null) {
			switch (lp.getNumberingType()) {
				case 0 :
					sNumTextIn = "\u0002\u00ff.";
					break;
				case 1 :
					sNumTextIn = "\u0002\u00ff.";
					break;
				case 2 :
					sNumTextIn = "\u0003(\u00ff)";
					break;
				case 3 :
					sNumTextIn = "\u0002\u00ff.";
					break;
				case 4 :
					sNumTextIn = "\u0002\u00ff)";
					break;
				case 5 :
					sNumTextIn = "\u0001\u00ff";
					break;
				case 6 :
					sNumTextIn = "\u0001\u00ff";
					break;
				case 22 :
					sNumTextIn = "\u0001\u00ff";
					break;
				case 23 : // Bullet
					sNumTextIn = "\u0001\u00b7";
					break;
				case 255: // None
					sNumTextIn = "\u0000";
					break;
				default :
					// not known how to handle, so default like decimals but make a note.
					getLogger().message(-132, new Object[] { new Integer(lp.getNumberingType())});
					sNumTextIn = "\u0002\u00ff.";
					break;
			}
		}

		for (i = 1; i < sNumTextIn.length(); i++) {
			cc = (int) (sNumTextIn.charAt(i));
			// the placeholder of the item's own level stands for the current level
			if (cc == lp.getListLevel() - 1) {
				cc = 255;
			}
			switch (cc) {
				case 0 :
				case 1 :
				case 2 :
				case 3 :
				case 4 :
				case 5 :
				case 6 :
				case 7 :
				case 8 :
					cc = mapLevelToLvlt[cc + 1] - 1;
					break;
				case 255 : // current level
					cc = lp.getLevel() - 1;
					break;
			}
			newNumText.append((char) cc);
		}
		// the first character holds the length of the text
		return "" + (char) newNumText.toString().length() + newNumText.toString();
	}

	private int linkPreviousItem(int index) {
		int level;
		ListParagraph current,
			previous;

		if (index == 0) {
			return 0;
		}

		current = ((ListParagraph) items.elementAt(index));
		previous = (ListParagraph) items.elementAt(--index);
		level = previous.getLevel();
		if (Math.abs(current.getIndent() - previous.getIndent()) < 200) {
			current.setIndent(previous.getIndent());
			current.setLevel(previous.getLevel());
			return index;
		}
		else {
			while (index >= 0) {
				previous = (ListParagraph) items.elementAt(index--);
				if (previous.getLevel() <= level) {
					level = previous.getLevel();
					//If this list item indent is within 200 twips to the left of the previous one
					if (current.getIndent() - previous.getIndent() > -200) {
						current.setIndent(previous.getIndent());
						current.setLevel(previous.getLevel());
						return index;
					}
				}
			}
		}
		// because we dropped off the front of the list without finding it, tie into the last item (ie. the first in the list)
		current.setIndent(previous.getIndent());
		current.setLevel(previous.getLevel());
		return 0;
	}

	private static void insertSorted(Vector<Integer> v, int value) {
		int i = 0;

		for (i = 0; i < v.size(); i++) {
			if (! (((Integer) v.elementAt(i)).intValue() > value)) {
				if (((Integer) v.elementAt(i)).intValue() == value) {
					// already present
				}
				else {
					continue;
				}
			}
			else {
				v.insertElementAt(new Integer(value), i);
			}

			return;
		}

		v.addElement(new Integer(value));
	}

	private static int findNearIndex(Vector<Integer> v, int value) {
		// Note, since we squished the leftindents when making, the squished list, only one match (within 200 of value)
		// should be found in this loop
		for (int i = 0; i < v.size(); i++) {
			if (Math.abs(((Integer) v.elementAt(i)).intValue() - value) < 200) {
				return i;
			}
		}

		return - 1;
	}

	private void appendItems(Node insertNode) {
		int currentLevel = 0;
		int newLevel = 0;

		Node activeNode = insertNode;
		try {
			for (int i = 0; i < items.size(); i++) {
				ListParagraph item = items.elementAt(i);
				newLevel = item.getLevel();

				if (item.isNewList()) {
					if (currentLevel >= newLevel) {
						// a new list that is not deeper than the current level:
						// close the level first
						activeNode = syncListLevels(currentLevel, newLevel - 1, activeNode, i);
						currentLevel = newLevel - 1;
					}
				}

				activeNode = syncListLevels(currentLevel, newLevel, activeNode, i);
				currentLevel = newLevel;

				// Traverse up the tree until the proper parent is found
				while ((activeNode != null) && (activeNode != getInsertNode())) {
					if (activeNode instanceof Element) {
						if (DomHelper.getInternalName(activeNode).equals("list")) {
							break;
						}
					}
					activeNode = activeNode.getParentNode();
				}

				if (item.isListItem()) {
					Element e = getConfig().createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "item");

					if (item.getNumberingText() != null) {
						try {
							getConfig().setInternalAttribute((Element)e, "numberingtext", item.getNumberingText());
						}
						catch (Exception exc) {
							// do nothing
						}
					}

					e.appendChild(item.getContent());
					// we are inserting list items -> there must be at least one list-tag
					activeNode.appendChild(e);
				}
				else {
					// we are inserting text in a list -> this can be tricky

					// the last child should be a list. check it.
					Node lastchild = activeNode.getLastChild();

					if (item.isEmpty()) {
						// we have a empty paragraph

						boolean restAllEmpty = true;
						for (int j = i; j < items.size(); j++) {
							restAllEmpty &= ((ListParagraph) items.elementAt(j)).isEmpty();
						}

						if (restAllEmpty && !((ListParagraph) items.elementAt(i-1)).isEmpty()) {
							// the rest of this list are empty paragraphs
							// -> the last item was the end of the list
							// -> this list and it's childs is not needed any more

							activeNode = syncListLevels(currentLevel, 0, activeNode, i);

							for (; i < items.size(); i++) {
								activeNode.appendChild(((ListParagraph) items.elementAt(i)).getContent());
							}

							break;
						}
					}

					if (lastchild != null) {
						if (lastchild instanceof Element) {
							Element lastchildelem = (Element) lastchild;

							if (DomHelper.getInternalName(lastchildelem).equals("item")) {
								// we have a list at end -> item is a listitem
								lastchildelem.appendChild(item.getContent());
							}
							else {
								// must be a paragraph (or some other block element)
								// -> has to append to ROOT in an extra item

								Element e = getConfig().createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "item");
								try {
									if (item.getNumberingNode() != null) {
										getConfig().setInternalAttribute((Element)e, "numberingtext", XMLTools.collectTextNodesContent(item.getNumberingNode(),null));
									}
								}
								catch (Exception exc) {
									// do nothing
								}
								
								e.appendChild(item.getContent());
								activeNode.appendChild(e);
								getLogger().message(-49, new Object[] { getModule().makePositionString()});
							}
						}
						else { // the last child is not an element
							getLogger().message(-50, new Object[] { getModule().makePositionString()});
						}
					}
					else { // empty list
						getLogger().message(-51, new Object[] { getModule().makePositionString()});
					}
				}
			}
		}
		catch (UpcastException e) {
			// index error, just break
		}

		// Levels wieder Freigeben
		releaseLevels();
	}

	private Node syncListLevels(int levelStart, int levelEnd, Node activeNode, int index) throws UpcastException {
		if (levelStart == levelEnd) {
			// Both levels equal, please go on.
			return activeNode;
		}

		if (levelStart >= levelEnd) {
			// Traverse up the tree until the proper parent is found
			while ((activeNode != null) && (activeNode != insertNode)) {
				if (activeNode instanceof Element) {
					if (DomHelper.getInternalName(activeNode).equals("list")) {
						break;
					}
				}
				activeNode = activeNode.getParentNode();
			}

			for (int j = levelStart; (j > levelEnd) && (activeNode != getInsertNode());) {
				while (true) {
					// Climb the DOM tree up to the next enclosing list
					activeNode = activeNode.getParentNode();

					if ((activeNode == null) || (activeNode == getInsertNode())) {
						j--;
						break;
					}
					if (!(activeNode instanceof Element)) {
						continue;
					}
					if (DomHelper.getInternalName(activeNode).equals("list")) {
						j--;
						break;
					}
				}
			}

		}
		else {
			boolean done = false;
			// Verschachtelte Listenelemente erstellen
			for (int j = levelStart + 1; j <= levelEnd; j++) {
				if (done) {
					Element entryElement = getConfig().createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "item");
					activeNode.appendChild(entryElement);
					activeNode = entryElement;
				}
				int lvlType = itemType(index, j);                      // Bullet or Numbered, etc.
				int lvlIndent = itemIndent(index, j);
				int lvlIndentDelta = indentDelta(index);               // How much extra to put between this level and its parent
				String lvlJust = itemAlignment(index, j);              // Indent Left/Right/Center
				String lvlTrail = followCharacter(index, j);           // Character after the number/bullet. Tab/space/none
				int lvlTextIndent = hangingIndent(index, j);
				String lvlText = itemNumberText(index, j);
				int lvlBefore = virtualLevel(itemSpacing(index, j));
				String lvlFont = itemFont(index, j);
				String lvlColor = itemColor(index, j);
				String lvlFontSize = itemFontSize(index, j);           // A string and not an int, so we can specify points.
				// make LIST element
				Element listEntry = getConfig().createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "list");
				XNode xListEntry = getModule().getXNode(listEntry);
				RtfStyle listStyle = new RtfStyle(getModule());

				listStyle.putObject(listStyle.getParagraphProps(), "_lstyl", lvlType);
				listStyle.putObject(listStyle.getParagraphProps(), CSSProperties.translateToName(99), itemLevel(index));
				listStyle.setIndentDelta(lvlIndentDelta);
				listStyle.putObject(listStyle.getParagraphProps(), CSSProperties.translateToName(219), lvlJust);
				listStyle.putObject(listStyle.getParagraphProps(), CSSProperties.translateToName(220), lvlTrail);
				listStyle.putObject(listStyle.getParagraphProps(), CSSProperties.translateToName(221), lvlTextIndent);
				listStyle.putObject(listStyle.getParagraphProps(), CSSProperties.translateToName(218), lvlText);
				if (lvlFont != null) {
					listStyle.putObject(listStyle.getParagraphProps(), CSSProperties.translateToName(272), lvlFont);
				}
				if (lvlFontSize != null) {
					listStyle.putObject(listStyle.getParagraphProps(), CSSProperties.translateToName(273), lvlFontSize);
				}
				if (lvlColor != null) {
					listStyle.putObject(listStyle.getParagraphProps(), CSSProperties.translateToName(306), lvlColor);
				}
				if (lvlBefore != - 1) {
					listStyle.putObject(listStyle.getParagraphProps(), CSSProperties.translateToName(217), lvlBefore);
				}
				xListEntry.setCharacterStyle(listStyle);
				if (lvlIndent > 1) {
					if (lvlType != 23) {
						listStyle.putObject(listStyle.getParagraphProps(), CSSProperties.translateToName(211), lvlIndent);
					}
				}
				if (activeNode instanceof Element) {
					Element activeNodeElement = (Element) activeNode;
					if (activeNodeElement.hasChildNodes()) {
						try {
							// Das letzte Kind des Elements pruefen, ob eine weitere Liste
							// angehaengt werden kann, anstatt damit zu rechnen, dass schon eine da ist
							Element e = (Element) activeNodeElement.getLastChild();
							if (DomHelper.getInternalName(e).equals("item")) {
								e.appendChild(listEntry);
								activeNode = listEntry;
								done = true;
							}
							else {
								getLogger().message(-52, new Object[] { getModule().makePositionString(), DomHelper.getInternalName(e)});
							}
						}
						catch (Exception e) {
							getLogger().message(-53, new Object[] { getModule().makePositionString()});
						}
					}
					else {
						activeNodeElement.appendChild(listEntry);
						activeNode = listEntry;
						done = true;
					}
				}
				else {
					// vom erzeugten aktiven Knoten haengt nix ab
					activeNode.appendChild(listEntry);
					activeNode = listEntry;
					done = true;
				}
			}
		}

		if (activeNode == null) {
			throw new NullPointerException("syncListLevels(): Severe list structure error: Enclosing LIST element not found!");
		}

		return activeNode;
	}

	private int itemType(int i, int level) {
		ListParagraph temp;
		for (int j = i; j < items.size(); j++) {
			temp = (ListParagraph) items.elementAt(j);
			if (temp.getLevel() == level && temp.isListItem()) {
				return temp.getNumberingType();
			}
		}

		getLogger().message(-87, new Object[] { getModule().makePositionString(), new Integer(i),
			new Integer(level), new Integer(items.size())});

		for (int i2 = i-1; i2 >= 0; i2--) {
			ListParagraph temp2 = (ListParagraph) items.elementAt(i2);
			if (temp2.getLevel() == level && temp2.isListItem()) {
				return temp2.getNumberingType();
			}
		}
		
		return 23;
	}

	private int itemIndent(int i, int level) {
		ListParagraph temp;
		for (int j = i; j < items.size(); j++) {
			temp = (ListParagraph) items.elementAt(j);
			if (temp.getLevel() == level && temp.isListItem()) {
				return temp.getNumber();
			}
		}

		getLogger().message(-88, new Object[] { getModule().makePositionString(), new Integer(i),
			new Integer(level), new Integer(items.size())});

		return 0;
	}

	private int indentDelta(int i) {
		ListParagraph temp = (ListParagraph) items.elementAt(i);
		int level = temp.getLevel();
		ListParagraph temp2;

		for (int j = i - 1; j >= 0; j--) {
			temp2 = (ListParagraph) items.elementAt(j);
			if (temp2.getLevel() == level - 1) {
				return temp.getBulletIndent() - temp2.getBulletIndent();
			}
		}
		return temp.getBulletIndent();
	}

	private int hangingIndent(int i, int level) {
		ListParagraph temp = (ListParagraph) items.elementAt(i);
		ListParagraph temp2;
		int result = - 360;

		for (int j = i; j < items.size(); j++) {
			temp2 = (ListParagraph) items.elementAt(j);
			if (temp2.getLevel() == level && temp2.isListItem()) {
				return result = temp2.getHangingIndent();
			}
		}

		for (int j = i - 1; j >= 0; j--) {
			temp2 = (ListParagraph) items.elementAt(j);
			if (temp2.getLevel() == level && temp2.isListItem()) {
				return result = temp2.getHangingIndent();
			}
		}
		return result;
	}

	private int itemSpacing(int i, int level) {
		ListParagraph temp = (ListParagraph) items.elementAt(i);
		int result = - 1;
		ListParagraph temp2;

		for (int j = i; j < items.size(); j++) {
			temp2 = (ListParagraph) items.elementAt(j);
			if (temp2.getLevel() == level && temp2.isListItem()) {
				result = temp2.getListId();
				break;
			}
		}
		return result;
	}

	private String itemAlignment(int i, int level) {
		ListParagraph temp = (ListParagraph) items.elementAt(i);
		ListParagraph temp2;
		int result = 0;

		for (int j = i; j < items.size(); j++) {
			temp2 = (ListParagraph) items.elementAt(j);
			if (temp2.getLevel() == level && temp2.isListItem()) {
				switch (temp2.getAlignment()) {
					case 1 :
						return "center";
					case 2 :
						return "right";
					default :
						return "left";
				}
			}
		}

		for (int j = i - 1; j >= 0; j--) {
			temp2 = (ListParagraph) items.elementAt(j);
			if (temp2.getLevel() == level && temp2.isListItem()) {
				result = temp2.getAlignment();
				break;
			}
		}

		switch (result) {
			case 1 :
				return "center";
			case 2 :
				return "right";
			default :
				return "left";
		}
	}

	private String followCharacter(int i, int level) {
		ListParagraph temp = (ListParagraph) items.elementAt(i);
		ListParagraph temp2;
		int result = 1;

		for (int j = i; j < items.size(); j++) {
			temp2 = (ListParagraph) items.elementAt(j);

			if (temp2.getLevel() == level && temp2.isListItem()) {
				switch (temp2.getFollow()) {
					case 0 :
						return "tab";
					case 1 :
						return "space";
					case 2 :
						return "none";
					default :
						return "space";
				}
			}
		}

		for (int j = i - 1; j >= 0; j--) {
			temp2 = (ListParagraph) items.elementAt(j);
			if (temp2.getLevel() == level && temp2.isListItem()) {
				result = temp2.getFollow();
				break;
			}
		}

		switch (result) {
			case 0 :
				return "tab";
			case 1 :
				return "space";
			case 2 :
				return "none";
			default :
				return "space";
		}
	}

	private String itemNumberText(int i, int level) {
		ListParagraph temp = (ListParagraph) items.elementAt(i);
		ListParagraph temp2;
		String result = temp.getNumberTemplate();

		for (int j = i; j < items.size(); j++) {
			temp2 = (ListParagraph) items.elementAt(j);
			if (temp2.getLevel() == level && temp2.isListItem()) {
				return escapeText(temp2.getNumberTemplate(),getLogger());
			}
		}

		for (int j = i - 1; j >= 0; j--) {
			temp2 = (ListParagraph) items.elementAt(j);
			if (temp2.getLevel() == level && temp2.isListItem()) {
				result = temp2.getNumberTemplate();
				break;
			}
		}

		return escapeText(result,getLogger());
	}

	private String itemFont(int i, int level) {
		ListParagraph temp = (ListParagraph) items.elementAt(i);
		ListParagraph temp2;
		String result = "Arial";

		for (int j = i; j < items.size(); j++) {
			temp2 = (ListParagraph) items.elementAt(j);
			if (temp2.getLevel() == level && temp2.isListItem()) {
				return temp2.getFontName();
			}
		}

		for (int j = i - 1; j >= 0; j--) {
			temp2 = (ListParagraph) items.elementAt(j);
			if (temp2.getLevel() == level && temp2.isListItem()) {
				result = temp2.getFontName();
				break;
			}
		}

		return result;
	}

	private String itemColor(int i, int level) {
		ListParagraph temp = (ListParagraph) items.elementAt(i);
		ListParagraph temp2;
		String result = null;

		for (int j = i; j < items.size(); j++) {
			temp2 = (ListParagraph) items.elementAt(j);
			if (temp2.getLevel() == level && temp2.isListItem()) {
				return temp2.getColor();
			}
		}

		for (int j = i - 1; j >= 0; j--) {
			temp2 = (ListParagraph) items.elementAt(j);
			if (temp2.getLevel() == level && temp2.isListItem()) {
				result = temp2.getColor();
				break;
			}
		}

		return result;
	}

	private String itemFontSize(int i, int level) {
		ListParagraph temp = (ListParagraph) items.elementAt(i);
		ListParagraph temp2;
		String result = "12pt";

		for (int j = i; j < items.size(); j++) {
			temp2 = (ListParagraph) items.elementAt(j);
			if (temp2.getLevel() == level && temp2.isListItem()) {
				return temp2.getFontSize();
			}
		}

		for (int j = i - 1; j >= 0; j--) {
			temp2 = (ListParagraph) items.elementAt(j);
			if (temp2.getLevel() == level && temp2.isListItem()) {
				result = temp2.getFontSize();
				break;
			}
		}

		return result;
	}

	private int itemLevel(int i) {
		return ((ListParagraph) items.elementAt(i)).getLevel();
	}

	@Override
	public void handleCommand(int type, Object name, Object param) {
		shouldEnd();
		getActive().handleCommand(type, name, param);
	}

	private static Hashtable<Character, Character> bulletMap = new Hashtable<Character, Character>();

	static {
		bulletMap.put(new Character('\uf0b7'), new Character('\u2022'));
		bulletMap.put(new Character('\uf076'), new Character('\u2756'));
		bulletMap.put(new Character('\uf0d8'), new Character('\u27a2'));
		bulletMap.put(new Character('\uf0a7'), new Character('\u25aa'));
		bulletMap.put(new Character('\uf0a8'), new Character('\u2666'));
		bulletMap.put(new Character('\uf0e8'), new Character('\u2794'));
		bulletMap.put(new Character('\uf0fc'), new Character('\u2713'));
	}

	/**
	 * Converts a numbering text, whose first character holds its length, into a
	 * format string: the level placeholders 0 to 8 become "%n" and '%' is doubled.
	 * If the text is null, a message is logged when a logger is given.
	 * 
	 * @param s
	 * @param logger
	 * @return
	 */
	public static String escapeText(String s, LogSource logger) {
		StringBuffer result = new StringBuffer();

		if (s != null) {
			for (int i = 1; i < s.length(); i++) {
				char c = s.charAt(i);
				if ((c >= 0) && (c < 9)) {
					result.append("%" + ((int) c));
				}
				else {
					if (c == '%') {
						result.append('%');
					}
					result.append(c);
				}
			}
		}
		else if (logger != null){
			logger.message(-131, (Object[]) null);
		}

		return result.toString();
	}
}
