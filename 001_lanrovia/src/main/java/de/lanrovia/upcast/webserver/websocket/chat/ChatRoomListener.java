/*
 * Relays a chat client's websocket events to its ChatRoomService: text frames are broadcast to the
 * room under the sender's channel, and a closed session removes that user so the others get a new
 * user list.
 */
package de.lanrovia.upcast.webserver.websocket.chat;

import org.simpleframework.http.socket.Frame;
import org.simpleframework.http.socket.FrameListener;
import org.simpleframework.http.socket.FrameType;
import org.simpleframework.http.socket.Reason;
import org.simpleframework.http.socket.Session;

/**
 * Handles responses to events inside a ChatRoom
 *
 */
public class ChatRoomListener implements FrameListener {

	/**
	 * the service this listener belongs to 
	 */
	private ChatRoomService service;
	
	/**
	 * Creates a new ChatRoomListener
	 * 
	 * @param service
	 */
	public ChatRoomListener(ChatRoomService service) {
		this.service = service;
	}


	@Override
	public void onFrame(Session session, Frame frame) {
		// Other frame types are ignored.
		if(frame.getType()==FrameType.TEXT)
		{
			this.service.broadcastMessage(frame.getText(), session.getChannel());
		}	
	}

	@Override
	public void onClose(Session session, Reason reason) {
		// removeUser returns early for a channel already removed, e.g. after a failed send.
		this.service.removeUser(session.getChannel());
	}

	@Override
	public void onError(Session session, Exception cause) {
		System.out.println("ChatRoomListener::onError :" + cause);
	}
}
