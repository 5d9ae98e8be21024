package de.lanrovia.util.markup;

import java.io.StringWriter;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.event.MessageEmitter;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;

/**
 * Sends xsl:message text to the pipeline's ErrorListener as a DynamicError with code XTMM9000.
 * Terminating messages go to fatalError, an InfoListener gets info, and any other listener
 * gets warning.
 */
public class ErrorMessageWarner extends MessageEmitter
{

    boolean fatal = false;

    public ErrorMessageWarner()
    {
        super();
    }

    public void startDocument(int properties) throws XPathException
    {
        // A fresh writer per message keeps earlier text out of this one.
        StringWriter msgWriter = new StringWriter();

        setWriter(msgWriter);
        // terminate flag of xsl:message
        fatal = (properties & 0x4000) != 0;

        super.startDocument(properties);
    }

    public void endDocument() throws XPathException
    {

        ErrorListener listener = getPipelineConfiguration().getErrorListener();

        DynamicError de = new DynamicError(((StringWriter) getWriter()).toString());
        de.setErrorCode("XTMM9000");
        
        try
        {
            if (fatal)
            {
                listener.fatalError(de);
            } else if (listener instanceof InfoListener)
            {
                (((InfoListener) listener)).info(de);
            } else
            {
                listener.warning(de);
            }
        } catch (TransformerException err)
        {
            // Wrapped so the method only throws the declared XPathException.
            throw DynamicError.makeDynamicError(err);
        }
    }

}
