package de.lanrovia.util.markup;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * this little error listener provides a means to create conversion facilities that
 * relay errors that occured to the exiting
 * caller.
 */
public class ThrowingErrorListener implements ErrorListener {
	
	/**
	 * construction a Bean with the specified error level adjustment
	 */
	public ThrowingErrorListener(boolean throwFatals, boolean throwErrors, boolean throwWarnings) {
		// Field initializers run before this body, so the defaults below are always overwritten.
		super();
		this.throwFatal = throwFatals;
		this.throwError = throwErrors;
		this.throwWarning = throwWarnings;
	}

	/**
	 * whether fatal errors are rethrown
	 */
	boolean throwFatal = true;
	
	/**
	 * whether errors are rethrown
	 */
	boolean throwError = true;

	/**
	 * whether warnings are rethrown
	 */
	boolean throwWarning = false;
	
	/**
	 * representation of fatal error: cannot continue
	 */
	public void fatalError(TransformerException exception) throws TransformerException {
		if (throwFatal) {
			// The same exception instance is rethrown, so the caller sees the original message and
			// locator.
			throw exception;
		}
	}
	
	/**
	 * representation of normal errors being reported 
	 */
	public void error(TransformerException exception) throws TransformerException {
		if (throwError) {
			throw exception;
		}
	}
	
	/**
	 * representation of soft occured warnings  
	 */
	public void warning(TransformerException exception) throws TransformerException {
		// When not thrown, the report is silently dropped.
		if (throwWarning) {
			throw exception;
		}		
	}

}
