/*
 * Collects the characters of one group as plain text. Character tokens are appended as the chars
 * of their values at any depth, and other control words are dropped. The group end that takes
 * nesting below 1 ends the destination, and getString returns the text gathered so far.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
* Reads in some text as flat text without parsing formatting.
*/
public class RTFStringDest extends RTFDestination
{
    protected StringBuffer buffer = new StringBuffer(64);
	public RTFStringDest(RtfImporter importer)
	{
		super(importer);
	}

	public boolean handleRTFToken(RtfToken rtfToken) throws UpcastException
	{
		boolean swallowedMessage = false;
		switch (rtfToken.getControlWord())
		{
			case 4: // group start
				curNestingLevel++;
				break;
			case 5: // group end
				curNestingLevel--;
				if (curNestingLevel < 1)
				{
					swallowedMessage = true;
				}
				break;
			case 3:
			case 6:
				buffer.append((char)rtfToken.getControlWordValue());
				break;
			default:
                if (rtfToken.getIsDestination())
				{
					// A destination token raises nesting, so one more group end is needed before
					// this destination ends.
					curNestingLevel ++;
				}

		}
		return !swallowedMessage;
	}
	
    public String getString()
    {
        return buffer.toString();
    }
}
