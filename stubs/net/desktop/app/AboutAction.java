/*
 * Stand-in for the desktop integration library net.desktop, which no package registry serves:
 * plain Swing, only the members the program calls. It builds on the net.a stand-in (the same library
 * under obfuscated names), so its menus and items are the ones AppUI handles.
 */
package net.desktop.app;

/** The "About" menu item. */
public class AboutAction extends net.a.c.a_2
{
	public AboutAction()
	{
		super("About");
	}

	/** @return false: this platform has no application menu, the window menus carry the item */
	public static boolean isPlatformProvided()
	{
		return false;
	}
}
