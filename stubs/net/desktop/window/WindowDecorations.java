/*
 * Stand-in for the desktop integration library net.desktop, which no package registry serves:
 * plain Swing, only the members the program calls. It builds on the net.a stand-in (the same library
 * under obfuscated names), so its menus and items are the ones AppUI handles.
 */
package net.desktop.window;

/** What the platform's window decorations show. */
public class WindowDecorations
{
	/** @return false: the title bar shows no unsaved-changes mark, so the title has to */
	public static boolean showsModifiedState()
	{
		return false;
	}
}
