/*
 * Represents the UPL null value, which keeps a cause text for debugging but always prints as null.
 * It casts only to itself and counts as false. It compares only under operation codes 2 and 3,
 * where it equals another Null and differs from everything else.
 */
package de.lanrovia.upcast.upl.val;

import de.lanrovia.upcast.util.namespace.NamespaceManager;

/**
 * 
 * Null ist ein besonderer Wert; er traegt als Text die Ursache, aus der er
 * entstanden ist.
 * 
 */

public class UPLNull extends UPLValue
{

	protected String	cause	= null;

	public UPLNull( String cause )
	{
		super();
		type = kTYPE_NULL;
		this.cause = cause;

	}

	public UPLNull()
	{
		super();
		type = kTYPE_NULL;
		// This default cause is used when none is given; the one-argument constructor stores its
		// cause exactly as passed, including null.
		cause = "(no cause specified)";
	}

	@Override
	public UPLValue castAs( int gcType, NamespaceManager namespaceManager ) throws UPLValueException
	{
		UPLValue result = null;

		switch ( gcType )
		{
		case kTYPE_NULL:
			result = this;
			break;
		case kTYPE_VOID:
		case kTYPE_UNKNOWN:
		case kTYPE_VALUE:
		case kTYPE_COLOR:
		case kTYPE_ID:
		case kTYPE_STRING:
		case kTYPE_NUMERIC:
		case kTYPE_BOOL:
		case kTYPE_LIST:
		case kTYPE_PRG:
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

	public static UPLNull castToNull( UPLValue value )
	{
		// This never throws: the source value's string form becomes the cause, whatever its type.
		UPLNull result = new UPLNull( value.getAsString() );
		return result;
	}

	@Override
	public int compareTo( int gOperator, UPLValue value ) throws UPLValueException
	{
		int result = 0;

		switch ( value.getType() )
		{
		case kTYPE_NULL:
			if ( gOperator != 2 && gOperator != 3 )
			{
				throw new UPLValueException( "Can't compare a Null concerning <, <=, >, >= ." );
			}
			else
			{
				// Null against Null gives 0, and against any other type it gives -1, matching
				// UPLColor and UPLList, which also give -1 when compared with Null.
				result = 0;
			}
			break;
		default:
			if ( gOperator != 2 && gOperator != 3 )
			{
				throw new UPLValueException( "can't compare a Null value concerning <, <=, >, >= ." );
			}
			else
			{
				result = -1;
			}
			break;
		}
		return result;
	}

	@Override
	public boolean getEffectiveBooleanValue() throws UPLValueException
	{
		return false;
	}

	@Override
	public String getAsUPL()
	{
		return "null";
	}

	@Override
	public String getAsString()
	{
		return "null";
	}

	@Override
	public String getDebugString()
	{
		// Only the debug form shows the cause, for example Null("unset list element") for list
		// padding.
		return "Null(\"" + cause + "\")";
	}

	@Override
	public UPLNull deepCopy() throws UPLValueException
	{
		return new UPLNull( cause );
	}

}
