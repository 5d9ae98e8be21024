/*
 * Sets up the JDK logger "de.lanrovia.upcast" with a single file or console handler and hands out
 * LogBridge adapters that write to it. configure, which the constructor also runs with defaults,
 * removes earlier handlers from that logger and picks the target from its argument, a system
 * property or the application log directory. It then installs the new handler. The logger sits in
 * a static field, so all factories and bridges share it and the latest configure call decides
 * where output goes. Bridge translates LogBridge levels into JDK levels and builds the LogRecords.
 */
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

/** Helper class to let LogBridge use the Upcast JDK logging instance.
 */
public class Upcast2JDKLogbridgeFactory implements LogBridgeFactory
{
    /**
     * Reassigned by each configure call and shared by all instances and by the bridges made from
     * them.
     */
    private static Logger logger = null;
    /**
     * The resolved target path, or "-" for console output.
     */
    private String logFile = null;
    
    public Upcast2JDKLogbridgeFactory()
    {
    	// With null and -1, configure falls back to the property or default path and the 8 MiB
    	// limit.
    	this.configure(null, -1);
    }

    /**
     * Konfiguriert das Logging mit Dateiname und maximaler Groesse der Logdatei.
     * @param logFileAdressString
     * @param logfileSizeLimit
     */
    public void configure(final String logFileAdressString, final int logfileSizeLimit)
    {
    	this.logFile = logFileAdressString;
    	
    	if (this.logFile == null)
    	{
    		// A null argument defers to the system property de.lanrovia.application.logfile, else
    		// upcast.log in the host's application log directory.
    		this.logFile = System.getProperty("de.lanrovia.application.logfile", 
    				HostProperties.getAppLogDir()+HostProperties.getDirSep()+"upcast.log"); 
    	}
    	
        
		//remove existing handlers before configuring
		logger = Logger.getLogger("de.lanrovia.upcast");
		// Old handlers are flushed, closed and removed so a second configure neither duplicates
		// output nor keeps the previous log file open.
		Handler[] handlers = logger.getHandlers();
		Handler handler;
		for (int i=0; i<handlers.length; i++)
		{
			handler = handlers[i];
			handler.flush();
			handler.close();
			logger.removeHandler(handler);
		}

		// -1 selects 8 MiB (8388608 bytes); any other value is used as given.
		int limit = (logfileSizeLimit == -1) ? 8*1024*1024 : logfileSizeLimit; // Max log file size: 8MB
		int logFileSizeLimit = limit;
		try
		{
			// The logsize system property overrides any limit passed in; an unparsable value such
			// as "8M" throws NumberFormatException and leaves the limit unchanged.
			logFileSizeLimit = Integer.parseInt(System.getProperty("de.lanrovia.application.logsize", ""+logFileSizeLimit));
		}
		catch (Exception ex){ /* keep the default size */ }
		
		
    	handler = null;
    	try 
    	{ 
    		// A path of "-" sends output to the console instead of a file.
    		if (logFile.equals("-"))
    		{
    			handler = new DifferentiatingConsoleHandler();
    		}
    		else
    		{
    			(new DiskFile(logFile)).ensurePath();
    			// One file (count 1) is opened in append mode, so restarts continue the same log;
    			// the path is given to FileHandler as a pattern, so '%' sequences in it are
    			// expanded by FileHandler.
    			handler = new FileHandler(new DiskFile(logFile).toLocalPathString(), logFileSizeLimit, 1, true);
    		}
    	}
    	catch (Exception e)
    	{   
    		System.err.println("ERROR configuring J2SE logging:" );
    		e.printStackTrace();
    		System.err.println("(Redirecting to console.)");
    		// Any failure to create the file handler, such as an unwritable directory, falls back
    		// to console output so logging still works.
    		handler = new DifferentiatingConsoleHandler();
    	}
    	
    	handler.setFormatter(new UpcastFormatter());
        // Handler and logger are both set to ALL, so no record is filtered by level here.
        handler.setLevel(java.util.logging.Level.ALL);
        try
        {
        	// setEncoding can fail with UnsupportedEncodingException; the handler then keeps the
        	// platform default.
        	handler.setEncoding("UTF-8");
        }
        catch (Exception ex)
        {
        	System.out.println("could not set UTF-8 as encoding for log file - using platform default");
        }
    	
		// Without this, records would also reach the root logger's handlers and appear twice on
		// the console.
		logger.setUseParentHandlers(false);
		logger.addHandler(handler);
		logger.setLevel(Level.ALL);
	}	
	

	public String getLogFilePath()
	{
		if (logFile.equals("-"))
		{
			// "*CONSOLE*" marks console output for callers that display the path.
			return "*CONSOLE*";
		}
		else
		{
			return logFile;
		}
	}

	@Override
	public LogBridge getLogBridge(Class c)
	{
		// The class argument is ignored; every bridge writes to the same shared logger.
		return new Bridge(logger);
	}

	/**
	 * JDK logging implementation of the LogBridge interface.
	 */
	private static final class Bridge implements LogBridge
	{
		/**
		 * LogBridge levels map to JDK levels: error to SEVERE, warn to WARNING, info to INFO,
		 * debug to FINE, verbose to FINER and tracing to FINEST.
		 */
		private static final java.util.logging.Level severe = java.util.logging.Level.SEVERE;
		private static final java.util.logging.Level warning = java.util.logging.Level.WARNING;
		private static final java.util.logging.Level info = java.util.logging.Level.INFO;
		private static final java.util.logging.Level fine = java.util.logging.Level.FINE;
		private static final java.util.logging.Level finer = java.util.logging.Level.FINER;
		private static final java.util.logging.Level finest = java.util.logging.Level.FINEST;
		
