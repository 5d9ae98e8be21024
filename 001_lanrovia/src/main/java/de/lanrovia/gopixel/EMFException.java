package de.lanrovia.gopixel;

/**
 * Exception thrown when an EMF file cannot be processed.
 */

public class EMFException extends Exception {

	/**
	 * With no message given, getMessage returns null.
	 */
	public EMFException () {
		
	}
	
	public EMFException (String msg) {
		
		super(msg);
	}
}
