/*
 * Field handler that passes the instruction unchanged as the result kind, sets the surrounding
 * sub-document code to 20 and returns 2.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;

public class RTFFHdlrINDEX extends RTFFieldInstHandler
{
	public RTFFHdlrINDEX(RTFFieldInstDest dest, RtfImporter i_filter, String type, String args)
	{
		super(dest, i_filter, type, args);
	}

	public int parseInstruction(UpcastDocument d)
	{
		resultKind = getInstruction();
		resultSurroundSubDoc = 20;
		return 2;
	}
}
