/*
 * Stand-in for the (obfuscated) desktop integration library net.a, which no package registry
 * serves: plain Swing, only the members the program calls. net.desktop is the same library under
 * readable names and builds on these classes.
 */
package net.a.a;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Application services: the application name, the application menu items (about, preferences,
 * quit), the default menu bar and the listeners for open-document events (net.a.d.a_2). This
 * platform has no application menu, so the items are only handed out; the windows carry their
 * own About, Preferences and Quit items.
 */
public class a_2
{
	private static a_2 instance = null;

	private String name = null;
	private JMenuBar menuBar = null;
	private JMenuItem aboutItem = new net.a.c.a_2("About");
	private JMenuItem preferencesItem = new net.a.c.a_2("Preferences\u2026");
	private JMenuItem quitItem = new d();
	private List<ActionListener> openDocumentListeners = new ArrayList<ActionListener>();

	private a_2()
	{
		aboutItem.setActionCommand("about");
		preferencesItem.setActionCommand("prefs");
	}

	/** @return the services of this application */
	public static synchronized a_2 a()
	{
		if (instance == null)
			instance = new a_2();
		return instance;
	}

	/** sets the application name */
	public void a(String name)
	{
		this.name = name;
	}

	/** adds a listener for open-document events (net.a.d.a_2) */
	public void a(ActionListener listener)
	{
		openDocumentListeners.add(listener);
	}

	/** sets the menu bar shown when no window is open */
	public void a(JMenuBar menuBar)
	{
		this.menuBar = menuBar;
	}

	/** @return the application's "About" item */
	public JMenuItem c()
	{
		return aboutItem;
	}

	/** @return the application's "Preferences" item */
	public JMenuItem d()
	{
		return preferencesItem;
	}

	/** @return the application's "Quit" item */
	public JMenuItem e()
	{
		return quitItem;
	}
}
