package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLValue;

/** One element of a selector list. */
public class Selector
extends Statement
{
	////
	//// Attributes
	////

	/** Selector expression to evaluate */
	private SelectorExpression selector = null;

	////
	//// Construction
	////

	/** Create an empty selector */
	public Selector(
		Token p_source
	)
	{
		super(p_source);
	}

	/** Set the selector to evaluate */
	public void setSelector(SelectorExpression p_selector)
	{
		// A selector must be set before execute or describe is called.
		selector = p_selector;
	}

	////
	//// Interpreting
	////

	/** Evaluate the selector */
	@Override
	public UPLValue execute(NodeContext p_context)
	throws UPLExecutionException
	{
		UPLValue l_result = null;
		handleEvents(p_context);
		l_result = evaluateSelector(p_context);
		return l_result;
	}

	/** Evaluate and return true on selector suceeding, otherwise return false.
	* A UPLExecutionException is interpreted as false, but logged when it enters this
	* method.
	*/
	protected UPLValue evaluateSelector(NodeContext p_context)
	throws UPLExecutionException
	{
		UPLValue l_result = null;
		try {
			// The RuleException catch must stay ahead of the UPLExecutionException catch, or rule
			// exceptions would be turned into false.
			l_result = selector.execute(p_context);
		}
		catch (RuleException e) {
			// Rule exceptions are passed on unchanged
			throw e;
		}
		catch (UPLExecutionException e) {
			// The failure is logged at this selector's position. The selector then reads as false,
			// so the surrounding list moves on to the next one.
			p_context.getContext().getLogger().message(
				-188,
				getSource().getPosition(),
				selector.toString()
			);
			l_result = new UPLBool(false);
		}
		return l_result;
	}

	/** Get a description of this lists structure */
	@Override
	public String describe()
	{
		String result = null;
		result = "Selector(";
		result += selector.describe();
		result += ")";
		return result;
	}
}
