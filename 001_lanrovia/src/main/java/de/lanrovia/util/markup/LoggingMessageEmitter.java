/*
 * Collects the text of an xsl:message: startDocument points the emitter at a fresh StringWriter
 * before the inherited start, and endDocument sends everything written since to the shared logger
 * at info level.
 */
package de.lanrovia.util.markup;

import com.icl.saxon.output.MessageEmitter;

import de.lanrovia.util.log.StaticLogger;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;

public class LoggingMessageEmitter extends MessageEmitter
{
    boolean emitted = false;

    public LoggingMessageEmitter()
    {
        super();
    }

    public void startDocument() throws TransformerException
    {
        setWriter(new StringWriter());
        super.startDocument();
    }

    public void endDocument() throws TransformerException
    {
        StaticLogger.getLogger().info(((StringWriter) getWriter()).toString());
    }

}
