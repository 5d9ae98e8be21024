/*
 * Receives broadcast log events and is told when subscribed or unsubscribed.
 */
package de.lanrovia.util.log;

public interface LogListener {

    boolean receiveLogEvent(LogEvent message);

    void addedTo(LogBroadcaster log);

    void removedFrom(LogBroadcaster log);

}
