// Stand-in for the library org.grlea.logBridge (LogBridge), which no registry serves.
// Holds only the members that the project's bridges implement and call.
package org.grlea.logBridge;

/**
 * A logger for one class, as handed out by a {@link LogBridgeFactory}.
 */
public interface LogBridge
{
    boolean isErrorEnabled();

    boolean isWarnEnabled();

    boolean isInfoEnabled();

    boolean isDebugEnabled();

    boolean isVerboseEnabled();

    boolean isTracingEnabled();

    void error(String message);

    void error(String message, Object value);

    void error(Throwable throwable);

    void warn(String message);

    void warn(String message, Object value);

    void warn(Throwable throwable);

    void info(String message);

    void info(String message, Object value);

    void info(Throwable throwable);

    void debug(String message);

    void debug(String message, Object value);

    void debug(Throwable throwable);

    void verbose(String message);

    void verbose(String message, Object value);

    void verbose(Throwable throwable);

    void entry(String methodName);

    void exit(String methodName);
}
