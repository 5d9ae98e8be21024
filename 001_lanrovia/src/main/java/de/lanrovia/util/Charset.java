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

	/** The first version's name of {@link #getName()}. */
	public String getDisplayName() {
		return name;
	}
}
