/*
 * Reads properties into a caller's stack. Word 662 collects text into the first slot of a new
 * Triple, 664 stores its numeric value in the third, and 663 collects text into the second, then
 * pushes the Triple. Group tokens are counted so processing ends with the enclosing group, and
 * unknown destinations are skipped.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.Triple;
import de.lanrovia.util.UpcastException;

import java.util.Stack;

public class RTFUserpropsDest extends RTFDestination {
	/**
	 * Supplied by the caller and filled in place; the one-argument constructor leaves it null.
	 */
	private Stack userProps = null;
	private Triple tmpTriple = null;

	protected RTFUserpropsDest(RtfImporter newFilter) {
		super(newFilter);
	}

	protected RTFUserpropsDest(RtfImporter newFilter, Stack _userProps) {
		super(newFilter);
		this.userProps = _userProps;
	}

	@Override
	public boolean handleRTFToken(RtfToken token) throws UpcastException {
		switch (token.getControlWord()) {
			case 4: // groupStart
				curNestingLevel++;
				break;
			case 5: // groupEnd
				curNestingLevel--;
				if (curNestingLevel < 1) {
					return false;
				}
				break;
			case 661:
				curNestingLevel = 1;
				break;
			case 662: // starts a new property
				tmpTriple = new Triple();
				setChildDestination(new RTFUnivTextCollectorDest(getFilter()));
				// Token 100 sets the collector's nesting to 1, so it reads the following group and
				// stops when that group closes.
				getChildDestination().processWholeDestination(new RtfToken(100, 0));
				tmpTriple.setFirst(((RTFUnivTextCollectorDest) getChildDestination()).getText());
				setChildDestination(null);
				return true;
			case 663: // completes the property and stores it
				setChildDestination(new RTFUnivTextCollectorDest(getFilter()));
				getChildDestination().processWholeDestination(new RtfToken(100, 0));
				tmpTriple.setSecond(((RTFUnivTextCollectorDest) getChildDestination()).getText());
				setChildDestination(null);
				userProps.push(tmpTriple);
				// Cleared so that a later 664 without a new 662 is ignored.
				tmpTriple = null;
				return true;
			case 664:
				// Only applies while a property is open, that is between 662 and 663.
				if (tmpTriple != null)
					tmpTriple.setThird(new Integer(token.getControlWordValue()));
				break;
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
