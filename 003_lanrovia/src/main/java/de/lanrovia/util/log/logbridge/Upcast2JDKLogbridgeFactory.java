package de.lanrovia.util.log.logbridge;

import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.handlers.DifferentiatingConsoleHandler;
import de.lanrovia.util.log.helpers.UpcastFormatter;
import de.lanrovia.util.sys.HostProperties;

import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.grlea.logBridge.LogBridge;
import org.grlea.logBridge.LogBridgeFactory;

/**
 * Hands out LogBridge instances that all write to the single java.util.logging logger
 * "de.lanrovia.upcast", whichever class asks for one.
 */
public class Upcast2JDKLogbridgeFactory	implements LogBridgeFactory
{
	/**
	 * Static, so a configure() call on any instance replaces the handlers of the one named logger.
	 * Bridges created earlier hold that same logger and so also write to the new handler.
	 */
	private static Logger logger=null;
	private String logFilePath=null;

	// --------------------------------------------------------------------------------------------------------------
	
	public Upcast2JDKLogbridgeFactory()
	{
		// A null name and a size of -1 select the defaults, so the logger is ready as soon as the
		// factory exists.
		configure(null,-1);
	}

	// --------------------------------------------------------------------------------------------------------------
	
	public void configure(String logFileName, int logFileSize)
	{
		// fetch name of log file
		logFilePath=logFileName;
		// The name falls back first to the system property, then to upcast.log in the application
		// log directory. The name "-" selects console output instead of a file.
		if(logFilePath==null)
		{
			// use default
			logFilePath=System.getProperty(
				"de.lanrovia.application.logfile",HostProperties.getAppLogDir()+HostProperties.getDirSep()+"upcast.log");
		}// if
		// prepare logging handler
		logger = Logger.getLogger("de.lanrovia.upcast");
		// Old handlers are flushed, closed and removed first. Otherwise repeated configure() calls
		// would stack handlers, write every record more than once and leave the old file open.
		Handler handlers[] = logger.getHandlers();
		for (int i = 0; i < handlers.length; i++)
		{
			handlers[i].flush();
			handlers[i].close();
			logger.removeHandler(handlers[i]);
		}// for
		
		// get log file size in bytes
		final int defaultLogFileSize=logFileSize==-1?8388608:logFileSize; // defaults to 8M (=8*1024*1024)
		// The system property, when numeric, overrides even an explicitly passed size. For
		// example, a property value of 1048576 gives a 1048576-byte limit. A non-numeric value
		// falls into the catch and keeps the default.
		int logSize=defaultLogFileSize;
		try
		{
			logSize=Integer.parseInt(System.getProperty("de.lanrovia.application.logsize",""+defaultLogFileSize));
		} 
		catch(Exception e)
		{
			logSize=defaultLogFileSize;
		}// try

		Handler handler;
		try
		{
			// "-" is the console marker and is tested the same way in getLogFilePath(). Otherwise
			// the FileHandler writes one generation, appended across runs, with a limit of logSize
			// bytes, after the parent directories have been created.
			if(logFilePath.equals("-"))
			{
				handler=new DifferentiatingConsoleHandler();
			}
			else
			{
				(new DiskFile(logFilePath)).ensurePath();
				// filename limit size append
				handler = new FileHandler( 
					new DiskFile(logFilePath).toLocalPathString(),logSize, 1, true);
			}// if
		} 
		catch (Exception x)
		{
			// Any failure while opening the file falls back to the console, so the logger never
			// ends up without a handler.
			System.err.println("ERROR configuring J2SE logging:");
			x.printStackTrace();
			System.err.println("(Redirecting to console.)");
			handler=new DifferentiatingConsoleHandler(); 
		}// try
			 
		// apply custom formatting
		handler.setFormatter(new UpcastFormatter());
		// our handler will handle everything, we assume the factory will perform the filtering
		handler.setLevel(Level.ALL); 
		// If the encoding cannot be set, the handler keeps the platform default and logging
		// continues.
		try
		{
			handler.setEncoding("UTF-8"); // unicode as default instead of platform default
		}
		catch(Exception x)
		{
			System.out.println("could not set UTF-8 as encoding for log file - using platform default");
		}//try

		logger.setUseParentHandlers(false); // don't log to the default handler on level INFO!!!
		logger.addHandler(handler);
		// With logger and handler both at ALL, every isXxxEnabled() check returns true unless the
		// level is lowered elsewhere.
		logger.setLevel(Level.ALL); // handle all messages
	}

	// --------------------------------------------------------------------------------------------------------------
	public String getLogFilePath()
	{
		// "-" is reported as "*CONSOLE*" rather than as a path.
		if(logFilePath.equals("-"))
			return "*CONSOLE*";
		else
			return logFilePath;
	}

	// --------------------------------------------------------------------------------------------------------------
    /**
     * Create a <code>LogBridge</code> instance for the specified class.
     *
     * @param clazz The class to create the <code>LogBridge</code> instance for.
     * @return An implementation specific <code>LogBridge</code> instance for the
     *         specified class.
     */

    @Override
    public LogBridge getLogBridge(Class clazz)
    {
        // clazz is ignored, and every bridge shares the one logger, so records do not carry the
        // requesting class as the logger name.
        return new Bridge(logger);
    }
    
