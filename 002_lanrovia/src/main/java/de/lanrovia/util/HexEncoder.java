package de.lanrovia.util;

/**
 * Hex text encoding of bytes, two digits per byte (license files, edit-lock passwords, object data).
 */
public class HexEncoder
{
	public static String encode( byte[] data )
	{
		StringBuilder result = new StringBuilder( data.length * 2 );
		for( byte b : data )
		{
			result.append( Character.forDigit( ( b >> 4 ) & 0xF, 16 ) ).append( Character.forDigit( b & 0xF, 16 ) );
		}
		return result.toString();
	}

	/**
	 * Digits may be upper or lower case; anything else, or an odd count, throws NumberFormatException.
	 */
	public static byte[] decode( String text )
	{
		if( text.length() % 2 != 0 )
		{
			throw new NumberFormatException( "odd number of hex digits" );
		}
		byte[] result = new byte[text.length() / 2];
		for( int i = 0; i < result.length; i++ )
		{
			result[i] = (byte)Integer.parseInt( text.substring( 2 * i, 2 * i + 2 ), 16 );
		}
		return result;
	}
}
