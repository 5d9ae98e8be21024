/*
 * Parses a hyperlink field instruction into target, anchor and tooltip. The three are packed into
 * one string with Utility.setMangledComponent, which becomes the result kind.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.Utility;

public class RTFFHdlrHYPERLINK extends RTFFieldInstHandler
{
	public RTFFHdlrHYPERLINK(RTFFieldInstDest dest, RtfImporter i_filter, String type, String args)
	{
		super(dest, i_filter, type, args);
	}

	public int parseInstruction(UpcastDocument d)
	{
		resultKind = processHYPERLINKDescription(getInstruction());
		return 4;
	}

	/**
	 * Text outside switches goes into the target. An unquoted backslash followed by l starts the
	 * anchor buffer with '#', and followed by o starts the tooltip buffer. Any other character
	 * after it starts a switch whose text is dropped until the next unquoted backslash. For
	 * example, "doc.htm" \l "sec1" gives component 0 doc.htm#sec1, component 1 empty, component 2
	 * doc.htm and component 3 sec1.
	 */
	protected String processHYPERLINKDescription(String in)
	{
		// k is 1 right after a backslash inside quotes. A second backslash or a quote then becomes
		// a literal character.
		int k = 0;
		boolean seenBackslash = false;
		// set after an unknown switch: the following characters are not collected
		boolean inSwitch = false;
		int i = 0;
		int string = 0;
		String c = "";
		String target = "";
		StringBuffer anchorBuffer = new StringBuffer();
		StringBuffer tooltipBuffer = new StringBuffer();
		if (in.length() > 0)
		{
			StringBuffer buffer = new StringBuffer();
			StringBuffer currentBuffer = buffer;
			for (i = 0; i < in.length(); i++)
			{
				switch (in.charAt(i))
				{
					case ' ':
						// Spaces are kept only inside quotes.
						if (string != 0)
						{
							k = 0;
							if (inSwitch == false)
							{
								currentBuffer.append(in.charAt(i));
							}
						}

						break;
					case '"':
						if (k == 0)
						{
							string = (string == 0) ? 1 : 0;
						}
						else
						{
							k = 0;
							if (inSwitch == false)
							{
								currentBuffer.append(in.charAt(i));
							}
						}

						break;
					case '\\':
						if (string != 0)
						{
							if (k == 0)
							{
								k++;
							}
							else
							{
								k = 0;
								if (inSwitch == false)
								{
									currentBuffer.append(in.charAt(i));
								}

							}
						}
						else
						{
							inSwitch = false;
							seenBackslash = true;
							// The continue skips the reset at the end of the loop, so
							// seenBackslash holds for exactly the next character.
							continue;
						}

						break;
					case 'l':
						k = 0;
						if (seenBackslash)
						{
							// Skips the character that follows the switch letter.
							i++;
							anchorBuffer = currentBuffer = new StringBuffer();

							currentBuffer.append('#');
							string = 0;
						}
						else if (inSwitch == false)
						{
							currentBuffer.append(in.charAt(i));
						}

						break;
					case 'o':
						k = 0;
						if (seenBackslash)
						{
							i++;
							tooltipBuffer = currentBuffer = new StringBuffer();
							string = 0;
						}
						else if (inSwitch == false)
						{
							currentBuffer.append(in.charAt(i));
						}

						break;
					default:
						if (seenBackslash)
						{
							inSwitch = true;
						}
						else if (string != 0)
						{
							k = 0;
							if (inSwitch == false)
							{
								currentBuffer.append(in.charAt(i));
							}
						}
						else if (inSwitch == false)
						{
							currentBuffer.append(in.charAt(i));
						}

						break;
				}

				seenBackslash = false;
			}

			target = buffer.toString().trim();
			String anchor = anchorBuffer.toString().trim();
			// Component 3 drops the leading '#', and an anchor that is just '#' yields an empty
			// component.
			return Utility.setMangledComponent(Utility.setMangledComponent(Utility.setMangledComponent(Utility.setMangledComponent("", 0, target + anchor), 1, tooltipBuffer
					.toString()), 2, target), 3, anchor.length() > 1 ? anchor.substring(1) : "");
		}

		// Empty input yields four empty components.
		return Utility.setMangledComponent(Utility.setMangledComponent(Utility.setMangledComponent(Utility.setMangledComponent("", 0, ""), 1, ""), 2, ""), 3, "");
	}
}
