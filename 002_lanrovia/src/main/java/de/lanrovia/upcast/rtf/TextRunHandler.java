package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.upcast.modules.context.RtfImporter;

// Description: text destination that turns token 414 into a text token

public class TextRunHandler extends TextDestination {

	/**
	 * Constructor for TextRunHandler
	 */
	public TextRunHandler(RtfImporter module) {
		super(module);
	}

	@Override
	public boolean processToken(RtfToken token)
		throws UpcastException {
		switch (token.getId()) {
			case 414 :
				// substitute a text token
				return super.processToken(new RtfToken(100, 1));

			default :
				// handle tokens and regular text
				return super.processToken(token);
		}
	}
}
