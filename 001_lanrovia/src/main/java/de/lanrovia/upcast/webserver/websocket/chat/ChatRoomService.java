package de.lanrovia.upcast.webserver.websocket.chat;

import de.lanrovia.util.log.LogSource;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.simpleframework.http.Query;
import org.simpleframework.http.socket.CloseCode;
import org.simpleframework.http.socket.DataFrame;
import org.simpleframework.http.socket.FrameChannel;
import org.simpleframework.http.socket.FrameType;
import org.simpleframework.http.socket.Reason;
import org.simpleframework.http.socket.Session;
import org.simpleframework.http.socket.service.Service;

/**
 * The ChatRoomService is responsible to manage server side part of
 * chatrooms. A client can connect to this service with a websocket. The service allows to distribute
 * messages between all clients connected to this service.
 */
public class ChatRoomService extends Thread implements Service {

	/**
	 * the name of the chatroom (for simple identification)
	 */
	private String roomName = null;

	/**
	 * to listen to changes
	 */
	private final ChatRoomListener listener;
	
	/**
	 * Map containing open channels by user
	 */
	private final Map<String,FrameChannel> channelsByUser;

	/**
	 * Map of users by their open channel
	 */
	private final Map<FrameChannel,String> userByChannel;

	/**
	 * Logschnittstelle
	 */
	private LogSource log = null;

	/**
	 * Creates a new ChatRoomService
	 * 
	 * @param roomName
	 * @param log
	 */
	public ChatRoomService(String roomName, LogSource log) {
		this.roomName = roomName;
		this.setName(roomName);
		
		this.log = log;
		
		this.listener = new ChatRoomListener(this);
		this.channelsByUser = new ConcurrentHashMap<String,FrameChannel>();
		this.userByChannel = new ConcurrentHashMap<FrameChannel,String>();
	}
	
	/**
	 * Whether or not the user with the given name is already connected
	 * @param user
	 * @return
	 */
	public boolean isUserConnected(String user) 
	{
		return this.channelsByUser.containsKey(user);
	}

	/**
	 * Registers the listener on the channel of a new client and adds the user
	 * given by the "login" query parameter to the room.
	 */
	@Override
	public synchronized void connect(Session session) {	
		FrameChannel channel = session.getChannel();
		Query query = session.getRequest().getQuery();

		if (query.containsKey("login")) {	
			String user = query.get("login");
			
			if(isUserConnected(user))
			{
				Reason reason = new Reason(CloseCode.INTERNAL_SERVER_ERROR, "The user '"+user+"' is already connected.");				
				try {
					channel.close(reason);
				} catch (IOException e) {
					log.warn(8000, "Error while closing ChatRoom channel:" + e.getMessage());
				}
			}
			else
			{
				try {
					channel.register(this.listener);
					this.addUser(user, channel);
					log.info(8000, "ChatRoom: connected new user '" + user + "'.");
					
				} catch (Exception e) {
					log.warn(8000, "Error in ChatRoom:" + e.getMessage());
				}
			}
		}
		else
		{
			log.warn(8000, "ChatRoom: there was no login specified.");
			Reason reason = new Reason(CloseCode.INTERNAL_SERVER_ERROR, "There was no login specified.");				
			try {
				channel.close(reason);
			} catch (IOException e) {
				log.warn(8000, "Error while closing ChatRoom channel:" + e.getMessage());
			}
		}
	}
	

	/**
	 * Adds an user with the given name and the channel to the room
	 * @param user
	 * @param channel
	 */
	public void addUser(String user, FrameChannel channel) {
		this.channelsByUser.put(user, channel);
		this.userByChannel.put(channel,user);		
		this.broadcastUserList();		
	}


	/**
	 * Removes a user from the list and notifies all other users about that
	 * @param channel
	 */
	public void removeUser(FrameChannel channel) {
		String user = this.userByChannel.remove(channel);
		if (user == null) {
			return;
		}
		this.channelsByUser.remove(user);
		this.log.info(8000, "ChatRoom: user '"+user+"' left.");		
		this.broadcastUserList();		
	}
	
	/**
	 * Sends an update to all users with the current list of users
	 */
	public void broadcastUserList() 
	{
		try {
			// build list of users
			StringBuilder sb = new StringBuilder();
			boolean first = true;			
			for(String user : this.userByChannel.values())
			{
				if(!first)
				{
					sb.append(", ");
				}
				sb.append(user);
				first = false;
			}
			
			// create message
			DataFrame responseData = new DataFrame(FrameType.TEXT, "users:" + sb.toString());

			// send message to all clients
			for(FrameChannel channel : this.channelsByUser.values())
			{
				try {
					channel.send(responseData);
				} catch (Exception e) {
					// connection problem -> close channel
					removeUser(channel);
					channel.close();
					log.warn(8000, "Error in ChatRoom:" + e.getMessage());
				}
			}
		} catch (Exception e) {
			this.log.warn(8000, "Error in ChatRoom:" + e.getMessage());
		}		
	}

	/**
	 * Sends a message to all users, prefixed with the name of the sending user
	 * @param message
	 * @param channel
	 */
	public void broadcastMessage(String message, FrameChannel channel) 
	{
		try {
			String user = this.userByChannel.get(channel);
			// create message
			DataFrame responseData = new DataFrame(FrameType.TEXT, "msg:" + user + ": " + message);

			// send message to all clients
			for(FrameChannel targetChannel : this.channelsByUser.values())
			{
				try {
					targetChannel.send(responseData);
				} catch (Exception e) {
					// connection problem -> close channel
					removeUser(targetChannel);
					targetChannel.close();
					this.log.warn(8000, "Error in ChatRoom:" + e.getMessage());
				}
			}
		} catch (Exception e) {
			this.log.warn(8000, "Error in ChatRoom:" + e.getMessage());
		}
	}
}
