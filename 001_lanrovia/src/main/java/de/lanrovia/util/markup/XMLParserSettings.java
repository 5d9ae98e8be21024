package de.lanrovia.util.markup;

/**
 * The error settings of a parse or transformation: which of fatal errors, errors and warnings are thrown.
 * It is the ThrowingErrorListener under the name the callers use.
 */
public class XMLParserSettings extends ThrowingErrorListener {

	public XMLParserSettings(boolean throwFatals, boolean throwErrors, boolean throwWarnings) {
		super(throwFatals, throwErrors, throwWarnings);
	}
}
