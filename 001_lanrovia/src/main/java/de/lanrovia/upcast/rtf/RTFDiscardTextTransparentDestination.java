package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFDiscardTextTransparentDestination extends RTFBodyTransparentDest
{
	public RTFDiscardTextTransparentDestination( RtfImporter f )
	{
		super( f );
	}

	/**
	 * called for every RTF token, unless a child destination has been spawned;
	 * control words 3 and 6 are swallowed, everything else goes to the body destination
	 */
	@Override
	public boolean handleRTFToken( RtfToken t ) throws UpcastException
	{

		int ncw = t.getControlWord();
		boolean val = t.getControlWordValue() == 1 ? true : false;

		switch( ncw )
		{
			case 3:
			case 6:

				// Returning true keeps this destination active while these tokens are dropped.
				return true;

			default:
				break;
		}

		// All other tokens, group tokens included, are handled by RTFBodyTransparentDest.
		return super.handleRTFToken( t );

	}
}
