/*
 * Stand-in for the desktop integration library net.desktop, which no package registry serves:
 * plain Swing, only the members the program calls. It builds on the net.a stand-in (the same library
 * under obfuscated names), so its menus and items are the ones AppUI handles.
 */
package net.desktop.ui;

/** An item of a menu. */
public class ActionMenuItem extends net.a.c.a_2
{
	public ActionMenuItem()
	{
	}

	public ActionMenuItem(String text)
	{
		super(text);
	}
}
