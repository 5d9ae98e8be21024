package de.lanrovia.util.log;

import de.lanrovia.util.WeakObjectSet;
import de.lanrovia.util.log.filter.LogEventFilter;

import java.util.Iterator;

/** <p>
 *  A <code>LogListener</code> receives <code>{@link LogEvent}</code>s from the
 *  <code>{@link LogBroadcaster}</code>s it is registered with.
 *  </p>
 *  
 *  <p>
 *  This is an implementation of <code>LogListener</code>.
 *  </p>
*/
public class LogListenerImpl implements LogListener {

	protected WeakObjectSet subscribedToList = new WeakObjectSet(1);
	/**
	 * Final and updated in place by setFilter, so references returned by getFilter stay current.
	 */
	private final LogEventFilter filter = new LogEventFilter();
	private String name = "(n/a)";

	public boolean receiveLogEvent(LogEvent in) {
			
		// This base listener only decides acceptance. It stores and forwards nothing.
		return filter.accepts(in);
	
	}
	
	public void addedTo(LogBroadcaster lb) {
	
		subscribedToList.add(lb);
		
	}
	
	public void removedFrom(LogBroadcaster lb) {
	
		subscribedToList.remove(lb);
		
	}
	
	public void unregisterFromAll(LogListener me) {
	
		// me is the listener object that was registered, e.g. an enclosing LogEventCollector,
		// which may differ from this delegate.
		synchronized(subscribedToList) {
			
			Iterator p = subscribedToList.iterator();
		
			while(p.hasNext())
				((LogBroadcaster)p.next()).removeLogListener(me);
		
		}
		
	}
	
	/**
	 * Get filter.
	 */
	public final LogEventFilter getFilter() {
		
		return filter;
	
	}

	/**
	 * Get filter spec.
	 */
	public final String getFilterspec() {
		
		return filter.getSpec();
	
	}
	
	/**
	 * Set filter.
	 */
	public final void setFilter(LogEventFilter f) {
		
		filter.updateFilter(f);
	
	}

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
