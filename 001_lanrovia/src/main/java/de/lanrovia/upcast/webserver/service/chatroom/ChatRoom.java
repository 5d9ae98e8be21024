package de.lanrovia.upcast.webserver.service.chatroom;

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
 * Chat room service. Each websocket connection is associated with a user name
 * taken from the "login" query parameter. The user list is broadcast to all
 * users every time it changes, and text messages received from a user are
 * broadcast to all connected users.
 */
public class ChatRoom extends Thread implements Service {

  private String name = null;

  private final ChatRoomListener chatRoomListener;

  /**
   * mapping between usernames and FrameChannel objects
   */
  private final Map<String, FrameChannel> frameChannelsForUsers;
  /**
   * mapping between FrameChannel objects and usernames
   */
  private final Map<FrameChannel, String> usersForFrameChannels;

  private LogSource logger = null;

  public ChatRoom(final String pName, final LogSource pLogger) {
    this.name = pName;
    this.setName(pName);
    this.logger = pLogger;

    this.chatRoomListener = new ChatRoomListener(this);

    this.frameChannelsForUsers = new ConcurrentHashMap<String, FrameChannel>( );
    this.usersForFrameChannels = new ConcurrentHashMap<FrameChannel, String>( );
  }

  public boolean userIsConnected(final String pUserName) {
    return this.frameChannelsForUsers.containsKey(pUserName);
  }

  public synchronized void connect(final Session pSession) {
    final FrameChannel lFrameChannel = pSession.getChannel( );

    /*
     * The user is identified by the request query string.
     */
    final Query lQuery = pSession.getRequest( ).getQuery( );
    if (lQuery.containsKey("login")) {
      final String lUserName = lQuery.get("login");

      /*
       * We do not support the connection of the same user from two remotes.
       */
      if (this.userIsConnected(lUserName)) {
        final Reason lReason = new Reason(CloseCode.INTERNAL_SERVER_ERROR, "The user '"+lUserName+"' is already connected.");
        try {
          lFrameChannel.close(lReason);
        }
        catch (final IOException e) {
          this.logger.warn(8000, "Error while closing ChatRoom channel:" + e.getMessage( ));
        }
      }
      else {
        try {
          /*
           * If the user is not contained then join
           */
          lFrameChannel.register(this.chatRoomListener);
          this.join(lUserName, lFrameChannel);
          this.logger.info(8000, "ChatRoom: connected new user '"+lUserName+"'.");
        }
        catch (final Exception e) {
          this.logger.warn(8000, "Error in ChatRoom:" + e.getMessage( ));
        }
      }
    }
    else {
      this.logger.warn(8000, "ChatRoom: there was no login specified.");
      final Reason lReason = new Reason(CloseCode.INTERNAL_SERVER_ERROR, "There was no login specified.");
      try {
        lFrameChannel.close(lReason);
      }
      catch (final IOException e) {
        this.logger.warn(8000, "Error while closing ChatRoom channel:" + e.getMessage( ));
      }
    }
  }

  /**
   * Adds the specified FrameChannel and user name to the mappings and
   * broadcasts the updated user list.
   *
   * @param pUserName     username for the user
   * @param pFrameChannel channel to join to the maps
   */
  public void join(final String pUserName, final FrameChannel pFrameChannel) {
    this.frameChannelsForUsers.put(pUserName, pFrameChannel);
    this.usersForFrameChannels.put(pFrameChannel, pUserName);
    this.broadcastUserList( );
  }

  /**
   * Removes the frame channel pFrameChannel from the mappings and broadcasts
   * the updated user list.
   *
   * @param pFrameChannel channel to remove from the maps
   */
  public void leave(final FrameChannel pFrameChannel) {
    final String lUserName = this.usersForFrameChannels.get(pFrameChannel);
    if (lUserName == null) {
      return;
    }

    this.usersForFrameChannels.remove(pFrameChannel);
    this.frameChannelsForUsers.remove(lUserName);

    this.logger.info(8000, "ChatRoom: user '"+lUserName+"' left.");

    this.broadcastUserList( );
  }

  /**
   * Sends the user list to the channel of each user contained by this room.
   * The user list is encoded as "users:user0, user1, user2".
   */
  public void broadcastUserList() {
    try {
      final StringBuilder lStringBuilder = new StringBuilder( );
      boolean lFirst = true;
      for (final String lUser : this.usersForFrameChannels.values( )) {
        if (!lFirst) {
          lStringBuilder.append(", ");
        }
        lStringBuilder.append(lUser);
        lFirst = false;
      }

      final DataFrame lDataFrame = new DataFrame(FrameType.TEXT, "users:" + lStringBuilder.toString( ));

      for (final FrameChannel lFrameChannel : this.frameChannelsForUsers.values( )) {
        try {
          lFrameChannel.send(lDataFrame);
        }
        catch (final Exception e) {
          this.leave(lFrameChannel);
          lFrameChannel.close( );
          this.logger.warn(8000, "Error in ChatRoom:" + e.getMessage( ));
        }
      }
    }
    catch (final Exception e) {
      this.logger.warn(8000, "Error in ChatRoom:" + e.getMessage( ));
    }
  }

  /**
   * Sends a message, prefixed with the sender's user name, to the channels of
   * all users contained by this room. If sending fails for a user, the user is
   * removed from the room and the channel is closed.
   *
   * @param pMessage      the message to send to all users
   * @param pFrameChannel the channel that received the message
   */
  public void broadcastTextFrame(final String pMessage, final FrameChannel pFrameChannel) {
    try {
      final String lUserName = this.usersForFrameChannels.get(pFrameChannel);
      final DataFrame lDataFrame = new DataFrame(FrameType.TEXT, "msg:" + lUserName + ": " + pMessage);

      for (final FrameChannel lFrameChannel : this.frameChannelsForUsers.values( )) {
        try {
          lFrameChannel.send(lDataFrame);
        }
        catch (final Exception e) {
          this.leave(lFrameChannel);
          lFrameChannel.close( );
          this.logger.warn(8000, "Error in ChatRoom:" + e.getMessage( ));
        }
      }
    }
    catch (final Exception e) {
      this.logger.warn(8000, "Error in ChatRoom:" + e.getMessage( ));
    }
  }

}
