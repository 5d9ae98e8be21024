package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;

import java.util.NoSuchElementException;
import java.util.TreeMap;

public class RTFIdFlagMap extends RTFDestination2 {
	private TreeMap flags = new TreeMap();

	public RTFIdFlagMap(RtfImporter imp) {
		super(imp);
	}

	/**
	 * registers a flag associated with the specified id
	 * 
	 * @return true at first put of id, false if id present
	 */
	public boolean putFlag(int id, boolean f) {
		// The flag is overwritten even when the id is already present; the return value only
		// reports whether it was.
		boolean v = true;
		if (flags.get(new Integer(id)) != null) {
			v = false;
		}
		flags.put(new Integer(id), new Boolean(f));
		return v;
	}

	/**
	 * returns associated flag. ids (hence flags) not set will default to false
	 * 
	 * @return associated flag or false
	 */
	public boolean getFlag(int id) {
		Boolean v = (Boolean) flags.get(new Integer(id));
		if (v == null) {
			return false;
		}
		return v.booleanValue();
	}

	/**
	 * allocates the id following the highest one in use (12345 if none is in use) and registers it with the
	 * specified flag
	 * 
	 * @return allocated id
	 */
	public int allocateId(boolean preferredFlag) {
		int i;
		// TreeMap keeps its keys sorted, so lastKey is the highest id. For example, keys {5, 20}
		// give 21. A highest id of Integer.MAX_VALUE wraps around to Integer.MIN_VALUE.
		try {
			i = ((Integer) flags.lastKey()).intValue() + 1;
		} catch (NoSuchElementException e) {
			i = 12345;
		}
		flags.put(new Integer(i), new Boolean(preferredFlag));
		return i;
	}

	/**
	 * tries to get specified id. if its flag is set it allocates another id
	 * 
	 * @return granted id
	 */
	public int claimId(int preferredId) {
		// Only an id whose flag is true gets replaced. A free id is stored with the flag false, so
		// claiming 7 twice returns 7 both times.
		if (getFlag(preferredId) == true) {
			// The replacement id is stored with the flag false as well.
			return this.allocateId(false);
		} else {
			putFlag(preferredId, false);
			return preferredId;
		}
	}

	@Override
	public String toString() {
		return flags.toString();
	}
}
