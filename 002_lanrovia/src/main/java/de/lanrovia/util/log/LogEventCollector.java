package de.lanrovia.util.log;

import de.lanrovia.util.log.filter.LogEventFilter;

import java.util.ArrayList;

/** 
 *	Assimilates LogEvents and retransmits them (after passing an optional logging filter).
 *	The collector itself provides additional methods to work on the list of collected
 * 	entries (add, remove, iterate...).
*/
public class LogEventCollector extends ArrayList<LogEvent> implements LogBroadcaster, LogListener { 

	private static final long serialVersionUID = 983800703982968882L;

	/**
	 * Filtering is done by the listener delegate and forwarding by the broadcaster delegate. The
	 * collector itself is the list of accepted events.
	 */
	private LogListenerImpl listenerDelegate = new LogListenerImpl();
	private LogBroadcasterImpl broadcasterDelegate = new LogBroadcasterImpl();
	
	public LogEventCollector(String name, final LogEventFilter filter) {
		
		super();
		
		// The delegate keeps its own filter object and updates it from the given one.
		listenerDelegate.setFilter(filter);
	
		broadcasterDelegate.setName(name);
		listenerDelegate.setName(name);

	}
	
	public LogEventCollector(String name, LogBroadcaster lb, final LogEventFilter filter) {
		
		this(name, filter);
		
		// Registers with lb during construction, so lb may deliver events as soon as this call
		// returns.
		lb.addLogListener(this);			
		
	}
	
	/**
		* Get filter.
	    */
	public LogEventFilter getFilter() {
		
		return listenerDelegate.getFilter();
	
	}
	
	/**
		* Set filter.
		*/
	public void setFilter(LogEventFilter f) {
		
		listenerDelegate.setFilter(f);
	
	}
		
	//
	// local interface
	// ---------------------------------------------------------
	//
	
	public boolean equals(Object obj) {
		
		// Identity, not ArrayList content equality, so two collectors holding the same entries
		// stay distinct in subscriber sets.
		return (this == obj);
	
	}
		
	public int hashCode() {
		
		// A fixed value that does not change as entries are added, consistent with identity
		// equals.
		return 0xdeadbeef;
		
	}
		
	//
	// LogListener
	// ---------------------------------------------------------
	//
	
	public synchronized boolean receiveLogEvent(LogEvent in) {

		// Accepted events are stored and then re-broadcast. Rejected events are neither stored nor
		// forwarded.
		if(listenerDelegate.receiveLogEvent(in)) {
			
			add(in);
			broadcast(in);
			return true;
		}
		
		return false;
		
	}
		
	//
	// collected entries
	// ---------------------------------------------------------
	//
	
	/**
		* Get collected notifications.
		*/
	public ArrayList getNotifications() {
	
		// Returns this collector, not a copy. Changes made through it change the collector.
		return this;
		
	}
	
	public void clear() {
		
		super.clear();
		
	}
		
	/**
		* Count the number of entries of the specified type. The type may be one of the levels listed in {@link LogEvent}.
		* @return number of entries
		*/
	public int countType(int type) {
		
		int c = 0;
		
		for(int i = 0; i < size(); i++) {
			
			// Compares the resolved level, which for events without a stored level is looked up
			// through Msg.
			if(getLogEvent(i).getMessageLevel() == type)
				c++;
			
		}
		
		return c;
		
	}
		
	// user level method to access entries
		
	public LogEvent getLogEvent(int pos) throws ArrayIndexOutOfBoundsException {
			
		return (LogEvent) get(pos);
			
	}
	
