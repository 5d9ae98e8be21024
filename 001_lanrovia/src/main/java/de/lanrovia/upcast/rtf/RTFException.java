/*
 * Checked exception for RTF processing, with or without a message.
 */
package de.lanrovia.upcast.rtf;

public class RTFException extends Exception
{
	public RTFException()
	{
		super();
	}

	public RTFException(String s)
	{
		super(s);
	}
}
