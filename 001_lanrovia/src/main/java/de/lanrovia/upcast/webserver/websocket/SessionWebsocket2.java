/*
 * Serves websocket connections for one Session: each connecting channel gets an id and is kept in
 * two maps, one from id to channel and one back, and this object registers itself as the channel's
 * frame listener. Text frames of the form command:value with command broadcast or broadcastOthers
 * send value to every channel of this instance, or to every channel but the sender. onClose and
 * failed sends drop a channel from both maps, and a frame from a channel that connect did not
 * record is logged with a null id.
 */
package de.lanrovia.upcast.webserver.websocket;

import de.lanrovia.upcast.webserver.session.Session;
import de.lanrovia.util.log.LogSource;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.http.socket.DataFrame;
import org.simpleframework.http.socket.Frame;
import org.simpleframework.http.socket.FrameChannel;
import org.simpleframework.http.socket.FrameListener;
import org.simpleframework.http.socket.FrameType;
import org.simpleframework.http.socket.Reason;
import org.simpleframework.http.socket.service.Service;

public class SessionWebsocket2 extends Thread implements FrameListener, Service
{

	/**
	 * Shared by all instances and only changed under the class lock in the constructor, so each
	 * instance gets a distinct instanceNumber.
	 */
	public static int instanceCount = 0;

	private String label = null;
	private LogSource logger = null;

	private Session session = null;

	/**
	 * Concurrent maps, since connect, onFrame, onClose and broadcasts may reach them from
	 * different threads; connect and removeChannel change both maps together.
	 */
	private final Map<String, FrameChannel> channelsById;
	private final Map<FrameChannel, String> idsByChannel;

	private int channelCounter = 0;

	/**
	 * Number of this instance, used as part of the websocket ids.
	 */
	private final int instanceNumber;

	public SessionWebsocket2(String label, LogSource logger, Session session)
	{
		this.label = label;
		this.logger = logger;
		this.session = session;
		synchronized (SessionWebsocket2.class)
		{
			instanceCount++;
			this.instanceNumber = instanceCount;
		}
		this.channelsById = new ConcurrentHashMap<String, FrameChannel>();
		this.idsByChannel = new ConcurrentHashMap<FrameChannel, String>();
	}

	@Override
	public void connect(org.simpleframework.http.socket.Session requestSession)
	{
		FrameChannel channel = requestSession.getChannel();
		requestSession.getRequest().getQuery();
		try
		{
			String websocketId;
			synchronized (this)
			{
				// The counter increment and both map puts happen under one lock, so ids stay
				// unique within this instance and the two maps are filled as a pair.
				this.channelCounter++;
				// For example, the third channel of the second instance gets "sswid-2-3".
				websocketId = "sswid-" + this.instanceNumber + "-" + this.channelCounter;
				this.channelsById.put(websocketId, channel);
				this.idsByChannel.put(channel, websocketId);
			}

			// Registration comes after the maps are filled, so frames from this channel find their
			// id in idsByChannel.
			channel.register(this);

			logger.info(8000, "SessionWebsocket: new websocket " + websocketId + " for session " + session.getSsid());

		}
		catch (Exception ex)
		{
			logger.warn(8000, "Error 1 in SessionWebsocket:" + ex.getMessage());
		}
	}

	@Override
	public void onFrame(org.simpleframework.http.socket.Session webSocketSession, Frame frame)
	{
		FrameType type = frame.getType();
		Matcher matcher;
		String command = null;
		String value = null;
		// Null if the channel was already removed; the id is then logged as null.
		String websocketId = this.idsByChannel.get(webSocketSession.getChannel());
		String info = "SessionWebsocket::onFrame(TEXT) received for session " + this.session.getSsid() + " on websocket " + websocketId;
		switch (type)
		{
		case TEXT:
			// The command runs up to the first colon: "broadcast:a:b" gives command "broadcast"
			// and value "a:b".
			matcher = Pattern.compile("([^:]*):(.*)", Pattern.DOTALL).matcher(frame.getText());
			// A text with no colon does not match and is logged as an unknown command; broadcast:
			// with nothing after it sends an empty text.
			if (matcher.matches())
			{
				command = matcher.group(1);
				value = matcher.group(2);
				info += ": command='" + command + "' value='" + value + "'";
				if (command.equals("broadcast"))
				{
					logger.info(8000, info);
					broadcastTextFrame(value, true, webSocketSession.getChannel());
				}
				else if (command.equals("broadcastOthers"))
				{
					logger.info(8000, info);
					broadcastTextFrame(value, false, webSocketSession.getChannel());
				}
				else
				{
					logger.warn(8000, info + " -> unknown command");
				}
			}
			else
			{
				info += ": -> unknown command: " + frame.getText();
				logger.warn(8000, info);
			}
			break;
		// Control frames need no action here; removing the channel on close is done in onClose.
		case PING:
			break;
		case PONG:
			break;
		case CLOSE:
			break;
		default:
			info += ": -> unknown type " + type + ": " + frame.getText();
			logger.warn(8000, info);
			break;
		}
	}


	@Override
	public void onClose(org.simpleframework.http.socket.Session requestSession, Reason reason)
	{
		FrameChannel channel = requestSession.getChannel();
		this.removeChannel(channel);
	}




	@Override
	public void onError(org.simpleframework.http.socket.Session requestSession, Exception exception)
	{
		// Errors are only logged; the channel stays in both maps until onClose or a failed send
		// removes it.
		FrameChannel channel = requestSession.getChannel();
		String websocketId = this.idsByChannel.get(channel);
		logger.warn(8000, "SessionWebsocket::onError(" + websocketId + "):" + exception.getMessage());
	}

	public void removeChannel(FrameChannel channel)
	{
		String websocketId = this.idsByChannel.get(channel);
		this.idsByChannel.remove(channel);
		if (websocketId != null)
		{
			this.channelsById.remove(websocketId);
		}
		logger.info(8000, "SessionWebsocket: websocket '" + websocketId + "' for session " + this.session.getSsid() + " left.");
	}

	public void broadcastTextFrame(String message, boolean toEveryone, FrameChannel channelAsEveryone)
	{
		try
		{
			Frame frame = new DataFrame(FrameType.TEXT, message);
			// send to each channel, that is listening
			for (String websocketId : this.channelsById.keySet())
			{
				FrameChannel channel = this.channelsById.get(websocketId);
				if (channel == null)
				{
					continue;
				}
				try
				{
					// jeden außer sich selbst?
					if (toEveryone || !channel.equals(channelAsEveryone))
					{
						logger.info(8000, "SessionWebsocket::broadcastTextFrame for session " + this.session.getSsid() + " on websocket " + websocketId + ": '" + message + "'");
						channel.send(frame);
					}
				}
				catch (Exception ex)
				{
					// A channel whose send throws is dropped from both maps and closed, and the
					// loop goes on with the remaining channels.
					removeChannel(channel);
					try
					{
						channel.close();
					}
					catch (IOException cex)
					{
						// ignored, the channel has already been removed
					} 
					logger.warn(8000, "Error 2 in SessionWebsocket:" + ex.getMessage());
				}
			}
		}
		catch (Exception ex)
		{
			logger.warn(8000, "Error 3 in SessionWebsocket:" + ex.getMessage());
		}
	}

}
