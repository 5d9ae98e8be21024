package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLValue;

/** Operations taking just one operand, for example the 'not'.
* Can be postfix, prefix, or neither.
*/
public class UnaryOperation
extends Statement
{
	////
	//// Attributes
	////

	/** Location of this statement within the source code */
	private Token location = null;

	/** Operator type (index constant) */
	private int operator = 0;

	/** Operand of the operator */
	private Statement operand = null;

	////
	//// Construction
	////

	/** Create a unary operation */
	public UnaryOperation(
		Token p_source,
		Token p_location,
		int p_operator,
		Statement p_operand
	)
	{
		super(p_source);
		location = p_location;
		operator = p_operator;
		operand = p_operand;
	}

	////
	//// Interpreting
	////

	/** Interprete this operation */
	@Override
	public UPLValue execute(NodeContext p_context)
	throws UPLExecutionException
	{
		UPLValue l_result = null;
		handleEvents(p_context);
		l_result = applyOperator(p_context);
		return l_result;
	}

	/** Performe the operation designated by the operator attribute.
	* Increment and decrement operators store the new value in the operand variable.
	*/
	protected UPLValue applyOperator(NodeContext p_context)
	throws UPLExecutionException
	{
		UPLValue l_result = null;
		UPLValue l_operand = null;
		// The operand is evaluated exactly once. For operators 3 to 6 it must be a
		// VariableReference, because the result is written back through a cast.
		l_operand = operand.execute(p_context);
		try
		{
			if (operator == 0)
				l_result = l_operand.affirmate();
			else if (operator == 1)
				l_result = l_operand.negate();
			else if (operator == 2)
				l_result = l_operand.not();
			else if (operator == 3)
			{
				// Operators 3 and 4 (PREPLUSPLUS, PREMINUSMINUS) store the new value and also
				// return it.
				l_result = l_operand.increment();
				((VariableReference) operand).assignValue(p_context, l_result);
			}
			else if (operator == 4)
			{
				l_result = l_operand.decrement();
				((VariableReference) operand).assignValue(p_context, l_result);
			}
			else if (operator == 5)
			{
				l_result = l_operand.increment();
				((VariableReference) operand).assignValue(p_context, l_result);
				// Operators 5 and 6 store the new value but return the value read before the
				// change. For example, with x at 4, x++ yields 4 and leaves x at 5.
				l_result = l_operand;
			}
			else if (operator == 6)
			{
				l_result = l_operand.decrement();
				((VariableReference) operand).assignValue(p_context, l_result);
				l_result = l_operand;
			}
		}
		catch (UPLExecutionException e)
		{
			// Only errors from the operator and the write-back get this position prefix. Errors
			// from evaluating the operand pass through unchanged.
			throw new UPLExecutionException(location.getPosition() + ": " + e.toString());
		}
		return l_result;
	}

	/** Reflection description */
	@Override
	public String describe()
	{
		String result = null;
		result = "";
		if (operator == 0)
			result += "UPLUS";
		else if (operator == 1)
			result += "UMINUS";
		else if (operator == 2)
			result += "NOT";
		else if (operator == 3)
			result += "PREPLUSPLUS";
		else if (operator == 4)
			result += "PREMINUSMINUS";
		else if (operator == 5)
			result += "POSTPLUSPLUS";
		else if (operator == 6)
			result += "POSTMINUSMINUS";
		result += "(";
		result += operand.describe() + ")";
		return result;
	}
}
