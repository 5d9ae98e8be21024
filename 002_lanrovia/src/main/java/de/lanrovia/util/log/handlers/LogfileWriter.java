package de.lanrovia.util.log.handlers;

import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.log.LogBroadcaster;
import de.lanrovia.util.log.LogBroadcasterImpl;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogListenerImpl;
import de.lanrovia.util.log.StaticLogger;
import de.lanrovia.util.log.filter.LogEventFilter;
import de.lanrovia.util.log.helpers.LoggingContextObject;
import de.lanrovia.util.log.helpers.SystemOutputStreamWriter;
import de.lanrovia.util.sys.HostProperties;

import java.io.FileWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;

/**
 * <span class='mp:clazz'>de.lanrovia.util.log.handlers.LogfileWriter</span><br>
 * <code>LogfileWriter</code> is a listener for broadcast log events.
 * It will write events to a logfile.<br/>
 * If "<code>upcast:stdout</code>" or "<code>upcast:stderr</code>" is used as a "filename", the
 * events are written to the corresponding system stream instead of a file.<br/>
 * <p>
 * Only log events that are accepted by the <code>LogEventFilter</code> of the <code>LogfileWriter</code> will be
 * written to the logfile.<br/>
 * <p>
 * To dismiss any <code>LogfileWriter</code>, its <code>discard()</code> method must be called.<br/>
 * <p>
 * See also <code>LogListener</code>, <code>LogEventFilter</code>.<br/>
 *
 * @see LogEventFilter
 */
public class LogfileWriter extends LogListenerImpl{

    protected OutputProxy logfile = null;
    /**
     * Held weakly so this writer does not keep the context object alive. Once it is collected,
     * getContextObject returns null.
     */
    WeakReference<LoggingContextObject> contextRef = null;
    boolean appending = false;
    Writer writer = null;

    /**
     * Names are matched case-insensitively, and any other value is a file path. With append false,
     * an existing file is truncated. Any failure while opening is logged and rethrown, so no
     * half-built writer is returned.
     */
    public LogfileWriter(String logfileName, String loggingContext, LoggingContextObject context, boolean append) throws Exception{
        this.appending = append;
        try {
            // A null logfileName throws a NullPointerException here, which is logged and rethrown
            // like any other opening failure.
            if (logfileName.equalsIgnoreCase("upcast:stdout")) {
                writer = new SystemOutputStreamWriter(System.out);
            } else if (logfileName.equalsIgnoreCase("upcast:stderr")) {
                writer = new SystemOutputStreamWriter(System.err);
            } else {
                DiskFile f = new DiskFile(logfileName);
                // FileWriter cannot create missing directories, so the path is prepared before the
                // file is opened.
                f.ensurePath();
                writer = new FileWriter(f.getFile(), append);
            }
        } catch (Exception e) {
            // Logs message -39 with the name, then rethrows so the caller still receives the
            // original exception.
            StaticLogger.getLogger().message(-39, logfileName);
            throw e;
        }
        // The context is only set once the writer is open, so a failed open never leaves a context
        // assigned.
        setContextObject(loggingContext, context);
        StaticLogger.getLogger().detail("instantiating new logfile writer writing to " + logfileName + " (" + (appending?"appending":"creating new file") + ")");
    }

    /**
     * Use this method to set this <code>LogfileWriter</code>'s "logging context". It assigns the
     * logging context, and creates a corresponding <code>LogEventFilter</code>.<p>
     * Valid values for logging context are:<p>
     * <ul>
     *  <li><code>root</code>
     *  <li><code>application</code>
     *  <li><code>pipeline</code>
     *  <li><code>module</code>
     *  <li><code>component</code>
     * </ul>
     *
     * @param loggingContext <code>String</code>
     * @param newContextObject <code>LoggingContextObject</code>
     */
    public final void setContextObject(String loggingContext, LoggingContextObject newContextObject){
        // A null name or a null object clears the context. An unrecognised name (below) clears it
        // as well.
        if (loggingContext == null || newContextObject == null) {
            contextRef = null;
            getFilter().updateFilter(getFilter().getSpec(), null, null);
        } else {
            contextRef = new WeakReference<LoggingContextObject>(newContextObject);
            if (loggingContext.equalsIgnoreCase("root")) {
                // Each level passes the object in its own one of the five positions, in the order
                // root, application, pipeline, module, component.
                getFilter().updateFilter(getFilter().getSpec(), null,
                        LogEventFilter.createLoggingContextFilter(newContextObject, null, null, null, null));
            } else if (loggingContext.equalsIgnoreCase("application")) {
                getFilter().updateFilter(getFilter().getSpec(), null,
                        LogEventFilter.createLoggingContextFilter(null, newContextObject, null, null, null));
            } else if (loggingContext.equalsIgnoreCase("pipeline")) {
                getFilter().updateFilter(getFilter().getSpec(), null,
                        LogEventFilter.createLoggingContextFilter(null, null, newContextObject, null, null));
            } else if (loggingContext.equalsIgnoreCase("module")) {
                getFilter().updateFilter(getFilter().getSpec(), null,
                        LogEventFilter.createLoggingContextFilter(null, null, null, newContextObject, null));
            } else if (loggingContext.equalsIgnoreCase("component")) {
                getFilter().updateFilter(getFilter().getSpec(), null,
                        LogEventFilter.createLoggingContextFilter(null, null, null, null, newContextObject));
            } else {
                contextRef = null;
                getFilter().updateFilter(getFilter().getSpec(), null, null);
            }
        }
    }

    /**
     * Returns the <code>LoggingContextObject</code> for which the <code>LogfileWriter</code> is listening.
     * @return <code>LoggingContextObject</code>
     */
    public final LoggingContextObject getContextObject() {
        // Null if no context was set, if it was cleared, or if the object has been garbage
        // collected.
        return (contextRef!=null?(LoggingContextObject)contextRef.get():null);
    }

    /**
     * Writes the event if the filter accepts it.
     */
    @Override
    public boolean receiveLogEvent(LogEvent event){
        // Returns true only when the event was actually written.
        if (getFilter().accepts(event)) {
            writeEvent(event);
            return true;
        } else {
            return false;
        }
    }

    /**
     * When <code>removeListener</code> is called on the <code>LogBroadcaster</code>, this method
     * calls <code>close()</code> on the writer used.
     * @param broadcaster LogBroadcaster
     */
    @Override
    public void removedFrom(LogBroadcaster broadcaster) {
        // Close failures are printed rather than thrown, so removal completes and the detail
        // message below is still logged.
        super.removedFrom(broadcaster);
        try {
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The broadcaster must be a LogBroadcasterImpl, otherwise this cast throws.
        StaticLogger.getLogger().detail("discarding logfile writer \"" + getName() + "\" from " + ((LogBroadcasterImpl)broadcaster).getName());
    }

    /** writes an log event to the file */
    private void writeEvent(LogEvent event) {
        if (writer == null) return;
        try {
            String s = event.getFullMessage();
            writer.write(s);
            // The separator is added only when it is missing, so each event ends on a line of its
            // own without a doubled blank line. For example, "abc" gets a separator appended,
            // while "abc" already ending in the separator is written unchanged.
            if (!s.endsWith(HostProperties.getLineSep()))
                writer.write(HostProperties.getLineSep());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The <code>LogfileWriter</code> unregisters itself from all <code>LogBroadcaster</code>s.
     */
     public void discard(){
         // This must be called to dismiss the writer.
         unregisterFromAll(this);
     }

}
