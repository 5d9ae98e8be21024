package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.Writer;

/**
 * Placeholder for discarded content (deleted table parts, $discard elements). It takes any
 * content and renders nothing; RTFLibSAX removes it on close when its note is blank.
 */
public class RTFODISCARD extends RTFONOOP {

	public RTFODISCARD(RTFODocument theOwner, String note) throws UpcastException {
		super(theOwner, note);
	}

	@Override
	protected String getUserClassName() {
		return "DISCARD";
	}

	public String getNote() {
		return name;
	}

	@Override
	public void render(Writer w, int format) throws UpcastException {
	}
}
