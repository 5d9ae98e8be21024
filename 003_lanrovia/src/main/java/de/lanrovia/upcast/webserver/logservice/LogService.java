/*
 * Streams application log events to websocket subscribers, each with its own filter. The
 * constructor registers the service with the application's log aggregator, which then calls
 * receiveLogEvent for each event. connect adds a channel with a filter built from the "logfilter"
 * query parameter, and text frames arriving through LogServiceListener replace that filter via
 * updateFilter. The channel-to-filter map is the shared state: connect, updateFilter and
 * removeChannel write it, and forwardEvent reads it. Because it is a ConcurrentHashMap,
 * forwardEvent can keep iterating while entries are added or removed.
 */
package de.lanrovia.upcast.webserver.logservice;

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

public class LogService extends Thread implements LogListener, Service{

	private LogServiceListener frameListener=null;
	/**
	 * One entry per subscribed channel; a channel absent from the map receives no events.
	 */
	private final Map<FrameChannel,LogEventFilter> channelFilters;
	private LogSource logSource=null;

	private LogListenerImpl logListener;

	public LogService(String name,LogSource logSource){
		setName(name);
		this.logSource=logSource;
		frameListener=new LogServiceListener(this);
		channelFilters=new ConcurrentHashMap<FrameChannel,LogEventFilter>();
		logListener=new LogListenerImpl();
		// Registration happens in the constructor, so events can arrive before any channel
		// connects; forwardEvent then iterates an empty map.
		UpcastApplicationBase.gAppLogAggregator.addLogListener(this);
	}

	public void connect(Session session) {
		FrameChannel channel=session.getChannel();
		Query query=session.getRequest().getQuery();
		try{
			String logFilterText="";
			// Without the parameter the filter is built from an empty string; a given value has
			// its surrounding whitespace trimmed.
			if (query.containsKey("logfilter")) logFilterText=query.get("logfilter").trim();
			LogEventFilter logEvenFilter=new LogEventFilter(logFilterText);
			channel.register(frameListener);
			putFilter(logEvenFilter,channel);
			if (logFilterText.isEmpty()){
				logSource.info(8000,"LogService: connected new subscriber with empty logEvenFilter.");
			} else {
				logSource.info(8000,"LogService: connected new subscriber for logEvenFilter '"+logFilterText+"'.");
			}
		} catch (Exception e){
			logSource.warn(8000, "Error in LogService:"+e.getMessage());
		}
	}
	public void putFilter(LogEventFilter logEvenFilter,FrameChannel channel){
		channelFilters.put(channel,logEvenFilter);
	}
	public void removeChannel(FrameChannel channel){
		channelFilters.remove(channel);
	}
	public void updateFilter(Session session,Frame frame){
		FrameChannel channel=session.getChannel();
		String logFilterText="";
		// Blank frame text, e.g. "  ", yields an empty filter text; put replaces any filter stored
		// earlier for this channel.
		if (!frame.getText().trim().equals(""))logFilterText=frame.getText().trim().trim();
		LogEventFilter logEvenFilter=new LogEventFilter(logFilterText);
		channelFilters.put(channel,logEvenFilter);
	}

	public void forwardEvent(LogEvent event){
		try{
			StringBuilder msg=new StringBuilder();
			msg.append(event.getMessageTimestamp());
			msg.append(" ");
			msg.append(event.getMessage());

			// One frame is built per event and sent to every accepting channel, e.g. timestamp T
			// and message "started" give the text "T started".
			Frame outFrame=new DataFrame(FrameType.TEXT,msg.toString());
			for (Map.Entry<FrameChannel,LogEventFilter> entry : channelFilters.entrySet()){
				FrameChannel channel=entry.getKey();
				if (entry.getValue().accepts(event)) {
					try{
						channel.send(outFrame);
					} catch (Exception e){
						// A channel whose send fails is removed from the map and closed, so later
						// events skip it; the concurrent map permits removal during this
						// iteration.
						removeChannel(channel);
						channel.close();
						logSource.warn(8000, "Error in LogService:"+e.getMessage());
					}
				}
			}
		} catch (Exception e){
			logSource.warn(8000, "Error in LogService:"+e.getMessage());
		}
	}

    @Override
    public boolean receiveLogEvent(LogEvent logEvent) {
    	forwardEvent(logEvent);
    	// Always reports the event as accepted.
    	return true;
    }

    @Override
    public void addedTo(LogBroadcaster logBroadcaster) {
        logListener.addedTo(logBroadcaster);
    }

    @Override
    public void removedFrom(LogBroadcaster logBroadcaster) {
    	logListener.removedFrom(logBroadcaster);
    }

}
