package de.lanrovia.xsl;

import java.util.Stack;

/**
 * This class holds the values of one attribute for every nesting level
 * of an XSL document.
 */
public class AttributeStack
{
	/**
	 * The five stacks run in parallel: push and pop touch all of them, so index i in each refers
	 * to the same nesting level. Level 0 is always the top (current element), level 1 its parent.
	 */
	private AttributeTable attributeTable = null;
	private int depth = 0;
	private Stack specifiedValues = null;
	private Stack specifiedValuesIsValid = null;
	private Stack computedValues = null;
	private Stack actualValues = null;
	private Stack elementNames = null;
	private Attribute attribute = null;
		
	public AttributeStack(AttributeTable attributeTable, Attribute attribute)
	{
		this.attributeTable = attributeTable;
		specifiedValues = new Stack();
		specifiedValuesIsValid = new Stack();
		computedValues = new Stack();
		actualValues = new Stack();
		elementNames = new Stack();
		this.attribute = attribute;
	}

	/**
	 * Add a new level
	 *  
	 */
	public void push()
	{
		// depth mirrors the stack size and is the count pop and dump rely on.
		depth++;
		specifiedValues.push(null);
		specifiedValuesIsValid.push(new Boolean(true));
		computedValues.push(null);
		actualValues.push(null);
		elementNames.push(null);
	}

	/**
	 * Remove the current level (if the stack isn't empty) and clear all data
	 * 
	 * @throws XSLException
	 *             Thrown when the stack is empty
	 */
	public void pop() throws XSLException
	{
		int minDepth = 0;
		// With depth 0 there is nothing to remove, and XSLException is thrown before any Stack is
		// touched.
		if (depth - 1 < minDepth)
			throw new XSLException("pop: depth of stack < " + minDepth + "");
		depth--;
		specifiedValues.pop();
		specifiedValuesIsValid.pop();
		computedValues.pop();
		actualValues.pop();
		elementNames.pop();
	}
	
	/**
	 * Compute the actual, calculated values for this stack.
	 * <br>See also {@link Attribute#computeAndSetValues}
	 */
	public void computeAndSetValues() throws XSLException
	{
	    // Delegates to the attribute, which reads the current and parent levels through this
	    // stack.
	    attribute.computeAndSetValues(attributeTable,this);
	}

	/**
	 * Stores the "specified value" for this level
	 * 
	 * @param value
	 *            The new "specified value" for this level
	 */
	public void setSpecifiedValue(Value value)
	{
		// Replaces only the top entry. If no level has been pushed, Stack.pop throws
		// EmptyStackException; the same holds for the other setters.
		specifiedValues.pop();
		specifiedValues.push(value);
	}

	/**
	 * Stores the "specified value is valid" for this level
	 * 
	 * @param isValid
	 *            The new "specified value is valid" for this level
	 */
	public void setSpecifiedValueIsValid(boolean isValid)
	{
		specifiedValuesIsValid.pop();
		specifiedValuesIsValid.push(new Boolean(isValid));
	}

	/**
	 * Stores the "computed values" for this level
	 * 
	 * @param value
	 *            The new "computed values" for this level
	 */
	public void setComputedValue(Value value)
	{
		computedValues.pop();
		computedValues.push(value);
	}

	/**
	 * Stores the "actual values" for this level
	 * 
	 * @param value
	 *            The new "actual values" for this level
	 */
	public void setActualValue(Value value)
    {
        actualValues.pop();
        actualValues.push(value);
    }

	/**
	 * Stores the element's name for this level
	 * 
	 * @param value
	 *            element name
	 */
	public void setElementName(String value)
	{
		elementNames.pop();
		elementNames.push(value);
	}

	/**
	 * Get the "specified value" for a given level
	 * 
	 * @param level
	 *            Level of the value
	 * @return The "specified value"
	 */
	public Value getSpecifiedValue(int level) throws XSLException
	{
		// Levels count down from the top: with 3 levels, level 0 is elementAt(2) and level 2 is
		// elementAt(0).
		if (level >= 0 && level < specifiedValues.size())
			return (Value) specifiedValues.elementAt(specifiedValues.size()
					- level - 1);
		else
			throw new XSLException("getSpecifiedValue: invalid level " + level);
	}
	
