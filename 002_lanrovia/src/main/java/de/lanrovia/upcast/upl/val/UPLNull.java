/*
 * Holds the UPL null value with a descriptive text that only getDebugString shows. It casts only
 * to itself, is always falsy, and gives "null" both as UPL text and as a string. In compareTo, a
 * Null equals another Null and ranks lower (-1) than any other operand for relOp 2 or 3, and the
 * other value classes also return -1 when a Null is on their right side.
 */
package de.lanrovia.upcast.upl.val;

import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;

public class UPLNull extends UPLValue
{
	/**
	 * Used only for debug output; getAsString and getAsUPL ignore it.
	 */
	protected String text = null;

	/* *****************************************************************************
	 * Creation and Destruction
	 * ****************************************************************************/

	public UPLNull(String text)
	{
        this.type = kTYPE_NULL;

		this.text = text;
	}

	/* *****************************************************************************
	 * Conversion, casting and comparing
	 * ****************************************************************************/

	public static UPLNull castToNull(UPLValue fromValue)
	{
		// The source value's string form becomes the text, so a Null cast from a Bool, for
		// example, shows Null("true") when debugged.
		return new UPLNull(fromValue.getAsString());
	}

	@Override
	public UPLValue castAs(int newType, UpcastNamespaceContext nameContext) throws UPLValueException
	{
		UPLNull value = null;

		switch (newType)
		{
			case UPLValue.kTYPE_NULL:
				value = this;
				break;
		}

		if (value == null) throw new UPLValueException("Can't cast a " + this.getTypeName()
			+ " with value '" + this.getAsString()
			+ "' to type " + UPLValue.getTypeName(newType) + ".",
			UPLValueException.kEXCEPTION_TYPE_CONVERSION);
		else return value;
	}

	@Override
	public int compareTo(int relOp, UPLValue operand2) throws UPLValueException
	{
		switch (operand2.getType())
		{
			case UPLValue.kTYPE_NULL:
				// Two Nulls compare equal (0) for relOp 2 or 3, whatever their texts are.
				if ((relOp == 2) || (relOp == 3)) return 0;
				else
					throw new UPLValueException("Can't compare a Null concerning <, <=, >, >= .");

			default:
				// Any non-Null operand makes this Null rank lower (-1) for relOp 2 or 3; every
				// other relOp throws.
				if ((relOp == 2) || (relOp == 3)) return -1;
				else
					throw new UPLValueException("can't compare a Null value concerning <, <=, >, >= .");
		}
	}

	/* *****************************************************************************
	 * Public methods
	 * ****************************************************************************/

	/* (non-Javadoc)
	 * @see de.lanrovia.upcast.upl.val.UPLValue#getEffectiveBooleanValue()
	 */
	@Override
	public boolean getEffectiveBooleanValue() throws UPLValueException
	{
		// A Null is always false, which also makes any list holding a Null false.
		return false;
	}

	/* *****************************************************************************
	 * Accessors
	 * ****************************************************************************/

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
		String value = "Null(\""+ text +"\")";

		return value;
	}
}
