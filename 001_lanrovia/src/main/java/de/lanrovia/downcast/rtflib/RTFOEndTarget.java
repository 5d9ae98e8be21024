/*
 * Marks where a named target ends: the constructor registers the name with the owning document,
 * and render writes the closing bookmark {\*\bkmkend name} inside revision start and end markup.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;

public class RTFOEndTarget extends RTFOInline {
	String targetName = null;

	public RTFOEndTarget(RTFODocument owner, String target) throws UpcastException{
		super(owner);
		this.targetName = target;
		owner.registerEndTarget(target);

	}

	@Override
	protected void initialize() throws UpcastException {
	}

	@Override
	public void render(Writer out, int indentDepth) throws UpcastException {
		logRenderEnter();
	
		// Revision handling
		final RevisionData rd = getRevdataForRendering();
	
		// A null or empty name writes neither the bookmark end nor the revision markup, but the
		// children are still rendered.
		if (targetName != null && targetName.length() > 0){
			try{
				//  Revision handling
				renderRevisionStart(out, rd, true);
				
				writeOpenGroup(out);
					writeRTFControlAsterisk(out, "bkmkend");
					writeText(out, this.targetName, 0);
	
				writeCloseGroup(out);
	
				// Revision handling
				renderRevisionEnd(out, rd, true);
			}catch(IOException ex){
				throw new UpcastException(ex);
			}
		}
		renderChildren(out, indentDepth);
	
		logRenderExit();
	}

	@Override
	protected String getUserClassName() {
		return "EndTarget";
	}
}
