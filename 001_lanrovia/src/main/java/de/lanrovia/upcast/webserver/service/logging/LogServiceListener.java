/*
 * Forwards websocket events from subscriber channels to the LogService that registers it. Text
 * frames replace that channel's log filter, and a close removes the channel from the service's
 * filter map.
 */
package de.lanrovia.upcast.webserver.service.logging;

import org.simpleframework.http.socket.Frame;
import org.simpleframework.http.socket.FrameListener;
import org.simpleframework.http.socket.FrameType;
import org.simpleframework.http.socket.Reason;
import org.simpleframework.http.socket.Session;

public class LogServiceListener implements FrameListener {

  private LogService logService;

  public LogServiceListener(final LogService pLogService) {
    this.logService = pLogService;
  }

  public void onFrame(final Session pSession, final Frame pFrame) {
  	// Frames of any other type leave the channel's filter unchanged.
  	if(pFrame.getType( ) == FrameType.TEXT) {
  		this.logService.frameReceived(pSession, pFrame);
  	}
  }

  public void onClose(final Session pSession, final Reason pReason) {
    this.logService.leave(pSession.getChannel( ));
  }

  public void onError(final Session pSession, final Exception pException) {
  	System.out.println ("LogServiceListener::onError :" + pException);
  }
}
