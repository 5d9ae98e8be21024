/*
 * Stand-in for the MRJ Adapter library (net.roydesign), which no package registry serves:
 * plain Swing, only the members the program calls.
 */
package net.roydesign.app;

import net.roydesign.ui.JScreenMenuItem;

/** The "Preferences" item; the application adds it to its own File menu. */
public class PreferencesJMenuItem extends JScreenMenuItem
{
	public PreferencesJMenuItem()
	{
		super("Preferences\u2026");
	}

	/** @return false: this platform has no application menu holding the item */
	public static boolean isAutomaticallyPresent()
	{
		return false;
	}
}
