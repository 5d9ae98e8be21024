package de.lanrovia.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * URL encoding with %20 for the space (for mailto: links, fragments and queries), on UTF-8.
 */
public class CustomURLEncoder
{
	private static final String kUnreserved = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~";

	/** characters that may stand unescaped in a fragment (RFC 3986) */
	private static final String kFragmentChars = kUnreserved + "!$&'()*+,;=:@/?";

	/**
	 * Escapes everything except letters, digits and "-_.~".
	 */
	public static String encode(String s)
	{
		return escape(s, kUnreserved);
	}

	/**
	 * Escapes what may not stand in a URI fragment ("#..."), e.g. spaces, '#', '%' and non-ASCII.
	 */
	public static String encodeFragment(String s)
	{
		return escape(s, kFragmentChars);
	}

	/**
	 * Decodes a query string: %XX escapes (UTF-8) and '+' for the space.
	 */
	public static String decodeQuery(String s)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0)
			{
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			}
			else if (c == '+')
			{
				bytes.write(' ');
			}
			else
			{
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				if (Character.isHighSurrogate(c) && i + 1 < s.length()) b = s.substring(i, ++i + 1).getBytes(StandardCharsets.UTF_8);
				bytes.write(b, 0, b.length);
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String escape(String s, String keep)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8))
		{
			if (b >= 0 && keep.indexOf(b) >= 0) sb.append((char)b);
			else sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16))).append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
		}
		return sb.toString();
	}
}
