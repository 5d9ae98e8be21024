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
 * A <code>LogBridgeFactory</code> implementation producing <code>Bridge</code>s that log into the
 * J2SE <code>Logger</code> "de.lanrovia". The logger's handlers are replaced by a single handler
 * writing to the Upcast log file (or to the console if the path is "-").
 * Use <code>configure</code> to set or reconfigure the log file. When no
 * log file path has been set, the standard Upcast log file location is used.
 */
public class UpcastLogbridgeFactory implements LogBridgeFactory{

    /**
     * This is static, so every instance's configure() replaces the handlers of the same
     * "de.lanrovia" logger. Bridges handed out earlier therefore log through the newest
     * handler.
     */
    private static Logger logger = null;
    private String logFilePath = null;

    /**
     * Every new instance reconfigures the shared logger with the default path and size.
     */
    public UpcastLogbridgeFactory(){
        configure(null, -1);
    }

    /**
     * Sets the handler of the J2SE "de.lanrovia" logger to the Upcast log file.
     * @param logFile the log file path, "-" for console, or <code>null</code> for the default location
     * @param logsize the desired log file length in bytes - default is 8MB.
     */
    public void configure(String logFile, int logsize){
        logFilePath = logFile;
        // Precedence is the explicit argument, then the system property, then upcast.log in the
        // application log directory.
        if(logFilePath == null) logFilePath = System.getProperty("de.lanrovia.application.logfile", HostProperties.getAppLogDir() + HostProperties.getDirSep() + "upcast.log" );

        logger = Logger.getLogger("de.lanrovia");
        Handler[] demoHandlers = logger.getHandlers( );
        for ( int i = 0; i < demoHandlers.length; i++ ) {
            Handler demoHandler = demoHandlers[ i ];
            // Handlers are flushed and closed before removal so buffered records are written and
            // their files are released before a new handler may reopen the same path.
            demoHandler.flush();
            demoHandler.close();
            logger.removeHandler(demoHandler);
        }
        
        // A logsize of -1 means the default, 8 * 1024 * 1024 = 8,388,608 bytes.
        if(logsize == -1) logsize = 8 * 1024 * 1024;
        
        int newLogsize = logsize;
        try {
            // The system property overrides the argument. A non-numeric value such as "abc" falls
            // back to logsize.
            newLogsize = Integer.parseInt(System.getProperty("de.lanrovia.application.logsize", "" + logsize) );
        } catch (Exception e) {
            newLogsize = logsize;
        }

        Handler handler = null;
        try {
            if(logFilePath.equals("-")){
                handler = new DifferentiatingConsoleHandler();
            } else {
                DiskFile f = new DiskFile(logFilePath);
                f.ensurePath();
                // The path is used as a FileHandler pattern, so '%' sequences in it are expanded.
                // A count of 1 keeps a single file that is restarted once the limit is exceeded. A
                // limit of 0 means unlimited, and a negative limit throws and ends up on the
                // console.
                handler = new FileHandler((new DiskFile(logFilePath).toLocalPathString()), newLogsize, 1, true); 
            }
        } catch (Exception x) {
            // Any failure falls back to the console, so handler is never null below.
            System.err.println("ERROR configuring J2SE logging:");
            x.printStackTrace();
            System.err.println("(Redirecting to console.)");
            handler = new DifferentiatingConsoleHandler();
        }

        handler.setFormatter(new UpcastFormatter());
        handler.setLevel(Level.ALL);
        try {
            // setEncoding throws if the encoding is unsupported. The log then keeps the platform
            // default.
            handler.setEncoding("UTF-8");
        } catch (Exception e) {
            System.out.println("could not set UTF-8 as encoding for log file - using platform default");
        }

        // Without this, records would also reach the root logger's handlers and appear twice.
        logger.setUseParentHandlers( false );
        logger.addHandler(handler);
        // With both levels at ALL, every isXxxEnabled check returns true until a level is changed
        // elsewhere.
        logger.setLevel(Level.ALL);
    }

    public String getLogFilePath(){
        // "-" is reported as "*CONSOLE*". logFilePath is never null here, since the constructor
        // always runs configure().
        return logFilePath.equals("-") ? "*CONSOLE*" : logFilePath; 
    }

    /**
     * clazz is ignored, so all bridges log through the single "de.lanrovia" logger.
     */
    public LogBridge getLogBridge(Class clazz){
        return new Bridge(logger);
    }

    /**
     * <code>Bridge</code> is the specific <code>LogBridge</code> implementation using the
     * J2SE <code>Logger</code> as logging target.
     */
    private static final class Bridge implements LogBridge{
        private final Logger logger;

        public Bridge(Logger logger) {
            this.logger = logger;
        }

