package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;

import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * Stores used IDs together with their "reserved" flag.
 */
public class IdRegistry extends RtfDestination {
	/**
	 * Integer IDs kept sorted, so lastKey is the highest. The value is the reserved flag.
	 */
	private TreeMap usedIds = new TreeMap();

	/**
	 * @param module
	 */
	public IdRegistry(RtfImporter module) {
		super(module);
	}


	/**
	 * Registers an ID with the given "reserved" flag, replacing any previous entry for that ID.
	 * 
	 * @param intId The ID to be registered.
	 * 
	 * @param reserve If true, mark this ID as reserved.
	 * 
	 * @return Returns false if the given ID was already registered, otherwise returns true.
	 * 
	 * @see IdRegistry#reserve(int)
	 * @see IdRegistry#allocate(boolean)
	 */
	public boolean register(int intId, boolean reserve) {
		boolean result = true;
		Integer id = new Integer(intId);

		if (usedIds.get(id) != null) // id has already been used!
		{
			result = false;
		}
		// The flag is overwritten even when false is returned, so registering an ID as unreserved
		// clears an earlier reservation.
		usedIds.put(id, new Boolean(reserve));
		return result;
	}


	/**
	 * Returns true if the given ID is registered as reserved.
	 */
	public boolean isRegistered(int intId) {
		Integer id = new Integer(intId);
		Boolean result = (Boolean)usedIds.get(id);

		// An ID registered without the reserved flag also returns false.
		if (result == null)
			return false;
		else
			return (result.booleanValue());
	}


	/**
	 * Allocates a new ID above the highest registered one (12345 if none is registered).
	 * 
	 * @param reserved If true, mark the returned ID as "reserved".
	 */
	public int allocate(boolean reserved) {
		int intId;

		try {
			// The highest ID plus one, ignoring gaps below it: IDs 3 and 10 give 11. An empty
			// registry gives 12345.
			intId = ((Integer)usedIds.lastKey()).intValue() + 1;
		} catch (NoSuchElementException e) {
			intId = 12345;
		}

		usedIds.put(new Integer(intId), new Boolean(reserved));

		return intId;
	}


	/**
	 * Registers a specific ID unless it is already registered as reserved.
	 * 
	 * @return Returns the original ID if it was not reserved; otherwise allocates and returns a new,
	 * unreserved ID.
	 */
	public int reserve(int intId) {
		// A free ID is registered as unreserved. A reserved one is never handed out and is
		// replaced by a freshly allocated unreserved ID.
		if (isRegistered(intId))
			return allocate(false);
		else {
			register(intId, false);
			return intId;
		}
	}


	@Override
	public String toString() {
		return usedIds.toString();
	}
}
