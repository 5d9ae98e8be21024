/*
 * Parses a reference field instruction into the referenced identifier and its switches. The result
 * kind has three parts separated by the character 0xEEEE: the identifier, a display kind, and jump
 * or none. For PAGEREF and NOTEREF the field type decides the display kind; other types choose it
 * from the switches. parseInstruction returns returnOption, which is initialised to 5.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;

public class RTFFHdlrREF extends RTFFieldInstHandler
{
	int returnOption = 5;

	public RTFFHdlrREF(RTFFieldInstDest dest, RtfImporter i_filter, String type, String args)
	{
		super(dest, i_filter, type, args);
	}

	public int parseInstruction(UpcastDocument d)
	{
		resultKind = processREFDescription(getInstruction());
		return returnOption;
	}

	/**
	 * For example, _Ref1 \r \h gives _Ref1, number and jump. Under type PAGEREF, _Ref1 \p \h gives
	 * _Ref1, relpagenumber and jump.
	 */
	private String processREFDescription(String in)
	{
		StringBuffer buffer = null;
		int k = 0;
		boolean seenBackslash = false;
		// true while the reference identifier is being read (until the first space or backslash)
		boolean inIdentifier = true;
		int i = 0;
		String referenceIdentifier = "";
		String ret = "";

		// switch enums: saves whether an option has been set while parsing the relevant switch (\\*, \*, etc.)
		boolean seenF = false;
		boolean seenH = false;
		boolean seenN = false;
		boolean seenT = false;
		boolean seenP = false;
		boolean seenW = false;
		boolean seenR = false;

		// ------------------------------ JUST PARSE THE STRING !!!

		if (in.length() > 0)
		{
			buffer = new StringBuffer();
			for (i = 0; i < in.length(); i++)
			{
				switch (in.charAt(i))
				{
					case ' ':
						// The identifier ends at the first space or backslash, and plain
						// characters after it are dropped.
						if (inIdentifier)
						{
							inIdentifier = false;
						}

						break;
					case '\\':
						if (inIdentifier)
						{
							inIdentifier = false;
						}

						// The continue skips the reset at the end of the loop, so the flag covers
						// just the next character, which selects the switch.
						seenBackslash = true;
						continue;
					case 'f':
						if (seenBackslash)
						{
							k = 0;
							seenF = true;
						}
						else if (inIdentifier)
						{
							buffer.append(in.charAt(i));
						}

						break;
					case 'h':
						if (seenBackslash)
						{
							k = 0;
							seenH = true;
						}
						else if (inIdentifier)
						{
							buffer.append(in.charAt(i));
						}

						break;
					case 'n':
						if (seenBackslash)
						{
							k = 0;
							seenN = true;
						}
						else if (inIdentifier)
						{
							buffer.append(in.charAt(i));
						}

						break;
					case 'p':
						if (seenBackslash)
						{
							k = 0;
							seenP = true;
						}
						else if (inIdentifier)
						{
							buffer.append(in.charAt(i));
						}

						break;
					case 'r':
						if (seenBackslash)
						{
							k = 0;
							seenR = true;
						}
						else if (inIdentifier)
						{
							buffer.append(in.charAt(i));
						}

						break;
					case 't':
						if (seenBackslash)
						{
							k = 0;
							seenT = true;
						}
						else if (inIdentifier)
						{
							buffer.append(in.charAt(i));
						}

						break;
					case 'w':
						if (seenBackslash)
						{
							k = 0;
							seenW = true;
						}
						else if (inIdentifier)
						{
							buffer.append(in.charAt(i));
						}

						break;
					default:
						if (seenBackslash)
						{
							// A backslash followed by any other character, such as \*, sets no
							// flag.
							k = 0;
						}
						else if (inIdentifier)
						{
							buffer.append(in.charAt(i));
						}

						break;
				}

				seenBackslash = false;
			}

			referenceIdentifier = buffer.toString().trim();
			// Surrounding quotes are removed only when no space or tab lies inside, so "bm1"
			// becomes bm1.
			if (referenceIdentifier.length() > 1 && referenceIdentifier.startsWith("\"") && referenceIdentifier.endsWith("\"") && referenceIdentifier.indexOf(' ') < 0 && referenceIdentifier.indexOf('\t') < 0)
			{
				referenceIdentifier = referenceIdentifier.substring(1, referenceIdentifier.length() - 1);
			}

			// ------------------------------ START TO BUILD THE RESULT STRING
			ret = referenceIdentifier + new Character((char) 0xEEEE).toString();
			// \p adds a rel prefix in front of the kind.
			if (seenP)
			{
				ret = ret + "rel";
			}

			if (getType().equals("PAGEREF"))
			{
				ret = ret + "pagenumber";
			}
			else if (getType().equals("NOTEREF"))
			{
				ret = ret + "notenumber";
			}
			else
			{
				// For other types, the switches are checked in the order \w, then \r or \n, then
				// \t. With none of them the kind is docvariable, unless \p was seen, which leaves
				// just rel.
				if (seenW)
				{
					ret = ret + "contextnumber";
				}
				else
				{
					if (seenR || seenN)
					{
						ret = ret + "number";
					}
					else
					{
						if (seenT)
						{
							ret = ret + "notext";
						}
						else
						{
							if (seenP == false)
							{
								ret = ret + "docvariable";
							}
						}
					}
				}
			}

			// \f adds withstyle only for NOTEREF.
			if (seenF)
			{
				if (getType().equals("NOTEREF"))
				{
					ret = ret + "withstyle";
				}
			}

			ret = ret + new Character((char) 0xEEEE).toString();

			return (seenH ? ret + "jump" : ret + "none");
		}

		// Empty input gives an empty identifier with kind docvariable and none, whatever the field
		// type.
		return ("" + new Character((char) 0xEEEE).toString() + "docvariable" + new Character((char) 0xEEEE).toString() + "none");
	}
}
