package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.upcast.modules.context.RtfImporter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Contains the numbered entries declared in a table of an RTF document.
 *
 */
public class ListTableHandler extends RtfDestination {
	/**
	 * Table of all entries as found, keyed by their number.
	 */
	protected HashMap lists = new HashMap();
	/**
	 * Entry that is currently being built.
	 */
	protected RTFColor currentList = new RTFColor();
	private int listCount = 0;

	public ListTableHandler(RtfImporter module) {
		super(module);
	}

	@Override
	public boolean processToken(RtfToken token)
		throws UpcastException {
		switch (token.getId()) {
			case 3 :
			case 6 :
				// a ";" character completes the current entry
				if ((char) token.getParam() == ';') {
					listCount++;
					currentList = startList();
					currentList.setColorIndex(listCount);
				}
				break;

			case 4 :
				level++;
				break;

			case 5 :
				level--;
				if (level < 1)
					return false;
				break;

			case 102 :
				level = 1;
				break;

			default :
				// A destination token raises the level, so its closing token 5 does not end the
				// table early.
				if (currentList != null)
					currentList.handleRTFToken(token);
				if (token.isDestination())
					level++;
				break;

		}
		return true;
	}

	private RTFColor startList() {
		// a new entry is starting...
		// store old entry, if any,
		// return new entry object
		if (currentList != null) {
			lists.put(new Integer(currentList.getColorIndex()), currentList);
			currentList = null;
		}
		return new RTFColor();
	}

	public RTFColor getList(int index) {
		// A negative index gives null without a lookup.
		if (index < 0)
			return null;
		else
			return (RTFColor) lists.get(new Integer(index));
	}

	public RTFColor getColor(int index) {
		return getList(index);
	}

	public int getColorIndex(RTFColor color) {
		return findOrAddList(color);
	}

	public int indexOf(RTFColor color) {
		return findOrAddList(color);
	}

	public Set getListIds() {
		// Returns the live key set of the table.
		return lists.keySet();
	}

	@Override
	public String toString() {
		return lists.toString();
	}

	public int addList(RTFColor listData) {
		// Numbering continues after the parsed entries. After three semicolons, the next added
		// entry gets 4.
		listCount++;
		listData.setColorIndex(listCount);
		lists.put(new Integer(listData.getColorIndex()), listData);
		return listCount;
	}

	/**
	 * Matching relies on RTFColor.equals. With no match, a new entry is added.
	 */
	public int findOrAddList(RTFColor listData) {
		for (Iterator it = getListIds().iterator(); it.hasNext();) {
			Integer curId = (Integer) it.next();
			RTFColor curList = getList(curId.intValue());
			if (curList.equals(listData))
				return curId.intValue();
		}
		return addList(listData);
	}
}
