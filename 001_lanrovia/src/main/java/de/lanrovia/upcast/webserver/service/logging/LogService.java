package de.lanrovia.upcast.webserver.service.logging;

import de.lanrovia.upcast.app.UpcastApplicationBase;
import de.lanrovia.util.log.LogBroadcaster;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogListener;
import de.lanrovia.util.log.LogListenerImpl;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.filter.LogEventFilter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.simpleframework.http.Query;
import org.simpleframework.http.socket.DataFrame;
import org.simpleframework.http.socket.Frame;
import org.simpleframework.http.socket.FrameChannel;
import org.simpleframework.http.socket.FrameType;
import org.simpleframework.http.socket.Session;
import org.simpleframework.http.socket.service.Service;

public class LogService extends Thread implements Service, LogListener {

  private LogListenerImpl llDelegate;

  private LogServiceListener logServiceListener = null;

  private final Map<FrameChannel, LogEventFilter> logEventFiltersForFrameChannels;

  private LogSource logger = null;

  public LogService(final String pName, final LogSource pLogger) {
    this.setName(pName);
    this.logger = pLogger;

    this.logServiceListener = new LogServiceListener(this);

    this.logEventFiltersForFrameChannels = new ConcurrentHashMap<FrameChannel, LogEventFilter>( );

    this.llDelegate = new LogListenerImpl( );
    UpcastApplicationBase.gAppLogAggregator.addLogListener(this);
  }

  public void connect(final Session pSession) {
    final FrameChannel lFrameChannel = pSession.getChannel( );

    final Query lQuery = pSession.getRequest( ).getQuery( );

    try {
      String lLogFilter = "";
      if (lQuery.containsKey("logfilter")) {
        lLogFilter = lQuery.get("logfilter").trim( );
      }

      final LogEventFilter lLogEventFilter = new LogEventFilter(lLogFilter);

      lFrameChannel.register(this.logServiceListener);
      this.join(lLogEventFilter, lFrameChannel);

      if (lLogFilter.isEmpty( )) {
        this.logger.info(8000, "LogService: connected new subscriber with empty logEvenFilter.");
      }
      else {
        this.logger.info(8000, "LogService: connected new subscriber for logEvenFilter '"+lLogFilter+"'.");
      }
    }
    catch (final Exception e) {
      this.logger.warn(8000, "Error in LogService:" + e.getMessage( ));
    }
  }

  /**
   * Adds the specified FrameChannel and LogEventFilter to the mapping.
   *
   * @param pLogEventFilter filter for the log events sent to the channel
   * @param pFrameChannel   channel to join to the map
   */
  public void join(final LogEventFilter pLogEventFilter, final FrameChannel pFrameChannel) {
    this.logEventFiltersForFrameChannels.put(pFrameChannel, pLogEventFilter);
  }

  /**
   * Removes the frame channel pFrameChannel from the mapping so it receives no
   * more log events.
   *
   * @param pFrameChannel channel to remove from the map
   */
  public void leave(final FrameChannel pFrameChannel) {
    this.logEventFiltersForFrameChannels.remove(pFrameChannel);
  }

  /**
   * Replaces the log event filter of the session's channel with a filter built
   * from the text of the received frame.
   *
   * @param pSession session the frame was received on
   * @param pFrame   received frame holding the filter text
   */
  public void frameReceived(final Session pSession, final Frame pFrame) {
    final FrameChannel lFrameChannel = pSession.getChannel( );

    String lLogFilter = "";
    if (!pFrame.getText( ).trim( ).equals("")) {
      lLogFilter = pFrame.getText( ).trim( ).trim( );
    }

    final LogEventFilter lLogEventFilter = new LogEventFilter(lLogFilter);
    this.logEventFiltersForFrameChannels.put(lFrameChannel, lLogEventFilter);
  }

  /**
   * Sends the log event as "timestamp message" to every channel whose filter
   * accepts it. Channels that fail to receive it are removed and closed.
   *
   * @param pLogEvent the log event to send
   */
  public void broadcastLogEvent(final LogEvent pLogEvent) {
    try {
      final StringBuilder lStringBuilder = new StringBuilder( );
      lStringBuilder.append(pLogEvent.getMessageTimestamp( ));
      lStringBuilder.append(" ");
      lStringBuilder.append(pLogEvent.getMessage( ));

      final DataFrame lDataFrame = new DataFrame(FrameType.TEXT, lStringBuilder.toString( ));

      for (final Map.Entry<FrameChannel, LogEventFilter> lEntry : this.logEventFiltersForFrameChannels.entrySet( )) {
        final FrameChannel lFrameChannel = lEntry.getKey( );
        if (lEntry.getValue( ).accepts(pLogEvent)) {
          try {
            lFrameChannel.send(lDataFrame);
          }
          catch (final Exception e) {
            this.leave(lFrameChannel);
            lFrameChannel.close( );
            this.logger.warn(8000, "Error in LogService:" + e.getMessage( ));
          }
        }
      }
    }
    catch (final Exception e) {
      this.logger.warn(8000, "Error in LogService:" + e.getMessage( ));
    }
  }

  @Override
  public boolean receiveLogEvent(final LogEvent pLogEvent) {
    this.broadcastLogEvent(pLogEvent);

    return true;
  }

  @Override
  public void addedTo(final LogBroadcaster pLogBroadcaster) {
    this.llDelegate.addedTo(pLogBroadcaster);
  }

  @Override
  public void removedFrom(final LogBroadcaster pLogBroadcaster) {
    this.llDelegate.removedFrom(pLogBroadcaster);
  }

  public void unregisterFromAll() {
    this.llDelegate.unregisterFromAll(this);
  }
}
