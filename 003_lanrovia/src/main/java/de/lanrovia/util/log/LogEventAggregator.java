/*
 * Receives log events and passes them on to its listeners, and keeps a registry of LogfileWriter
 * listeners under generated ids. Attaching a writer stores it in the map, subscribes it to this
 * broadcaster and names it after its id. Detaching a writer discards it and drops it from the map.
 */
package de.lanrovia.util.log;

import de.lanrovia.util.Utility;
import de.lanrovia.util.log.filter.LogEventFilter;
import de.lanrovia.util.log.handlers.LogfileWriter;
import de.lanrovia.util.log.helpers.LoggingContextObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Enhancement of the simple collector that provides a central registry for the handling of logfile
 * output. No extended functionality available.
 * 
 */
public class LogEventAggregator extends LogEventCollector {

    protected HashMap<String, LogfileWriter> logWriters = new HashMap<String, LogfileWriter>();

    public LogEventAggregator() {
        super("__aggregator", new LogEventFilter());
    }

    /**
     * Skips the inherited filter and storage: every event goes straight to the listeners, and the
     * result is always true.
     */
    public boolean receiveLogEvent(LogEvent logevent) {
        broadcast(logevent);
        return true;
    }

    public synchronized String attachLogfileWriter(LogfileWriter writer) {
        String sId = null;

        // Draws new ids until one is not already in the map; hyphens in the UUID become
        // underscores, so each id is "LFW_" followed by the UUID.
        do {
            sId = "LFW_" + Utility.generateUUID().replace('-', '_');
        }
        while (logWriters.containsKey(sId));

        // On any exception the method returns null instead of an id, and steps already done before
        // the failure are not undone.
        try {
            logWriters.put(sId, writer);
            addLogListener(writer);
            writer.setName(sId);
        }
        catch (Exception ex) {
            return null;
        }

        return sId;
    }

    public synchronized boolean detachLogfileWriter(String writerId) {
        if (logWriters.containsKey(writerId)) {
            ((LogfileWriter) logWriters.get(writerId)).discard();
            logWriters.remove(writerId);
        }
        else {
            return false;
        }

        return true;
    }

    public synchronized void detachLogfileWriters(LoggingContextObject removeThis) {
        Iterator<String> it = logWriters.keySet().iterator();
        ArrayList<String> discardList = new ArrayList<String>();

        // Keys are copied first, so entries can be removed from the map inside the loop without
        // disturbing its iterator.
        while (it.hasNext()) {
            discardList.add(it.next());
        }

        for (int i = 0; i < discardList.size(); i++) {
            String key = discardList.get(i);
            LogfileWriter disc = logWriters.get(key);

            // Writers bound to the given context, and writers with no context at all, are
            // discarded and dropped from the map.
            if ((disc.getContextObject() == removeThis) || (disc.getContextObject() == null)) {
                disc.discard();
                logWriters.remove(key);
            }
        }
    }
}
