package de.lanrovia.util;

/**
 * The character sets the web server's answers name.
 */
public enum Charset {
	UTF_8("UTF-8");

	private final String name;

	Charset(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The same as {@link #getName()}. */
	public String getDisplayName() {
		return name;
	}
}
