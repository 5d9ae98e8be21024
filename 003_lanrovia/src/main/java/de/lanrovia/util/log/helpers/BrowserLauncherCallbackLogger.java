package de.lanrovia.util.log.helpers;

import de.lanrovia.util.log.LogSource;

import edu.stanford.ejalbert.exceptionhandler.BrowserLauncherErrorHandler;

import net.sf.wraplog.AbstractLogger;
import net.sf.wraplog.Level;

/**
 * Splices failure reporting from the browser-launcher into our logging.
 * 
 * Feed this AbstractLogger subclass with a context-aware LogSource, e.g. a pipeline
 * to have LogEvents from BrowserLauncher failures shown to the user...
 */

public class BrowserLauncherCallbackLogger extends AbstractLogger implements BrowserLauncherErrorHandler {

	/**
	 * Must not be null. Every logging call and handleException go through it.
	 */
	LogSource logSource = null;

	/**
	 * Constructor: specify instance of logging context from which the real logging work is done
	 * 
	 * @param logSource
	 */
	public BrowserLauncherCallbackLogger(LogSource logSource) {
		super();
		this.logSource = logSource;
	}


	// Levels: 0 = debug, 1 = info, 2 = warn, 3 = error; others are ignored
	protected void reallyLog(int level, String message, Throwable throwable) throws Exception {
		// Any level outside 0 to 3 is dropped silently.
		switch (level) {
			case Level.DEBUG:
				logSource.debug(message, throwable);
				break;
			case Level.INFO:
				logSource.info(message, throwable);
				break;
			case Level.WARN:
				logSource.warn(message, throwable);
				break;
			case Level.ERROR:
				logSource.error(message, throwable);
				break;
		}
	}


	/**
	 * Browser launcher exceptions are always reported at error level, with toString as the
	 * message.
	 */
	public void handleException(Exception e) {
		logSource.error(e.toString(), e);
	}

}
