/*
 * Skips a destination the importer does not handle, counting group starts and ends so it stops at
 * the brace that closes the first destination word it saw. Pictures (115) and shape properties
 * (321) inside it are still handed to child destinations. A property is stored on the nearest
 * enclosing shape-picture destination when one exists. Each nested destination word is skipped by
 * its own instance.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFUnknownDest extends RTFDestination {
	/**
	 * Control word text of the first destination seen, used only in nesting log messages.
	 */
	String unknownDestStandsFor = null;

	public RTFUnknownDest(RtfImporter newFilter) {
		super(newFilter);
	}

	@Override
	public boolean handleRTFToken(RtfToken token) throws UpcastException {
		RTFUnknownDest unknownDest;
		RTFSpDest spDest;
		switch (token.getControlWord()) {
			case 4:
				curNestingLevel++;
				break;
			case 5:
				curNestingLevel--;
				if (curNestingLevel < 1) {
					logNesting("<<[" + unknownDestStandsFor + "]");
					// ......... this was the original destination, don't process its '}' !
					return false;
				}
				break;
			case 115:
				// Captured before the picture child runs; when the picture was the first word,
				// that child consumed the whole group, so this destination ends as well.
				boolean isOutermost = curNestingLevel == 0;
				getLogger().message(
						-89,
						new Object[] {
								getFilter().makePositionString(),
								getDestinationNestingString() });
				setChildDestination(new RTFPictDest(getFilter()));
				getChildDestination().processWholeDestination(token);
				setChildDestination(null);
				// ...... this was the original destination, don't process its '}' !
				if (isOutermost)
					return false;
				break;
			case 321:
				setChildDestination(spDest = new RTFSpDest(getFilter()));
				getChildDestination().processWholeDestination(token);
				setChildDestination(null);
				// Parents are searched by class name; with no enclosing shape-picture destination
				// the parameter is dropped.
				RTFDestination tmpDest = getParent(RTFShpPictDest.class.getName());
				if (tmpDest != null)
					((RTFShpPictDest) tmpDest).storeParameter(
							spDest.getParameter().first().toString(),
							spDest.getParameter().second().toString());
				break;
			default:
				if (token.getIsDestination()) {
					if (curNestingLevel == 0) {
						unknownDestStandsFor = token.getControlWordString();
						logNesting(">>[" + unknownDestStandsFor + "]");
						curNestingLevel++;
					} else {
						unknownDest = new RTFUnknownDest(getFilter());
						// The nested destination is processed by its own instance, leaving this
						// instance's level unchanged.
						unknownDest.processWholeDestination(token);
					}
				}
				break;
		}
		return true;
	}
}
