package de.lanrovia.util.log.filter;

import de.lanrovia.msg.Msg;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.helpers.LoggingContextObject;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Decides which LogEvents pass, from a filter specification: whitespace- or comma-separated
 * tokens executed in the given sequence.
 * <ul>
 * <li>a level name (<code>FATAL</code> ... <code>TRACE</code>, <code>ALL</code>): that level and
 * all more severe ones; <code>OFF</code>: none</li>
 * <li><code>+level</code> / <code>-level</code>: enable / disable that message type
 * (<code>+all</code>, <code>-all</code>: every type)</li>
 * <li><code>+code</code> / <code>-code</code>: enable / disable that message, given by its number
 * or its constant name, whatever its type</li>
 * <li><code>inherit</code>: the settings of the parent filter</li>
 * </ul>
 * A specification naming no level (and not inheriting) takes INFO and higher. A leading
 * exclamation mark is skipped here; see {@link #calcEffectiveLogfilterspec(String)}.
 */
public class LogEventFilter {

	/** The system property with an externally supplied filter specification */
	private static final String kExternalFilterSpecProperty = "de.lanrovia.logfilterspec";

	private String spec = "";
	/** Indexed by level + 1, from OFF (-1) to TRACE (7) */
	private boolean[] levels = new boolean[LogEvent.TRACE + 2];
	/** Message codes enabled (true) or disabled (false) whatever their level */
	private HashMap<Integer, Boolean> codes = new HashMap<Integer, Boolean>();
	/** Context keys (see LogEvent.kMDC*Key) the events must belong to; null for all */
	private HashMap<String, WeakReference<LoggingContextObject>> contextFilter = null;

	public LogEventFilter() {
		this("", null);
	}

	public LogEventFilter(String spec) {
		this(spec, null);
	}

	/**
	 * @param spec the filter specification
	 * @param parent the filter that <code>inherit</code> refers to (may be null)
	 */
	public LogEventFilter(String spec, LogEventFilter parent) {
		updateFilter(spec, parent, null);
	}

	/**
	 * Replaces the settings of this filter.
	 *
	 * @param spec the filter specification
	 * @param parent the filter that <code>inherit</code> refers to (may be null)
	 * @param contextFilter the logging contexts events must belong to, as made by
	 *            {@link #createLoggingContextFilter}, or null for all
	 */
	public void updateFilter(String spec, LogEventFilter parent,
			HashMap<String, WeakReference<LoggingContextObject>> contextFilter) {
		boolean[] newLevels = new boolean[levels.length];
		HashMap<Integer, Boolean> newCodes = new HashMap<Integer, Boolean>();
		boolean levelSeen = false;
		String text = (spec == null) ? "" : spec.trim();

		if (text.startsWith("!")) {
			text = text.substring(1);
		}

		for (String token : text.split("[\\s,]+")) {
			if (token.length() == 0) {
				continue;
			}
			if (token.equalsIgnoreCase(LogEvent.getLevelName(LogEvent.INHERIT))) {
				levelSeen = true;
				if (parent != null) {
					System.arraycopy(parent.levels, 0, newLevels, 0, newLevels.length);
					newCodes.putAll(parent.codes);
				}
				else {
					setThreshold(newLevels, LogEvent.INFO);
				}
			}
			else if (token.charAt(0) == '+' || token.charAt(0) == '-') {
				boolean enable = token.charAt(0) == '+';
				String name = token.substring(1);

				if (isLevelName(name)) {
					levelSeen = true;
					int level = LogEvent.getLevelId(name);
					if (name.equalsIgnoreCase("ALL") || name.equalsIgnoreCase("ANY")) {
						Arrays.fill(newLevels, enable);
					}
					else {
						newLevels[level + 1] = enable;
					}
				}
				else {
					Integer code = getCode(name);
					if (code != null) {
						newCodes.put(code, Boolean.valueOf(enable));
					}
				}
			}
			else if (isLevelName(token)) {
				levelSeen = true;
				setThreshold(newLevels, LogEvent.getLevelId(token));
			}
		}

		if (!levelSeen) {
			setThreshold(newLevels, LogEvent.INFO);
		}

		this.spec = (spec == null) ? "" : spec;
		this.levels = newLevels;
		this.codes = newCodes;
		this.contextFilter = contextFilter;
	}

	/**
	 * Replaces the settings of this filter by a copy of those of the given filter.
	 */
	public void updateFilter(LogEventFilter filter) {
		this.spec = filter.spec;
		this.levels = filter.levels.clone();
		this.codes = new HashMap<Integer, Boolean>(filter.codes);
		this.contextFilter = filter.contextFilter;
	}

	/**
	 * Replaces the settings of this filter by the given level and all more severe ones.
	 */
	public void updateFilter(int level) {
		updateFilter(makeFilterSpecFromLogLevel(level), null, null);
	}

	public boolean accepts(LogEvent event) {
		if (contextFilter != null) {
			for (Map.Entry<String, WeakReference<LoggingContextObject>> entry : contextFilter.entrySet()) {
				if (getContext(event, entry.getKey()) != entry.getValue().get()) {
					return false;
				}
			}
		}
		return accepts(event.getMessageCode(), event.getMessageLevel());
	}

	/**
	 * Tells whether a message of the given code (at its own level) would pass.
	 */
	public boolean accepts(int code) {
		return accepts(code, Msg.getMessageLevel(code));
	}

	private boolean accepts(int code, int level) {
		Boolean byCode = codes.get(Integer.valueOf(code));

		if (byCode != null) {
			return byCode.booleanValue();
		}
		if (level < LogEvent.OFF || level > LogEvent.TRACE) {
			return false;
		}
		return levels[level + 1];
	}

	/**
	 * @return the most detailed level that passes, or OFF if none does
	 */
	public int getLevel() {
		for (int level = LogEvent.TRACE; level >= LogEvent.FATAL; level--) {
			if (levels[level + 1]) {
				return level;
			}
		}
		return LogEvent.OFF;
	}

	public String getSpec() {
		return spec;
	}

	public String toString() {
		return getSpec();
	}

	/**
	 * The specification that applies: one starting with "!" overrides the system property
	 * de.lanrovia.logfilterspec, which otherwise overrides the given one.
	 *
	 * @param spec the filter specification of the settings (may be null)
	 * @return the filter specification to use, without a leading "!"
	 */
	public static String calcEffectiveLogfilterspec(String spec) {
		String external = System.getProperty(kExternalFilterSpecProperty);

		if (spec != null && spec.trim().startsWith("!")) {
			return spec.trim().substring(1).trim();
		}
		if (external != null && external.trim().length() > 0) {
			return external.trim();
		}
		return (spec == null) ? "" : spec.trim();
	}

	/**
	 * @return the filter specification for the given level and all more severe ones, e.g.
	 *         "INFO" for 3
	 */
	public static String makeFilterSpecFromLogLevel(int level) {
		return LogEvent.getLevelName(level);
	}

	/**
	 * Builds the context part of a filter: events must belong to each of the given context
	 * objects (null ones are not checked).
	 */
	public static HashMap<String, WeakReference<LoggingContextObject>> createLoggingContextFilter(
			LoggingContextObject root, LoggingContextObject application, LoggingContextObject run,
			LoggingContextObject pipeline, LoggingContextObject module, LoggingContextObject component) {
		HashMap<String, WeakReference<LoggingContextObject>> map =
				new HashMap<String, WeakReference<LoggingContextObject>>();
		LoggingContextObject[] objects = {root, application, run, pipeline, module, component};
		String[] keys = {LogEvent.kMDCRootKey, LogEvent.kMDCApplicationKey, LogEvent.kMDCRunKey,
				LogEvent.kMDCPipelineKey, LogEvent.kMDCModuleKey, LogEvent.kMDCComponentKey};

		for (int i = 0; i < keys.length; i++) {
			if (objects[i] != null) {
				map.put(keys[i], new WeakReference<LoggingContextObject>(objects[i]));
			}
		}
		return map;
	}

	private static LoggingContextObject getContext(LogEvent event, String key) {
		if (key.equals(LogEvent.kMDCRootKey)) {
			return event.getRoot();
		}
		else if (key.equals(LogEvent.kMDCApplicationKey)) {
			return event.getApplication();
		}
		else if (key.equals(LogEvent.kMDCRunKey)) {
			return event.getRun();
		}
		else if (key.equals(LogEvent.kMDCPipelineKey)) {
			return event.getPipeline();
		}
		else if (key.equals(LogEvent.kMDCModuleKey)) {
			return event.getModule();
		}
		else {
			return event.getComponent();
		}
	}

	/** Enables the given level and all more severe ones, disables the rest; OFF disables all. */
	private static void setThreshold(boolean[] levels, int threshold) {
		for (int level = LogEvent.OFF; level <= LogEvent.TRACE; level++) {
			levels[level + 1] = threshold != LogEvent.OFF && level <= threshold;
		}
	}

	private static boolean isLevelName(String name) {
		int level = LogEvent.getLevelId(name);
		return (level != LogEvent.OFF && level != LogEvent.INHERIT) || name.equalsIgnoreCase("OFF");
	}

	/** The code of a message given by its number or constant name, or null if unknown. */
	private static Integer getCode(String name) {
		try {
			return Integer.valueOf(name);
		}
		catch (NumberFormatException e) {
			int code = Msg.getMessageId(name);
			return (code == Msg.kUnknownMessage) ? null : Integer.valueOf(code);
		}
	}
}
