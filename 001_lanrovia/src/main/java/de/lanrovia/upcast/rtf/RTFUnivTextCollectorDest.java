/*
 * Handles character tokens 3 and 6, group tokens and code 100 itself, and passes every other token
 * to the body destination it extends.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/*
 *  collects the characters of the destination, keeping track of nesting. use getText to get the data
 */
public class RTFUnivTextCollectorDest extends RTFBodyDest {
	protected StringBuffer destBuffer = new StringBuffer();

	protected RTFUnivTextCollectorDest(RtfImporter newFilter) {
		super(newFilter);
	}

	@Override
	public boolean handleRTFToken(RtfToken token) throws UpcastException {
		switch (token.getControlWord()) {
			case 3:
			case 6:
				destBuffer.append((char) token.getControlWordValue());
				break;
			case 4: // groupStart
				curNestingLevel++;
				break;
			case 5: // groupEnd
				curNestingLevel--;
				// A level below 1 means the opening group has closed; false ends collection
				// without passing this token on.
				if (curNestingLevel < 1) {
					logNesting("<<");
					return false;
				}
				break;
			case 100:
				logNesting(">>");
				// Code 100 starts collection at level 1, so the first matching group end finishes
				// it.
				curNestingLevel = 1;
				break;
			default:
				return super.handleRTFToken(token);
		}
		return true;
	}

	public String getText() {
		return destBuffer.toString();
	}

	/**
	 * Returns the live buffer, so changes made through it show up in later getText calls.
	 */
	public StringBuffer getTextBuffer() {
		return destBuffer;
	}
}
