/*
 * Column group that is itself a column and appends new child columns belonging to the same owner
 * document.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

class RTFOColgroup extends RTFOCol
{
	public RTFOColgroup(RTFODocument owner)
		throws UpcastException
	{
		super(owner);
	}

	protected boolean isInlineElement()
	{
		return false;
	}

	protected boolean isSubdocElement()
	{
		return false;
	}

	public RTFOCol appendCol()
		throws UpcastException
	{
		return (RTFOCol)appendChild(new RTFOCol(getOwnerDocument()));
	}
}
