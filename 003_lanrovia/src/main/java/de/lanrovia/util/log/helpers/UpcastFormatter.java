package de.lanrovia.util.log.helpers;

import de.lanrovia.util.sys.HostProperties;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class UpcastFormatter extends Formatter {

	/* (non-Javadoc)
	 * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
	 */
	public String format(LogRecord record) {
		// Uses the message with its parameters filled in, without level or timestamp, followed by
		// the stack trace of an attached throwable.
		String message = formatMessage(record);
		if (record.getThrown() != null) {
			StringWriter trace = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(trace, true));
			// A throwable logged on its own has an empty message, so only its stack trace is written.
			return (message.length() > 0 ? message + HostProperties.getLineSep() : "") + trace;
		}
		return message + HostProperties.getLineSep();
	}
}
