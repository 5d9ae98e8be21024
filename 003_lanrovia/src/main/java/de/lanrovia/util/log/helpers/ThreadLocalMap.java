package de.lanrovia.util.log.helpers;

import java.util.HashMap;

/**
 * This insanely simple internal helper class allows for a instantiating
 * a thread-specific instance of a HashMap that is also available to 
 * children threads with the same value right from the beginning.
 */
public final class ThreadLocalMap extends InheritableThreadLocal {
	
	/**
	 * Ensure that a child thread uses a copy of its parent's thread-specific HashMap
	 * 
	 * @param o
	 * @return for an initially null parent HashMap null, otherwise a 
	 *         clone of that HashMap wrapped into an Object
	 */
	public final Object childValue(Object o) {
		HashMap parentValue = (HashMap)o;
		if (parentValue != null) {
			// This is a shallow clone. Puts and removes stay per thread, but the WeakReference
			// values are shared.
			return (parentValue.clone());
	    }
	    return null;
	}
}
