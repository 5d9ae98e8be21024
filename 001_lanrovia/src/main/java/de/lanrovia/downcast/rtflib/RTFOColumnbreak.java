/*
 * Inline element that emits an RTF column break, wrapped in the id markers and revision start and
 * end markup.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;

public class RTFOColumnbreak extends RTFOInline
{
	public RTFOColumnbreak(RTFODocument owner)
		throws UpcastException
	{
		super(owner);
	}

	/**
	 * Empty override, so the inherited initialization does not run.
	 */
	protected void initialize()
		throws UpcastException
	{
	}

	protected String getUserClassName()
	{
		return "Columnbreak";
	}

	public void render(Writer writer, int section)
		throws UpcastException
	{
		logRenderEnter();

		RevisionData rd = getRevdataForRendering();

		try
		{
			renderId(writer, section, true);

			renderRevisionStart(writer, rd, true);

			writeRTFControl(writer, "column");

			renderRevisionEnd(writer, rd, true);

			renderId(writer, section, false);
		}
		catch(IOException e)
		{
			// An IOException from the writer is rethrown wrapped in UpcastException.
			throw new UpcastException(e);
		}
		logRenderExit();
	}
}
