/*
 * Stand-in for the (obfuscated) desktop integration library net.a, which no package registry
 * serves: plain Swing, only the members the program calls. net.desktop is the same library under
 * readable names and builds on these classes.
 */
package net.a.c;

import javax.swing.JMenuItem;

/** A menu item. */
public class a_2 extends JMenuItem
{
	public a_2()
	{
	}

	public a_2(String text)
	{
		super(text);
	}
}
