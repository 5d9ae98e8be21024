package de.lanrovia.util.sys.bridges;

import de.lanrovia.util.log.LogSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

/**
 * Runs an external command and waits for it at most a given time; a command that takes longer is
 * killed. The lines the command writes are passed to the log as debug messages.
 */
public class WatchedCommandExecutor
{
	/** returned by startCommand when the command was killed after the timeout */
	public static final int kTimedOut = -9998;

	private final String[] command;
	private final long timeoutMillis;
	private final StringBuffer output = new StringBuffer();

	/**
	 * @param command the program and its arguments
	 * @param timeoutMillis how long to wait for the command, in milliseconds
	 */
	public WatchedCommandExecutor(String[] command, long timeoutMillis)
	{
		this.command = command;
		this.timeoutMillis = timeoutMillis;
	}

	/**
	 * Start the command and wait for it.
	 *
	 * @param log where the command's output goes
	 * @return the exit code of the command, or kTimedOut
	 */
	public int startCommand(LogSource log) throws IOException, InterruptedException
	{
		log.debug("executing " + String.join(" ", command));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				String line;
				while ((line = r.readLine()) != null) {
					synchronized (output) {
						output.append(line).append('\n');
					}
					log.debug(line);
				}
			} catch (IOException ignored) {
			}
		});
		reader.start();
		if (!p.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
			p.destroyForcibly();
			log.error("command " + command[0] + " killed after " + timeoutMillis + " ms");
			return kTimedOut;
		}
		reader.join(1000);
		return p.exitValue();
	}

	/** @return what the command wrote to its output and error streams */
	public String getOutput()
	{
		synchronized (output) {
			return output.toString();
		}
	}
}
