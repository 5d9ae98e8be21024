package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/** The RTFNonShpPictDest class.
 *  <p>
 *  Represents the Non-shape Picture destination temporary
 *  destination in UPCAST's %RTF filter class.
 *
 */

public class RTFNonShpPictDest extends RTFDestination
	{
	/**
	 * Nesting is reset to 1 when the start token arrives, so whatever the superclass sets here is
	 * replaced at that point.
	 */
	protected RTFNonShpPictDest (RtfImporter filter)
		{
		super (filter);
		}

    /** Processes tokens
      *
      */

	@Override
	public boolean handleRTFToken (RtfToken tok)
		throws UpcastException
		{
		int val = tok.getControlWord();
		tok.getControlWordValue();

		switch( val )
			{
			case 4 :	// group opened
				curNestingLevel++;
				return true;

			case 5 :	// group closed
				// Dropping below 1 means the group that opened this destination has closed. The
				// helper is told, and false ends this destination.
				curNestingLevel--;
				if( curNestingLevel < 1 )
					{
					logNesting ("<<");
					getFilter().rtfPictDestHelper.leaveNonShpPictDest();
					return false;
					}
				return true;

			case 115 :
				// The triggering token is forwarded so the new picture destination sees its own
				// start.
				setChildDestination (new RTFPictDest (getFilter()));
				return dispatchRTFToken (tok);

			case 404 :	// start of this destination
				logNesting (">>");
				curNestingLevel = 1;
				getFilter().rtfPictDestHelper.enterNonShpPictDest();
				return true;

			default:
				// Unknown destinations go to a child, so their contents are not read as picture
				// tokens. Plain tokens are ignored.
				if (tok.getIsDestination())
					{
					setChildDestination (new RTFUnknownDest ((getFilter())));
					return dispatchRTFToken (tok);
					}
				else
					return true;
			}
		}
	}
