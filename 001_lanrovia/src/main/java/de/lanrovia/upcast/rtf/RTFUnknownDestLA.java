package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/*
 *  skips an unknown destination, reading its tokens through the tokenizer's lookahead
 */
public class RTFUnknownDestLA extends RTFDestination {
	String unknownDestStandsFor = null;

	public RTFUnknownDestLA(RtfImporter newFilter) {
		super(newFilter);
	}

	@Override
	public boolean handleRTFToken(RtfToken token) throws UpcastException {
		switch (token.getControlWord()) {
			case 4: // groupStart
				curNestingLevel++;
				break;
			case 5: // groupEnd
				curNestingLevel--;
				if (curNestingLevel < 1)
					return false;
				break;
			default:
				if (token.getIsDestination()) {
					if (curNestingLevel == 0) {
						unknownDestStandsFor = token.getControlWordString();
						curNestingLevel++;
					} else {
						// the dropped group start of a nested destination is counted here
						curNestingLevel++;
					}
				}
				break;
		}
		return true;
	}

	/**
	 * Group starts are held back by one token. One followed by a destination word is dropped,
	 * because that word raises the nesting itself. Before any other token a synthetic group start
	 * is sent instead.
	 */
	@Override
	public boolean processWholeDestination(RtfToken token) throws UpcastException {
		boolean isFirstCWword = false;
		// The opening token goes first, so at level 0 it names the group and sets the level to 1.
		dispatchRTFToken(token);
		getFilter().getTokenizer().resetLookahead();
		while ((token = getFilter().getTokenizer().lookaheadToken()) != null) {
			if (token.getIsDestination()) {
				isFirstCWword = false;
				dispatchRTFToken(token);
				continue;
			}
			// a group start is held back until the next token is seen
			switch (token.getControlWord()) {
				case 4:
					// With two group starts in a row, the first one is sent now and the second is
					// held.
					if (isFirstCWword) {
						RtfToken virtualGroupStart = new RtfToken(4, 0);
						dispatchRTFToken(virtualGroupStart);
					}
					isFirstCWword = true;
					continue;
				default:
					if (isFirstCWword) {
						RtfToken virtualGroupStart = new RtfToken(4, 0);
						dispatchRTFToken(virtualGroupStart);
						isFirstCWword = false;
					}
					// False from dispatch means the group has closed.
					if (dispatchRTFToken(token) == false)
						return false;
					break;
			}
		}
		// Running out of lookahead also ends the destination.
		return false;
	}
}