	/**
		* @return a result table as a string
		*/
	public String getAsString() {
		
		StringBuffer output = new StringBuffer();
		
		// Only levels OFF through TRACE are listed. Events at INHERIT, ALL or other levels are
		// left out. OFF entries are headed "TERMINATING", e.g. "*** 2 ERROR message(s): ***".
		for(int type = LogEvent.OFF; type <= LogEvent.TRACE; type++) {
			
			// count entries to be shown
			
			int c = countType(type);
				
			// show entry type
						
			if(c > 0) {
				
				output.append("*** ");
				output.append(Integer.toString(c));
				output.append(" ");
				output.append(type == LogEvent.OFF ? "TERMINATING" : LogEvent.getLevelName(type));
				output.append(" message(s): ***\n");
				
				// show entries
		
				for(int i = 0; i < size(); i++) {
					
					LogEvent le = getLogEvent(i);
					
					if(le.getMessageLevel() == type) {
						
						output.append("[");
						output.append(Integer.toString(le.getMessageCode()));
						output.append("] ");
						output.append(le.getMessage());
						output.append("\n");
						
					}
					
				}
				
				output.append("\n");
		
			}
		
		}
		
		return output.toString();
		
	}
	
	public void addedTo(LogBroadcaster lb) {
		
		listenerDelegate.addedTo(lb);
		
	}
	
	public void removedFrom(LogBroadcaster lb) {
		
		listenerDelegate.removedFrom(lb);
		
	}
	
	public void unregisterFromAll() {
		
		listenerDelegate.unregisterFromAll(this);
		
	}
	
	//
	//	locate significant entries
	//	---------------------------------------------------------
	//
	
	/** copies the entries of this collector which match the filter parameters into a new LogEventCollector
		* instance.
		* 
		* @param level levels of log entries to copy to the new collector, as defined in {@link LogEvent} (<code>null</code> for all levels).
		* @param including a filter which includes the specified message codes (may be <code>null</code>)
		* @param excluding a filter which removes all entries with the specified message codes (may be <code>null</code>)
		* @return a LogEventCollector holding all {@link LogEvent}s matching the filter spec.
		*/
	public LogEventCollector extractSignificantEntries(int [] level, int[] including, int excluding[]) {
		
		StringBuffer filterspec = new StringBuffer();
		
		// Example: level {ERROR, WARN}, including {42}, excluding {7} gives "+ERROR +WARN +42 -7".
		// A null level gives "ALL" in place of the level terms.
		if(level != null) {
			
			for(int i = 0; i < level.length; i++) {
			
				filterspec.append("+");
				filterspec.append(LogEvent.getLevelName(level[i]));
				filterspec.append(" ");
			
			}
			
		} else {
			
			filterspec.append("ALL");
			filterspec.append(" ");
			
		}
		
		if(including != null) {
			
			for(int i = 0; i < including.length; i++) {
			
				filterspec.append("+");
				filterspec.append(including[i]);
				filterspec.append(" ");
			
			}
		
		}
		
		if(excluding != null) {
			
			for(int i = 0; i < excluding.length; i++) {
			
				filterspec.append("-");
				filterspec.append(excluding[i]);
				filterspec.append(" ");
			
			}
			
		}
		
		// The trim drops the trailing space.
		return extractSignificantEntries(new LogEventFilter(filterspec.toString().trim()));
		
	}
	
	/** copies the entries of this collector which are accepted by the filter into a new LogEventCollector
		* instance.
		* 
		* @param filter a valid LogEventFilter instance
		* @return a LogEventCollector holding all {@link LogEvent}s matching the filter spec.
		*/
	public LogEventCollector extractSignificantEntries(LogEventFilter filter) {
		
		// The new collector has no subscribers, so receiveLogEvent only stores events. It holds
		// the same LogEvent objects, not copies.
		LogEventCollector sl = new LogEventCollector("$tmp", filter);
		
		for(int i = 0; i < size(); i++)
			sl.receiveLogEvent(getLogEvent(i));
		
		return sl;
		
	}

	/** extract the entry identified by id.
	 *  
	 * @param code id of interest
	 * @return <code>null</code> if message wasn't found, otherwise message object.
	 */
	public LogEvent getEntryByCode(int code) {
		
		// Returns the earliest matching entry in collection order.
		LogEventCollector v = extractSignificantEntries(null, new int[] { code }, null);
		
		if(v.size() > 0)
			return v.get(0);
		else
			return null;
		
	}

