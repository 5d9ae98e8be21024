/*
 * A single shared LogListener that forwards accepted LogEvents to an external logging system
 * through a LogBridge. Its private constructor sets a default log-file system property and
 * installs the JDK-backed bridge factory unless another factory is named by
 * LogBridgeManager.FACTORY_KEY. It then takes a bridge from the factory and loads the filter from
 * the effective filter spec. reconfigure repeats those last steps with caller-supplied values.
 * receiveLogEvent checks the filter first and then passes the message to the bridge method that
 * matches the event's level.
 */
package de.lanrovia.util.log;

import de.lanrovia.util.log.filter.LogEventFilter;
import de.lanrovia.util.log.logbridge.Upcast2JDKLogbridgeFactory;
import de.lanrovia.util.sys.HostProperties;

import org.grlea.logBridge.LogBridge;
import org.grlea.logBridge.LogBridgeFactory;
import org.grlea.logBridge.LogBridgeManager;

/** a LogListener that sets up its default filter settings and forwards accepted LogEvents
    to an external logging system made accessible via a <code>LogBridge</code>.
    **/
public class ExternalLogSystemDriver
       extends LogListenerImpl
    {
      /**
       * Created on the first call to getLoggingBridge and reused after that.
       */
      private static ExternalLogSystemDriver instance=null;
      /**
       * Replaced by reconfigure, so events received later go to the new bridge.
       */
      private LogBridge logBridge;

/** an invisible constructor, only the "getLoggingBridge" may "see" it.*/
     private ExternalLogSystemDriver()
       {
         // The property is set only if it is not already set. Its default is the application log
         // folder plus upcast.log, and a value given by the caller on the command line wins.
         System.setProperty("de.lanrovia.application.logfile",
                            System.getProperty("de.lanrovia.application.logfile",
                                               (HostProperties.getAppLogDir()+HostProperties.getDirSep()+"upcast.log")));
         // Only when no factory is named by the system property does the JDK bridge factory get
         // installed; otherwise LogBridgeManager's own choice is used.
         if (System.getProperty(LogBridgeManager.FACTORY_KEY)==null)
           {
              LogBridgeManager.setFactory(new Upcast2JDKLogbridgeFactory());
           }
         LogBridgeFactory factory=LogBridgeManager.getFactory();
         // Only the JDK bridge factory can be configured; it receives null and -1, where
         // reconfigure passes a log file and a cache size.
         if (factory instanceof Upcast2JDKLogbridgeFactory)
           {
              ((Upcast2JDKLogbridgeFactory)factory).configure(null,-1);
           }
         this.logBridge=factory.getLogBridge(ExternalLogSystemDriver.class);
         try
           {
              // If the effective filter spec cannot be computed or applied, the filter falls back
              // to the fixed level 3.
              this.getFilter().updateFilter(LogEventFilter.calcEffectiveLogfilterspec(null), null, null);
           }
         catch (Exception e)
           {
              this.getFilter().updateFilter(3);
           }
       }

    @SuppressWarnings("deprecation")
    public final String getFile()
      {
         // Returns a path only while the JDK bridge factory is in use; with any other factory, the
         // answer is null.
         LogBridgeFactory factory = LogBridgeManager.getFactory();
         if (factory instanceof Upcast2JDKLogbridgeFactory)
           {
             return ((Upcast2JDKLogbridgeFactory)factory).getLogFilePath();
           }
         return null;
      }

/** Singleton: returns the (instance)one and only LoggingBridge **/
      public static ExternalLogSystemDriver getLoggingBridge()
        {
          if (instance==null)
            {
              instance=new ExternalLogSystemDriver();
            }
          return instance;
        }

/** Manually sets up a new <code>LogBridge</code> so all following log
  * output goes there.
*/
    @SuppressWarnings("deprecation")
      public void reconfigure(String logfile, String filterspec, int cachesize)
        {
          // Any other factory is not told the log file or cache size; it only hands out a fresh
          // bridge.
          LogBridgeFactory factory = LogBridgeManager.getFactory();
          if (factory instanceof Upcast2JDKLogbridgeFactory)
            {
              ((Upcast2JDKLogbridgeFactory)factory).configure(logfile,cachesize);
            }
          this.logBridge=factory.getLogBridge(ExternalLogSystemDriver.class);
          try
            {
               // The filter is rebuilt from the given spec, with the same level-3 fallback as in
               // the constructor.
               this.getFilter().updateFilter(LogEventFilter.calcEffectiveLogfilterspec(filterspec), null, null);
            }
          catch (Exception e)
            {
               this.getFilter().updateFilter(3);
            }
        }

/// methods inherited from LogListenerImpl
/**  Forwards accepted events to the LogBridge
     @return <code>false</code> if the filter rejects the event, otherwise <code>true</code>
**/
      @Override
      public boolean receiveLogEvent (LogEvent logEvent)
        {
           // The return value reports only the filter's decision; it is true even when the bridge
           // has the matching level switched off.
           Throwable associatedException= logEvent.getAssociatedException();
           if (!this.getFilter().accepts(logEvent))
             {
                return false;
             }
          // at this point, event has to be "echoed" to the matching LogBridge level...
          switch (logEvent.getMessageLevel())
            {
               // FATAL and ERROR share the bridge's error level; the exception is passed along
               // whenever the event carries one.
               case LogEvent.FATAL :
               case LogEvent.ERROR : if (this.logBridge.isErrorEnabled())
                          {
                            if (associatedException!=null)
                              {
                                this.logBridge.error(logEvent.getFullMessage(),associatedException);
                              }
                            else
                              {
                                this.logBridge.error(logEvent.getFullMessage());
                              }
                          }
                        break;
               case LogEvent.WARNING : if (this.logBridge.isWarnEnabled())
                          {
                            if (associatedException!=null)
                              {
                                this.logBridge.warn(logEvent.getFullMessage(),associatedException);
                              }
                            else
                              {
                                this.logBridge.warn(logEvent.getFullMessage());
                              }
                          }
                        break;
               case LogEvent.INFO : if (this.logBridge.isInfoEnabled())
                          {
                            if (associatedException!=null)
                              {
                                this.logBridge.info(logEvent.getFullMessage(),associatedException);
                              }
                            else
                              {
                                this.logBridge.info(logEvent.getFullMessage());
                              }
                          }
                        break;
               case LogEvent.DEBUG :
               // DEBUG and VERBOSE both go to debug.
               case LogEvent.VERBOSE : if (this.logBridge.isDebugEnabled())
                          {
                            if (associatedException!=null)
                              {
                                this.logBridge.debug(logEvent.getFullMessage(),associatedException);
                              }
                            else
                              {
                                this.logBridge.debug(logEvent.getFullMessage());
                              }
                          }
                        break;
               case LogEvent.DETAIL :
               // DETAIL and TRACE are gated by isTracingEnabled but written with verbose.
               case LogEvent.TRACE : if (this.logBridge.isTracingEnabled())
                          {
                            if (associatedException!=null)
                              {
                                this.logBridge.verbose(logEvent.getFullMessage(),associatedException);
                              }
                            else
                              {
                                this.logBridge.verbose(logEvent.getFullMessage());
                              }
                          }
                        break;
               // Events with any other level are dropped without output, yet the method still
               // returns true.
               default:
            }
          return true;
        }

/** Returns the display filter level.
    @see de.lanrovia.util.log.LogEvent
**/
    @Deprecated
      public int getLevel()
        {
          // Reads the level from the shared filter, which the constructor and reconfigure set.
          return this.getFilter().getLevel();
        }
    }
