/*
 * Holds the list definitions of one list, keyed by level number, together with its list id, its
 * owning ListTable and a mark value. The document is reached through the owner.
 */
package de.lanrovia.downcast.rtflib.list;

import de.lanrovia.downcast.rtflib.ListTable;
import de.lanrovia.downcast.rtflib.RtfDocument;
import de.lanrovia.util.sys.HostProperties;

import java.util.HashMap;

/**
 * Base class for representing an RTF list reference
 *
 */
public class ListGroup
{

	/**
	 * The map is sparse: a level that was never set returns null from getLevel, and toString
	 * prints it as <n/a> for levels 0 to 8.
	 */
	private HashMap levels = new HashMap();
	private ListTable owner = null;
	protected int listId = -1;
	private int mark;
	
	public ListGroup(ListTable parent, int listId)
	{
		owner = parent;
		this.listId = listId;
	}
	
	public RtfDocument getDocument()
	{
		// Needs a non-null owner, because the constructor stores whatever parent it receives.
		return owner.getDocument();
	}
	
	public ListDefinition getLevel(int index)
	{
		return (ListDefinition) levels.get(Integer.valueOf(index));
	}
	
	public void setLevel(int index, ListDefinition listDefinition)
	{
		levels.put(Integer.valueOf(index), listDefinition);
	}
	
	@Override
	public String toString()
	{
		StringBuffer retStr_ = new StringBuffer();
		retStr_.append("List group " + listId + " = " + HostProperties.getLineSep());
		for (int j=0; j<9; j++)
		{
			ListDefinition level = getLevel(j);
			if (level!=null)
			{
				retStr_.append("  " + j + "  " + level.toString());
			}
			else
			{
				retStr_.append("  " + j + "  " + "<n/a>");
			}
			retStr_.append(HostProperties.getLineSep());
		}
		return retStr_.toString();
	}

	/**
	 * Get mark.
	 * @return int
	 */
	public final int getMark()
	{
		return mark;
	}

	/**
	 * Set mark.
	 * @param mark The mark to set
	 */
	public final void setMark(int mark)
	{
		this.mark = mark;
	}

}
