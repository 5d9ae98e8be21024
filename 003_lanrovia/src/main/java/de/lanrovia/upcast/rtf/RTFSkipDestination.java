/*
 * Drops tokens with major 3 or 6 and passes all others to the inherited document handling.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * base class for destinations that do not process RTF contents inwards
 */
public class RTFSkipDestination extends RTFDocumentDest
{

	public RTFSkipDestination(RtfImporter importer)
	{
		super(importer);
	}

	@Override
	public boolean processToken(RtfToken token) throws UpcastException
	{
		int major = token.getMajor();
		boolean ctl = token.getParam() == 1 ? true : false;

		switch (major)
		{
			// Dropped tokens report true so reading continues; group starts and ends still reach
			// the inherited handling.
			case 3:
			case 6:
				return true;

			default:
				return super.processToken(token);
		}
	}


}
