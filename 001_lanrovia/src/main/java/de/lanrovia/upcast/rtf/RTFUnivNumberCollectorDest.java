/*
 * Appends each character token (codes 3 and 6) to a buffer while counting nesting, and stops when
 * the opening group closes. getInteger then parses the trimmed buffer.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/*
 *  collects the characters of a destination and reads them as a number
 */
public class RTFUnivNumberCollectorDest extends RTFDestination {
	protected StringBuffer destBuffer = new StringBuffer();

	protected RTFUnivNumberCollectorDest(RtfImporter newFilter) {
		super(newFilter);
	}

	@Override
	public boolean handleRTFToken(RtfToken token) throws UpcastException {
		switch (token.getControlWord()) {
			case 3:
			case 6:
				// The token's value is taken as the character code.
				destBuffer.append((char) token.getControlWordValue());
				break;
			case 4: // groupStart
				curNestingLevel++;
				break;
			case 5: // groupEnd
				curNestingLevel--;
				if (curNestingLevel < 1)
					return false;
				break;
			case 100:
				curNestingLevel = 1;
				break;
		}
		return true;
	}

	public Integer getInteger() {
		String s = destBuffer.toString().trim();
		try {
			// Text that is not a decimal integer, including an empty buffer, yields 0; for example
			// " 42 " gives 42 and "4a" gives 0.
			return new Integer(s);
		} catch (Exception e) {
			return new Integer(0);
		}
	}
}
