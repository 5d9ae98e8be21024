package de.lanrovia.downcast.rtflib.list;

import de.lanrovia.downcast.rtflib.CellProperties;
import de.lanrovia.downcast.rtflib.RtfDocument;

/**
 * Interface for a reference to the element that carries a list item.
 *
 */
public interface ListItemRef
{
	
	/**
	 * ListItem.setItemRef calls this whenever a non-null item reference is set.
	 */
	public void addItem(ListItem item);
	
	public CellProperties getStyle();
	
	public RtfDocument getDocument();
	
	public ListRef getListRef();
	
	public String getCharData();
	
	public int getIndex();

}
