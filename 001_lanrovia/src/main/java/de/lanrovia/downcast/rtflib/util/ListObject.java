package de.lanrovia.downcast.rtflib.util;

import de.lanrovia.downcast.rtflib.RTFOBase;
import de.lanrovia.downcast.rtflib.RTFODocument;
import de.lanrovia.downcast.rtflib.RTFOPropertyList;

/** 
 * Object which is affected by/contains a list
 * 
 */
public interface ListObject 
{
	/**
	 * Implemented by objects that take part in list numbering; setListInfoRef attaches the
	 * collected list info for the object.
	 */
	public void setListInfoRef(ListCollectorItem _listInfo);
	public RTFOPropertyList getListProperties();
	public RTFODocument getOwnerDocument();
	public RTFOBase getParent();
	public int childrenCount();
	public RTFOBase getChild(int idx);
	public boolean isListStyleReference();
	public int getListLevelInTree();	// provide here levels of nested lists
}