        /**
         * The mapping is error to SEVERE, warn to WARNING, info to INFO, debug to FINE, verbose to
         * FINER, and tracing to FINEST.
         */
        private static final Level SEVERE_LEVEL = Level.SEVERE;
        private static final Level WARNING_LEVEL = Level.WARNING;
        private static final Level INFO_LEVEL = Level.INFO;
        private static final Level FINE_LEVEL = Level.FINE;
        private static final Level FINER_LEVEL = Level.FINER;
        private static final Level FINEST_LEVEL = Level.FINEST;

        public boolean isErrorEnabled() {
            return logger.isLoggable(SEVERE_LEVEL);
        }
        public boolean isWarnEnabled() {
            return logger.isLoggable(WARNING_LEVEL);
        }
        public boolean isInfoEnabled() {
            return logger.isLoggable(INFO_LEVEL);
        }
        public boolean isDebugEnabled() {
            return logger.isLoggable(FINE_LEVEL);
        }
        public boolean isVerboseEnabled() {
            return logger.isLoggable(FINER_LEVEL);
        }
        public boolean isTracingEnabled() {
            return logger.isLoggable(FINEST_LEVEL);
        }

        public void error(String message) {
            logAt(SEVERE_LEVEL, message);
        }

        public void error(String message, Object value){
            logAtWithArg(SEVERE_LEVEL, message, value);
        }

        public void error(Throwable exception) {
            logThrowable(SEVERE_LEVEL, exception);
        }

        public void warn(String message) {
            logAt(WARNING_LEVEL, message);
        }

        public void warn(String message, Object value){
            logAtWithArg(WARNING_LEVEL, message, value);
        }
        public void warn(Throwable exception) {
            logThrowable(WARNING_LEVEL, exception);
        }

        public void info(String message) {
            logAt(INFO_LEVEL, message);
        }
        public void info(String message, Object value){
            logAtWithArg(INFO_LEVEL, message, value);
        }
        public void info(Throwable exception) {
            logThrowable(INFO_LEVEL, exception);
        }
        public void debug(String message) {
            logAt(FINE_LEVEL, message);
        }
        public void debug(String message, Object value){
            logAtWithArg(FINE_LEVEL, message, value);
        }
        public void debug(Throwable exception) {
            logThrowable(FINE_LEVEL, exception);
        }

        public void verbose(String message) {
            logAt(FINER_LEVEL, message);
        }
        public void verbose(String message, Object value){
            logAtWithArg(FINER_LEVEL, message, value);
        }
        public void verbose(Throwable exception) {
            logThrowable(FINER_LEVEL, exception);
        }

        public void entry(String name) {
            // The logger's own name stands in as the source class, so entry and exit records show
            // "de.lanrovia" rather than the caller's class.
            logger.entering(logger.getName(), name);
        }
        public void exit(String name) {
            logger.exiting(logger.getName(), name);
        }

        // -------------------------------------------------------------------------
        // Private logging methods to do the work

        private void logAt(Level level, String message) {
            // The level is checked first so no record is built for suppressed messages.
            if (logger.isLoggable(level)) {
                logger.log(new LogRecord(level, message));
            }
        }

        private void logAtWithArg(Level level, String message, Object value) {
            if (logger.isLoggable(level)) {
                // The value stays a separate parameter of the record. For example, ("loaded", 42)
                // becomes the message "loaded: {0}" with parameters [42].
                final LogRecord record = new LogRecord(level, message + ": {0}");
                record.setParameters(new Object[]{value});
                logger.log(record);
            }
        }

        private void logThrowable(Level level, Throwable exception) {
            if (logger.isLoggable(level)) {
                // Empty message; the details come from the attached throwable.
                final LogRecord record = addCallerInfo(new LogRecord(level, ""), 2);
                record.setThrown(exception);
                logger.log(record);
            }
        }

        private LogRecord addCallerInfo(LogRecord record, int frame) {
                // Infer the caller from the current stack trace.
                StackTraceElement[] stackTrace = (new Throwable()).getStackTrace();
                String i_sourceClassName = null;
                String i_sourceMethodName = null;
                // A stack too short for the frame, or a missing entry, yields "Unknown" for both
                // names.
                if (frame + 1  < stackTrace.length) {
                    StackTraceElement caller_frame = stackTrace[frame + 1];  // +1 to adjust for this frame.
                    if (caller_frame != null) {
                        i_sourceClassName  = caller_frame.getClassName();
                        i_sourceMethodName = caller_frame.getMethodName();
                    }
                }
                record.setSourceClassName((i_sourceClassName == null) ? "Unknown" : i_sourceClassName);
                record.setSourceMethodName((i_sourceMethodName == null) ? "Unknown" : i_sourceMethodName);
                return record;
        }



    }

}
