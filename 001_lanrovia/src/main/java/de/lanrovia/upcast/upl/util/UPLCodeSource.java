/*
 * Pairs a UPL source's URL string with the Reader that supplies its text; both are fixed at
 * construction and only handed back through getters.
 */
package de.lanrovia.upcast.upl.util;

import java.io.Reader;

public class UPLCodeSource {
	
	// *** Data members ***
	private Reader reader = null;
	private String sourceURL = null;
	
	// *** Constructor ***
	public UPLCodeSource(String sourceURL, Reader reader) {
		this.reader = reader;
		this.sourceURL = sourceURL;
	}

	// *** Methods ***
	
	public String getSourceURL() {
		return sourceURL;
	}

	public Reader getReader() {
		return reader;
	}
	
}
