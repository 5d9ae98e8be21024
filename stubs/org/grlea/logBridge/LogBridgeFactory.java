// Stand-in for the library org.grlea.logBridge (LogBridgeFactory), which no registry serves.
package org.grlea.logBridge;

/**
 * Creates the {@link LogBridge} of a class.
 */
public interface LogBridgeFactory
{
    LogBridge getLogBridge(Class clazz);
}
