/*
 * Inline element whose user class name is Deleted and whose initialization simply defers to the
 * inherited one.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

public class RTFODeleted extends RTFOInline
{
	public RTFODeleted(RTFODocument owner)
		throws UpcastException
	{
		super(owner);
	}

	protected void initialize()
		throws UpcastException
	{
		super.initialize();
	}

	protected String getUserClassName()
	{
		return "Deleted";
	}
}
