package de.lanrovia.util.log.helpers;

/**
 * Wraps a thread as LoggingContextObject to simply allow for ad-hoc inclusion
 * into the LoggingContext to isolate the thread-local logging
 */

public class ThreadLoggingContextWrapper implements LoggingContextObject {
	String threadName = null;

	/** 
	 * Creates a wrapper for a thread instance, needed for
	 * adding this thread's ThreadLoggingContextWrapper to the logging context
	 * 
	 * @param thread a Thread
	 */ 
	public ThreadLoggingContextWrapper(Thread thread) {
		// The name is captured once, so a later Thread.setName does not change the representation.
		threadName = thread.getName();
	}


	/**
	 * Creates a wrapper for a thread instance, needed for
	 * adding this thread's ThreadLoggingContextWrapper to the logging context
	 * 
	 * @param threadName e.g. "Thread #1"
	 */ 
	public ThreadLoggingContextWrapper(String threadName) {
		// May be null, in which case null is returned as the representation.
		this.threadName = threadName;
	}


	/* (non-Javadoc)
	 * @see de.lanrovia.util.log.helpers.LoggingContextObject#getHumanReadableLoggingContextRepresentation()
	 */
	public String getHumanReadableLoggingContextRepresentation() {
		return threadName;
	}
}
