/*
 * Keeps a style stack and the tree builder in step with group nesting. Each group start, and word
 * 391, which also sets the level to 1, pushes a copy of the top style and tells the builder 4.
 * Each group end pops and tells 5. Word 390 goes to an RTFUdDest, and other destinations are
 * skipped.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFUprDest extends RTFDestination {
	protected RTFUprDest(RtfImporter newFilter) {
		super(newFilter);
	}

	@Override
	public boolean handleRTFToken(RtfToken token) throws UpcastException {
		switch (token.getControlWord()) {
			case 391:
				try {
					pushStyle(new RTFStyle(getFilter(), peekStyle()));
				} catch (Exception e) {
					// A failed copy is only logged, and the level and builder tell below still go
					// ahead.
					getLogger().warn("could not push style stack copy");
				}
				curNestingLevel = 1;
				getTreeBuilder().tell(4);
				break;
			case 4:
				try {
					pushStyle(new RTFStyle(getFilter(), peekStyle()));
				} catch (Exception e) {
					getLogger().warn("could not push style stack copy");
				}
				curNestingLevel++;
				getTreeBuilder().tell(4);
				break;
			case 5:
				curNestingLevel--;
				popStyle();
				getTreeBuilder().tell(5);
				// The pop and tell 5 happen before this check, so the closing group is matched
				// even when false is returned.
				if (curNestingLevel < 1)
					return false;
				break;
			case 390:
				setChildDestination(new RTFUdDest(getFilter()));
				return dispatchRTFToken(token);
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