	/** extract entries with the given type.
	 *  
	 * @param type type of interest
	 * @return <code>LogEventCollector</code> with all elements that match the
	 * type. Never returns null. If no matching entry is found,
	 * <code>LogEventCollector.size == 0</code> is returned.  
	 */
	public LogEventCollector getEntriesByType(int type) {
		
		return extractSignificantEntries(new int[] { type }, null, null);
		
	}
	
	//
	// access entry elements
	// ---------------------------------------------------------
	//
	
	/** access exception.
	 * 
	 * @param pos order number of entry in stack
	 * @return embedded exception or null, if none is present
	 * @throws ArrayIndexOutOfBoundsException if an invalid order number is specified
	 */
	public Throwable getEmbeddedException(int pos) throws ArrayIndexOutOfBoundsException {
		
		LogEvent le = (LogEvent) get(pos);
		return le.getAssociatedException();
		
	}

	/** access parameters needed to format the log message.
	 * 
	 * @param pos order number of requested entry
	 * @return array of Objects if message has any, a null-Object if not
	 * @throws ArrayIndexOutOfBoundsException if an invalid order number is specified
	 */
	public Object[] getParameters(int pos) throws ArrayIndexOutOfBoundsException {
		
		LogEvent le = (LogEvent) get(pos);
		return le.getMessageParameters();
		
	}

	/** access the message code.
	 * 
	 * @param pos order number of requested entry
	 * @return message code of the entry
	 * @throws ArrayIndexOutOfBoundsException if an invalid order number is specified
	 */
	public int getCode(int pos) throws ArrayIndexOutOfBoundsException {
		
		LogEvent le = (LogEvent) get(pos);
		return le.getMessageCode();
		
	}

	/** access the message template.
	 * 
	 * @param pos order number of requested entry
	 * @return template text of the message
	 * @throws ArrayIndexOutOfBoundsException if an invalid order number is specified
	 */
	public String getMessage(int pos) throws ArrayIndexOutOfBoundsException {
			
		LogEvent le = (LogEvent) get(pos);
		// Returns the raw template, not the formatted text given by LogEvent.getMessage.
		return le.getMessageTemplate();
		
	}

	//
	// default filter
	// ---------------------------------------------------------
	//
	
	/** setLevel replaces the filter of this collector by one built from a log level:<br/>
	 *  <ul>
	 *  <li>LogEvent.ALL</li>
	 *  <li>LogEvent.TRACE</li>
	 *  <li>LogEvent.DETAIL</li>
	 *  <li>LogEvent.VERBOSE</li>
	 *  <li>LogEvent.DEBUG</li>
	 *  <li>LogEvent.INFO</li>
	 *  <li>LogEvent.WARN</li>
	 *  <li>LogEvent.ERROR</li>
	 *  <li>LogEvent.FATAL</li>
	 *  <li>LogEvent.OFF</li>
	 *  <li>LogEvent.INHERIT</li>
	 *  </ul>
	 *  @param loglevel one of the level constants above
	 */
	public final void setLevel(int loglevel) {

		// Updates the existing filter object, so references obtained from getFilter see the new
		// level.
		listenerDelegate.setFilter(new LogEventFilter(LogEventFilter.makeFilterSpecFromLogLevel(loglevel)));
		
	}

	//
	// LogBroadcaster
	// ---------------------------------------------------------
	//
	
	public void addLogListener(LogListener subscriber) {
		
		broadcasterDelegate.addLogListener(subscriber);
		
	}
	
	public LogEvent broadcast(LogEvent event) {
		
		return broadcasterDelegate.broadcast(event);
		
	}
	
	public void removeLogListener(LogListener subscriber) {
		
		broadcasterDelegate.removeLogListener(subscriber);
		
	}
	
	public void removeAllSubscribers() {
		
		broadcasterDelegate.removeAllSubscribers();
		
	}
	
	public String toString() {
		
		// Returns the name only, not the list of entries.
		return broadcasterDelegate.getName();
		
	}
		
}