	/**
	 * Get the "specified value is valid" for a given level
	 * 
	 * @param level
	 *            Level
	 * @return The "specified value is valid"
	 */	
	public boolean getSpecifiedValueIsValid(int level) throws XSLException
	{
		// The bound is checked against specifiedValues, which holds only while both stacks keep
		// equal size.
		if (level >= 0 && level < specifiedValues.size())
			return ((Boolean)specifiedValuesIsValid.elementAt(specifiedValuesIsValid.size()
					- level - 1)).booleanValue();
		else
			throw new XSLException("getSpecifiedValueIsValid: invalid level " + level);
	}	

	/**
	 * Get the "computed values" for a given level
	 * 
	 * @param level
	 *            Level of the value
	 * @return The "computed values"
	 */
	public Value getComputedValue(int level) throws XSLException
	{
		if (level >= 0 && level < computedValues.size())
			return (Value) computedValues.elementAt(computedValues.size()
					- level - 1);
		else
			throw new XSLException("getComputedValue: invalid level " + level);
	}

	/**
	 * Get the "actual values" for a given level
	 * 
	 * @param level
	 *            Level of the value
	 * @return The "actual values"
	 */
	public Value getActualValue(int level) throws XSLException
	{
		if (level >= 0 && level < actualValues.size())
			return (Value) actualValues.elementAt(actualValues.size() - level
					- 1);
		else
			throw new XSLException("getActualValue: invalid level " + level);
	}

	/**
	 * Get the element's name for a given level
	 * 
	 * @param level
	 *            Level of the value
	 * @return element name
	 */
	public String getElementName(int level) throws XSLException
	{
		if (level >= 0 && level < elementNames.size())
			return (String) elementNames.elementAt(elementNames.size() - level
					- 1);
		else
			throw new XSLException("getElementName: invalid level " + level);
	}

	/**
	 * Pads a String to the given length by adding spaces to the String. If the
	 * string length is >= size it does not take any effect
	 * 
	 * @param s
	 *            String to pad
	 * @param size
	 *            New size of the String
	 * @return Padded String
	 */
	private static String paddString(String s, int size)
	{
		// Strings of length size or more are returned whole, so long values shift later dump
		// columns. Padding adds at most 42 spaces.
		if (s.length() < size)
			return (s + "                                          ")
					.substring(0, size);
		else
			return (s);
	}

	/**
	 * Dump the complete stack to the standard output
	 * 
	 * @throws XSLException
	 *             Should never be thrown (programming error)
	 */
	public void dump() throws XSLException
	{
		int size = 17;
		StringBuffer specifieds = new StringBuffer();
		StringBuffer invalids = new StringBuffer();
		StringBuffer computeds = new StringBuffer();
		StringBuffer actuals = new StringBuffer();
		
		System.out.println(attribute.getName());

		// We start with the highest level (depth-1) and go down to level 0
		for (int i = depth - 1; i >= 0; i--)
		{
			// Columns run from the outermost level (depth-1) to the current one (0). "N/S" and
			// "N/C" mark levels with no value set.
			if (getSpecifiedValue(i) == null)
				specifieds.append(paddString("N/S", size));
			else
				specifieds
						.append(paddString(getSpecifiedValue(i).toString(),
								size));
			specifieds.append(" ");
            if (getSpecifiedValueIsValid(i))
                invalids.append(paddString("valid", size));
            else
                invalids.append(paddString("invalid", size));
            invalids.append(" ");            
			if (getComputedValue(i) == null)
				computeds.append(paddString("N/C", size));
			else
				computeds.append(paddString(getComputedValue(i).toString(),
						size));
			computeds.append(" ");
			if (getActualValue(i) == null)
				actuals.append(paddString("N/C", size));
			else
				actuals.append(paddString(getActualValue(i).toString(), size));
			actuals.append(" ");
		}
		System.out.println("specifieds: " + specifieds.toString());
		System.out.println("invalids  : " + invalids.toString());
		System.out.println("computeds : " + computeds.toString());
		System.out.println("actuals   : " + actuals.toString());
	}
	
	public Attribute getAttribute() {
	    return attribute;
	}

}
