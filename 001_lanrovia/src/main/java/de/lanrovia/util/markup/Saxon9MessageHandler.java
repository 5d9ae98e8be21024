/*
 * Buffers each xsl:message in a StringWriter, then at endDocument wraps the text in a DynamicError
 * coded XTMM9000 for the pipeline's error listener. Terminating messages go to fatalError,
 * otherwise to info for an InfoListener, else to warning.
 */
package de.lanrovia.util.markup;

import java.io.StringWriter;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.event.MessageEmitter;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;

/**
 * emit the xsl:message output to the pipeline's error listener
 */
public class Saxon9MessageHandler extends MessageEmitter {
	
	boolean abort = false;
	
	public void startDocument(int props) throws XPathException {
		setWriter(new StringWriter());
		/* terminate flag of the message */
		abort = (props & 0x4000) != 0;

		super.startDocument(props);
	}
	
	public void endDocument() throws XPathException {
		ErrorListener listener = getPipelineConfiguration().getErrorListener();
		DynamicError err = new DynamicError(((StringWriter)getWriter()).toString());
		err.setErrorCode("XTMM9000");

		try {
			if (abort) {
				listener.fatalError(err);
			}
			else if (listener instanceof InfoListener) {
				((InfoListener)listener).info(err);
			}
			else {
				listener.warning(err);
			}
		}
		catch (TransformerException e) {
			// A listener that rethrows, such as ThrowingErrorListener, has its
			// TransformerException converted so it leaves through endDocument's XPathException
			// signature.
			throw DynamicError.makeDynamicError(e);
		}
	}

}
