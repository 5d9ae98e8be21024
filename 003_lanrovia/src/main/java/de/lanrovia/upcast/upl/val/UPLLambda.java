/*
 * Wraps a LambdaExpr as a UPL value with type code 11. Evaluating the value returns the wrapper
 * itself; only evalActually runs the expression, passing the context, the argument list and the
 * definitions through to it. Comparison and boolean conversion always throw, and every text form
 * comes from the expression's debug string.
 */
package de.lanrovia.upcast.upl.val;

import de.lanrovia.upcast.upl.prg.Definitions;
import de.lanrovia.upcast.upl.prg.LambdaExpr;
import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;
import de.lanrovia.upcast.upl.compile.NodeContext;

public class UPLLambda extends UPLValue
{
	private LambdaExpr		expression;

	public UPLLambda( LambdaExpr lambda )
	{
		super();
		// Code 11 is also the only castAs target, apart from Null, that returns this value.
		type = 11;
		expression = lambda;
	}

	@Override
	public UPLValue castAs( int gcType, UpcastNamespaceContext namespaceManager ) throws UPLValueException
	{
		UPLValue result = null;

		// A lambda can only be cast to itself or to a Null with an empty cause. Every other target
		// throws.
		switch ( gcType )
		{
		case kTYPE_NULL:
			result = new UPLNull( "" );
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
		case 11:
			result = this;
			break;
		}
		if ( result == null )
		{
			throw new UPLValueException( "can't cast a " + this.getTypeName() + " with value '" + this.getAsString() + "' to type " + UPLValue.getTypeName( gcType ) + ".",
					UPLValueException.kEXCEPTION_TYPE_CONVERSION );
		}
		return result;
	}

	@Override
	public UPLLambda eval( NodeContext context )
			throws UPLValueException
	{
		// Evaluation does not invoke the lambda, so a lambda can be passed around as a value and
		// called later through evalActually.
		return this;
	}

	public UPLValue evalActually( Context context, UPLList arguments, Definitions defs ) throws UPLException
	{
		return expression.invoke( context, arguments, defs );
	}

	@Override
	public int compareTo( int gOperator, UPLValue value ) throws UPLValueException
	{
		StringBuilder sb = null;
		int result = 0;

		sb = new StringBuilder();
		sb.append( "can't compare a " + this.getTypeName() + " with value '" + this.getAsString() + "' to a " + value.getTypeName() + " with value '" + value.getAsString() + "'" );
		throw new UPLValueException( sb.toString() );
	}

	@Override
	public boolean getEffectiveBooleanValue() throws UPLValueException
	{
		throw new UPLValueException( "A Lambda does not have a Bool value." );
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

		// The string and UPL forms both equal the debug form, which is the expression's debug
		// string wrapped in Lambda( and ).
		result = this.getDebugString();
		return result;
	}

	@Override
	public String getDebugString()
	{
		StringBuilder sb = null;
		sb = new StringBuilder();
		sb.append( "Lambda(" );
		sb.append( expression.getDebugString() );
		sb.append( ")" );

		return sb.toString();
	}

	@Override
	public UPLLambda deepCopy() throws UPLValueException
	{
		// The copy is a new wrapper around the same LambdaExpr object, so the expression itself is
		// shared.
		return new UPLLambda( expression );
	}
}
