package de.lanrovia.util.log.helpers;

/**
 * Might be useful as a wrapper of an HTTP session id as LoggingContextobject
 */
public class DummyLoggingContextWrapper implements LoggingContextObject {
	/**
	 * The only constructor always replaces this default.
	 */
	String representation = "~"; //$NON-NLS-1$

	public DummyLoggingContextWrapper(String representation) {
		this.representation = representation;
	}
	public String getHumanReadableLoggingContextRepresentation() {
		return representation;
	}
}
