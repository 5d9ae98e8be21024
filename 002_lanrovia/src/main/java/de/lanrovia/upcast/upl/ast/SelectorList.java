package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.val.UPLValue;

import java.util.Enumeration;
import java.util.Vector;

/** A list of selectors that is to be evaluated.
* Contains an optional precondition and multiple SelectorList2.
*/
public class SelectorList
extends Statement
{
	////
	//// Attributes
	////

	/** List of second level selectors */
	private Vector<SelectorList2> selectors = null;

	/** A precondition to process this list (optional, may be null) */
	SelectorList precondition = null;

	////
	//// Construction
	////

	/** Create a new selector list */
	public SelectorList(SelectorList p_precondition)
	{
		super(null);
		selectors = new Vector<>();
		precondition = p_precondition;
	}

	/** Add a second-level selector to the list. The order is successive
	* and in the order this method is called.
	*/
	public SelectorList addSelector(SelectorList2 p_selector)
	{
		// Null selectors are ignored, so every stored entry is non-null. The list is returned to
		// allow chained calls.
		if (p_selector != null) {
			selectors.add(p_selector);
		}
		return this;
	}

	////
	//// Interpreting
	////

	/** Evaluate the selector list.
	* First the precondition is evaluated. If it gives true or is missing,
	* the selectors are evaluated successively in their order.
	*/
	@Override
	public UPLValue execute(NodeContext p_context)
	throws UPLExecutionException
	{
		UPLValue l_result = null;
		handleEvents(p_context);
		l_result = evaluateSelectors(p_context);
		return l_result;
	}

	/** Evaluate the precondition, then the selectors until one gives true */
	protected UPLValue evaluateSelectors(NodeContext p_context)
	throws UPLExecutionException
	{
		UPLValue l_result = null;
		Enumeration l_selectors = null;
		if (precondition != null) {
			// If the precondition fails, its own value is returned and no selector is evaluated.
			l_result = precondition.execute(p_context);
			if (l_result.getEffectiveBooleanValue() == false) {
				return l_result;
			}
		}
		l_selectors = selectors.elements();
		while (l_selectors.hasMoreElements()) {
			// The first selector with an effective boolean value of true wins. Later selectors are
			// not evaluated at all.
			l_result = ((SelectorList2) l_selectors.nextElement()).execute(p_context);
			if (l_result.getEffectiveBooleanValue() == true) {
				return l_result;
			}
		}
		// If nothing succeeds, the last selector's value is returned. With no selectors this is
		// the precondition's value, or null when there is no precondition.
		return l_result;
	}

	/** Get a description of this lists structure */
	@Override
	public String describe()
	{
		String result = null;
		boolean firstElement = true;
		Enumeration l_selectors = null;
		result = "SelectorsList(";
		if (precondition != null) {
			result += "PRECONDITION(" + precondition.describe() + ")";
		}
		l_selectors = selectors.elements();
		while (l_selectors.hasMoreElements()) {
			if (firstElement == true) {
				firstElement = false;
			}
			else
				result += ",";
			result += ((SelectorList2) l_selectors.nextElement()).describe();
		}
		result += ")";
		return result;
	}
}
