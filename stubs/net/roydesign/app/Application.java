/*
 * Stand-in for the MRJ Adapter library (net.roydesign), which no package registry serves:
 * plain Swing, only the members the program calls.
 */
package net.roydesign.app;

/**
 * The running application. Each call for an item gives a new item, since a Swing menu item
 * can stand in one menu only and every window has its own menu bar.
 */
public class Application
{
	private static Application instance = null;

	public static synchronized Application getInstance()
	{
		if (instance == null)
			instance = new Application();
		return instance;
	}

	public AboutJMenuItem getAboutJMenuItem()
	{
		return new AboutJMenuItem();
	}

	public PreferencesJMenuItem getPreferencesJMenuItem()
	{
		return new PreferencesJMenuItem();
	}

	public QuitJMenuItem getQuitJMenuItem()
	{
		return new QuitJMenuItem();
	}
}
