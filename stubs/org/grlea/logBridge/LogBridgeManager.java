// Stand-in for the library org.grlea.logBridge (LogBridgeManager), which no registry serves.
// Holds only the members that the project calls.
package org.grlea.logBridge;

/**
 * Holds the {@link LogBridgeFactory} in use. Unless one is set, the system property
 * {@link #FACTORY_KEY} may name the factory class, which is then created on first use.
 */
public class LogBridgeManager
{
    public static final String FACTORY_KEY = "org.grlea.logBridge.factory";

    private static LogBridgeFactory factory = null;

    public static synchronized void setFactory(LogBridgeFactory newFactory)
    {
        factory = newFactory;
    }

    public static synchronized LogBridgeFactory getFactory()
    {
        if (factory == null && System.getProperty(FACTORY_KEY) != null)
        {
            try
            {
                factory = (LogBridgeFactory) Class.forName(System.getProperty(FACTORY_KEY))
                    .getDeclaredConstructor().newInstance();
            }
            catch (Exception e)
            {
                throw new IllegalStateException("cannot create log bridge factory "
                    + System.getProperty(FACTORY_KEY), e);
            }
        }
        return factory;
    }
}
