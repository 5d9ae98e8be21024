package de.lanrovia.upcast.webserver.websocket.log;

import org.simpleframework.http.socket.Frame;
import org.simpleframework.http.socket.FrameListener;
import org.simpleframework.http.socket.FrameType;
import org.simpleframework.http.socket.Reason;
import org.simpleframework.http.socket.Session;

/**
 * Handles frame events of the subscribers of a LogService
 */
public class LogServiceListener implements FrameListener {

	/**
	 * the service this listener belongs to
	 */
	private LogService service;

	/**
	 * Creates a new LogServiceListener
	 * 
	 * @param service
	 */
	public LogServiceListener(LogService service) {
		this.service = service;
	}

	@Override
	public void onFrame(Session session, Frame frame) {
		if (frame.getType() == FrameType.TEXT) {
			this.service.updateFilter(session, frame);
		}
	}

	@Override
	public void onClose(Session session, Reason reason) {
		this.service.removeSubscriber(session.getChannel());
	}

	@Override
	public void onError(Session session, Exception cause) {
		System.out.println("LogServiceListener::onError :" + cause);
	}
}
