package de.lanrovia.util;

/**
 * Base64 text of bytes (license signatures, edit-lock passwords, embedded object data).
 */
public class Base64
{
	public static String byteArrayToBase64(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Text that is not Base64 throws IllegalArgumentException. */
	public static byte[] base64ToByteArray(String text)
	{
		return java.util.Base64.getDecoder().decode(text);
	}
}
