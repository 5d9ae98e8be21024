package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * Subdestination for root. contains basically only group and document
 * 
 */
public class RTFRootDest extends RTFDestination {
	/**
	 * @param importer
	 *            the importer this destination belongs to
	 */
	protected RTFRootDest(RtfImporter importer) {
		super(importer);
	}

	/**
	 * Token verarbeiten
	 */
	@Override
	public boolean processToken(RtfToken token) throws UpcastException {
		int type = token.getType();

		switch (type) {

		// Selektion der Komponenten
		case 633:

			// The document destination receives the whole rest of the input with keyword "rtf".
			// Returning false ends the root afterwards.
			nestingDepth = 1;
			setParentDest(new RTFDocumentDest(getImporter())); // neues Destination
			// Level
			// Signatur an Destination
			// weitergeben
			token.setKeyword("rtf");
			getParentDest().parse(token);
			setParentDest(null);
			return false;

		default:
			// Tokens before the document start are ignored.
			break;
		}
		return true;
	}

}
