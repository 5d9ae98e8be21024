package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.IntegerFactory;

import java.util.TreeMap;

/**
 * Maps ids to simpler sequential integers, starting at 1 in the order of their first appearance.
 **/
public class RTFDownMapper extends RTFDestination
{
	private TreeMap ids = new TreeMap();

	private int nextId = 1;

	public RTFDownMapper(RtfImporter f)
	{
		super(f);
	}

	public int downMap(int key)
	{

		Integer id = (Integer) ids.get(IntegerFactory.get(key));

		if (id == null)
		{
			ids.put(IntegerFactory.get(key), IntegerFactory.get(nextId++));
			// e.g. downMap(500), downMap(7), downMap(500) give 1, 2, 1; the recursive call reads
			// back the id just stored.
			return downMap(key);
		}
		return id.intValue();
	}

	public String toString()
	{
		return ids.toString();
	}

}
