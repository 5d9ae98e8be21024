/*
 * Stand-in for the install4j launcher API (com.install4j.api.launcher), which no package
 * registry serves: only the members the program calls. Without an install4j launcher no second
 * start is passed on, so the registered listeners are kept but not called.
 */
package com.install4j.api.launcher;

import java.util.ArrayList;
import java.util.List;

/** Notification of a running application about later starts of the same program. */
public class StartupNotification
{
	/** Receives the command line of a later start. */
	public interface Listener
	{
		void startupPerformed(String parameters);
	}

	private static final List<Listener> listeners = new ArrayList<Listener>();
	private static boolean handleQuit = true;

	/** registers a listener for later starts */
	public static void registerStartupListener(Listener listener)
	{
		listeners.add(listener);
	}

	/** sets whether the launcher quits the application on a system shutdown */
	public static void setHandleQuit(boolean handle)
	{
		handleQuit = handle;
	}
}
