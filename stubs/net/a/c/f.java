/*
 * Stand-in for the (obfuscated) desktop integration library net.a, which no package registry
 * serves: plain Swing, only the members the program calls. net.desktop is the same library under
 * readable names and builds on these classes.
 */
package net.a.c;

import javax.swing.JMenu;

/** A menu (used for the recent-file and template menus). */
public class f extends JMenu
{
	public f()
	{
	}

	public f(String text)
	{
		super(text);
	}
}
