/*
 * Relays text messages among the websocket connections of one application session. Each connection
 * gets an ID built from the prefix, the instance number and a per-instance counter, and that ID is
 * kept in two concurrent maps, one for each direction. Incoming text frames of the form
 * command:value are parsed, and the two broadcast commands send the value to every connection of
 * this session, either with or without the sender. A close or a failed send removes the channel
 * from both maps.
 */
package de.lanrovia.upcast.webserver.service.sessionWebsocket;

import de.lanrovia.upcast.webserver.session.Session;
import de.lanrovia.util.log.LogSource;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.http.Query;
import org.simpleframework.http.socket.DataFrame;
import org.simpleframework.http.socket.Frame;
import org.simpleframework.http.socket.FrameChannel;
import org.simpleframework.http.socket.FrameListener;
import org.simpleframework.http.socket.FrameType;
import org.simpleframework.http.socket.Reason;
import org.simpleframework.http.socket.service.Service;

public class SessionWebsocket extends Thread implements Service, FrameListener {

  public static final String kPIPELIEN_CONNECTION_PREFIX = "sswid-";

  /**
   * This counter is shared by all instances and is incremented in the constructor, so each
   * instance gets its own number, starting at 1.
   */
  public static int instanceId = 0;

  private String name = null;

  private LogSource logger = null;

  /**
   * This is the application session whose ssid appears in the log messages. The library's
   * websocket session type is always written with its full package name to keep the two apart.
   */
  private Session upCastSession = null;

  /**
   * mapping between websocket IDs and FrameChannel objects
   */
  private final Map<String, FrameChannel> frameChannelsForIDs;

  /**
   * mapping between FrameChannel objects and websocket IDs
   */
  private final Map<FrameChannel, String> idsForFrameChannels;

  /*
   * next free ID for websockets
   */
  private int nextID = 0;

  /*
   * number of this instance, used as part of the websocket IDs
   */
  private final int instanceNumber;
  
  public SessionWebsocket(final String pName, final LogSource pLogger, final Session pSession) {
    this.name = pName;
    this.logger = pLogger;
    this.upCastSession = pSession;

    // Locking on the class makes the increment and the read happen together when instances are
    // built concurrently. For example, the third instance gets instanceNumber 3.
    synchronized (SessionWebsocket.class) {
			SessionWebsocket.instanceId++;
			this.instanceNumber = SessionWebsocket.instanceId;
		}

    this.frameChannelsForIDs = new ConcurrentHashMap<String, FrameChannel>( );
    this.idsForFrameChannels = new ConcurrentHashMap<FrameChannel, String>( );
  }

  public void connect(final org.simpleframework.http.socket.Session pSession) {
    final FrameChannel lFrameChannel = pSession.getChannel( );
    
    final Query lQuery = pSession.getRequest( ).getQuery();

    String lPipelineID = null;
    
    try {
			// The counter bump and both map puts share this instance's lock, so concurrent
			// connects never get the same ID and both maps gain the entry together. With
			// instanceNumber 2, the first connection becomes sswid-2-1 and the next sswid-2-2.
			synchronized(this) {
				this.nextID++;
	      lPipelineID = SessionWebsocket.kPIPELIEN_CONNECTION_PREFIX + this.instanceNumber + "-" + this.nextID;
	      
	      this.frameChannelsForIDs.put(lPipelineID, lFrameChannel);
	      this.idsForFrameChannels.put(lFrameChannel, lPipelineID);
			}

			// Registration comes after the maps hold the channel, so onFrame, onError and leave
			// can already resolve the channel's ID.
			lFrameChannel.register(this);

			this.logger.info(8000, "SessionWebsocket: new websocket "+lPipelineID+" for session "+this.upCastSession.getSsid());
		}
		catch (final Exception e) {
			this.logger.warn(8000, "Error 1 in SessionWebsocket:" + e.getMessage( ));
		}
  }

