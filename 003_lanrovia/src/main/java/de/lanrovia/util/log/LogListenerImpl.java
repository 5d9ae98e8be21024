/*
 * Accepts or rejects each event by its own filter and records, in a WeakSet, the broadcasters it
 * was added to, so that a given receiver can later be removed from all of them. The filter field
 * is final: setFilter calls updateFilter on it instead of replacing the reference, so getFilter
 * always returns the same object.
 */
package de.lanrovia.util.log;

import de.lanrovia.util.WeakSet;
import de.lanrovia.util.log.filter.LogEventFilter;

import java.util.Iterator;

/**
 * Default implementation of the LogListener interface providing filtering and member naming.
 *
 */
public class LogListenerImpl implements LogListener {

	/**
	 * Starts with capacity 1; add, remove and iteration all synchronize on the set itself.
	 */
	protected WeakSet subscribedToList = new WeakSet(1);
	private final LogEventFilter filter = new LogEventFilter();
	private String name = "(n/a)";

	/**
	 * Only applies the filter; an accepted event is not stored here.
	 */
	public boolean receiveLogEvent(LogEvent message) {
		return filter.accepts(message);
	}

	public void addedTo(LogBroadcaster log) {

		synchronized (subscribedToList) {
			subscribedToList.add(log);
		}
	}

	public void removedFrom(LogBroadcaster log) {

		synchronized (subscribedToList) {
			subscribedToList.remove(log);
		}
	}

	/**
	 * This method unregisters the specified log listener from all log sources
	 * that it is registered with.
	 */
	public void unregisterFromAll(LogListener thisReceiver) {
		synchronized (subscribedToList) {
			Iterator sources = subscribedToList.iterator();

			while (sources.hasNext()) {
				((LogBroadcaster) sources.next()).removeLogListener(thisReceiver);
			}
		}
	}

	public final LogEventFilter getFilter() {
		return filter;
	}

	public final String getFilterspec() {
		return filter.getSpec();
	}

	public final void setFilter(LogEventFilter filter) {
		this.filter.updateFilter(filter);
	}

	@Override
	public String toString() {
		return "\"" + name + "\" listening to " + subscribedToList.toString();
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}
}
