/*
 * Keeps a set of LogListener subscribers and hands each broadcast LogEvent to all of them in turn.
 * Adding or removing a subscriber also calls its addedTo or removedFrom with this broadcaster, so
 * listeners can track where they are registered. Every change to the set and every walk over it
 * locks the set itself.
 */
package de.lanrovia.util.log;

import de.lanrovia.util.WeakObjectSet;

import java.util.Iterator;

/** <p>
 *  Implementation of LogBroadcaster.
 *  </p>
 *  
 *   @see {@link LogBroadcaster}
*/
public class LogBroadcasterImpl implements LogBroadcaster {

	protected WeakObjectSet subscribers = new WeakObjectSet(1);
	protected String name = "(n/a)";
	
	public void addLogListener(LogListener subscriber) {
		
		if(subscriber == null)
			return;
		
		synchronized(subscribers) {
			
			// A subscriber already present is left alone, so addedTo runs at most once per
			// registration.
			if(subscribers.contains(subscriber))
				return;
			subscribers.add(subscriber);
			subscriber.addedTo(this);
		
		}
		
	}
	
	public void removeLogListener(LogListener subscriber) {
		
		if(subscriber == null)
			return;
		
		synchronized(subscribers) {
			
			subscribers.remove(subscriber);
			// removedFrom is called even if the subscriber was never in the set.
			subscriber.removedFrom(this);
		
		}
		
	}
	
	public LogEvent broadcast(LogEvent event) {
		
		synchronized(subscribers) {
			
			Iterator i = subscribers.iterator();
			
			while(i.hasNext())
				((LogListener)i.next()).receiveLogEvent(event);
		
		}
		
		return event;
		
	}
	
	@Override
	public void removeAllSubscribers() {

		synchronized(subscribers) {
			
			Iterator i = subscribers.iterator();
			
			while(i.hasNext())
				((LogListener)i.next()).removedFrom(this);
			
			// Listeners are all told first, then the set is emptied in one step.
			subscribers.clearEntries();
		
		}
		
	}
	
	@Override
	public String toString() {
		
		return "\"" + name + "\" with Listeners " + subscribers.toString();
		
	}

	public final void setName(String name) {
	
		this.name = name;
	
	}
	
	public final String getName() {
	
		return name;
	
	}
	
}
