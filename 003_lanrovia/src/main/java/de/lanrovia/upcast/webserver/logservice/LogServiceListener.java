/*
 * Routes frames from log-service websocket channels back into the owning LogService: text frames
 * replace the channel's filter, and a closed session unsubscribes its channel.
 */
package de.lanrovia.upcast.webserver.logservice;

import org.simpleframework.http.socket.Frame;
import org.simpleframework.http.socket.FrameListener;
import org.simpleframework.http.socket.FrameType;
import org.simpleframework.http.socket.Reason;
import org.simpleframework.http.socket.Session;

public class LogServiceListener implements FrameListener {
	private LogService logService;
	public LogServiceListener(LogService logService){
		this.logService=logService;
	}

	public void onFrame(Session session, Frame frame) {
		FrameType type = frame.getType();
		switch (type) {
			case CONTINUATION:
				break;
			case TEXT: // a text frame replaces the channel's log filter
				logService.updateFilter(session,frame);
				break;
			case BINARY:
				break;
			case PING:
				break;
			case PONG:
				break;
			case CLOSE:
				break;
			default:
				break;
		}
	}
    public void onClose(Session session, Reason reason) {
		// Without this removal the channel would stay in the filter map until a send to it fails.
		logService.removeChannel(session.getChannel());
    }

    public void onError(Session session, Exception e) {
        // Only prints the error to standard output; the channel is not removed here.
        System.out.println("LogServiceListener::onError :"+e);
    }
}