	// --------------------------------------------------------------------------------------------------------------
    /**
     * An implementation of <code>LogBridge</code> for java.util.logging.
     */
    private static final class Bridge
        implements LogBridge
    {		
        /** Level to use for logging. */
        private static final Level severeLevel=Level.SEVERE;
        /**
         * Mapping: error is SEVERE, warn is WARNING, info is INFO, debug is FINE, verbose is FINER
         * and tracing is FINEST.
         */
        private static final Level warningLevel=Level.WARNING;
        private static final Level infoLevel=Level.INFO;
        private static final Level fineLevel=Level.FINE;
        private static final Level finerLevel=Level.FINER;
        private static final Level finestLevel=Level.FINEST;

        /** <code>Logger</code> to log to. */
        private final Logger logger;

        /**
         * Create a <code>LogBridge</code> for the specified <code>Logger</code>.
         */
        public Bridge(final Logger logger)
        {
            this.logger = logger;
        }

        @Override
        public boolean isErrorEnabled()
        {
            return logger.isLoggable(severeLevel);
        }
        @Override
        public boolean isWarnEnabled()
        {
            return logger.isLoggable(warningLevel);
        }
        @Override
        public boolean isInfoEnabled()
        {
            return logger.isLoggable(infoLevel);
        }
        @Override
        public boolean isDebugEnabled()
        {
            return logger.isLoggable(fineLevel);
        }
        public boolean isVerboseEnabled()
        {
            return logger.isLoggable(finerLevel);
        }
        @Override
        public boolean isTracingEnabled()
        {
            return logger.isLoggable(finestLevel);
        }

        @Override
        public void error(String message)
        {
            log(severeLevel, message);
        }

        @Override
        public void error(String message, Object replacementValue)
        {
            logWithArg(severeLevel, message, replacementValue);
        }

        /**
         * The Throwable overloads go through logThrowable(), which records the caller as source
         * and logs an empty message with the throwable attached.
         */
        public void error(Throwable throwable)
        {
            logThrowable(severeLevel,throwable);
        }

        @Override
        public void warn(String message)
        {
            log(warningLevel, message);
        }

        @Override
        public void warn(String message, Object replacementValue)
        {
            logWithArg(warningLevel, message, replacementValue);
        }

        public void warn(Throwable throwable)
        {
            logThrowable(warningLevel,throwable);
        }

        @Override
        public void info(String message)
        {
            log(infoLevel, message);
        }

        @Override
        public void info(String message, Object replacementValue)
        {
            logWithArg(infoLevel, message, replacementValue);
        }

        public void info(Throwable throwable)
        {
            logThrowable(infoLevel,throwable);
        }

        @Override
        public void debug(String message)
        {
            log(fineLevel, message);
        }

        @Override
        public void debug(String message, Object replacementValue)
        {
            logWithArg(fineLevel, message, replacementValue);
        }

        public void debug(Throwable throwable)
        {
            logThrowable(fineLevel,throwable);
        }

        @Override
        public void verbose(String message)
        {
            log(finerLevel, message);
        }

        @Override
        public void verbose(String message, Object replacementValue)
        {
            logWithArg(finerLevel, message, replacementValue);
        }

        public void verbose(Throwable throwable)
        {
            logThrowable(finerLevel,throwable);
        }

        /**
         * Uses the logger name as source class and the message as source method. Logger.entering()
         * and exiting() log at FINER.
         */
        public void entry(String message)
        {
            logger.entering(logger.getName(), message);
        }

        public void exit(String message)
        {
            logger.exiting(logger.getName(), message);
        }

        /**
         * Log the specified message at the specified level.
         * @param level The level to log at.
         * @param message The message to log
         * @see Logger#log
         */
        private void log(final Level level, final String message)
        {
            // The level is checked before the record is built, so disabled levels allocate
            // nothing.
            if( logger.isLoggable(level) )
            {
                LogRecord record = new LogRecord(level, message);
                logger.log(record);
            }
        }

        /**
         * Log the specified message at the specified level with the specified replacement value.
         * @param level The level to log at.
         * @param message The message to log.
         * @param replacementValue The replacement value.
         * @see Logger#log
         */
        private void logWithArg(final Level level,
                                final String message,
                                final Object replacementValue)
        {
            if( logger.isLoggable(level) )
            {
                // The value is passed as parameter {0} after ": "; for example, "loaded" with 3
                // becomes "loaded: {0}" with parameter 3. How the placeholder is filled depends on
                // the formatter.
                final LogRecord record = new LogRecord(level, message + ": {0}");
                record.setParameters(new Object[]{replacementValue});
                logger.log(record);
            }
        }

        /**
         * Log the specified exception at the specified level.
         * @param level The level to log at.
         * @param t The exception to log.
         * @see #attachCaller
         * @see Logger#log
         */
        private void logThrowable(final Level level, final Throwable t)
        {
            if( logger.isLoggable(level) )
            {
                // 2 skips attachCaller (frame 0), logThrowable (1) and the public error/warn/...
                // method (2), so frame 3 is the code that called the bridge. Calling this from a
                // different stack depth would shift the reported caller.
                LogRecord record = attachCaller(new LogRecord(level, ""), 2);
                record.setThrown(t);
                logger.log(record);
            }
        }

        /**
         * Set the correct source class and method name for the <code>LogRecord</code>.
         * @param record The <code>LogRecord</code> to attach the caller details to.
         * @param limit The maximum number of stack frames to check before deciding that
         *              we can't work out the call.
         * @return The <code>LogRecord</code> with caller details attached.
         */
        private LogRecord attachCaller(LogRecord record, int limit)
        {
            String className = null;
            String methodName = null;

            StackTraceElement[] stackTrace = new Throwable().getStackTrace();
            // If the stack is too short, or a VM omits frames, class and method are reported as
            // "Unknown".
            if (limit+1 < stackTrace.length)
            {
                final StackTraceElement caller = stackTrace[limit+1];
                if (caller != null)
                {
                    className = caller.getClassName();
                    methodName = caller.getMethodName();
                }
            }
            record.setSourceClassName(className == null ? "Unknown" : className);
            record.setSourceMethodName(methodName == null ? "Unknown" : methodName);

            return record;
        }
    }// Bridge
}