	public void onFrame(final org.simpleframework.http.socket.Session pSession, final Frame pFrame) {

		final FrameType lFrameType = pFrame.getType();
		// The ID is null if the channel is not in the map, and it then shows as null in the log
		// text.
		final String lPipelineID = this.idsForFrameChannels.get(pSession.getChannel( ));

		String lLogMessage1 = "SessionWebsocket::onFrame(TEXT) received for session "+this.upCastSession.getSsid()+" on websocket "+lPipelineID;

		switch (lFrameType) {
			case PING :
				break;
			case PONG :
				break;
			case CLOSE:
				break;
			case TEXT:
				final String lPipelineFrameText = pFrame.getText();
				// Group 1 takes everything before the first colon and group 2 takes the rest,
				// including further colons and, because of DOTALL, line breaks. For example,
				// broadcast:a:b gives the command broadcast and the value a:b.
				final Pattern lPipelineCommandPattern = Pattern.compile("([^:]*):(.*)", Pattern.DOTALL);
				final Matcher lPipelineCommandMatcher = lPipelineCommandPattern.matcher(lPipelineFrameText);

				if(lPipelineCommandMatcher.matches()) {
					final String lPipelienCommand = lPipelineCommandMatcher.group(1);
					final String lPipelienCommandValue = lPipelineCommandMatcher.group(2);

					lLogMessage1 += ": command='"+lPipelienCommand+"' value='"+lPipelienCommandValue+"'";

					// The command match is exact and case-sensitive. The broadcast command also
					// sends to the sender, while broadcastOthers skips it.
					if (lPipelienCommand.equals("broadcast")) {
						this.logger.info(8000, lLogMessage1);
						this.broadcastTextFrame(lPipelienCommandValue, true, pSession.getChannel());
					}
					else if (lPipelienCommand.equals("broadcastOthers")) {
						this.logger.info(8000, lLogMessage1);
						this.broadcastTextFrame(lPipelienCommandValue, false, pSession.getChannel());
					}
					else {
						lLogMessage1 += " -> unknown command";
						this.logger.warn(8000, lLogMessage1);
					}
				}
				else {
					// Text without a colon fails the whole-string match and is only logged.
					lLogMessage1 += ": -> unknown command: "+pFrame.getText();
					this.logger.warn(8000, lLogMessage1);
				}

				break;
			// Any other frame type is logged together with its text and otherwise ignored.
			default:
				lLogMessage1 += ": -> unknown type "+lFrameType+": "+pFrame.getText();
				this.logger.warn(8000, lLogMessage1);
		}
	}

	public void onClose(final org.simpleframework.http.socket.Session pSession, final Reason pReason) {
		this.leave(pSession.getChannel( ));
	}

	public void onError(final org.simpleframework.http.socket.Session pSession, final Exception pException) {
		final String lPipelineID = this.idsForFrameChannels.get(pSession.getChannel( ));
		this.logger.warn(8000, "SessionWebsocket::onError("+lPipelineID+"):" + pException.getMessage());
	}

  /**
   * Removes the frame channel pFrameChannel from the mappings.
   *
   * @param pFrameChannel channel to remove from the maps
   */
  public void leave(final FrameChannel pFrameChannel) {
    // Looking up the ID first means a channel that was already removed returns early, without a
    // second log line.
    final String lPipelineID = this.idsForFrameChannels.get(pFrameChannel);
    if (lPipelineID == null) {
      return;
    }

    this.idsForFrameChannels.remove(pFrameChannel);
    this.frameChannelsForIDs.remove(lPipelineID);

    this.logger.info(8000, "SessionWebsocket: websocket '"+lPipelineID+"' for session "+this.upCastSession.getSsid()+" left.");
  }

  /**
   * Sends a message to all websockets of this session. If sending fails for a
   * websocket, it is removed from the mappings and its channel is closed.
   *
   * @param pMessage       the message to send
   * @param pIncludeSender whether the message is also sent to pFrameChannel
   * @param pFrameChannel  the channel that received the message
   */
	public void broadcastTextFrame(final String pMessage, final boolean pIncludeSender, final FrameChannel pFrameChannel) {
    try {
			final DataFrame lDataFrame = new DataFrame(FrameType.TEXT,  pMessage);

			FrameChannel lFrameChannel = null;
			// The keys of the concurrent map can be iterated while leave removes entries inside
			// the loop. A key removed in the meantime yields a null channel, which is skipped.
			for (final String lPipelineID : this.frameChannelsForIDs.keySet( )) {
				lFrameChannel = this.frameChannelsForIDs.get(lPipelineID);
				if (lFrameChannel == null) {
					continue;
				}
        try {
          // Channels are compared with equals, so when pIncludeSender is false only the sender's
          // own channel is skipped.
          if(pIncludeSender == false && lFrameChannel.equals(pFrameChannel)){
          	continue;
          }
					
					this.logger.info(8000, "SessionWebsocket::broadcastTextFrame for session "+this.upCastSession.getSsid()+" on websocket "+lPipelineID+": '"+pMessage+"'");
					
          lFrameChannel.send(lDataFrame);
        }
        catch (final Exception e) {
          // A failing receiver is removed from both maps before its channel is closed, so later
          // broadcasts no longer try it. An IOException from close is ignored.
          this.leave(lFrameChannel);
          try {
						lFrameChannel.close();
					}
					catch (final IOException ioe) { }
          this.logger.warn(8000, "Error 2 in SessionWebsocket:" + e.getMessage( ));
        }
      }
    }
    catch (final Exception e) {
      this.logger.warn(8000, "Error 3 in SessionWebsocket:" + e.getMessage( ));
    }
  }

}
