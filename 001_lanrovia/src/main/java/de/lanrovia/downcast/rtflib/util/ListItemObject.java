package de.lanrovia.downcast.rtflib.util;

import de.lanrovia.downcast.rtflib.RTFODocument;
import de.lanrovia.downcast.rtflib.RTFOPropertyList;

/**
 * An object that can be an item of a list.
 */
public interface ListItemObject {

    /**
     * @param item The list collector item of this object.
     */
    void setListItemInfoRef(ListCollectorItem item);

    /**
     * @return the list properties of this item.
     */
    RTFOPropertyList getListProperties();

    /**
     * @return the owning document of this list item.
     */
    RTFODocument getOwnerDocument();

    /**
     * @return the list surrounding this item.
     */
    ListObject getParentList();

    /**
     * @return the contents, for debugging.
     */
    java.lang.String getContentsDebug();

    /**
     * @return true when a list style is referenced.
     */
    boolean isListStyleReference();

    /**
     * @return the list level of this item in the tree.
     */
    public int getListLevelInTree();

}
