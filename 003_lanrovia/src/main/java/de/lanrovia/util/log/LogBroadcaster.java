package de.lanrovia.util.log;

/** Entities implementing this interface may publish information to registered LogListeners by
    broadcasting LogEvents to them.
    Broadcasters/publishers implementing this interface may handle <code>LogEvent</code>s
    synchronously or asynchronously.
**/
public interface LogBroadcaster
    {
      public void addLogListener (LogListener l);

      public void removeLogListener (LogListener l);

      /**
       * LogBroadcasterImpl returns the same event it was given, after all listeners received it.
       */
      public LogEvent broadcast (LogEvent logEvent);
    }
