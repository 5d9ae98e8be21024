/*
 * Window listener that ends the whole program when the user closes the window it is attached to.
 */
package de.lanrovia.gopixel;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class FontTestWindowAdapter extends WindowAdapter {
	final  FontTest fontTest;


	/*******************************************************************************************************
	 *
	 * Constructor
	 *
	 * @param fontTest
	 *
	 *******************************************************************************************************/
	FontTestWindowAdapter(FontTest fontTest) {
		this.fontTest = fontTest;
	}


	/*******************************************************************************************************
	 *
	 * Overrides windowClosing-method for exiting application
	 *
	 *******************************************************************************************************/
	@Override
	public void windowClosing(WindowEvent windowEvent) {
		// Exits the JVM with status 0, which closes every window and stops all threads, not just
		// this window.
		System.exit(0);
	}
}
