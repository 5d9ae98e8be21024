package de.lanrovia.downcast.rtflib.util;

import de.lanrovia.downcast.rtflib.RTFOListTable;
import de.lanrovia.util.sys.HostProperties;

/** 
 * Representation of a list override item (override list information of an original)
 * 
 */
public class ListOverride extends ListGroup
{
	/**
	 * This stays -1 only until the constructor stores the index of the list group being
	 * overridden.
	 */
	private int baseListGroupIndex = -1;
	/**
	 * @param _ownerListTable list table owning this list override
	 * @param _listGroupIndex index of the list override in the listoverride table
	 * @param _baseListGroupIndex index of the base list this one overrides
	 */
	public ListOverride(RTFOListTable _ownerListTable, int _listGroupIndex, int _baseListGroupIndex) 
	{
		super(_ownerListTable, _listGroupIndex);
		baseListGroupIndex = _baseListGroupIndex;
	}

	/** Get the base list group index of the original list group this list override points to 
	 * @return 0-based base list group index */
	public final int getBaseListGroupIndex() 
	{
		return baseListGroupIndex;
	}
	
	/** Convert to string representation 
	 * @return string representation */
	@Override
	public String toString()
	{
		StringBuffer retVal = new StringBuffer();
		retVal.append("List override " + listGroupIndex + " (overriding list group " + baseListGroupIndex + ") = " + HostProperties.getLineSep());
		// This always prints nine levels, 0 to 8, and shows "<n/a>" where getLevel returns null.
		for (int i = 0; i < 9; i++)
		{
			ListLevelDefinition lli = getLevel(i);
			if (lli != null)
				retVal.append("  " + i + "  " + lli.toString());
			else
				retVal.append("  " + i + "  <n/a>");
			retVal.append(HostProperties.getLineSep());
		}
		return retVal.toString();
	}
}
