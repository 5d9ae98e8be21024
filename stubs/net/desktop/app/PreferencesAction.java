/*
 * Stand-in for the desktop integration library net.desktop, which no package registry serves:
 * plain Swing, only the members the program calls. It builds on the net.a stand-in (the same library
 * under obfuscated names), so its menus and items are the ones AppUI handles.
 */
package net.desktop.app;

/** The "Preferences" menu item. */
public class PreferencesAction extends net.a.c.a_2
{
	public PreferencesAction()
	{
		super("Preferences\u2026");
	}

	/** @return false: this platform has no application menu, the window menus carry the item */
	public static boolean isPlatformProvided()
	{
		return false;
	}
}
