package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 *         Raw text destination. For internal use only
 */
public class RTFTextDest extends RTFDestination {
	/** The collected raw text */
	private StringBuffer buffer = null;

	/**
	 * Construct a destination.
	 * 
	 * @param i
	 *            RtfImporter The Importer to which the destination belongs.
	 */
	public RTFTextDest(final RtfImporter i) {
		super(i);
	}

	/**
	 * Handle an RTF token.
	 * 
	 * @param token
	 *            The Token to be handled.
	 * @return Should we continue parsing after this token?
	 */
	@Override
	public boolean processToken(final RtfToken token) throws UpcastException {

		int type = token.getType();

		switch (type) {
			case 4:
				nestingDepth++;
				break; // end case OPEN_GROUP

			case 5:
				nestingDepth--;

				if (nestingDepth < 1)
					return false;
				break; // end case CLOSE_GROUP

			case 6:
				// Reads ahead raw tokens and appends consecutive type-3 tokens. The first other
				// token is pushed back, so normal processing handles it next.
				buffer.append((char) token.getValue());
				RtfToken look = getImporter().getNextTokenRaw();
				// collect the following characters
				while (look.getType() == 3) {
					buffer.append((char) look.getValue());
					look = getImporter().getNextTokenRaw();
				}
				// hand the look-ahead token back to the tokenizer
				getImporter().getTokenizer().pushBack(look);
				break;

			case 415:
				// Each start token creates a fresh 1024-char buffer, dropping earlier text.
				// getBuffer returns null before the first one.
				nestingDepth = 1;
				buffer = new StringBuffer(1024);
				break;

			default:
				if (token.isDestination()) {
					// Nested destinations are consumed without adding text.
					new RTFIgnoredDest(getImporter()).parse(token);
				}
				break;
		};
		return true;
	}

	/**
	 * Give access to the internal buffer
	 */
	public StringBuffer getBuffer() {
		return buffer;
	}

}
