/*
 * Reads the list table group of an RTF import. Each list group gets a new ListLevelTable, kept in
 * reading order and made the child destination. Any other destination group goes to an
 * UnknownDestination. getList then finds a list by its id.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

import java.util.Vector;

/**
 * The \listtable group: reads each \list group into a ListLevelTable, found by its \listid.
 */
public class RtfListDefsDest extends RtfDestination {

  protected Vector lists = new Vector();

  public RtfListDefsDest(RtfImporter importer) {
    super(importer);
  }

  @Override
  public boolean processToken(RtfToken token) throws UpcastException {
    switch (token.getId()) {
      case 4:
        groupDepth++;
        break;
      case 5:
        groupDepth--;
        if (groupDepth < 1) {
          return false;
        }
        break;
      case 252:
        // The table's own opening word sets the count to one, so its closing brace brings it below
        // one and ends this destination.
        groupDepth = 1;
        break;
      case 325: {
        ListLevelTable list = new ListLevelTable(getImporter());
        lists.addElement(list);
        setChild(list);
        // The opening token goes to the new child at once, so the child starts counting its own
        // group.
        return passToChild(token);
      }
      default:
        if (token.isDestination()) {
          setChild(new UnknownDestination(getImporter()));
          return passToChild(token);
        }
        break;
    }
    return true;
  }

  /**
   * Returns the list with the given \listid, or null.
   */
  public ListLevelTable getList(int listId) {
    // This is a linear search, so with duplicate ids the first list read wins.
    for (int i = 0; i < lists.size(); i++) {
      ListLevelTable list = (ListLevelTable) lists.elementAt(i);
      if (list.getListId() == listId) {
        return list;
      }
    }
    return null;
  }
}
