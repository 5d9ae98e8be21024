package de.lanrovia.upcast.rtf;

import de.lanrovia.util.enc.encodings.EncodingCP1252;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;

public class FontMapping extends RtfFieldHandler
{
	String fontName = null;
	/**
	 * Half points, so the default of 12 is 6 pt. Parsed sizes are doubled to match.
	 */
	int fontSize = 12; // in half points
	boolean hiddenFlag = false;
	boolean justifiedFlag = false;
	boolean underlineFlag = false;
	boolean allCapsFlag = false;

	/**
	 * Field handler that maps a character code and font specification given in
	 * the field command to a single character.
	 */
	public FontMapping(RtfField field, RtfImporter module, String fieldCommand, String fieldResult)
	{
		super(field, module, fieldCommand, fieldResult);
	}

	/**
	 * Parses the field command into the resulting character.
	 */
	@Override
	public int resolve(DomHelper dom)
	{
		resolvedText = parseSpec(getFieldCommand());
		// Returns 6 whatever the command contains.
		return 6;
	}

	/**
	 * Example: 65 \f "Wingdings" \s 10 gives code 65, font Wingdings and size 20.
	 */
	protected String parseSpec(String src)
	{
		int pos = 0;
		int state = 0;
		String cur = new String("");
		String code = "#";
		/*
		 * State 0 collects the character code up to the first space. After that,
		 * state 1 skips one character and state 2 reads option letters:
		 * 
		 *      => if "f" follows, a quoted font name follows (state 3)
		 *      => if "s" follows, font size follows (state 4)
		 *      => if "h", "a", "u" or "j" follows, set flag (hidden, allcaps, underlined, justify)
		 */

		for (pos = 0; pos < src.length(); pos++)
		{
			char c = src.charAt(pos);
			if (state == 0)
			{
				if (c != ' ')
					cur += c;
				else
				{
					state = 1;
					code = cur;
					cur = new String("");
				}
			}
			else if (state == 1)
			{
				state = 2;
				cur = new String("");
			}
			else if (state == 2)
			{
				// Letters not listed here, and spaces, are ignored while staying in this state.
				if (c == 'f')
					state = 3;
				else if (c == 's')
					state = 4;
				else if (c == 'h')
					hiddenFlag = true;
				else if (c == 'a')
					allCapsFlag = true;
				else if (c == 'u')
					underlineFlag = true;
				else if (c == 'j')
					justifiedFlag = true;
			}
			else if (state == 3)
			{
				// Skips the one space and the opening quote after 'f'. The closing quote is
				// consumed too, and the loop's own increment also skips the character after it.
				pos += 2;
				// read till closing quote
				for (; pos < src.length() && (c = src.charAt(pos)) != '"'; pos++)
					cur = cur + c;
				pos++;
				fontName = cur;
				cur = new String("");
				state = 1; // read next token until space
			}
			else if (state == 4)
			{

				// Skips the space after 's' and reads up to the next space. The value is in points
				// and may be fractional: 10.5 becomes 21. A non-numeric size throws
				// NumberFormatException.
				pos++;
				// read till space
				for (; pos < src.length() && (c = src.charAt(pos)) != ' '; pos++)
					cur = cur + c;
				pos++;
				fontSize = (int) (new Float(cur).floatValue() * 2);
				state = 2; // read next option letter
			}
		}
		if (state == 0)
			code = cur;
		// interpret "code"
		int value = 0;
		if (code.trim().startsWith("0x"))
			value = Integer.parseInt(code.trim().substring(2), 16);
		else
			value = Integer.parseInt(code.trim(), 10);

		/* Output string depends on whether underline/justify has been set, which
		 * indicate a simple unicode mapping, or whether allCapsFlag is set,
		 * which indicates a 8bit CP1252 mapping */
		if (this.underlineFlag == true)
			return new Character((char) value).toString(); // UNICODE
		else if (this.justifiedFlag == false && this.allCapsFlag == true)
		{
			return new Character(new EncodingCP1252().char2unicode(null, (char) value)).toString(); // CP1252
		}
		else
			return new Character((char) value).toString(); // UNICODE
	}

	public String getFontName()
	{
		return fontName;
	}

	public int getFontSize()
	{
		return fontSize;
	}

}
