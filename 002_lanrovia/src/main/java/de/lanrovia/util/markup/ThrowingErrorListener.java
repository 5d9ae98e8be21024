/*
 * Decides per severity whether a reported TransformerException stops processing: when the matching
 * flag is set the method rethrows the exception it received, otherwise it returns and the report
 * is dropped.
 */
package de.lanrovia.util.markup;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * <code>ErrorListener</code> implementation which rethrows reported errors depending on their severity
 */

public class ThrowingErrorListener implements ErrorListener
{
	
	/**
	 * The only constructor sets all three flags, so these initial values never take effect.
	 */
	boolean throwOnFatal = true;
	boolean throwOnError = true;
	boolean throwOnWarning = false;
	
	public ThrowingErrorListener(boolean throwOnFatal, boolean throwOnError, boolean throwOnWarning)
	{
		this.throwOnFatal = throwOnFatal;
		this.throwOnError = throwOnError;
		this.throwOnWarning = throwOnWarning;
	}
	
	public void error(TransformerException exception) throws TransformerException
	{
		if(throwOnError)
		{
			throw exception;
		}

	}
	
	public void fatalError(TransformerException exception) throws TransformerException
	{
		if(throwOnFatal)
		{
			throw exception;
		}
	}
	
	public void warning(TransformerException exception) throws TransformerException
	{
		if(throwOnWarning)
		{
			throw exception;
		}
	}


}
