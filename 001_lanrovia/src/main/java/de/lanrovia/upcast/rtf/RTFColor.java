/*
 * Holds one RGB color, with red, green and blue as ints plus a transparency of 0 to 255. It is
 * filled from RTF color tokens, from HTML/CSS color text, or directly through the constructor, and
 * is rendered back as "#rrggbb". parseColorDescription accepts named colors, #rrggbb, #rgb and
 * rgb(...), while handleRTFToken sets one channel per token. getColorHTML, toString and equals all
 * share the same hex rendering.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;

import java.awt.Color;
import java.util.StringTokenizer;

/**
 * Class that represents an RGB color triplet
 * 
 */

public class RTFColor
{

	protected int colorIndex = 0;
	protected int r = 0;
	protected int g = 0;
	protected int b = 0;
	/**
	 * Set to 255 only by the name "transparent"; the getters and the hex output do not include it.
	 */
	protected int transparency = 0; // 0 ... 255

	public int getColorIndex()
	{
		return colorIndex;
	}

	public void setColorIndex( int ci )
	{
		colorIndex = ci;
	}

	public int getRed()
	{
		return r;
	}

	public int getGreen()
	{
		return g;
	}

	public int getBlue()
	{
		return b;
	}

	public RTFColor( int ar, int ag, int ab )
	{
		r = ar;
		g = ag;
		b = ab;
	}

	public RTFColor()
	{

	}

	public RTFColor( String s )
	{
		parseColorDescription( s );
	}

	public void parseColorDescription( String cd )
	{

		try
		{
			// Input is trimmed and lower-cased, so " Navy " matches "navy"; any exception,
			// including one from a null or malformed string, is swallowed by the catch below and
			// leaves channels not yet assigned as they were.
			String s = cd.trim().toLowerCase();

			// parse HTML color names
			if( s.equals( "transparent" ) )
			{
				b = 0;
				g = 0;
				r = 0;
				transparency = 255;
			}
			else if( s.equals( "black" ) )
			{
				r = 0;
				g = 0;
				b = 0;
			}
			else if( s.equals( "white" ) )
			{
				r = 255;
				g = 255;
				b = 255;
			}
			else if( s.equals( "red" ) )
			{
				r = 255;
				g = 0;
				b = 0;
			}
			else if( s.equals( "yellow" ) )
			{
				r = 255;
				g = 255;
				b = 0;
			}
			else if( s.equals( "lime" ) )
			{
				r = 0;
				g = 255;
				b = 0;
			}
			else if( s.equals( "aqua" ) )
			{
				r = 0;
				g = 255;
				b = 255;
			}
			else if( s.equals( "blue" ) )
			{
				r = 0;
				g = 0;
				b = 255;
			}
			else if( s.equals( "fuchsia" ) )
			{
				r = 255;
				g = 0;
				b = 255;
			}
			else if( s.equals( "gray" ) || s.equals( "grey" ) )
			{
				r = 128;
				g = 128;
				b = 128;
			}
			else if( s.equals( "silver" ) )
			{
				r = 192;
				g = 192;
				b = 192;
			}
			else if( s.equals( "maroon" ) )
			{
				r = 128;
				g = 0;
				b = 0;
			}
			else if( s.equals( "olive" ) )
			{
				r = 128;
				g = 128;
				b = 0;
			}
			else if( s.equals( "green" ) )
			{
				r = 0;
				g = 128;
				b = 0;
			}
			else if( s.equals( "teal" ) )
			{
				r = 0;
				g = 128;
				b = 128;
			}
			else if( s.equals( "navy" ) )
			{
				r = 0;
				g = 0;
				b = 128;
			}
			else if( s.equals( "purple" ) )
			{
				r = 128;
				g = 0;
				b = 128;
			}
			// #rrggbb
			else if( ( s.length() == 7 ) && ( s.charAt( 0 ) == '#' ) )
			{
				// Example: "#1a2b3c" parses to 0x1a2b3c, giving r=26, g=43, b=60; a non-hex digit
				// throws before any channel is set.
				long ll = Long.parseLong( s.substring( 1 ), 16 );
				r = (int)( ( ll >> 16 ) & 0xFF );
				g = (int)( ( ll >> 8 ) & 0xFF );
				b = (int)( ll & 0xFF );
			}
			// #rgb
			else if( ( s.length() == 4 ) && ( s.charAt( 0 ) == '#' ) )
			{
				// Each digit is doubled before parsing, so "#f80" becomes ff, 88, 00, i.e. 255,
				// 136, 0.
				r = ( Integer.parseInt( s.substring( 1, 2 ) + s.substring( 1, 2 ), 16 ) ) & 0xFF;
				g = ( Integer.parseInt( s.substring( 2, 3 ) + s.substring( 2, 3 ), 16 ) ) & 0xFF;
				b = ( Integer.parseInt( s.substring( 3, 4 ) + s.substring( 3, 4 ), 16 ) ) & 0xFF;
			}
			// rgb(rrr,ggg,bbb) or rgb(rr%,gg%,bb%)
			else if( s.startsWith( "rgb(" ) && s.endsWith( ")" ) )
			{
				s = s.substring( 4 );
				s = s.substring( 0, s.length() - 1 );
				s = s.trim();
				// s now contains three comma seperated integers rrr,ggg,bbb or percentages
				StringTokenizer st = new StringTokenizer( s, ",", false );
				int counter = 0;
				while( st.hasMoreTokens() )
				{
					String t = st.nextToken().trim();
					int value = 0;
					if( t.endsWith( "%" ) )
					{
						t = t.substring( 0, t.length() - 1 );
						t = t.trim();
						value = Integer.parseInt( t );
						// Percentages scale to 255 and truncate: 50% gives 127 (127.5 cut off),
						// and 100% gives 255.
						value = (int)( 255 * ( ( (double)value / 100 ) ) );
					}
					else
					{
						value = Integer.parseInt( t.trim() );
					}
					// fix if value is out of bounds
					if( value > 255 ) value = 255;
					if( value < 0 ) value = 0;
					switch( counter )
					{
						case 0:
							r = value;
							break;
						case 1:
							g = value;
							break;
						case 2:
							b = value;
							break;
					}
					counter++;
				}
			}
		}
		catch( Exception e )
		{
		}
	}

