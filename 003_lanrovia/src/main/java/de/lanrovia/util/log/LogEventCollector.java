package de.lanrovia.util.log;

import de.lanrovia.util.log.filter.LogEventFilter;

import java.util.ArrayList;

/**
 * Implementation of a log collector, a specialized catch-all container for the log events
 * received from a broadcaster.
 * 
 */
public class LogEventCollector
        extends ArrayList<LogEvent>
        implements LogBroadcaster, LogListener {

    private static final long serialVersionUID = 983800703982968882L;

    private LogListenerImpl listener = null;
    private LogBroadcasterImpl broadcaster = null;

    public LogEventCollector(String name, LogEventFilter filter) {
        super();

        listener = new LogListenerImpl();
        broadcaster = new LogBroadcasterImpl();

        listener.setFilter(filter);
        broadcaster.setName(name);
        listener.setName(name);
    }

    public LogEventCollector(String name, LogBroadcaster broadcaster, LogEventFilter filter) {
        super();

        listener = new LogListenerImpl();
        this.broadcaster = new LogBroadcasterImpl();

        listener.setFilter(filter);
        this.broadcaster.setName(name);

        listener.setName(name);

        // This is the parameter, not the field, so the collector subscribes itself to the given
        // source.
        broadcaster.addLogListener(this);
    }

    public LogEventFilter getFilter() {
        return listener.getFilter();
    }

    public void setFilter(LogEventFilter filter) {
        listener.setFilter(filter);
    }

    public void setName(String name) {
        broadcaster.setName(name);
        listener.setName(name);
    }

    /**
     * Identity equality and a fixed hash replace ArrayList's content-based versions. A collector
     * thus keeps one stable identity in listener sets while its contents change, and two
     * collectors holding equal events stay distinct.
     */
    public boolean equals(Object obj) {
        return (this == obj);
    }

    public int hashCode() {
        return 0xdeadbeef;
    }

    public boolean receiveLogEvent(LogEvent logevent) {
        if (this.listener.receiveLogEvent(logevent)) {
            // Adding is locked on this collector, and broadcasting happens outside the lock.
            // Rejected events are neither stored nor passed on.
            synchronized (this) {
                add(logevent);
            }

            broadcast(logevent);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public ArrayList getNotifications() {
        return this;
    }

    public void clear() {
        super.clear();
    }

    public int countType(int level) {
        int nMatches = 0;

        for (int nPos = 0; nPos < size(); nPos++) {
            LogEvent testme = getLogEvent(nPos);
            // Exact level match. Events without an explicit level count under the level derived
            // from their code.
            if (testme.getMessageLevel() == level) nMatches++;
        }

        return nMatches;
    }

    /**
     * Returns a notification message by index
     */
    public LogEvent getLogEvent(int index)
            throws ArrayIndexOutOfBoundsException {
        return get(index);
    }

    /**
     * Returns a String dump of this collector's content.
     */
    public String getAsString() {
        StringBuffer retval = new StringBuffer();

        // Only OFF through TRACE are listed, so events at INHERIT, ALL or other values never
        // appear. OFF is labelled TERMINATING. The whole list is scanned once per level.
        for (int nLevel = LogEvent.OFF; nLevel <= LogEvent.TRACE; nLevel++) {
            int nItems = countType(nLevel);

            if (nItems > 0) {
                retval.append("*** ");
                retval.append(Integer.toString(nItems));
                retval.append(" ");
                retval.append(nLevel == LogEvent.OFF ? "TERMINATING" : LogEvent.getLevelName(nLevel));
                retval.append(" message(s): ***\n");

                for (int nPos = 0; nPos < size(); nPos++) {
                    LogEvent note = getLogEvent(nPos);

                    if (note.getMessageLevel() == nLevel) {
                        retval.append("[");
                        retval.append(Integer.toString(note.getMessageCode()));
                        retval.append("] ");
                        retval.append(note.getMessage());
                        retval.append("\n");
                    }
                }

                retval.append("\n");
            }
        }

        return retval.toString();
    }

    public void addedTo(LogBroadcaster entity) {
        listener.addedTo(entity);
    }

    public void removedFrom(LogBroadcaster entity) {
        listener.removedFrom(entity);
    }


    public void unregisterFromAll() {
        listener.unregisterFromAll(this);
    }


    /**
     * Helper function that builds a filter from the given message levels, message codes to include
     * and message codes to exclude, and returns a new collector holding the matching entries.
     * 
     * Passing null to any parameter that would specify a criterion (e.g., null to
     * interestingCodes) is allowed; null for interestingTypes means all levels.
     */
    public LogEventCollector extractSignificantEntries(int[] interestingTypes,
            int[] interestingCodes, int[] exclusionCodes) {
        // For example, types {ERROR, WARN}, codes {42} and exclusions {7} build "+ERROR +WARN +42
        // -7". Null types start the spec with "ALL" instead.
        StringBuffer filterExpression = new StringBuffer();

        if (interestingTypes != null) {
            for (int nLevel = 0; nLevel < interestingTypes.length; nLevel++) {
                filterExpression.append("+");
                filterExpression.append(LogEvent.getLevelName(interestingTypes[nLevel]));
                filterExpression.append(" ");
            }
        }
        else {
            filterExpression.append("ALL");
            filterExpression.append(" ");
        }

        if (interestingCodes != null) {
            for (int nCode = 0; nCode < interestingCodes.length; nCode++) {
                filterExpression.append("+");
                filterExpression.append(interestingCodes[nCode]);
                filterExpression.append(" ");
            }
        }

        if (exclusionCodes != null) {
            for (int nCode = 0; nCode < exclusionCodes.length; nCode++) {
                filterExpression.append("-");
                filterExpression.append(exclusionCodes[nCode]);
                filterExpression.append(" ");
            }
        }

        return extractSignificantEntries(new LogEventFilter(filterExpression.toString().trim()));
    }

    public LogEventCollector extractSignificantEntries(LogEventFilter filterSpec) {
        // The result is named with a ".$tmp" suffix and uses the given filter. It holds the same
        // event objects, not copies, and has no listeners of its own.
        LogEventCollector result = new LogEventCollector(listener.getName() + ".$tmp", filterSpec);

        for (int nPos = 0; nPos < size(); nPos++) {
            result.receiveLogEvent(getLogEvent(nPos));
        }

        return result;
    }


    /**
     * Returns the event in this list with the given message code or null when no messages with that
     * code exist.
     */
    public LogEvent getEntryByCode(int where) {
        // Builds the spec "OFF +where" (no level, only this code) and returns the first match in
        // this list's order.
        LogEventCollector filtered = extractSignificantEntries(
                new LogEventFilter(LogEvent.getLevelName(LogEvent.OFF) + " +" + where));

        return (filtered.size() > 0) ? filtered.get(0) : null;
    }


    /**
     * Returns an event collector with all message from the given type.
     */
    public LogEventCollector getEntriesByType(int where) {
        return extractSignificantEntries(new int[] {where}, null, null);
    }


    /**
     * Returns the exception stored with the given entry in the event list.
     */
    public Throwable getEmbeddedException(int where)
            throws ArrayIndexOutOfBoundsException {
        return get(where).getAssociatedException();
    }

    /**
     * Returns the message parameters for the given entry.
     */
    public Object[] getParameters(int where)
            throws ArrayIndexOutOfBoundsException {
        return get(where).getMessageParameters();
    }

    /**
     * Returns the message code for the given entry.
     * 
     * Throws IndexOutOfBounds if nothing with this index exists.
     */
    public int getCode(int where)
            throws ArrayIndexOutOfBoundsException {
        return get(where).getMessageCode();
    }

    /**
     * Returns the message template for the given entry.
     * 
     * Throws IndexOutOfBounds if nothing with this index exists.
     */
    public String getMessage(int where)
            throws ArrayIndexOutOfBoundsException {
        // Returns the unformatted template, unlike LogEvent.getMessage.
        return get(where).getMessageTemplate();
    }


    /**
     * Sets the logging level of this collector by replacing its filter with one built from the
     * given level.
     */
    public final void setLevel(int logLevel) {
        // The filter object is updated in place, so references obtained from getFilter see the new
        // level.
        listener.setFilter(new LogEventFilter(LogEventFilter.makeFilterSpecFromLogLevel(logLevel)));
    }

    public void addLogListener(LogListener listener) {
        broadcaster.addLogListener(listener);
    }

    public LogEvent broadcast(LogEvent note) {
        return broadcaster.broadcast(note);
    }

    public void removeLogListener(LogListener listener) {
        broadcaster.removeLogListener(listener);
    }

    public void removeAllSubscribers() {
        broadcaster.removeAllSubscribers();
    }

    public String toString() {
        return broadcaster.getName() + "==" + getAsString();
    }
}
