/*
 * Holds one color value as a property and can write it as the red, green and blue controls of an
 * RTF color-table entry.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.style.val.CSSColorValue;

import java.io.IOException;
import java.io.Writer;

public class RTFOColor extends RTFOProperty
{
	/**
	 * Copying casts the source's specified value to CSSColorValue and keeps its synthetic flag.
	 */
	private RTFOColor(RTFOBase parent, int property, RTFOProperty source)
	{
		this(
			parent,
			property,
			(CSSColorValue)source.getSpecifiedValue(),
			source.isSynthetic());
	}

	public RTFOProperty copy(RTFOBase parent, int property)
	{
		return new RTFOColor(parent, property, this);
	}

	public RTFOColor(
		RTFOBase parent,
		int property,
		CSSColorValue value,
		boolean isSynthetic)
	{
		super(parent, property, value, null, isSynthetic);
	}

	/**
	 * Equal only to another RTFOColor whose specified color equals this one's color.
	 */
	public boolean equals(Object o)
	{
		if (o instanceof RTFOColor)
		{
			return ((CSSColorValue)((RTFOColor)o).getSpecifiedValue()).equals(getPropertyAsColor());
		}

		return false;
	}

	/**
	 * Position in the owner document's color table, or -1 when absent.
	 */
	public int getColorIndex()
	{
		return getOwnerDocument().getColorTable().getMatchingColorIndex((CSSColorValue)getSpecifiedValue());
	}

	public void renderHeader(Writer writer)
		throws IOException
	{
		getOwner().writeRTFControl(writer, "red", getPropertyAsColor().red());
		getOwner().writeRTFControl(writer, "green", getPropertyAsColor().green());
		getOwner().writeRTFControl(writer, "blue", getPropertyAsColor().blue());
	}
}
