/*
 * On word 390, hands the following content to a body destination, started with a new token of code
 * 4 and value 1. Any other destination word goes to an unknown-destination child, which skips it.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFUdDest extends RTFDestination {
	protected RTFUdDest(RtfImporter newFilter) {
		super(newFilter);
	}

	@Override
	public boolean handleRTFToken(RtfToken token) throws UpcastException {
		switch (token.getControlWord()) {
			case 390:
				curNestingLevel = 0;
				setChildDestination(new RTFBodyDest(getFilter()));
				getChildDestination().processWholeDestination(new RtfToken(4, 1));
				setChildDestination(null);
				return false;
			default:
				if (token.getIsDestination()) {
					setChildDestination(new RTFUnknownDest(getFilter()));
					return dispatchRTFToken(token);
				}
				break;
		}
		return true;
	}
}
