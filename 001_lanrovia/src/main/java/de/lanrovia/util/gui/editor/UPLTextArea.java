/*
 * Builds the UPL editor area: the superclass constructor applies the editor preferences, then this
 * one selects the text/upl style, applies the theme read from the class path and applies the
 * preferences a second time; activated hyperlinks go to an external browser.
 */
package de.lanrovia.util.gui.editor;

import de.lanrovia.util.Preferences;
import de.lanrovia.util.inout.InputProxy;

import edu.stanford.ejalbert.BrowserLauncher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.fife.ui.rsyntaxtextarea.Theme;

/**
 * Editor-Textbereich fuer UPL; laedt das Standard-Theme und oeffnet
 * aktivierte Hyperlinks im Browser.
 *
 */
public class UPLTextArea extends EditorTextArea implements HyperlinkListener
{
	/**
	 * UID
	 */
	private static final long serialVersionUID = 1703438590745271069L;

	/**
	 * Konstruktor
	 * @param prefs Application-Preferences
	 */
	public UPLTextArea(final Preferences prefs)
	{
		super(prefs);

		addHyperlinkListener(this);
		// text/upl is the key that both token maker factories map to UplTokenMaker.
		setSyntaxEditingStyle("text/upl");

		Theme theme = null;
		try
		{
			InputStream byteStream = new InputProxy("jar:file:!/de/lanrovia/resources/config/uplDefaultTheme.xml").getByteStream();
			try
			{
				// An IOException from loading prints a trace; any other exception reaches the
				// outer catch, and the area keeps its default look.
				theme = Theme.load(byteStream);
				theme.apply(this);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			theme = null;
		}
		// The second preference pass comes after the theme, so any editor setting the theme also
		// touches ends with the preference value.
		setupFromPrefs();
	}
	
	/**
	 * öffnet einen aktivierten Hyperlink im Browser
	 * @param e parameter
	 * 
	 * @see javax.swing.event.HyperlinkListener#hyperlinkUpdate(javax.swing.event.HyperlinkEvent)
	 */
	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) 
	{
	    // Only an activation (a click) opens the browser; entered and exited events, and links
	    // without a URL, do nothing.
	    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
	    {
	        URL url = e.getURL();
	        if (url != null)
	        {
	        	try
	        	{
	        		BrowserLauncher launcher = new BrowserLauncher();
	        		launcher.openURLinBrowser(url.toString());
	        	}
	        	catch(Exception ex)
	        	{
	        		ex.printStackTrace();
	        	}
            }
        }
    }

}   // ENDE KLASSE
