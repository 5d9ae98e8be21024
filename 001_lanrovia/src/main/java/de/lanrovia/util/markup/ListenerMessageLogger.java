package de.lanrovia.util.markup;

import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * convert transformer exception messages to/from your general purpose log source.
 * this, you need not attach a specific error listener to some parser and provide some
 * object-specific logging destination.
 */
public class ListenerMessageLogger implements ErrorListener, InfoListener {
	/**
	 * this message logger's actual log destination.
	 */
	private LogSource loggerDest = StaticLogger.getLogger();
	
	/**
	 * create a listener logging to the given log source, or to the static logger if it is null
	 */
	public ListenerMessageLogger(LogSource newDest) {
		// A null argument keeps the static logger.
		if (newDest != null)
			this.loggerDest = newDest;
	}
	
	public void error(TransformerException exception) {
		// getMessageAndLocation adds the source location to the text when one is known.
		loggerDest.message(-22, new Object[]{exception.getMessageAndLocation()});
	}
	
	public void fatalError(TransformerException exception) {
		// Fatal errors also print a stack trace to standard error, besides being logged.
		exception.printStackTrace();
		loggerDest.message(-185, new Object[]{exception.getMessageAndLocation()});
	}
	
	public void warning(TransformerException exception) {
		loggerDest.message(-80, new Object[]{exception.getMessageAndLocation()});
	}
	
	/**
	 * This receives messages that InfoListener-aware callers send instead of warnings.
	 */
	public void info(TransformerException exception) {
		loggerDest.message(-180, new Object[]{exception.getMessageAndLocation()});
	}		
}
