/*
 * Keeps the document's colors as RTFOColor entries, finds them by value and writes them as the RTF
 * colortbl group. A vector position equals the RTF color index: position 0 is a placeholder that
 * no lookup matches and that is written only as the leading semicolon, so real entries start at 1.
 * Lookups scan linearly, and getMatchingColorCreate appends unknown colors at the end.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.val.CSSColorValue;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

public class RTFOColorTable extends RTFOBase
{
	private Vector colors;

	public RTFOColorTable(RTFODocument owner)
		throws UpcastException
	{
		super(owner);

		// Both first entries are black; position 0 is the placeholder, so black is found at index
		// 1. Exceptions while filling are swallowed.
		colors = new Vector();

		// create color table

		try
		{
			createColor("#000000");	// like NULL
			createColor("#000000");	// really like NULL ;-)

			// colors of the ANSI-color set
			createColor("#0000ff");
			createColor("#00ffff");
			createColor("#00ff00");
			createColor("#ff00ff");
			createColor("#ff0000");
			createColor("#ffff00");
			createColor("#ffffff");
			createColor("#000080");
			createColor("#008080");
			createColor("#008000");
			createColor("#800080");
			createColor("#800000");
			createColor("#808000");
			createColor("#808080");
			createColor("#c0c0c0");
		}
		catch(Exception _e)
		{

		}
	}

	public RTFOColor getMatchingColorCreate(CSSColorValue color)
	{
		RTFOColor match = getMatchingColor(color);
		if (match == null)
		{
			// create new entry for the color...
			return createColor(color);
		}
		return match;
	}


	/**
	 * Returns the lowest position from 1 upward whose color equals the given one, or -1 when none
	 * matches or an exception occurs.
	 */
	public int getMatchingColorIndex(CSSColorValue color)
	{
		RTFOColor c = null;
		int i;

		try
		{
			for (i = 1; i < colors.size(); i++)
			{
				if (((RTFOColor)colors.elementAt(i)).equals(new RTFOColor(this, 0, color, false)))
				{
					return i;
				}
			}
		}
			catch(Exception _e) {}
		return -1;
	}

	public RTFOColor createColor(String color)
	{
		return createColor(CSSValue.createColor(color));
	}

	public RTFOColor createColor(CSSColorValue color)
	{
		RTFOColor c = new RTFOColor(this, 0, color, false);
		colors.addElement(c);
		return c;
	}

	public RTFOColor getMatchingColor(CSSColorValue color)
	{
		int i = getMatchingColorIndex(color);

		if (i == -1)
		{
			return null;
		}
		return (RTFOColor)colors.elementAt(i);
	}

	/**
	 * Returns null instead of throwing for an index outside the list.
	 */
	public RTFOColor getColor(int i)
	{
		try
		{
			return (RTFOColor)colors.elementAt(i);
		}
		catch(Exception _e)
		{
			return null;
		}
	}

	/**
	 * Writes only for section 1; after the leading semicolon each entry emits its red, green and
	 * blue controls and a semicolon, with a line break after positions 4, 8, 12 and so on.
	 */
	public void render(Writer writer, int section)
		throws UpcastException
	{
		logRenderEnter();

		try
		{
			switch(section)
			{
				case 1:

					writeOpenGroup(writer);
						writeRTFControl(writer, "colortbl");
						writeLiteral(writer, ";");
						for (int i = 1; i < colors.size(); i++)
						{
							((RTFOColor)colors.elementAt(i)).renderHeader(writer);
							writeLiteral(writer, ";");
							if (i % 4 == 0)
								writeNewline(writer);
						}
						writeCloseGroup(writer);

					break;
			}
		}
		catch(IOException e)
		{
			throw new UpcastException(e);
		}
		logRenderExit();
	}

	public String toString()
	{
		int i;
		String output = "";

		String n = getClass().getName();
		output += n;
		output += ": \n";

		for (i = 1; i < colors.size(); i++)
		{
			RTFOColor c = (RTFOColor)colors.elementAt(i);
			try
			{
				output += "  [" + i + "] " + c.toString() + "\n";
			}
			catch(Exception _e)
			{
				output += "  [" + _e.getMessage() + "]\n";
			}
		}

		return output;
	}

	protected boolean isInlineElement()
	{
		return false;
	}

	protected boolean isSubdocElement()
	{
		return true;
	}
}
