/*
 * Adapts BrowserLauncher's logging and error callbacks onto one LogSource: log calls arrive
 * through reallyLog with an integer severity, and reported exceptions arrive through
 * handleException.
 */
package de.lanrovia.util.log.helpers;

import de.lanrovia.util.log.LogSource;

import edu.stanford.ejalbert.exceptionhandler.BrowserLauncherErrorHandler;

import net.sf.wraplog.AbstractLogger;

/**
 * 
 * <span class='mp:clazz'>de.lanrovia.util.log.helpers.BrowserLauncherCallbackLogger</span><br>
 * Forwards log calls and errors reported by BrowserLauncher to a
 * <i>de.lanrovia.*</i> <code>LogSource</code>.<p>
 */
public class BrowserLauncherCallbackLogger extends AbstractLogger implements BrowserLauncherErrorHandler {

    LogSource logSource = null;

    public BrowserLauncherCallbackLogger(LogSource logger){
        this.logSource = logger;
    }

    // severity: 0 = debug, 1 = info, 2 = warn, 3 = error
    @Override
    protected void reallyLog(int severity, String message, Throwable thrown) throws Exception{
        switch(severity){
            case 0: logSource.debug(message, thrown); break;
            case 1: logSource.info(message, thrown); break;
            case 2: logSource.warn(message, thrown); break;
            case 3: logSource.error(message, thrown); break;
            // A severity outside 0 to 3 falls through here, so the message is dropped without
            // being logged.
            default: break;
        }
    }

    /**
     * Reported exceptions always go to error level, with toString as the message and the exception
     * attached for its stack trace.
     */
    public void handleException(Exception exception) {
        logSource.error(exception.toString(), exception);
    }


}
