/*
 * Tracks a picture group's nesting. Token 404 sets the depth to 1 and tells the picture helper a
 * picture begins. Picture data goes to a picture-data destination, other nested destinations are
 * ignored, and the close that drops the depth below 1 ends the picture in the helper.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFPictureDest extends RTFDestination {

	protected RTFPictureDest(RtfImporter importer) {
		super(importer);
	}

	@Override
	public boolean processToken(RtfToken token) throws UpcastException {
		int type = token.getType();

		switch (type) {

			case 4:

				nestingDepth++;
				break;

			case 5:

				nestingDepth--;

				if (nestingDepth < 1) {
					logDebug("<<");
					getImporter().rtfPictDestHelper.endPicture();
					return false;
				}

				break;

			case 115:
				setParentDest(new RTFPictDataDest(getImporter()));
				return dispatchToken(token);

			case 404:
				logDebug(">>");
				nestingDepth = 1;
				getImporter().rtfPictDestHelper.beginPicture();
				break;

			default:
				if (token.isDestination()) {
					setParentDest(new RTFIgnoredDest(getImporter()));
					return dispatchToken(token);
				}
				break;

		}
		return true;
	}
}
