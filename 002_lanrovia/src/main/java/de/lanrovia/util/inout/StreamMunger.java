package de.lanrovia.util.inout;

import de.lanrovia.util.log.LogSource;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Thread that copies an InputStream to a selectable target (console, log, buffer or stream).
**/
public class StreamMunger extends Thread {

	/**
	 * Shared by all instances: any constructor given a non-null LogSource replaces the logger for
	 * every StreamMunger, including threads already running.
	 */
	private static LogSource logger = new LogSource(StreamMunger.class.getName());

	// redirect targets
	public static final int kDiscard  =  0;
	public static final int kSysOut   =  1;
	public static final int kSysErr   =  2;
	public static final int kLogInfo  =  3;
	public static final int kLogDebug =  4;
	public static final int kLogError =  5;
	public static final int kLogWarn  =  6;
	public static final int kLogMessage =  7;
	public static final int kStringBuffer = 8;
	public static final int kOutputStream = 9;
	
	
	InputStream input;
	String prefix;
	int mode = kDiscard;
	StringBuffer buffer = null;
	OutputStream output = null;
	/** where lines copied to the OutputStream are also sent (kDiscard: nowhere) */
	int logMode = kDiscard;
	StreamMungerActivityController controller = null;
	
	/**
	 * Redirect an InputStream (e.g. incoming process response stream) line by line to the target given by mode.
	 * If the prefix is not empty, each line is printed as
	 * <pre>
	 * 	prefix>line
	 * </pre>
	 * A non-null LogSource replaces the logger used by all instances.
	 */
	public StreamMunger(InputStream x, String arg, int mode, LogSource logSrc) {
		input = x;
		// A null prefix becomes empty, so run() can call length() on it without a null check.
		this.prefix = arg == null ? "" : arg;
		this.mode = mode;
		if (logSrc != null) {
			logger = logSrc;
		}
	}
	
	/**
	 * Redirect an InputStream (e.g. incoming process response stream) line by line into a StringBuffer.
	 * A non-null LogSource replaces the logger used by all instances.
	 */
	public StreamMunger(InputStream x, StringBuffer buf, LogSource logSrc) {
		buffer = buf;
		input = x;
		this.prefix = "";
		this.mode = kStringBuffer;
		if (logSrc != null) {
			logger = logSrc;
		}
	}
	
	/**
	 * Redirect an InputStream (e.g. incoming process response stream) byte by byte into an OutputStream,
	 * which is closed when the input ends. A null OutputStream discards the data.
	 * A non-null LogSource replaces the logger used by all instances.
	 */
	public StreamMunger(InputStream x, OutputStream stream, LogSource logSrc) {
		output = stream;
		input = x;
		this.prefix = "";
		this.mode = kOutputStream;
		if (logSrc != null) {
			logger = logSrc;
		}
	}
	
	/**
	 * As above; the controller is told of every piece of input that arrives.
	 */
	public StreamMunger(InputStream x, String arg, int mode, LogSource logSrc, StreamMungerActivityController controller) {
		this(x, arg, mode, logSrc);
		this.controller = controller;
	}

	public StreamMunger(InputStream x, OutputStream stream, LogSource logSrc, StreamMungerActivityController controller) {
		this(x, stream, logSrc);
		this.controller = controller;
	}

	/**
	 * Copies into the OutputStream and also sends each line to the target given by logMode.
	 */
	public StreamMunger(InputStream x, int logMode, OutputStream stream, LogSource logSrc, StreamMungerActivityController controller) {
		this(x, stream, logSrc, controller);
		this.logMode = logMode;
	}

	public void run() {
		try {
			// This mode copies raw bytes with no decoding. All other modes decode the input with
			// the platform default charset and split it into lines.
			if (mode == kOutputStream) {
				int b = -1;
				ByteArrayOutputStream line = logMode != kDiscard ? new ByteArrayOutputStream() : null;
				while ((b = input.read()) != -1) {
					if (controller != null) {
						controller.activityCallback();
					}
					if (line != null) {
						if (b == '\n') {
							emit(logMode, line.toString().replaceAll("\r$", ""));
							line.reset();
						} else {
							line.write(b);
						}
					}
					// The input is read to its end even when there is no output stream, so the
					// data is consumed and dropped.
					if (output != null) {
						output.write(b);
					}
				}
				if (line != null && line.size() > 0) {
					emit(logMode, line.toString());
				}
			} else {
				InputStreamReader inStream = new InputStreamReader(input);
				BufferedReader src = new BufferedReader(inStream);
				String line = null;
				while ((line = src.readLine()) != null) {
					if (controller != null) {
						controller.activityCallback();
					}
					emit(mode, line);
				}
			}

		} catch (java.io.IOException x) {
			// A read error ends the copy. It is logged, not rethrown.
			logger.verbose(x.getMessage(), x);
		} finally {
			// The output stream is closed on both normal end and error. The input stream is never
			// closed here.
			if (output != null) {
				try {output.close();} catch (Exception x) {}
			}
		}
	}

	/**
	 * Sends one line to the target.
	 */
	private void emit(int target, String line) {
		String pref = prefix.length() > 0 ? prefix + ">" : "";
		switch (target) {
			// kSysOut and any mode value not listed below print to System.out.
			case kSysOut   :
			default        :  System.out.println(pref + line);  break;
			case kSysErr   :  System.err.println(pref + line);  break;
			case kLogError :  logger.message(-195, pref + line);       break;
			case kLogWarn  :  logger.message(-196, pref + line);        break;
			case kLogInfo  :  logger.message(-194, pref + line);        break;
			case kLogDebug :  logger.message(-197, pref + line);       break;
			// kLogMessage uses the same message code as kLogInfo.
			case kLogMessage :  logger.message(-194, pref + line);  break;
			// readLine strips the line terminator, so each line is stored with "\n"
			// whatever the source used.
			case kStringBuffer :  if (buffer != null) { buffer.append(line); buffer.append("\n"); }; break;
			case kDiscard  :  break;
		}
	}
}
