package de.lanrovia.upcast.webserver.service.chatroom;

import org.simpleframework.http.socket.Frame;
import org.simpleframework.http.socket.FrameListener;
import org.simpleframework.http.socket.FrameType;
import org.simpleframework.http.socket.Reason;
import org.simpleframework.http.socket.Session;

/**
 * The chat room listener is an implementation of the generic frame listener
 * that is used to attach to the frame channel. It will delegate all event
 * notifications to the containing chat room.
 */
public class ChatRoomListener implements FrameListener {

  private ChatRoom chatRoom;

  public ChatRoomListener(final ChatRoom pChatRoom) {
    this.chatRoom = pChatRoom;
  }

  public void onFrame(final Session pSession, final Frame pFrame) {
    if (pFrame.getType( ) == FrameType.TEXT) {
      this.chatRoom.broadcastTextFrame(pFrame.getText( ), pSession.getChannel( ));
    }
  }

  public void onClose(final Session pSession, final Reason pReason) {
    this.chatRoom.leave(pSession.getChannel( ));
  }

  public void onError(final Session pSession, final Exception pException) {
    System.out.println("ChatRoomListener::onError :" + pException);
  }
}
