package de.lanrovia.util.log.handlers;

import de.lanrovia.util.Utility;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.helpers.LoggingContextObject;
import de.lanrovia.util.markup.XMLTools;

import java.util.GregorianCalendar;

/**
 * A variant of the standard LogListener. It writes output
 * in an XML format that can be easily processed later on. Furthermore
 * an identifier plus the message parameters is stored in the log
 * file for each message. 
 */


public class XMLLogfileWriter extends LogfileWriter {
	/**
	 * Constructor creates a new instance and sets the
	 * output destination assigned to it.
	 * @param path                  pathname of filed where to store LogEvents
	 * @param context               context to within which the logging is to be performed - e.g. "root"
	 * @param contextObject         instance of context the logging is to be performed in (optional - can be null)
	 * @param loggingLevelSpecifier level specifier of level logging is to be performed in (optional - can be null)
	 * @param append                true if messages should be appended to existing logfile
	 */
	public XMLLogfileWriter(String path, String context, LoggingContextObject contextObject, String loggingLevelSpecifier, boolean append) throws Exception {
		// The writer is already open here. The header is written straight after the base
		// constructor.
		super(path, context, contextObject, loggingLevelSpecifier, append);
		this.writer.write(
			(append ? "" : "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>") //$NON-NLS-1$
			+ "<log name=\"" + XMLTools.makePCDATAAttr_XML(path) //$NON-NLS-1$
			+ "\" created=\"" + Utility.makeISODateString(new GregorianCalendar()) //$NON-NLS-1$
			+ "\" context=\"" + XMLTools.makePCDATAAttr_XML(context) + "\">");  //$NON-NLS-1$ //$NON-NLS-2$
	}


	/**
	 * Close the writer (that is, flush the xml trailer to the file, then close accordingly)
	 */
	protected void close() {
		if(writer != null) {
			try {
				// The closing tag is written before super.close closes the streams.
				writer.write("</log>"); //$NON-NLS-1$
				writer.flush();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		super.close();
	}


	/**
	 * Write a LogEvent to the XML LogFile
	 * 
	 * @param logEvent
	 */
	protected void write(LogEvent logEvent) {
		if(writer != null) {
			try {
				// Unlike the base class, this method does not flush per event. Output reaches the
				// file when the buffer fills or on close.
				StringBuffer logEventBuffer = new StringBuffer();

				int parameterCount = 0;

				// The id is "mid" followed by the message id, so message id 12 gives id="mid12".
				logEventBuffer.append("<m id=\"mid"); //$NON-NLS-1$
				logEventBuffer.append(logEvent.getMessageId());
				logEventBuffer.append("\" levelname=\""); //$NON-NLS-1$
				logEventBuffer.append(logEvent.getMessageLevelName());
				logEventBuffer.append("\" level=\""); //$NON-NLS-1$
				logEventBuffer.append(logEvent.getMessageLevel());
				logEventBuffer.append("\" code=\""); //$NON-NLS-1$
				logEventBuffer.append(logEvent.getMessageCode());
				logEventBuffer.append("\" time=\""); //$NON-NLS-1$
				logEventBuffer.append(logEvent.getMessageTimestamp());
				// Free-text values pass through XMLTools before being embedded. Id, level, code
				// and time are appended as they are.
				logEventBuffer.append("\" context=\""); //$NON-NLS-1$
				logEventBuffer.append(XMLTools.makePCDATAAttr_XML(logEvent.getLoggingContextAsString()));
				logEventBuffer.append("\""); //$NON-NLS-1$
				
				if(logEvent.getMessageParameters() != null) {
					for(Object paraObj : logEvent.getMessageParameters()) {
						// Null parameters are skipped and take no number. For example, [a, null,
						// b] gives p0="a" p1="b".
						if(paraObj != null) {
							logEventBuffer.append(" p"); //$NON-NLS-1$
							logEventBuffer.append(parameterCount++);
							logEventBuffer.append("=\""); //$NON-NLS-1$
							logEventBuffer.append(XMLTools.makePCDATAAttr_XML(paraObj.toString()));
							logEventBuffer.append("\""); //$NON-NLS-1$
						}
					}
				}

				logEventBuffer.append(">"); //$NON-NLS-1$
				logEventBuffer.append(XMLTools.makePCDATA_XML(logEvent.getRawMessage()));
				logEventBuffer.append("</m>"); //$NON-NLS-1$

				writer.write(logEventBuffer.toString());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
