/*
 * Stand-in for the MRJ Adapter library (net.roydesign), which no package registry serves:
 * plain Swing, only the members the program calls.
 */
package net.roydesign.ui;

import javax.swing.JMenuBar;

/** Menu bar of a window. */
public class JScreenMenuBar extends JMenuBar
{
}
