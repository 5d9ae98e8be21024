/*
 * Caches a one-character String for every char value, indexed by that char.
 */
package de.lanrovia.util;

public class CharToString {
	public final static String[] map = new String[65536];
	static {
		for(int i = 0; i < 65536; i++) {
			map[i] = Character.toString((char) i);
		}
	}
}
