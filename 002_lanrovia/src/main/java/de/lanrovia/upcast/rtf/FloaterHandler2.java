package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.upcast.modules.context.RtfImporter;

// Description: handles a floater, converting its content in floater mode
// within a separate node context.

public class FloaterHandler2 extends RtfDestination {

	/**
	 * Constructor for FloaterHandler2
	 */
	public FloaterHandler2(RtfImporter module) {
		super(module);
	}

	@Override
	public boolean processToken(RtfToken token)
		throws UpcastException {
		switch (token.getId()) {
			case 345 :
				// save old state and use a fresh node context...	
				RtfSavedState oldNodeContext = getHandler().getContext().pop();
				getHandler().getContext().push(new RtfSavedState(getDomHelper()));

				// Commands 22 and 23 with the same number 18 bracket the body conversion and must
				// stay paired.
				getHandler().handleCommand(22, "floater", new Integer(18));

				setChild(new RtfBodyDest(getImporter()));
				token.setText("rtf");
				getChild().dispatchToken(token);
				setChild(null);

				getHandler().handleCommand(23, new Integer(18));

				// restore state so it can get closed normally...
				getHandler().getContext().pop();
				getHandler().getContext().push(oldNodeContext);
				// The whole floater body has been consumed, so this handler is done. Every other
				// token is ignored.
				return false;

			default :
				break;
		}
		return true;
	}
}
