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

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/** 
 * Logfile writing log listener
 */

public class LogfileWriter extends LogListenerImpl {
	WeakReference<LoggingContextObject> contextRef = null;
	HashMap<String,WeakReference<LoggingContextObject>> contextFilter = null;
	boolean appending = false;
	OutputStream fileStream = null;
	
	Writer writer = null;
	
	String path = null;
	
	/**
	 * Create a new logfile writer for the specified file
	 * 
	 * @param path path to the logfile or "upcast:stdout" or "upcast:stderr" for CLI output
	 * @param contextName e.g. "root"
	 * @param contextObject ready-made loggingcontextobject or instance of appropriate DomainObject
	 * @param filterString filter expression
	 * @param append true if existing files should be appended to, false if they should be truncated upon creation
	 * @throws Exception if instantiating the streams failed
	 */
	public LogfileWriter(
		String path, 
		String contextName, 
		LoggingContextObject contextObject, 
		String filterString, 
		boolean append) throws Exception {
		
		super();
		
		this.appending = append;
		this.path = path;
		
		try {
			// The console targets match without regard to case. Closing a SystemOutputStreamWriter
			// leaves the system stream open, and fileStream stays null for these targets.
			if (path.equalsIgnoreCase("upcast:stdout")) {
				writer = new SystemOutputStreamWriter(System.out);
			}
			else if (path.equalsIgnoreCase("upcast:stderr")) {
				writer = new SystemOutputStreamWriter(System.err);
			}
			else {
				DiskFile file = new DiskFile(path);
				// The path is prepared before the file is opened; append decides whether existing
				// content is kept or truncated.
				file.ensurePath();
				fileStream= new FileOutputStream(file.getFile(), append);
				// The encoding is fixed to UTF-8, which matches the declaration XMLLogfileWriter
				// writes.
				writer = new OutputStreamWriter(fileStream, "UTF-8");
			}
		}
		catch (Exception e) {
			// The failing path is logged, and the exception is rethrown, so no writer is built
			// half-initialised.
			StaticLogger.getLogger().message(-39, path);
			throw e;
		}
		
		// This must run before updateFilter, which receives the contextFilter built here.
		setContextObject(contextName, contextObject);
		this.getFilter().updateFilter(filterString, null, this.contextFilter);
		StaticLogger.getLogger().detail("instantiating new logfile writer writing to " //$NON-NLS-1$
			+ path + " (" + (append ? "appending" : "creating new file") + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}


	/**
	 * Create a new logfile writer for the specified file, with the default filter
	 * 
	 * @see #LogfileWriter(String, String, LoggingContextObject, String, boolean)
	 */
	public LogfileWriter(String path, String contextName, LoggingContextObject contextObject, boolean append) throws Exception {
		this(path, contextName, contextObject, null, append);
	}


	/**
	 * Specify the contextObject this LogListener should restrict itself to
	 * 
	 * @param contextName (or null for no restriction)
	 * @param contextObject instance providing access to the logging context (or null for no restriction)
	 */
	public final void setContextObject(String contextName, LoggingContextObject contextObject) {
		if (contextName == null || contextObject == null) {
			contextRef = null;
		}
		else {
			// The context is held weakly, so this listener does not keep it alive;
			// getContextObject may return null once it is collected.
			contextRef = new WeakReference<LoggingContextObject>(contextObject);
			if (contextName.equalsIgnoreCase("root")) {  //$NON-NLS-1$
				getFilter();
				contextFilter = LogEventFilter.createLoggingContextFilter(
					contextObject, null, null, null, null, null);
			}
			else if (contextName.equalsIgnoreCase("application")) { //$NON-NLS-1$
				getFilter();
				contextFilter = LogEventFilter.createLoggingContextFilter(
					null, contextObject, null, null, null, null);
			}
			else if (contextName.equalsIgnoreCase("run")) { //$NON-NLS-1$
				getFilter();
				contextFilter = LogEventFilter.createLoggingContextFilter(
					null, null, contextObject, null, null, null);
			}
			else if (contextName.equalsIgnoreCase("pipeline")) { //$NON-NLS-1$
				getFilter();
				contextFilter = LogEventFilter.createLoggingContextFilter(
					null, null, null, contextObject, null, null);
			}
			else if (contextName.equalsIgnoreCase("module")) { //$NON-NLS-1$
				getFilter();
				contextFilter = LogEventFilter.createLoggingContextFilter(
					null, null, null, null, contextObject, null);
			}
			else if (contextName.equalsIgnoreCase("component")) { //$NON-NLS-1$
				getFilter();
				contextFilter = LogEventFilter.createLoggingContextFilter(
					null, null, null, null, null, contextObject);
			}
			else {
				contextRef = null;
				contextFilter = null;
			}
		}
	}
	
	
	/**
	 * This listener's current context object
	 * 
	 * @return current context (or null)
	 */
	public final LoggingContextObject getContextObject() {
		return contextRef == null ? null : contextRef.get();
	}
	
	
	/**
	 * Receive and handle the log event if it matches our filter expression
	 * 
	 * @param logEvent the LogEvent to receive
	 * @return true if the event has been written (i.e. has not been vetoed by filters) 
	 */
	public boolean receiveLogEvent(LogEvent logEvent) {
		if (this.getFilter().accepts(logEvent)) {
			write(logEvent);
			return true;
		}
		return false;
	}
	
	
	/* (non-Javadoc)
	 * @see de.lanrovia.util.log.LogListenerImpl#removedFrom(de.lanrovia.util.log.LogBroadcaster)
	 */
	@Override
	public void removedFrom(LogBroadcaster broadcaster) {
		super.removedFrom(broadcaster);
		// The listener closes its streams as soon as it is detached from a broadcaster.
		this.close();
		StaticLogger.getLogger().detail("discarding logfile writer \"" + this.getName() + "\" from " +  //$NON-NLS-1$ //$NON-NLS-2$ 
			((LogBroadcasterImpl)broadcaster).getName());
	}


	/**
	 * Close this listener
	 */
	protected void close() {
		try {
			OutputProxy.close(writer, fileStream, null);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Write the log message to the logfile
	 * 
	 * @param logEvent
	 */
	protected void write(LogEvent logEvent) {
		if (writer != null) {
			try {
				String fullMessage = logEvent.getFullMessage();
				writer.write(fullMessage);
				// Adds a line separator only when the message lacks one, so each event ends up on
				// its own line.
				if (!fullMessage.endsWith(HostProperties.getLineSep())) {
					writer.write(HostProperties.getLineSep());
				}
				// Flushes per event, so the file is current even if close is never called.
				writer.flush();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Unregisters this logfile writer from all broadcasters
	 */
	public void discard() {
		this.unregisterFromAll(this);
	}
}
