package de.lanrovia.util.exception;

/**
 * An exception that records no stack trace: it reports a condition of the program being run (a
 * UPL error), not a fault of this code, so the trace would only cost time.
 */
public class ExceptionNST extends Exception {

	private static final long serialVersionUID = 1L;

	@Override
	public synchronized Throwable fillInStackTrace() {
		return this;
	}
}
