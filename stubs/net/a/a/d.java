/*
 * Stand-in for the (obfuscated) desktop integration library net.a, which no package registry
 * serves: plain Swing, only the members the program calls. net.desktop is the same library under
 * readable names and builds on these classes.
 */
package net.a.a;

import javax.swing.JMenuItem;

/** The "Quit" menu item; its action quits the application. */
public class d extends JMenuItem
{
	public d()
	{
		super("Quit");
		setActionCommand("quit");
	}
}
