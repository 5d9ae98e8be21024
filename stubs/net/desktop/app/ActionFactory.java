/*
 * Stand-in for the desktop integration library net.desktop, which no package registry serves:
 * plain Swing, only the members the program calls. It builds on the net.a stand-in (the same library
 * under obfuscated names), so its menus and items are the ones AppUI handles.
 */
package net.desktop.app;

/**
 * Hands out the About, Preferences and Quit items. Each call gives a new item, since a Swing
 * menu item can stand in one menu only and every window has its own menu bar.
 */
public class ActionFactory
{
	private static ActionFactory instance = null;

	public static synchronized ActionFactory getInstance()
	{
		if (instance == null)
			instance = new ActionFactory();
		return instance;
	}

	public AboutAction getAboutItem()
	{
		return new AboutAction();
	}

	public PreferencesAction getPreferencesItem()
	{
		return new PreferencesAction();
	}

	public QuitAction getQuitItem()
	{
		return new QuitAction();
	}
}
