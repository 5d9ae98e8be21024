/*
 * Holds an RGB color plus an alpha fraction as a UPL color value. Colors come either from text
 * parsed by CSSColorValue, which can fail and leave the value marked not ok, or from numeric
 * components that are clamped into range. castToColor and castAs convert into and out of the type.
 * compareTo works only under operation codes 2 and 3. The text forms print a '#' hex code without
 * alpha.
 */
package de.lanrovia.upcast.upl.val;

import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.style.val.CSSColorValue;

public class UPLColor extends UPLValue
{
	/**
	 * Numeric construction keeps the components within 0 to 255 and alpha within 0.0 to 1.0. Text
	 * that fails to parse leaves these defaults, which give black with alpha 1.0.
	 */
	private int		red			= 0;
	private int		green		= 0;
	private int		blue		= 0;
	private double	alpha		= 1.0d;
	private boolean	valid		= false;

	public UPLColor( String gcHex )
	{
		super();
		type = kTYPE_COLOR;
		UPLValueException exc = null;
		try
		{
			// An UpcastException from parsing sets valid to false instead of propagating, so
			// callers must check isOk, as castToColor does.
			CSSColorValue color = new CSSColorValue( gcHex );
			valid = true;
			red = color.red();
			green = color.green();
			blue = color.blue();
			alpha = color.alpha();
		}
		catch ( UpcastException e )
		{
			valid = false;
		}
	}

	public UPLColor( int gnRed, int gnGreen, int gnBlue )
	{
		// Alpha is passed as 0.0 here, so a color built from three components has alpha 0.0 rather
		// than the field default of 1.0.
		this( gnRed, gnGreen, gnBlue, 0.0d );
	}

	public UPLColor()
	{
		this( 0, 0, 0, 0.0D );
	}

	public UPLColor( int gnRed, int gnGreen, int gnBlue, double gdAlpha )
	{
		super();
		type = kTYPE_COLOR;

		// Each bound is clamped separately. For example, (300, -5, 128, 1.5) becomes (255, 0, 128,
		// 1.0), and a color built this way is always valid.
		if ( gnRed > 255 )
		{
			gnRed = 255;
		}

		if ( gnGreen > 255 )
		{
			gnGreen = 255;
		}

		if ( gnBlue > 255 )
		{
			gnBlue = 255;
		}

		if ( gnRed < 0 )
		{
			gnRed = 0;
		}

		if ( gnGreen < 0 )
		{
			gnGreen = 0;
		}

		if ( gnBlue < 0 )
		{
			gnBlue = 0;
		}

		if ( gdAlpha > 1.0D )
		{
			gdAlpha = 1.0D;
		}

		if ( gdAlpha < 0 )
		{
			gdAlpha = 0;
		}

		red = gnRed;
		green = gnGreen;
		blue = gnBlue;
		alpha = gdAlpha;
		valid = true;
	}

	public static UPLColor castToColor( UPLValue value ) throws UPLValueException
	{
		UPLColor result = null;
		switch ( value.getType() )
		{
		case kTYPE_ID:
		case kTYPE_STRING:
			// Ids and strings are parsed as color text. An unparsable one throws a conversion
			// exception instead of returning an invalid color.
			result = new UPLColor( value.getAsString() );
			if ( !result.isOk() )
			{
				throw new UPLValueException( "Can't create a Color value from value with type '" + value.getTypeName() + "' with value '" + value.getAsString() + "'",
						UPLValueException.kEXCEPTION_TYPE_CONVERSION );
			}
			break;
		case kTYPE_COLOR:
			result = (UPLColor)value;
			break;
		default:
			throw new UPLValueException( "Can't create a Color value from value with type '" + value.getTypeName() + "' with value '" + value.getAsString() + "'",
					UPLValueException.kEXCEPTION_TYPE_CONVERSION );
		}
		return result;
	}

