/*
 * Renders header, footer and related groups, each through its own helper type. For one of eight
 * control words, handleRTFToken swaps in a fresh RTFNodeRenderDelayer and sends messages 22 and 23
 * with a reader type. Between the two messages, a child RTFBodyDest consumes the whole group. It
 * then restores the old delayer and returns false; any other token returns true.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * Destination for header, footer and similar groups, each of which is
 * rendered through its own "floater" helper.
 */
public class RTFHeaderFooterDest extends RTFDestination
{
 
    /**
     * @param importer
     */
    protected RTFHeaderFooterDest(RtfImporter importer)
    {
        super(importer);
    }

    @Override
    public boolean handleRTFToken(RtfToken curToken) throws UpcastException
    {
        switch(curToken.getControlWord())
        {
        	case 109:
        	case 110:
        	case 635:
        	case 636:
        	case 637:
        	case 638:
        	case 646:
        	case 654:
		    {
				// Restored after the group, so content outside it does not keep the delayer
				// installed for this group.
				RTFNodeRenderDelayer prevDelayer = getTreeBuilder().getCurrentBuilderState().getNodeRenderDelayer();
			    getTreeBuilder().getCurrentBuilderState().setNodeRenderDelayer(new RTFNodeRenderDelayer(getDoc()));
				int readerType = 0;
				curNestingLevel = 1;
				// each control word gets its own helper type
		        switch(curToken.getControlWord())
		        {
		        	// Example: control word 637 maps to reader type 8, and both the 22 and 23
		        	// messages carry 8.
		        	case 109:
		        		readerType = 6;
		        		break;
		        	case 110:
		        		readerType = 10;
		        		break;
		        	case 635:
		        		readerType = 11;
		        		break;
		        	case 636:
		        		readerType = 12;
		        		break;
		        	case 637:
		        		readerType = 8;
		        		break;
		        	case 638:
		        		readerType = 7;
		        		break;
		        	case 646:
		        		readerType = 13;
		        		break;
		        	case 654:
		           		readerType = 9;
		        }
				getTreeBuilder().tell(22, "floater", new Integer(readerType));
			    setChildDestination(new RTFBodyDest(getFilter()));
			    // The child is handed the token renamed to "rtf", so it never sees the original
			    // control word.
			    curToken.setControlWord("rtf");
		        getChildDestination().processWholeDestination(curToken);
			    setChildDestination(null);
				getTreeBuilder().tell(23, new Integer(readerType));
	            getTreeBuilder().getCurrentBuilderState().setNodeRenderDelayer(prevDelayer);
				return false;
            }

	        default:
                return true;
        }
    }

}
