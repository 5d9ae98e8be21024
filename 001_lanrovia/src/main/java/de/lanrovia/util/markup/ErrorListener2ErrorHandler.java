package de.lanrovia.util.markup;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.apache.xml.utils.SAXSourceLocator;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * SAX error handler that forwards the reported parse exceptions to an ErrorListener.
 * Exceptions thrown by the listener are ignored.
 */
public class ErrorListener2ErrorHandler implements ErrorHandler {
    /**
     * With a null listener, every report is dropped.
     */
    ErrorListener errListener = null;
    
    /**
     * construct a handler forwarding to the given error listener
     */
    public ErrorListener2ErrorHandler(ErrorListener oldErrorListener) {
        errListener = oldErrorListener;
    }
    
    /**
     * forward a SAX parse exception as an error to the listener
     */
    public void error(SAXParseException x) {
        if (errListener != null) {
            try {
				// The locator copies position and system id from the SAX exception, which is kept
				// as the cause.
				errListener.error(new TransformerException(x.getMessage(), new SAXSourceLocator(x), x));
			}
			catch (TransformerException e) {
			}
        }
    }
    
    public void warning(SAXParseException x) {
        if (errListener != null) {
            try {
				errListener.warning(new TransformerException(x.getMessage(), new SAXSourceLocator(x), x));
			}
			catch (TransformerException e) {
			}
        }
    }
    
    /**
     * Listener exceptions are swallowed here too, so a rethrowing listener cannot abort the parse
     * through this handler.
     */
    public void fatalError(SAXParseException x) {
        if (errListener != null) {
            try {
				errListener.fatalError(new TransformerException(x.getMessage(), new SAXSourceLocator(x), x));
			}
			catch (TransformerException e) {
			}
        }
    }
}
