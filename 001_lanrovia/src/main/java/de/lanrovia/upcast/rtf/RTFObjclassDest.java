package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * Collects the object class text. getObjectClass returns the collector superclass's text buffer,
 * and RTFObjectDest reads that text as the class name.
 */
public class RTFObjclassDest
	extends RTFUnivTextCollectorDest
	{
    public RTFObjclassDest (RtfImporter filter)
		{
		super (filter);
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
		 		// the destination's own control word is passed on as token 100 with value 1
		 		return super.handleRTFToken (new RtfToken (100, 1));
		
			default :
        		return super.handleRTFToken (tok);
			}
		}
    
	public StringBuffer getObjectClass()
		{
		return getTextBuffer();
		}
    }
