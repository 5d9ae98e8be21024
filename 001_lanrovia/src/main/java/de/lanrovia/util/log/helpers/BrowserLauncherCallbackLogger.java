/*
 * Forwards log calls and exceptions from the browser launcher library to a LogSource given at
 * construction.
 */
package de.lanrovia.util.log.helpers;

import de.lanrovia.util.log.LogSource;

import edu.stanford.ejalbert.exceptionhandler.BrowserLauncherErrorHandler;

import net.sf.wraplog.AbstractLogger;

/**
 * BrowserLauncherCallbackLogger leitet Meldungen und Fehler des BrowserLaunchers an eine LogSource weiter.
 * {@div.inuse}
 */
public class BrowserLauncherCallbackLogger extends AbstractLogger implements BrowserLauncherErrorHandler{
	LogSource logSource=null;
	public BrowserLauncherCallbackLogger (LogSource zlogSource){
		logSource = zlogSource;
	}

	/**
	 * Maps levels 0 to 3 onto debug, info, warn and error; any other level is dropped without
	 * output.
	 */
	@Override
	protected void reallyLog(int level, String message, Throwable cause) throws Exception
	{
		// levels: 0 = debug, 1 = info, 2 = warn, 3 = error
		switch (level)
		{
			case 0:
				this.logSource.debug(message,cause);
				break;
			case 1:
				this.logSource.info(message,cause);
				break;
			case 2:
				this.logSource.warn(message,cause);
				break;
			case 3:
				this.logSource.error(message,cause);
				break;				
		}
		
	}
	/**
	 * Exceptions are logged at error level with their toString as the message and the exception
	 * attached.
	 */
	@Override
	public void handleException(Exception e)
    {
        this.logSource.error(e.toString(),e);
    }
}
