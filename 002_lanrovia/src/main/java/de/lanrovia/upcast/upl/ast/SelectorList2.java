/*
 * Holds an ordered list of selectors and evaluates them as a short-circuit conjunction: each runs
 * in insertion order until one gives a false effective boolean value. describe concatenates the
 * selector descriptions without separators.
 */
package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.val.UPLValue;

import java.util.Enumeration;
import java.util.Vector;

/** A collection of selectors.
 */
public class SelectorList2 extends Statement
{
	private Vector selectors = null;
	
	public SelectorList2()
	{
		super(null);
		selectors = new Vector();
	}
	
	public SelectorList2  addSelector(Selector s)
	{
		if (s != null)
			selectors.add(s);

		return this;
	}

	public UPLValue execute(NodeContext context) throws UPLExecutionException
	{
		UPLValue result = null;
		handleEvents(context);
		return fetchValue(context);
	}
	
	/**
	 * Returns the last selector's result. For example, results true, false, true stop after the
	 * second selector and return that false value. An empty list returns null.
	 */
	protected UPLValue fetchValue(NodeContext context) throws UPLExecutionException
	{
		UPLValue result = null;
		
		Enumeration e = selectors.elements();
		while (e.hasMoreElements())
		{
			Selector sel = (Selector)e.nextElement();
			result = sel.execute(context);
			if (result.getEffectiveBooleanValue() == false)
				break;
		}
		return result;
	}

	public String describe()
	{
		String result = null;
		result = "";
		result += "Selectors(";
			Enumeration e = selectors.elements();
			while (e.hasMoreElements())
			{
				Selector s = (Selector)e.nextElement();
				result += s.describe();
			}
		result += ")";
		return result;
	}
}
