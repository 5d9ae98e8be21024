package de.lanrovia.util.markup;

import javax.xml.transform.TransformerException;

/**
 * an extension of the error listener to report not critical additional
 * information that is not relevant to the result of a parsing process.
 */
public interface InfoListener {
	/**
	 * tell this listener something that could be of interrest to the end user
	 * @param informationalMessage textual message being transmitted
	 */
	public void info(TransformerException informationalMessage);
}
