/*
 * Builds a code page from a UTF-8 text file whose header gives its number and name, while every
 * other non-blank, non-# line maps one byte to one Unicode char. Two hash maps hold the mapping in
 * both directions; an unmapped char gives U+FFFD toward Unicode and null the other way.
 */
package de.lanrovia.util.enc.encodings;

import de.lanrovia.util.enc.FontDescriptor;
import de.lanrovia.util.inout.InputProxy;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.Map;

/**
 * A code page read from a user's <code>.encoding</code> file: lines "codepage N" and "name TEXT", then one line
 * per byte "0xBB 0xUUUU" (byte, Unicode char); empty lines and lines starting with '#' are skipped.
 */
public class EncodingCustom extends EncodingBase {

	private final String source;
	private final Map<Character, Character> toUnicode = new HashMap<Character, Character>();
	private final Map<Character, Character> fromUnicode = new HashMap<Character, Character>();

	public EncodingCustom(InputProxy source) throws Exception {
		this(source, new BufferedReader(source.getCharacterStream("UTF-8")));
	}

	private EncodingCustom(InputProxy proxy, BufferedReader in) throws Exception {
		// Both header lines are read here, in the arguments, because the super call that needs
		// them must come first; the codepage line must be first and the name line second.
		this(proxy, in, in.readLine(), in.readLine());
	}

	private EncodingCustom(InputProxy proxy, BufferedReader in, String codepageLine, String nameLine) throws Exception {
		// The keyword is cut off by its length, so "codepage 1250" gives " 1250" and then 1250.
		super(Integer.parseInt(codepageLine.trim().substring("codepage".length()).trim()), nameLine.trim().substring("name".length()).trim(), null, false);
		this.source = proxy.getSystemId();
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			String[] f = line.split("\\s+");
			char b = (char) Integer.decode(f[0]).intValue();
			char u = (char) Integer.decode(f[1]).intValue();
			toUnicode.put(b, u);
			// A later line for the same byte or char overwrites the earlier one, so when two bytes
			// map to one char, the last byte wins the reverse mapping.
			fromUnicode.put(u, b);
		}
		in.close();
	}

	public String getSource() {
		return source;
	}

	public char char2unicode(FontDescriptor font, char c) {
		Character u = toUnicode.get(c);
		return u == null ? 0xFFFD : u.charValue();
	}

	public String unicode2char(FontDescriptor font, char ch) {
		Character b = fromUnicode.get(ch);
		return b == null ? null : b.toString();
	}
}
