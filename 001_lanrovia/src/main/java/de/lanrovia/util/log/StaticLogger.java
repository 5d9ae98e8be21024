package de.lanrovia.util.log;

/**
 * Holds the one LogSource for code that has no logging context of its own.
 */
public class StaticLogger {

	private static final LogSource logger = new LogSource("StaticLogger");

	public static LogSource getLogger() {
		return logger;
	}
}
