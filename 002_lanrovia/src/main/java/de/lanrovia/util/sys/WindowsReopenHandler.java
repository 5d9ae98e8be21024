package de.lanrovia.util.sys;

import com.install4j.api.launcher.StartupNotification;
import de.lanrovia.upcast.AppUI;
import de.lanrovia.util.Utility;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * On Windows a second start of the program is handed to the running one: the documents named on
 * its command line are opened in the running application.
 */
public class WindowsReopenHandler implements StartupNotification.Listener
{
	private final AppUI app;

	public WindowsReopenHandler(AppUI app)
	{
		this.app = app;
		StartupNotification.registerStartupListener(this);
	}

	public void startupPerformed(String parameters)
	{
		final String[] args = Utility.resolveArgumentString(parameters, null);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (String arg : args) {
					if (new File(arg).exists())
						app.openDocument(new File(arg).getAbsolutePath());
				}
			}
		});
	}
}
