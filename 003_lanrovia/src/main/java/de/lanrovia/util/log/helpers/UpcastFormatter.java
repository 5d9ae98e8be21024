package de.lanrovia.util.log.helpers;

import de.lanrovia.util.sys.HostProperties;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class UpcastFormatter extends Formatter {

	/* (non-Javadoc)
	 * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
	 */
	public String format(LogRecord record) {
		// Uses the raw message without parameter substitution, level or timestamp.
		return record.getMessage() + HostProperties.getLineSep();
	}
}
