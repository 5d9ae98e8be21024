package de.lanrovia.util.log.helpers;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * A mapped diagnostic context:
 * log messages, modules and components can generate and drop ad-hoc
 * subcontexts with this MDC's functionality. 
 * 
 * This functionality uses an inheritable thread-local map.
 * 
 * Remember to drop this ad-hoc subcontext again!
 * 
 */

public class MDC {
	
	final static MDC instance = new MDC();

	/**
	 * Each thread has its own map. A child thread starts with a copy of its parent's map.
	 */
	Object contextStore = new ThreadLocalMap();

	private MDC() {}

	/**
	 * Inserts the referenced object into the MDC under a given name
	 * 
	 * @param name     the name to address the object by
	 * @param referent a pointer to an object implementing the LoggingContextObject interface 
	 */
	public static void put(String name, LoggingContextObject referent) {
		// Stored as a WeakReference, so the MDC does not keep the object alive. The caller must
		// hold it for as long as the subcontext is needed.
		instance.putValue(name, new WeakReference(referent));
	}

	/**
	 * Returns a LoggingContextObject instance that is addressed by the given name
	 * 
	 * @param name the name to address the object by
	 * 
	 * @return null or the instance addressed by the given name
	 */
	public static LoggingContextObject get(String name) {
		WeakReference ref = (WeakReference)instance.getValue(name);
		if (ref == null) {
			return null;
		}
		// A stale entry is removed here on lookup, and only on lookup.
		if (ref.get() == null) {
			// reference gone -> no return
			remove(name);
			return null; 
		}
		
		return (LoggingContextObject)ref.get();
	}

	/** 
	 * Removes the object referenced by the name specified from the MDC
	 * 
	 * @param name the name of the object to remove 
	 */
	public static void remove(String name) {
		instance.removeValue(name);
	}

	/** 
	 * Get the MDC's complete context HashMap
	 * 
	 * @return the MDC's complete context HashMap
	 */
	public static HashMap getContext() {
		// Returns the live map of the current thread, holding WeakReferences, or null if nothing
		// was put on this thread.
		return instance.getContextMap();
	}

	private void putValue(String key, Object value) {
		HashMap localContext = (HashMap)((ThreadLocalMap)contextStore).get();
		if (localContext == null) {
			localContext = new HashMap(8); // initial capacity of 8
			((ThreadLocalMap)contextStore).set(localContext);
		}
		localContext.put(key, value);
	}
	
	private Object getValue(String key) {
		HashMap localContext = (HashMap)((ThreadLocalMap)contextStore).get();
		// A null key yields null without consulting the map.
		if (localContext == null || key == null) {
			return null;
		}
		return localContext.get(key);
	}

	private void removeValue(String key) {
		HashMap localContext = (HashMap)((ThreadLocalMap)contextStore).get();
		if (localContext == null) {
			return;
		}
		localContext.remove(key);
	}

	private HashMap getContextMap() {
		return (HashMap)((ThreadLocalMap)contextStore).get();
	}
	
}
