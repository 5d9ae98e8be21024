/*
 * Stand-in for the MRJ Adapter library (net.roydesign), which no package registry serves:
 * plain Swing, only the members the program calls.
 */
package net.roydesign.ui;

import javax.swing.JMenuItem;

/** Item of a screen menu. */
public class JScreenMenuItem extends JMenuItem
{
	public JScreenMenuItem()
	{
	}

	public JScreenMenuItem(String text)
	{
		super(text);
	}
}
