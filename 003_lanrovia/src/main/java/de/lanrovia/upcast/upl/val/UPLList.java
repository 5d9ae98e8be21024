/*
 * Implements the UPL list value as a wrapper around an Arguments object, which keeps a program and
 * the value it produced for each position. Lists are built from Java collections or maps through
 * ValueConverter, grow through append, setValue and insertValue, and are evaluated by executing
 * every program and then rebuilding the programs. Set-style helpers such as distinctValues,
 * exclude and keep match elements through indexOf, which needs equal types and a zero result from
 * compareTo with operation code 2. Map conversion pairs with the map constructor: each entry is
 * stored as a two-element list of a key id and its value.
 */
package de.lanrovia.upcast.upl.val;

import de.lanrovia.upcast.upl.prg.Arguments;
import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.prg.ValueExpression;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.ValueConverter;
import de.lanrovia.upcast.util.namespace.NamespaceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UPLList extends UPLValue
{
	/**
	 * This object is shared with whoever passed it in or calls getArguments, and changes made
	 * there show up in this list.
	 */
	private Arguments	arguments	= null;
	private boolean		copyOnEval	= false;

	// when copyOnEval is set, eval returns a new list instead of this one.

	public UPLList()
	{
		super();
		type = kTYPE_LIST;
		arguments = new Arguments();
	}

	public UPLList( Arguments arguments )
	{
		this();
		this.arguments = arguments;
	}

	public UPLList( Arguments arguments, boolean copyOnEval )
	{
		this( arguments );
		this.copyOnEval = copyOnEval;
	}

	public UPLList( Collection<?> collection )
	{
		this();

		for ( Iterator<?> iterator = collection.iterator(); iterator.hasNext(); )
		{
			Object element = iterator.next();
			try
			{
				// Elements that fail to convert are printed and skipped, so the list can end up
				// shorter than the collection.
				append( ValueConverter.toUPLValue( element ) );
			}
			catch ( UPLValueException e )
			{
				e.printStackTrace();
			}
		}
	}

	public UPLList( Map<?, ?> map )
	{
		this();

		for ( Iterator<?> iterator = map.keySet().iterator(); iterator.hasNext(); )
		{
			try
			{
				UPLList item = new UPLList();

				Object object = iterator.next();
				// Each entry becomes a two-element list of an Id holding the key's text followed
				// by the value, which is the shape getAsMap reads back.
				item.append( new UPLId( ValueConverter.toUPLValue( object ).getAsString() ) );
				item.append( ValueConverter.toUPLValue( map.get( object ) ) );
				this.append( item );
			}
			catch ( UPLValueException e )
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public UPLValue castAs( int gcType, NamespaceManager namespaceManager ) throws UPLValueException
	{
		UPLValue result = null;

		switch ( gcType )
		{
		case kTYPE_STRING:
			// Only the string, list and null targets succeed; every other code, listed or not,
			// throws below.
			result = UPLString.castToString( this );
			break;
		case kTYPE_LIST:
			result = this;
			break;
		case kTYPE_NULL:
			result = new UPLNull( "" );
			break;
		case kTYPE_VOID:
		case kTYPE_UNKNOWN:
		case kTYPE_VALUE:
		case kTYPE_ID:
		case kTYPE_NUMERIC:
		case kTYPE_BOOL:
		case kTYPE_COLOR:
			result = null;
			break;
		}
		if ( result == null )
		{
			throw new UPLValueException( "can't cast a " + this.getTypeName() + " with value '" + this.getAsString() + "' to type " + UPLValue.getTypeName( gcType ) + ".",
					UPLValueException.kEXCEPTION_TYPE_CONVERSION );
		}
		return result;
	}

	public static UPLList castToList( UPLValue value ) throws UPLValueException
	{
		UPLList result = null;

		switch ( value.getType() )
		{
		case kTYPE_LIST:
			result = (UPLList)value;
			break;
		default:
		{
			Arguments arguments = new Arguments();
			// A non-list value becomes a one-element list, which is evaluated with a null context
			// before it is returned.
			arguments.add( new ValueExpression( value ) );
			result = new UPLList( arguments );
			result.eval( null );
			break;
		}
		}
		return result;
	}

	public UPLList flatten() throws UPLValueException
	{
		UPLList result = null;
		result = new UPLList();

		for ( int i1 = 0; i1 < this.getLength(); ++i1 )
		{
			if ( getValue( i1 ).getType() == kTYPE_LIST )
			{
				// Recursion reaches nested lists at any depth, so {1,{2,{3}},4} gives {1,2,3,4},
				// and the receiver is unchanged.
				result.appendAll( ( (UPLList)getValue( i1 ) ).flatten() );
			}
			else
			{
				result.append( getValue( i1 ) );
			}
		}
		return result;
	}

	public UPLList distinctValues() throws UPLValueException
	{
		UPLList result = null;
		result = new UPLList();

		for ( int i1 = 0; i1 < this.getLength(); ++i1 )
		{
			// The first occurrence is kept and later values that indexOf matches are dropped, so
			// {1,2,1,3} gives {1,2,3}.
			if ( result.indexOf( getValue( i1 ) ) < 0 )
			{
				result.append( getValue( i1 ) );
			}
		}
		return result;
	}

	public UPLList exclude( UPLList exclude ) throws UPLValueException
	{
		UPLList result = null;

		result = new UPLList();

		for ( int i1 = 0; i1 < this.getLength(); ++i1 )
		{
			// Membership uses indexOf on the other list, so a value matches only an element of the
			// same type that compares equal; keep tests membership the same way.
			if ( exclude.indexOf( getValue( i1 ) ) < 0 )
			{
				result.append( getValue( i1 ) );
			}
		}
		return result;
	}

	public UPLList keep( UPLList keep ) throws UPLValueException
	{
		UPLList result = null;

		result = new UPLList();

		for ( int i1 = 0; i1 < this.getLength(); ++i1 )
		{
			if ( keep.indexOf( getValue( i1 ) ) >= 0 )
			{
				result.append( getValue( i1 ) );
			}
		}
		return result;
	}

	public UPLList sort( UPLId compare ) throws UPLValueException
	{
		UPLList result = null;

		result = new UPLList();

		for ( int i1 = 0; i1 < this.getLength(); ++i1 )
		{
			// The values are copied into a new list first, so sorting leaves this list's order
			// untouched.
			result.append( getValue( i1 ) );
		}
		result.getArguments().sort( compare );
		return result;
	}

	public UPLList insertAscending( UPLValue value, UPLBool ascending ) throws UPLValueException
	{
		UPLList result = null;
		// Unlike sort, this changes the list in place and returns it.
		arguments.insertSorted( new ValueExpression( value ), value, ascending );
		result = this;
		return result;
	}

	public UPLList append( UPLValue value ) throws UPLValueException
	{
		UPLList result = null;
		// This mutates the list and returns it for chaining, wrapping the value in a fresh
		// ValueExpression.
		arguments.add( new ValueExpression( value ), value );
		result = this;
		return result;
	}

	public UPLList appendAll( UPLList list ) throws UPLValueException
	{
		UPLList result = null;

		for ( int i1 = 0; i1 < list.getLength(); ++i1 )
		{
			// The other list's program objects are reused rather than the values being wrapped
			// again.
			arguments.add( list.getArgument( i1 ), list.getValue( i1 ) );
		}
		result = this;
		return result;
	}

	public UPLList remove( int index ) throws UPLValueException
	{
		UPLList result = null;
		arguments.remove( index );
		result = this;
		return result;
	}

	public int indexOf( UPLValue value ) throws UPLValueException
	{
		for ( int i1 = 0; i1 < this.getLength(); ++i1 )
		{
			UPLValue docValue = arguments.getValue( i1 );
			// Values of different types never match, so compareTo is only called on same-typed
			// pairs; the method returns -1 when nothing matches.
			if ( value.getType() == docValue.getType() )
			{
				if ( value.compareTo( 2, docValue ) == 0 )
				{
					return i1;
				}
			}
		}
		return -1;
	}

	@Override
	public UPLValue add( UPLValue value ) throws UPLValueException
	{
		UPLValue result = null;

		switch ( value.getType() )
		{
		case kTYPE_LIST:
			result = this.add( (UPLList)value );
			break;
		default:
			// A non-list operand is first wrapped into a one-element list, so adding 3 to {1,2}
			// gives {1,2,3}.
			result = this.add( UPLList.castToList( value ) );
			break;
		}
		return result;
	}

	public UPLList add( UPLList value ) throws UPLValueException
	{
		UPLList result = null;

		// A new Arguments object is built, so neither operand changes.
		Arguments arguments = new Arguments();
		for ( int i = 0; i < this.getLength(); ++i )
		{
			arguments.add( this.getArgument( i ), this.getValue( i ) );
		}
		for ( int i = 0; i < value.getLength(); ++i )
		{
			arguments.add( value.getArgument( i ), value.getValue( i ) );
		}

		result = new UPLList( arguments );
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
				throw new UPLValueException( "Can't compare a List with a value of type Null concerning <, <=, >, >= ." );
			}
			else
			{
				// Null compares as -1 under codes 2 and 3, and any other code throws.
				result = -1;
			}
			break;
		case kTYPE_LIST:
			// compareLists ignores the operator code and compares elements with equals, so the
			// result depends on each element class's equals rather than on its compareTo.
			result = compareLists( gOperator, (UPLList)value );
			break;
		default:
			throw new UPLValueException( "can't compare a " + this.getTypeName() + " with value " + this.getAsString() + " to a " + value.getTypeName() + " with value "
					+ value.getAsString() );
		}
		return result;
	}

	private int compareLists( int gnOperator, UPLList list ) throws UPLValueException
	{
		// Nur Gleichheit wird geprueft: 0 bei gleicher Laenge und gleichen
		// Elementen, sonst 1.
		int result = 0;

		if ( this.getLength() == list.getLength() )
		{
			result = 0;
			for ( int i1 = 0; i1 < this.getLength(); i1++ )
			{
				if ( !getValue( i1 ).equals( list.getValue( i1 ) ) )
				{
					result = 1;
					break;
				}
			}
		}
		else
		{
			result = 1;
		}

		return result;
	}

	@Override
	public UPLValue eval( Context context ) throws UPLValueException
	{
		UPLValue result = null;
		try
		{
			// Every element program is run; a UPLException is rethrown as a UPLValueException
			// carrying its text.
			arguments.execute( context );
		}
		catch ( UPLException e )
		{
			throw new UPLValueException( e.toString() );
		}
		if ( copyOnEval )
		{
			UPLList newList = new UPLList( new Arguments() );
			newList.appendAll( this );
			// rebuildPrograms is called on whichever list is returned, after execute has produced
			// the values.
			newList.arguments.rebuildPrograms();
			return newList;
		}
		else
		{
			arguments.rebuildPrograms();
			result = this;
			return result;
		}
	}

	@Override
	public boolean getEffectiveBooleanValue() throws UPLValueException
	{
		boolean result = true;

		// An empty list is false, and any false element makes the whole list false, so a list
		// holding a Null is false because Null's effective boolean value is false.
		if ( arguments == null )
		{
			result = false;
		}
		else if ( this.getLength() == 0 )
		{
			result = false;
		}
		else
		{
			for ( int i1 = 0; i1 < this.getLength(); i1++ )
			{
				if ( !getValue( i1 ).getEffectiveBooleanValue() )
				{
					result = false;
					break;
				}
			}
		}
		return result;
	}

	public int getLength()
	{
		return arguments.size();
	}

	public UPLValue getValue( int index )
	{
		return arguments.getValue( index );
	}

	public UPLList setValue( int index, UPLValue value ) throws UPLValueException
	{
		if ( index >= arguments.size() )
		{
			// The list is padded with Null elements up to index. For example, index 5 on a
			// length-3 list appends three Nulls and then replaces the last one, giving length 6.
			int size = index - arguments.size() + 1;
			for ( int i1 = 0; i1 < size; i1++ )
			{
				this.append( new UPLNull( "unset list element" ) );
			}
		}
		arguments.set( index, new ValueExpression( value ), value );
		return this;
	}

	public UPLList insertValue( int index, UPLValue value ) throws UPLValueException
	{
		if ( index > arguments.size() )
		{
			// Padding goes only up to index. For example, index 5 on a length-3 list appends two
			// Nulls and then inserts at 5, giving length 6.
			int size = index - arguments.size();
			for ( int i1 = 0; i1 < size; i1++ )
			{
				this.append( new UPLNull( "unset list element" ) );
			}
		}
		arguments.insert( index, new ValueExpression( value ), value );
		return this;
	}

	public Prg getArgument( int gnIndex )
	{
		return arguments.getProgram( gnIndex );
	}

	public ArrayList<Object> getAsArrayList()
	{
		ArrayList<Object> result = null;
		result = new ArrayList<Object>();
		for ( int i1 = 0; i1 < getLength(); i1++ )
		{
			result.add( ValueConverter.toJavaObject( getValue( i1 ) ) );
		}
		return result;
	}

	public ArrayList<String> getAsArrayListOfString()
	{
		ArrayList<String> result = null;
		result = new ArrayList<String>();
		for ( int i1 = 0; i1 < getLength(); i1++ )
		{
			result.add( getValue( i1 ).getAsString() );
		}
		return result;
	}

	public Map<String, Object> getAsMap() throws UPLValueException
	{
		ArrayList<Object> values = getAsArrayList();
		Map<String, Object> result = new HashMap<String, Object>();
		for ( int i = 0; i < values.size(); i++ )
		{
			Object o = values.get( i );
			// Each element must have become a two-element Java List. The first item's toString is
			// the key, and a later duplicate key overwrites an earlier one.
			if ( o instanceof List<?> && ( (List<?>)o ).size() == 2 )
			{
				result.put( ( (List<?>)o ).get( 0 ).toString(), ( (List<?>)o ).get( 1 ) );
			}
			else
			{
				throw new UPLValueException( "the list " + getAsUPL() + " cannot be interpreted as a Map", UPLValueException.kEXCEPTION_TYPE_CONVERSION );
			}
		}
		return result;
	}

	@Override
	public String getAsUPL()
	{
		StringBuilder sb = null;
		String result = null;

		boolean firstRound = true;
		sb = new StringBuilder();
		// The list renders as braces around comma-separated elements in their UPL form, such as
		// {1,2}; an empty list gives {}.
		sb.append( "{" );

		for ( int i1 = 0; i1 < this.getLength(); i1++ )
		{
			if ( firstRound )
			{
				firstRound = false;
			}
			else
			{
				sb.append( "," );
			}
			sb.append( getValue( i1 ).getAsUPL() );
		}
		sb.append( "}" );

		result = sb.toString();
		return result;
	}

	@Override
	public String getAsString()
	{
		try
		{
			return UPLString.castToString( this ).getAsString();
		}
		catch ( UPLValueException e )
		{
			// A conversion failure becomes an unchecked IllegalArgumentException because
			// getAsString declares no checked exceptions.
			throw new IllegalArgumentException( e.toString() );
		}
	}

	@Override
	public String getDebugString()
	{
		StringBuilder sb = null;
		boolean firstRound = true;
		sb = new StringBuilder();
		sb.append( "List(" );
		for ( int i1 = 0; i1 < this.getLength(); i1++ )
		{
			if ( firstRound )
			{
				firstRound = false;
			}
			else
			{
				sb.append( "," );
			}
			// This describes each element's program, not its computed value.
			sb.append( getArgument( i1 ).describe() );
		}
		sb.append( ")" );

		return sb.toString();
	}

	public Arguments getArguments()
	{
		return arguments;
	}

	@Override
	public UPLValue deepCopy() throws UPLValueException
	{
		// Each value is deep-copied into new ValueExpressions, and the copy starts with copyOnEval
		// false.
		UPLList result = new UPLList();
		for ( int i1 = 0; i1 < this.getLength(); i1++ )
		{
			result.append( this.getValue( i1 ).deepCopy() );
		}
		return result;

	}
}