		private final java.util.logging.Logger logger;
		/**
		 * Construct a new Bridge.
		 * @param logger the logger to use.
		 */
		public Bridge(java.util.logging.Logger logger)
		{
			this.logger = logger;
		}
		
		/**
		 * Is the error logging level enabled?
		 * @return the error logging level enabled.
		 */
		@Override
		public boolean isErrorEnabled()
		{
			return logger.isLoggable(severe);
		}
		
		/**
		 * Is the warning logging level enabled?
		 * @return the warning logging level enabled.
		 */
		@Override
		public boolean isWarnEnabled()
		{
			return logger.isLoggable(warning);
		}
		
		/**
		 * Is the info logging level enabled?
		 * @return the info logging level enabled.
		 */
		@Override
		public boolean isInfoEnabled()
		{
			return logger.isLoggable(info);
		}
		
		/**
		 * Is the debug logging level enabled?
		 * @return the debug logging level enabled.
		 */
		@Override
		public boolean isDebugEnabled()
		{
			return logger.isLoggable(fine);
		}
		
		/**
		 * Is the verbose logging level enabled?
		 * @return the verbose logging level enabled.
		 */
		@Override
		public boolean isVerboseEnabled()
		{
			return logger.isLoggable(finer);
		}
		
		/** Is the tracing logging level enabled? */
		@Override
		public boolean isTracingEnabled(){
			return logger.isLoggable(finest);
		}
		
		@Override
		public void error(String msg){
			logPlain(severe,msg);
		}
		
		@Override
		public void error(String msg, Object param1){
			this.logWithParam(severe, msg, param1);
		}
		@Override
		public void error(Throwable ex){
			this.logThrowable(severe, ex);
		}
		@Override
		public void warn(String msg){
			this.logPlain(warning, msg);
		}
		@Override
		public void warn(String msg, Object param1){
			this.logWithParam(warning, msg, param1);
		}
		@Override
		public void warn(Throwable ex){
			this.logThrowable(warning, ex);
		}
		@Override
		public void info(String msg){
			this.logPlain(info, msg);
		}
		@Override
		public void info(String msg, Object param1){
			this.logWithParam(info, msg, param1);
		}
		
		@Override
		public void info(Throwable ex){
			this.logThrowable(info, ex);
		}
		
		@Override
		public void debug(String msg){
			this.logPlain(fine, msg);
		}
		
		@Override
		public void debug(String msg, Object param1){
			this.logWithParam(fine, msg, param1);
		}
		@Override
		public void debug(Throwable ex){
			this.logThrowable(fine, ex);
		}
		@Override
		public void verbose(String msg){
			this.logPlain(finer, msg);
		}
		@Override
		public void verbose(String msg, Object param1){
			this.logWithParam(finer, msg, param1);
		}
		@Override
		public void verbose(Throwable ex){
			this.logThrowable(finer, ex);
		}
		
		@Override
		public void entry(String methodName)
		{
			// entering logs at FINER with the logger's name as the source class, not the caller's
			// class.
			this.logger.entering(logger.getName(), methodName);
		}
		@Override
		public void exit(String methodName)
		{
			this.logger.exiting(logger.getName(), methodName);
		}
		
		/*
		 * >>>>>>>>>>>>>>>   private helper functions
		 */
		private void logPlain(java.util.logging.Level level, String msg)
		{
			// The isLoggable check avoids building a record that would be dropped.
			if (this.logger.isLoggable(level))
			{
				this.logger.log(new LogRecord(level,msg));
			}
		}
		private void logWithParam(java.util.logging.Level level, String msg, Object param1)
		{
			if (this.logger.isLoggable(level))
			{
				// The ": {0}" placeholder lets a formatter that applies parameters render the
				// value after the message; "loaded" with 5 becomes "loaded: 5".
				LogRecord rec = new LogRecord(level, msg + ": {0}");
				rec.setParameters(new Object[]{param1});
				this.logger.log(rec);
			}
		}
		private void logThrowable(java.util.logging.Level level, Throwable ex)
		{
			if (this.logger.isLoggable(level))
			{
				// The message is empty; the attached exception carries the content.
				LogRecord rec = new LogRecord(level, "");
				
				// Depth 2 reaches past logThrowable and the public level method to the code that
				// called the bridge.
				rec = this.withCallerInfo(rec, 2);
				rec.setThrown(ex);
				this.logger.log(rec);
			}
		}
		//add caller's class name and method name to LogRecord
		private LogRecord withCallerInfo(LogRecord rec, int depth)
		{
			// Counting frames from here, 0 is withCallerInfo, 1 logThrowable, 2 the public method
			// such as error, and 3 the caller outside Bridge; depth 2 plus one selects frame 3.
			StackTraceElement[] stack = new Throwable().getStackTrace();
			String sourceClass = null;
			String sourceMethod = null;
			final int index = depth + 1;
			// The JVM may omit stack frames, so a short stack leaves both names as "Unknown".
			if (index < stack.length)
			{
				StackTraceElement caller = stack[index];
				if (caller != null)
				{
					sourceClass = caller.getClassName();
					sourceMethod = caller.getMethodName();
				}
			}
			if (sourceClass == null)
				sourceClass = "Unknown";
			if (sourceMethod == null)
				sourceMethod = "Unknown";
			rec.setSourceClassName(sourceClass);
			rec.setSourceMethodName(sourceMethod);
			return rec;
		}
	}
}
