package de.lanrovia.util.log;

import de.lanrovia.util.Utility;
import de.lanrovia.util.log.filter.LogEventFilter;
import de.lanrovia.util.log.handlers.LogfileWriter;
import de.lanrovia.util.log.helpers.LoggingContextObject;

import java.util.ArrayList;
import java.util.HashMap;

/** <p>
 *  <code>LogEventAggregator</code> forwards every received logging event to its listeners
 *  (&quot;sinks&quot;) without filtering or storing it, and manages the attached
 *  {@link LogfileWriter}s.
 *  </p>
*/
public class LogEventAggregator extends LogEventCollector {

	/** attached logfile writers by their access id.
	 * 
	 */
	protected HashMap<String,LogfileWriter> logWriters = new HashMap<String,LogfileWriter>();
	
	public LogEventAggregator() {
		
		// The filter is never consulted, because receiveLogEvent below does not call the
		// superclass.
		super("aggregator", new LogEventFilter());
		
	}
	
	/**
	 * Forwards every event without filtering and without adding it to the list, and always reports
	 * it as accepted.
	 */
	public synchronized boolean receiveLogEvent(LogEvent event) {
	
		broadcast(event);
		return true;
		
	}
	
	/**
	* Attaches a logfile writer. An identifier for that LFW is returned so that it can be detached later.
	* 
	* @param logWriter 	{@link LogfileWriter}
	* @return 			The access id for this logWriter, or <code>null</code> if attaching failed
	*/
	synchronized public String attachLogfileWriter(LogfileWriter logWriter) {
		String id = null;
		
		// determine a new id for this writer
		do {
			// The id is "LFW_" plus a UUID with '-' replaced by '_'. It is regenerated until it is
			// not already in use.
			id = "LFW_" + Utility.generateUUID().replace('-', '_');
		} while (logWriters.containsKey(id));
		
		// attach writer and listener
		try {
			logWriters.put(id, logWriter);
			this.addLogListener(logWriter);
			logWriter.setName(id);
		} catch (Exception x) {
			// Any failure while attaching is reported as a null id.
			id = null;
		}
		
		return id;
	}
	
	/**
	* Detaches a logfile writer.
	* 
	* @param id		The ID for the {@link LogfileWriter}
	* @return		<code>true</code> if a writer with that ID was attached
	*/
	synchronized public boolean detachLogfileWriter(String id) {		
		if (logWriters.containsKey(id)) {
			LogfileWriter writer = logWriters.get(id);
			// The writer is discarded before it is removed from the map.
			writer.discard();
			logWriters.remove(id);
			return true;
		}
		return false;
	}

	/**
	* Detaches all logfile writers associated with a given {@link LoggingContextObject}
	* and all writers without a context object.
	* 
	* @param loco		The {@link LoggingContextObject}
	*/
	synchronized public void detachLogfileWriters(LoggingContextObject loco) {
		ArrayList<String> allIds = new ArrayList<String>();
		
		// copy all ids
		for (String id : logWriters.keySet()) {
			allIds.add(id);
		}
		
		// now look for matching writers and unregister them
		for (int i=0; i < allIds.size(); i++) {
			String id = allIds.get(i);
			LogfileWriter writer = logWriters.get(id);
			
			// Writers without a context object are detached for every call, including a call with
			// null.
			if ((writer.getContextObject()==loco) || (writer.getContextObject()==null)) {
				writer.discard();
				logWriters.remove(id);
			}
		}
	}

}
