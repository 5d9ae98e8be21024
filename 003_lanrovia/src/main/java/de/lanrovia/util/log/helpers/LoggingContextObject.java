package de.lanrovia.util.log.helpers;

/**
 * The interface LoggingContextObject allows us to hook
 * domain objects into the log context tree at any given level.
 * 
 * For debugging getHumanReadableLoggingContextRepresentation also
 * provides a simple form to trace the ancestry of log messages...
 */
public interface LoggingContextObject {
	/**
	 * This call yields a visualization of the current log layer in the log context tree
	 * Useful for traces, identification and debugging of the logging context
	 */
	public String getHumanReadableLoggingContextRepresentation();
}
