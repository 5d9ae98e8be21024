package de.lanrovia.gopixel;

/**
 * Ausnahmehandlingsroutine für den WMFParser
 */
public class WMFException extends java.lang.Exception
{
	
	/**
	 * Creates a new instance of <code>WMFException</code> without detail message.
	 */
	public WMFException(){ super(); }
	
	
	/**
	 * Constructs an instance of <code>WMFException</code> with the specified detail message.
	 * @param msg the detail message.
	 */
	public WMFException( String msg ){ super( msg ); }
	
}
