package de.lanrovia.downcast.rtflib.list;

import de.lanrovia.downcast.rtflib.ListTable;
import de.lanrovia.util.sys.HostProperties;

/**
 * This class represents an RTF list OVERRIDE (or OL), i.e. definition inherits
 * from an existing <code>ListGroup</code> definition, and only overrides some
 * definition of certain levels.
 *
 */
public class ListOverride extends ListGroup 
{
	
	private int groupId = -1;

	/**
	 * listId is this override's own id. overriddenGroupId is the id of the group whose levels it
	 * inherits.
	 */
	public ListOverride(ListTable table, int listId, int overriddenGroupId)
	{
		super(table, listId);
		this.groupId = overriddenGroupId;
	}
	
	public final int getGroupId() {
		return groupId;
	}
	
	@Override
	public String toString()
	{
		StringBuffer retStr_ = new StringBuffer();
		retStr_.append("List override " + listId + " (overriding list group " + groupId + ") = " + HostProperties.getLineSep());
		// Only levels 0 to 8 are listed. Levels that were never set print as <n/a>.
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


}
