/*
 * Collects the text of each xsl:message in a fresh StringWriter at startDocument, then logs it as
 * info on the static logger at endDocument.
 */
package de.lanrovia.util.markup;

import com.icl.saxon.output.MessageEmitter;

import de.lanrovia.util.log.StaticLogger;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;

/**
 * emit the xsl:message output to the static logger
 */
public class Saxon6MessageEmitter extends MessageEmitter {
	
	boolean abort = false;
	
	public void startDocument() throws TransformerException {
		// Each message gets its own writer, which the cast in endDocument relies on.
		setWriter(new StringWriter());
		super.startDocument();
	}
	
	public void endDocument() throws TransformerException {
		StaticLogger.getLogger().info(((StringWriter)getWriter()).toString());
	}
	
}
