/*
 * Parses the name and value groups of one shape property and keeps the last name and value read.
 * Each name or value group is consumed in a single call by a nested RTFStringDest, except that a
 * value following the name "pib" is handed to an RTFSvPibDest child. Any other destination goes to
 * an RTFUnknownDest. handleRTFToken returns false once a group end brings nesting below 1, after
 * which getParameter yields the pair.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;

/**
* This class reads shape properties encoded as a sp procedure.
*/
public class RTFSpDest extends RTFDestination
{
    /**
     * Name from the most recent name group; the value case reads it, so a name group has to come
     * before its value.
     */
    private String lastSn = null;
    private String lastSv = null;
	public RTFSpDest(RtfImporter importer)
	{
		super(importer);
        
	}

	public boolean handleRTFToken(RtfToken rtfToken) throws UpcastException
	{
        RTFDestination dest = null;
		boolean swallowedMessage = false;
		switch (rtfToken.getControlWord())
		{
            case 322: // property name
                dest = new RTFStringDest(getFilter());
                dest.processWholeDestination(rtfToken);
                lastSn = ((RTFStringDest)dest).getString();
                break;
            case 323: // property value
                 // A pib value is not read as text, so lastSv keeps whatever value was read before
                 // it.
                 if (lastSn.equals("pib")) {
                    setChildDestination(new RTFSvPibDest(getFilter()));
                    return dispatchRTFToken(rtfToken);
                }
                dest = new RTFStringDest(getFilter());
                dest.processWholeDestination(rtfToken);
                lastSv = ((RTFStringDest)dest).getString();
                break;
			case 4: // group start
				curNestingLevel++;
				break;
			case 5: // group end
				curNestingLevel--;
				if (curNestingLevel < 1)
				{
					swallowedMessage = true;
					logNesting("<<");
				}
				break;
            case 321:
                // Restarts nesting at 1, so the group end that closes this destination brings it
                // to 0 and ends it.
                curNestingLevel = 1;
                logNesting(">>");
                break;
            default:
                if (rtfToken.getIsDestination())
                {

                    setChildDestination(new RTFUnknownDest(getFilter()));
                 
                    return dispatchRTFToken(rtfToken);
                }
		}
		return !swallowedMessage;
	}
    
    public Pair getParameter()
    {
        // Null until both a name and a value have been read; with several pairs, only the last
        // name and the last value are returned.
        if(lastSn==null || lastSv==null) return null;
        return new Pair(lastSn, lastSv);
    }
}
