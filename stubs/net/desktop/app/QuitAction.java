/*
 * Stand-in for the desktop integration library net.desktop, which no package registry serves:
 * plain Swing, only the members the program calls. It builds on the net.a stand-in (the same library
 * under obfuscated names), so its menus and items are the ones AppUI handles.
 */
package net.desktop.app;

/** The "Quit" menu item; AppUI quits on any action of a net.a.a.d item. */
public class QuitAction extends net.a.a.d
{
	public QuitAction()
	{
		super();
	}

	/** @return false: this platform has no application menu, the window menus carry the item */
	public static boolean isPlatformProvided()
	{
		return false;
	}
}
