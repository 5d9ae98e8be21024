/*
 * Passes every token to the base text destination, except that type 414 is replaced by a synthetic
 * token of type 100 with parameter 1.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * Text subdestination.
 */
public class RTFSubDest extends RTFBaseDest {
	public RTFSubDest(final RtfImporter importer) {
		super(importer);
	}

	@Override
	public boolean processToken(RtfToken token) throws UpcastException {
		switch (token.getType()) {

		case 414:
			return super.processToken(new RtfToken(100, 1));

		default:
			return super.processToken(token);
		}
	}

}
