package de.lanrovia.util.log;

import de.lanrovia.util.log.filter.LogEventFilter;

import java.util.Arrays;
import java.util.Iterator;

/**
 * The sending end of logging: builds a LogEvent for each call and broadcasts it to the registered
 * listeners. Each call returns the event it sent.
 */
public class LogSource extends LogBroadcasterImpl {

	/** The plain text message codes of the levels FATAL to TRACE, as LogEvent(int, String) uses */
	private static final int[] kLevelCodes = {-167, -1, -161, -175, -162, -163, -164, -165};

	public LogSource(String name) {
		super();
		setName(name);
	}

	/**
	 * Sends the message of the given code, formatted with the parameters.
	 */
	public LogEvent message(int code, Object... params) {
		return broadcast(new LogEvent(code, params));
	}

	/**
	 * Sends the message of the given code, formatted with the parameters, with its exception.
	 */
	public LogEvent message(int code, Object[] params, Throwable exception) {
		return broadcast(new LogEvent(code, params, exception));
	}

	/**
	 * Sends a message of the given code with its own template in place of the bundle text.
	 */
	public LogEvent messageOverride(int code, String template, Object... params) {
		return broadcast(new LogEvent(code, template, params, null));
	}

	/**
	 * Sends the message of the given code at the given level in place of the code's own level.
	 */
	public LogEvent messageLevelOverride(int code, int level, Object... params) {
		return broadcast(new LogEvent(code, level, params, null));
	}

	public LogEvent fatal(String template, Object... params) {
		return send(LogEvent.FATAL, template, params);
	}

	public LogEvent fatal(int code, String message) {
		return broadcast(new LogEvent(LogEvent.FATAL, code, message));
	}

	public LogEvent fatal(int code, String message, Throwable exception) {
		return broadcast(new LogEvent(LogEvent.FATAL, code, message, exception));
	}

	public LogEvent error(String template, Object... params) {
		return send(LogEvent.ERROR, template, params);
	}

	public LogEvent error(int code, String message) {
		return broadcast(new LogEvent(LogEvent.ERROR, code, message));
	}

	public LogEvent error(int code, String message, Throwable exception) {
		return broadcast(new LogEvent(LogEvent.ERROR, code, message, exception));
	}

	public LogEvent warn(String template, Object... params) {
		return send(LogEvent.WARN, template, params);
	}

	public LogEvent warn(int code, String message) {
		return broadcast(new LogEvent(LogEvent.WARN, code, message));
	}

	public LogEvent warn(int code, String message, Throwable exception) {
		return broadcast(new LogEvent(LogEvent.WARN, code, message, exception));
	}

	public LogEvent info(String template, Object... params) {
		return send(LogEvent.INFO, template, params);
	}

	public LogEvent info(int code, String message) {
		return broadcast(new LogEvent(LogEvent.INFO, code, message));
	}

	public LogEvent debug(String template, Object... params) {
		return send(LogEvent.DEBUG, template, params);
	}

	public LogEvent debug(int code, String message) {
		return broadcast(new LogEvent(LogEvent.DEBUG, code, message));
	}

	public LogEvent verbose(String template, Object... params) {
		return send(LogEvent.VERBOSE, template, params);
	}

	public LogEvent detail(String template, Object... params) {
		return send(LogEvent.DETAIL, template, params);
	}

	public LogEvent detail(int code, String message) {
		return broadcast(new LogEvent(LogEvent.DETAIL, code, message));
	}

	/**
	 * Traces the start of a step (TRACE level).
	 */
	public LogEvent enter(String what) {
		return send(LogEvent.TRACE, "entering {0}", new Object[] {what});
	}

	/**
	 * Traces the end of a step (TRACE level).
	 */
	public LogEvent exit(String what) {
		return send(LogEvent.TRACE, "leaving {0}", new Object[] {what});
	}

	/**
	 * Sends a message text of the given level, formatted with the parameters. A Throwable as the
	 * last parameter is taken as the event's exception instead.
	 */
	private LogEvent send(int level, String template, Object[] params) {
		Throwable exception = null;

		if (params != null && params.length > 0 && params[params.length - 1] instanceof Throwable) {
			exception = (Throwable) params[params.length - 1];
			params = Arrays.copyOf(params, params.length - 1);
		}
		return broadcast(new LogEvent(kLevelCodes[level], template, params, exception));
	}

	/**
	 * True when a listener would take a DEBUG message: a listener with a filter that lets DEBUG
	 * pass, an aggregator (it forwards everything) or a listener without a filter.
	 */
	public boolean isDebugEnabled() {
		synchronized (this.subscribers) {
			Iterator iterator = this.subscribers.itemIterator();
			while (iterator.hasNext()) {
				Object listener = iterator.next();
				LogEventFilter filter = null;
				if (listener instanceof LogEventAggregator) {
					return true;
				}
				else if (listener instanceof LogEventCollector) {
					filter = ((LogEventCollector) listener).getFilter();
				}
				else if (listener instanceof LogListenerImpl) {
					filter = ((LogListenerImpl) listener).getFilter();
				}
				if (filter == null || filter.getLevel() >= LogEvent.DEBUG) {
					return true;
				}
			}
		}
		return false;
	}
}
