/*
 * Lets a SAX parser report problems to a JAXP ErrorListener: each ErrorHandler callback forwards
 * to the listener method of the same severity, and with a null listener every report is ignored.
 */
package de.lanrovia.util.markup;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.apache.xml.utils.SAXSourceLocator;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class ErrorListenerAdapter implements ErrorHandler
{
	ErrorListener listener=null;
	
	public ErrorListenerAdapter(ErrorListener listener)
	{
		this.listener=listener;
	}
	
	public void error(SAXParseException parseException) {
		if(listener!=null)
		{
			try{
				// The wrapper keeps the message, a locator with the parse position, and the
				// original exception as cause; anything the listener throws back is caught here
				// and not passed on.
				listener.error(new TransformerException(parseException.getMessage(),new SAXSourceLocator(parseException),parseException));
			}
			catch (TransformerException e)
			{
			}
		}
		
	}
	public void warning(SAXParseException parseException) {
		if(listener!=null)
		{
			try{
				listener.warning(new TransformerException(parseException.getMessage(),new SAXSourceLocator(parseException),parseException));
			}
			catch (TransformerException e)
			{
			}
		}
	}
	public void fatalError(SAXParseException parseException) {
		if(listener!=null)
		{
			try{
				listener.fatalError(new TransformerException(parseException.getMessage(),new SAXSourceLocator(parseException),parseException));
			}
			catch (TransformerException e)
			{
			}
		}
	}

}
