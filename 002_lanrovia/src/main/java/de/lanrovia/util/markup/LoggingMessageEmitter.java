/*
 * Collects each message document in a new StringWriter set at startDocument, then writes the whole
 * text at once to the static logger at info level when endDocument arrives.
 */
package de.lanrovia.util.markup;

import com.icl.saxon.output.MessageEmitter;

import de.lanrovia.util.log.StaticLogger;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;

public class LoggingMessageEmitter extends MessageEmitter
{

	boolean enabled=false;
	
	public LoggingMessageEmitter() {
		super();
	}

	public void startDocument()
     throws TransformerException
	{
		setWriter(new StringWriter());
		super.startDocument();
	}
	
	public void endDocument()
     throws TransformerException
	 {
		 //TODO: check for best message level!
		 StaticLogger.getLogger().info(((StringWriter)getWriter()).toString());
	 }
	
	

}