	public Color toJavaColor()
	{
		return new Color( r, g, b );
	}

	public boolean handleRTFToken( RtfToken token ) throws UpcastException
	{

		// Control words 162, 163 and 164 set red, green and blue from the token's value as given;
		// returning false tells the caller the token is not a color channel.
		switch( token.getControlWord() )
		{
			case 162:
				r = token.getControlWordValue();
				break;
			case 163:
				g = token.getControlWordValue();
				break;
			case 164:
				b = token.getControlWordValue();
				break;
			default:
				return false;
		}

		return true;
	}

	public String getHexValue()
	{
		return getColorHTML();
	}

	public String getHexString()
	{
		return getColorHTML();
	}

	public String getColorHTML()
	{
		String htmlColor = "#";

		// Each channel is padded to two hex digits, e.g. red 10 gives "0a", so (10, 255, 0)
		// renders "#0aff00".
		String s = Integer.toHexString( getRed() );
		if( s.length() < 2 ) htmlColor += "0";
		htmlColor += s;
		s = Integer.toHexString( getGreen() );
		if( s.length() < 2 ) htmlColor += "0";
		htmlColor += s;
		s = Integer.toHexString( getBlue() );
		if( s.length() < 2 ) htmlColor += "0";
		htmlColor += s;

		// Sanity
		if( htmlColor.length() < 7 ) htmlColor = "#ffffff";

		return htmlColor;
	}

	/**
	 * Get the String representation, i.e. HTML colour
	 */
	@Override
	public String toString()
	{
		return getColorHTML();
	}

	/**
	 * compliant with toString()
	 */
	@Override
	public boolean equals( Object o )
	{
		// Equality compares the hex strings only, so colors differing in index or transparency are
		// equal, and any object whose toString() gives the same text counts as equal.
		if( o == null ) return false;
		return this.toString().equals( o.toString() );
	}

}
