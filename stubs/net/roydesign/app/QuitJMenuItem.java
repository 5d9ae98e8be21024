/*
 * Stand-in for the MRJ Adapter library (net.roydesign), which no package registry serves:
 * plain Swing, only the members the program calls.
 */
package net.roydesign.app;

import net.roydesign.ui.JScreenMenuItem;

/** The "Quit" item; the application adds it to its own File menu. */
public class QuitJMenuItem extends JScreenMenuItem
{
	public QuitJMenuItem()
	{
		super("Quit");
	}

	/** @return false: this platform has no application menu holding the item */
	public static boolean isAutomaticallyPresent()
	{
		return false;
	}
}
