package de.lanrovia.util.log.handlers;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * ConsoleHandler that logs SEVERE messages to System.err, all other levels to System.out
 */
public class DifferentiatingConsoleHandler extends StreamHandler {
	/** The stream for stdout */
	private OutputStream stdoutStream = System.out;
	/** The stream for stderr */
	private OutputStream stderrStream = System.err;
	/** Has the header been written yet? */
	private boolean re_headWritten;
	/** The error writer */
	private Writer errorWriter;
	/** The output writer */
	private Writer outputWriter;

	// Configures the default level, filter, formatter and encoding.
	private void configureDefaults() {
		// Runs after the superclass constructor, so the stream fields are set by now and
		// setEncoding below creates both writers.
		setLevel(Level.ALL);
		setFilter(null);
		setFormatter(new SimpleFormatter());
		try {
			setEncoding(null);
		} 
		catch (Exception e) {
			try {
				setEncoding(null);
			}
			catch (Exception e2) {
			}
		}
	}

	/**
	 * Create a DifferentiatingConsoleHandler with default settings
	 */
	public DifferentiatingConsoleHandler() {
		configureDefaults();
	}


	/**
	 * Ignore the given OutputStream: We always write to stdout and stderr
	 * 
	 * @see java.util.logging.StreamHandler#setOutputStream(java.io.OutputStream)
	 */
	protected synchronized void setOutputStream(OutputStream out) throws SecurityException {
		// nothing
	}


    /**
     * Set the character encoding used by this <tt>Handler</tt>.
     * <p>
     * The encoding should be set before any <tt>LogRecords</tt> are written to
     * the <tt>Handler</tt> (i.e. before any data has been sent to the output
     * stream).
     * 
     * @param encoding
     *            The name of the character encoding.
     * @exception UnsupportedEncodingException
     *                If the named encoding is not supported.
     */
    public void setEncoding(String encoding)
        				throws SecurityException, UnsupportedEncodingException {
        // The superclass constructor can reach this override before this class's field
        // initializers have run. The streams are then still null, and only the superclass state is
        // set.
        super.setEncoding(encoding);
        if (stdoutStream == null || stderrStream == null) {
            return;
        }
        // Flushes pending text in the old encoding before both writers are replaced.
        flush();
        // A null encoding means the platform default charset.
        if (encoding == null) {
        	errorWriter  = new OutputStreamWriter(stderrStream);
        	outputWriter = new OutputStreamWriter(stdoutStream);
        } else {
        	errorWriter  = new OutputStreamWriter(stderrStream,  encoding);
        	outputWriter = new OutputStreamWriter(stdoutStream,  encoding);
        }
    }


	/**
	 * Format and publish a <tt>LogRecord</tt>.
	 * <p>
	 * The <tt>DifferentiatingConsoleHandler</tt> publishes the record to System.err if its level is SEVERE,
	 * and to System.out otherwise.
	 * 
	 * @param record
	 *            description of the log event.
	 */
	public synchronized void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		String msg;
		try {
			msg = getFormatter().format(record);
		}
		catch (Exception e) {
			reportError(null, e, ErrorManager.FORMAT_FAILURE);
			return;
		}
		try {
			// Writing to appropriate stream
			if (!re_headWritten) {
				errorWriter.write(getFormatter().getHead(this));
				re_headWritten = true;
			}

			// This is an identity check, so only Level.SEVERE itself goes to stderr. Every other
			// level, including custom ones, goes to stdout.
			if (record.getLevel() == Level.SEVERE) {
				errorWriter.write(msg);
			} else {
				outputWriter.write(msg);;
			}
		}
		catch (Exception ex) {
			reportError(null, ex, ErrorManager.WRITE_FAILURE);
		}
		// Flushes after every record, so stdout and stderr output keeps its interleaving order.
		flush();
	}


	/**
	 * Check if a given log record should be logged.
	 * 
	 * @param record
	 *            a LogRecord
	 * @return true if the log record should be logged.
	 */
	public boolean isLoggable(LogRecord record) {
		if (record == null) {
			return false;
		}
		// StreamHandler.isLoggable also needs an output stream of its own, which this handler never
		// sets, so the level and the filter are checked here.
		return getLevel() != Level.OFF && record.getLevel().intValue() >= getLevel().intValue()
				&& (getFilter() == null || getFilter().isLoggable(record));
	}


    /**
     * Flush any buffered messages.
     */
	public synchronized void flush() {
        // Each writer is flushed in its own try, so a failure on one still flushes the other.
        if (errorWriter != null) {
        	try {
        		errorWriter.flush();
        	}
        	catch (Exception e) {
        		reportError(null, e, ErrorManager.FLUSH_FAILURE);
        	}
        }
        if (outputWriter != null) {
        	try {
        		outputWriter.flush();
        	}
        	catch (Exception e) {
        		reportError(null, e, ErrorManager.FLUSH_FAILURE);
        	}
        }
	}


    /**
     * Writes a head if none was written yet, so each tail follows a head. Because the flag is
     * shared, stdout gets only the tail once stderr has received the head.
     */
    private synchronized void closeWriters() throws SecurityException {
		if(errorWriter != null) {
			try {
				if (!re_headWritten) {
					errorWriter.write(getFormatter().getHead(this));
					re_headWritten = true;
				}
				errorWriter.write(getFormatter().getTail(this));
				errorWriter.flush();
			}
			catch(Exception e) {
				reportError(null, e, ErrorManager.CLOSE_FAILURE);
			}
			// Clearing the streams makes any later setEncoding return before recreating writers.
			errorWriter = null;
			stderrStream = null;
		}
		if(outputWriter != null) {
			try {
				if (!re_headWritten) {
					outputWriter.write(getFormatter().getHead(this));
					re_headWritten = true;
				}
				outputWriter.write(getFormatter().getTail(this));
				outputWriter.flush();
			}
			catch(Exception e) {
				reportError(null, e, ErrorManager.CLOSE_FAILURE);
			}
			outputWriter = null;
			stdoutStream = null;
		}
	}


    /**
     * Close all the writers.
     */
	public synchronized void close() throws SecurityException {
		closeWriters();
	}
}
