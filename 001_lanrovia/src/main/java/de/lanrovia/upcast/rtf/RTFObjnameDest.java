/*
 * Collects the text of one destination group through the inherited text collector. The
 * destination's own start token 414 is replaced by a synthetic token 100 with value 1 before being
 * passed on, and getName returns the collected buffer.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFObjnameDest
	extends RTFUnivTextCollectorDest
	{
	private StringBuffer name;
    public RTFObjnameDest (RtfImporter filter)
		{
		super (filter);
		name = null;
		}

    /** Processes tokens
      *
      */

    @Override
    public boolean handleRTFToken (RtfToken tok) throws UpcastException
		{
		switch( tok.getControlWord() )
			{
	 		case 414 :
	 			{
		 		// control word 414 is passed on as token 100 with value 1
		 		return super.handleRTFToken (new RtfToken (100, 1));
		 		}							
			default :
				return super.handleRTFToken (tok);
			}
		}
    
	public StringBuffer getName()
		{
		return getTextBuffer();
		}		
	}
