/*
 * Gathers the raw character data of one destination group into a buffer, which getData returns.
 * Braces are counted, and the method returns false once a closing brace takes the depth below one.
 * The start token creates the buffer and sets the depth to 1, so it has to arrive before any
 * character token. Nested destinations are consumed whole and discarded.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFObjdataDest extends RTFDestination
	{
   	private StringBuffer data;
    public RTFObjdataDest (RtfImporter filter)
		{
		super (filter);
		data = null;
		}

    /** Processes tokens
      *
      */

    @Override
    public boolean handleRTFToken (RtfToken tok) throws UpcastException
		{
		switch( tok.getControlWord() )
			{
			case 4 :	// group opened
				curNestingLevel++;
				break;
 				
			case 5 :	// group closed
				curNestingLevel--;
				if( curNestingLevel < 1 )
					{
					return false;
					}
				break;

			case 6 :
		 		// collect this character and all directly following ones of type 3
		 		char c = (char)(tok.getOriginalControlWordValue());
		 		data.append (c);
		 		// Raw tokens are read until one is not of type 3. That first non-matching token is
		 		// pushed back so the normal dispatch still handles it.
		 		RtfToken nextTok = getFilter().getNextTokenRaw();
		 		while (nextTok.getControlWord() == 3)
		 			{
		 			c = (char)(nextTok.getOriginalControlWordValue());
		 			data.append (c);
		 			nextTok = getFilter().getNextTokenRaw();
		 			}
		 		getFilter().getTokenizer().pushbackToken (nextTok);
					 return true;

	        case 415 :	// start of this destination
        		curNestingLevel = 1;
        		data = new StringBuffer ((1024));
        		break;
        	
	        default :
				if( tok.getIsDestination() )
					{
					// unknown destination
					RTFUnknownDest uDest = new RTFUnknownDest (getFilter());
					uDest.processWholeDestination (tok);
					}
			}
		return true;
		}

	public StringBuffer getData()
		{
		return data;
		}
	}
