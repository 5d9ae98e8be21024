/*
 * Steps over a shape property value. Token 115 hands the value to a new RTFPictDest child, other
 * destinations only raise nesting, and the destination ends when a group end takes nesting below
 * 1.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFSvDest extends RTFDestination
{
	public RTFSvDest(RtfImporter importer)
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
				// Restarts nesting at 1, so the matching group end closes this destination.
				curNestingLevel = 1;
				logNesting(">>");
				break;
			default:
				if (rtfToken.getIsDestination())
				{
					curNestingLevel ++;
				}

		}
		return !swallowedMessage;
	}
}
