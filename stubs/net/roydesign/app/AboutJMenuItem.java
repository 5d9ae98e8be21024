/*
 * Stand-in for the MRJ Adapter library (net.roydesign), which no package registry serves:
 * plain Swing, only the members the program calls.
 */
package net.roydesign.app;

import net.roydesign.ui.JScreenMenuItem;

/** The "About" item; the application adds it to its own Help menu. */
public class AboutJMenuItem extends JScreenMenuItem
{
	public AboutJMenuItem()
	{
		super("About");
	}

	/** @return false: this platform has no application menu holding the item */
	public static boolean isAutomaticallyPresent()
	{
		return false;
	}
}
