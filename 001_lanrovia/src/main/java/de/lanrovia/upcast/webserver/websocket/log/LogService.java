package de.lanrovia.upcast.webserver.websocket.log;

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

/**
 * SimpleFramework Service to log events via Websockets.
 */
public class LogService extends Thread implements LogListener, Service {

	/**
	 * to listen to changes
	 */
	private LogListenerImpl listenerDelegate;

	/**
	 * to deal with frame events of the subscribers.
	 */
	private LogServiceListener listener = null;

	/**
	 * Map containing open channels by the currently choosen log filter.
	 */
	private final Map<FrameChannel, LogEventFilter> filterByChannel;

	/**
	 * Logschnittstelle
	 */
	private LogSource log = null;

	/**
	 * Creates a new LogService
	 * 
	 * @param roomName
	 * @param log
	 */
	public LogService(String roomName, LogSource log) {
		this.setName(roomName);

		this.log = log;

		this.listener = new LogServiceListener(this);

		this.filterByChannel = new ConcurrentHashMap<FrameChannel, LogEventFilter>();

		// log listener
		listenerDelegate = new LogListenerImpl();
		UpcastApplicationBase.gAppLogAggregator.addLogListener(this);
	}

	/**
	 * Registers the listener on the channel of a new subscriber and adds it
	 * with the log filter given by the "logfilter" query parameter.
	 */
	@Override
	public void connect(Session session) {
		FrameChannel channel = session.getChannel();
		Query query = session.getRequest().getQuery();

		try {
						
			String logEventFilterString = "";

			if (query.containsKey("logfilter")) {
				// yap, URI-param "logfilter" was set...
				logEventFilterString = query.get("logfilter").trim();
			}

			LogEventFilter logEvenFilter = new LogEventFilter(logEventFilterString);

			channel.register(this.listener);
			// connect the subscriber to the LogRoom
			this.addSubscriber(logEvenFilter, channel);

			if(logEventFilterString.isEmpty())
			{
				log.info(8000, "LogService: connected new subscriber with empty logEvenFilter.");
			}
			else
			{
				log.info(8000, "LogService: connected new subscriber for logEvenFilter '" + logEventFilterString	+ "'.");			
			}

		} catch (Exception e) {
			log.warn(8000, "Error in LogService:" + e.getMessage());
		}
	}

	/**
	 * Add a new subscriber to the LogService
	 * 
	 * @param logEvenFilter
	 *            the LogEvenFilter of the subscriber
	 * @param channel
	 */
	public void addSubscriber(LogEventFilter logEvenFilter, FrameChannel channel) {
		this.filterByChannel.put(channel, logEvenFilter);
	}

	/**
	 * Remove a subscriber to the LogService
	 * 
	 * @param channel
	 *            the channel of the subsriber
	 */
	public void removeSubscriber(FrameChannel channel) {
		this.filterByChannel.remove(channel);
	}

	/**
	 * Change the LogEventFilter of a subscriber to the LogService
	 * 
	 * @param session
	 *            the session of the subsriber
	 * @param frame
	 *            the frame containing the data
	 */
	public void updateFilter(Session session, Frame frame) {
		FrameChannel channel = session.getChannel();
		String logEvenFilterString = "";

		if (!frame.getText().trim().equals("")) {
			// yap, set some filter string...
			logEvenFilterString = frame.getText().trim().trim();
		}

		LogEventFilter logEvenFilter = new LogEventFilter(logEvenFilterString);
		this.filterByChannel.put(channel, logEvenFilter);
	}

	/**
	 * Sends the log event with its timestamp to all subscribers whose filter
	 * accepts it
	 * 
	 * @param logEvent
	 */
	public void broadcastEvent(LogEvent logEvent) {
		try {
			// create message
			StringBuilder message = new StringBuilder();
			message.append(logEvent.getMessageTimestamp());
			message.append(" ");
			message.append(logEvent.getMessage());

			DataFrame responseData = new DataFrame(FrameType.TEXT, message.toString());

			// send message to all clients
			for (Map.Entry<FrameChannel, LogEventFilter> entry : this.filterByChannel.entrySet()) {
				FrameChannel targetChannel = entry.getKey();
				if (entry.getValue().accepts(logEvent)) {

					try {
						targetChannel.send(responseData);
					} catch (Exception e) {
						// connection problem -> close channel
						removeSubscriber(targetChannel);
						targetChannel.close();
						log.warn(8000, "Error in LogService:" + e.getMessage());
					}
				}
			}

		} catch (Exception e) {
			this.log.warn(8000, "Error in LogService:" + e.getMessage());
		}

	}

	@Override
	public boolean receiveLogEvent(LogEvent event) {
		broadcastEvent(event);
		return true;
	}

	@Override
	public void addedTo(LogBroadcaster aggregator) {
		this.listenerDelegate.addedTo(aggregator);
	}

	@Override
	public void removedFrom(LogBroadcaster aggregator) {
		this.listenerDelegate.removedFrom(aggregator);
	}
}
