/*
 * Abstracts the element that defines a list: ListItem registers itself through addItem2 and reads
 * the style and the document through these accessors.
 */
package de.lanrovia.downcast.rtflib.list;

import de.lanrovia.downcast.rtflib.CellProperties;
import de.lanrovia.downcast.rtflib.RtfDocument;
import de.lanrovia.downcast.rtflib.RtfElement;

/**
 * Interface for a reference to a list definition.
 *
 */
public interface ListRef
{
	
	public void addItem2(ListItem item);
	
	public CellProperties getStyle();
	
	public RtfDocument getDocument();
	
	public RtfElement getParent();
	
	public int getLevel();
	
	public RtfElement getSection(int index);
	
	public int getIndex();

}
