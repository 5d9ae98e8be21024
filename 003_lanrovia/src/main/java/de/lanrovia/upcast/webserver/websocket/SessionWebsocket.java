/*
 * Manages the websocket channels of one application session and relays text between them. connect
 * gives each channel an id and registers this object as its frame listener. onFrame parses
 * "command:value" text frames and calls broadcastText, which sends the value to every channel or
 * to every channel except the sender. Two concurrent maps, channel by id and id by channel, form
 * the shared state; connect and removeChannel keep them in step, and a failed send also removes
 * its channel.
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

public class SessionWebsocket extends Thread implements FrameListener, Service{
	/**
	 * Counts instances for the whole class; the constructor increments it under the class lock.
	 */
	public static int websocketCount=0;
	private String sessionId=null;
	private LogSource logSource=null;
	private Session session=null;
	private final Map<String,FrameChannel> channelsById;
	private final Map<FrameChannel,String> idsByChannel;
	private int channelCounter=0;
	private final int instanceNumber;

	public SessionWebsocket(String sessionId,LogSource logSource,Session session){
		this.sessionId=sessionId;
		this.logSource=logSource;
		this.session=session;
		synchronized(SessionWebsocket.class){
			websocketCount++;
			// Gives this instance a number, starting at 1, that appears in its channel ids.
			instanceNumber=websocketCount;
		}
		channelsById=new ConcurrentHashMap<String,FrameChannel>();
		idsByChannel=new ConcurrentHashMap<FrameChannel,String>();

	}

	public void connect(org.simpleframework.http.socket.Session webSocketsession) {
		FrameChannel channel=webSocketsession.getChannel();
		webSocketsession.getRequest().getQuery();
		try{
			String channelId;
			// The lock makes the counter increment and both map entries one step, so concurrent
			// connects get distinct ids, e.g. the third channel of instance 2 is "sswid-2-3".
			synchronized (this){
				channelCounter++;
				channelId="sswid-"+instanceNumber+"-"+channelCounter;
				channelsById.put(channelId,channel);
				idsByChannel.put(channel,channelId);
			}
			// Registering after both maps are filled lets onFrame find the id of the frame's
			// channel.
			channel.register(this);
			logSource.info(8000,"SessionWebsocket: new websocket "+channelId+" for session "+session.getId());
		} catch (Exception e){
			logSource.warn(8000, "Error 1 in SessionWebsocket:"+e.getMessage());
		}
	}

	@Override
	public void onFrame(org.simpleframework.http.socket.Session websocketSession, Frame frame) {
		FrameType type = frame.getType();
		String channelId=idsByChannel.get(websocketSession.getChannel());
		String logPrefix="SessionWebsocket::onFrame(TEXT) received for session "+session.getId()+" on websocket "+channelId;
		switch (type) {
			case TEXT:
				// text frames have the form "command:value"
				Pattern p=Pattern.compile("([^:]*):(.*)",Pattern.DOTALL);
				Matcher m=p.matcher(frame.getText());
				if (m.matches()){
					String command=m.group(1);
					String value=m.group(2);
					String logText=logPrefix+": command='"+command+"' value='"+value+"'";
					if (command.equals("broadcast")){
						logSource.info(8000, logText);
						// The sender receives its own text as well.
						broadcastText(value,true,websocketSession.getChannel());
					} else if (command.equals("broadcastOthers")){
						logSource.info(8000, logText);
						// Same broadcast, but it skips the channel the frame came from.
						broadcastText(value,false,websocketSession.getChannel());
					} else {
						logSource.warn(8000, logText+" -> unknown command");
					}
				} else {
					logSource.warn(8000, logPrefix+": -> unknown command: "+frame.getText());
				}
				break;
			case PING:
				break;
			case PONG:
				break;
			case CLOSE:
				break;
			default:
				logSource.warn(8000, logPrefix+": -> unknown type "+type+": "+frame.getText());
				break;
		}
	}
    public void onClose(org.simpleframework.http.socket.Session session, Reason reason) {
		// Drops the channel from both maps so later broadcasts skip it.
		removeChannel(session.getChannel());
    }

    public void onError(org.simpleframework.http.socket.Session session, Exception e) {
		String channelId=idsByChannel.get(session.getChannel());
    	logSource.warn(8000,"SessionWebsocket::onError("+channelId+"):"+e.getMessage());
    }

    public void removeChannel(FrameChannel channel){
		// For an unknown channel the id is null, nothing is removed from channelsById, and the log
		// shows null.
		String channelId=idsByChannel.get(channel);
		idsByChannel.remove(channel);
		if (channelId!=null) channelsById.remove(channelId);
		logSource.info(8000,"SessionWebsocket: websocket '"+channelId+"' for session "+session.getId()+" left.");
	}
	public void broadcastText(String text,boolean includeSender,FrameChannel senderChannel){
		try{
			// A single frame instance is sent to all recipients.
			Frame outFrame=new DataFrame(FrameType.TEXT,text);
			for (String channelId : channelsById.keySet()){
				FrameChannel channel=channelsById.get(channelId);
				// A concurrent removeChannel may remove the key after the key set was read, in
				// which case get returns null.
				if (channel==null) continue;
				try{
					if (includeSender || !channel.equals(senderChannel)){
						logSource.info(8000,"SessionWebsocket::broadcastTextFrame for session "+session.getId()+" on websocket "+channelId+": '"+text+"'");
						channel.send(outFrame);
					}
				} catch (Exception e){
					// A failed send removes and closes that channel; an IOException from close is
					// ignored, and the loop goes on with the next channel.
					removeChannel(channel);
					try{channel.close();} catch (IOException ioe){};
					logSource.warn(8000, "Error 2 in SessionWebsocket:"+e.getMessage());
				}
			}
		} catch (Exception e){
			logSource.warn(8000, "Error 3 in SessionWebsocket:"+e.getMessage());
		}
	}
}
