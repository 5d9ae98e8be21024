/*
 * Handles the value group of a pib shape property. Token 115 starts an RTFPictDest child and
 * passes the token on, and any other destination is delegated to an RTFUnknownDest. Group starts
 * and ends keep the nesting count, token 323 resets it to 1, and a group end below 1 ends the
 * destination.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
* Reads the value of a pib shape property: pictures are passed on, other destinations are skipped.
*/
public class RTFSvPibDest extends RTFDestination
{

	public RTFSvPibDest(RtfImporter importer)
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
					logNesting("<<");
				}
				break;
            case 115:
                setChildDestination(new RTFPictDest(getFilter()));
                return dispatchRTFToken(rtfToken);
			case 323:
				curNestingLevel = 1;
				logNesting(">>");
				break;
			default:
				if (rtfToken.getIsDestination())
				{
                    // Unlike RTFSvDest, an unknown destination gets its own child here instead of
                    // just raising nesting.
                    setChildDestination(new RTFUnknownDest(getFilter()));
                    return dispatchRTFToken(rtfToken);
				}
		}
		return !swallowedMessage;
	}
}
