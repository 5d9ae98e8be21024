/*
 * Stand-in for the (obfuscated) desktop integration library net.a, which no package registry
 * serves: plain Swing, only the members the program calls. net.desktop is the same library under
 * readable names and builds on these classes.
 */
package net.a.b;

import java.awt.Desktop;
import java.net.URI;

/** Opens URLs with the desktop's browser or mail program. */
public class b_2
{
	public static void a(String url) throws Exception
	{
		URI uri = new URI(url);

		if ("mailto".equalsIgnoreCase(uri.getScheme()))
			Desktop.getDesktop().mail(uri);
		else
			Desktop.getDesktop().browse(uri);
	}
}