	@Override
	public UPLValue castAs( int gcType, NamespaceManager namespaceManager ) throws UPLValueException
	{
		UPLValue result = null;

		// Only color, which returns this value, and null, which returns a new Null with an empty
		// cause, succeed. The listed types and any unlisted type code leave result null and throw
		// below.
		switch ( gcType )
		{
		case kTYPE_COLOR:
			result = this;
			break;
		case kTYPE_NULL:
			result = new UPLNull( "" );
			break;
		case kTYPE_VOID:
		case kTYPE_UNKNOWN:
		case kTYPE_VALUE:
		case kTYPE_ID:
		case kTYPE_STRING:
		case kTYPE_NUMERIC:
		case kTYPE_BOOL:
		case kTYPE_LIST:
			result = null;
			break;
		}
		if ( result == null )
		{
			throw new UPLValueException( "Can't cast a " + this.getTypeName() + " with value '" + this.getAsString() + "' to type " + UPLValue.getTypeName( gcType ) + ".",
					UPLValueException.kEXCEPTION_TYPE_CONVERSION );
		}
		return result;
	}

	@Override
	public int compareTo( int operation, UPLValue compareValue ) throws UPLValueException
	{
		int result = 0;

		switch ( compareValue.getType() )
		{
		case kTYPE_ID:
			// An Id is accepted only under codes 2 and 3. Its text is parsed as a color, so an
			// unparsable id throws from castToColor.
			if ( operation != 2 && operation != 3 )
			{
				throw new UPLValueException( "Can't compare a Color with a value of type Id concerning <, <=, >, >= ." );
			}
			else
			{
				result = compareComponents( operation, UPLColor.castToColor( compareValue ) );
			}
			break;
		case kTYPE_NULL:
			if ( operation != 2 && operation != 3 )
			{
				throw new UPLValueException( "Can't compare a Color with a value of type Null concerning <, <=, >, >= ." );
			}
			else
			{
				result = -1;
			}
			break;
		case kTYPE_COLOR:
			if ( operation != 2 && operation != 3 )
			{
				throw new UPLValueException( "Can't compare a Color with a value of type Color concerning <, <=, >, >= ." );
			}
			else
			{
				result = compareComponents( operation, (UPLColor)compareValue );
			}
			break;
		default:
			throw new UPLValueException( "can't compare a " + this.getTypeName() + " with value '" + this.getAsString() + "' to a " + compareValue.getTypeName() + " with value '"
					+ compareValue.getAsString() + "'" );
		}
		return result;
	}

	private int compareComponents( int operation, UPLColor compareColor )
	{
		int result = 0;
		// Alpha is ignored. Differing colors yield the sum of the component differences, so
		// (100,0,0) against (50,0,0) gives 50. If the differences cancel, as (10,20,30) against
		// (20,10,30) summing to 0, the result is forced to 1 so that unequal colors never report
		// 0.
		if ( compareColor.getRed() != this.getRed() || compareColor.getGreen() != this.getGreen() || compareColor.getBlue() != this.getBlue() )
		{
			result = ( this.getRed() - compareColor.getRed() ) + ( this.getGreen() - compareColor.getGreen() ) + ( this.getBlue() - compareColor.getBlue() );
			if ( result == 0 )
			{
				result = 1;
			}
		}
		return result;
	}

	@Override
	public boolean getEffectiveBooleanValue()
	{
		return true;
	}

	@Override
	public String getAsUPL()
	{
		return this.getAsString();
	}

	@Override
	public String getAsString()
	{
		StringBuilder sb = null;
		String result = null;

		result = "#" + this.getHexCode();
		return result;
	}

	@Override
	public String getDebugString()
	{
		StringBuilder sb = null;
		sb = new StringBuilder();
		sb.append( "Color(" + this.getHexCode() + ")" );

		return sb.toString();
	}

	private String getHexCode()
	{
		// Each component is requested as hex with width 2, and alpha is left out, so colors that
		// differ only in alpha print the same.
		String red = Utility.toHexString( this.red, 2, true );
		String green = Utility.toHexString( this.green, 2, true );
		String blue = Utility.toHexString( this.blue, 2, true );
		String result = red + green + blue;
		return result;
	}

	public int getBlue()
	{
		return blue;
	}

	public int getGreen()
	{
		return green;
	}

	public int getRed()
	{
		return red;
	}

	public double getAlpha()
	{
		return alpha;
	}

	public boolean isOk()
	{
		return valid;
	}

	@Override
	public UPLColor deepCopy() throws UPLValueException
	{
		// The copy goes through the clamping constructor, so it is always marked valid and keeps
		// alpha, even when this color's text failed to parse.
		return new UPLColor( red, green, blue, alpha );
	}
}
