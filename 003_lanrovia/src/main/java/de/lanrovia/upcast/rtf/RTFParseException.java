package de.lanrovia.upcast.rtf;

/**
 * exception signalling a failure of the RTF import
 */
public class RTFParseException extends java.lang.Exception
{
	/**
	 * Carries no cause; at most a message describes the failure.
	 */
	public RTFParseException()
	{
		super();
	}

	public RTFParseException(String msg)
	{
		super(msg);
	}
}
