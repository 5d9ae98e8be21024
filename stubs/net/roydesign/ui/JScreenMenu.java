/*
 * Stand-in for the MRJ Adapter library (net.roydesign), which no package registry serves:
 * plain Swing, only the members the program calls.
 */
package net.roydesign.ui;

import javax.swing.JMenu;

/** Menu of a screen menu bar. */
public class JScreenMenu extends JMenu
{
}
