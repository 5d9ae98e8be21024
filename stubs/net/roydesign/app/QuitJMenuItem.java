/*
 * Stand-in for the MRJ Adapter library (net.roydesign), which no package registry serves:
 * plain Swing, only the members the program calls. It builds on the net.a stand-in (the same
 * library under obfuscated names), as net.desktop does, so its Quit item is the one AppUI handles.
 */
package net.roydesign.app;

/** The "Quit" item; the application adds it to its own File menu. AppUI quits on any action of a net.a.a.d item. */
public class QuitJMenuItem extends net.a.a.d
{
	public QuitJMenuItem()
	{
		super();
	}

	/** @return false: this platform has no application menu holding the item */
	public static boolean isAutomaticallyPresent()
	{
		return false;
	}
}
