/*
 * Renders an index entry group and tags it with a significance. On control word 344,
 * handleRTFToken installs a fresh RTFNodeRenderDelayer and gets an RTFIndextargetSubdocHelper from
 * message 22 with reader type 17. A child RTFBodyInheritDest then consumes the group. The helper's
 * significance is set from the bold and italic flags before message 23 is sent and the delayer is
 * restored.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * Destination for an index entry group, rendered through an
 * RTFIndextargetSubdocHelper.
 */
public class RTFIndexEntryDest extends RTFDestination
{
	protected boolean startSeen = false;
	private RTFBodyDest indexEntrySubtree = null; //unused
	private boolean significanceBold = false;
	private boolean significanceItalic = false;
	protected RTFIndextargetSubdocHelper currentIndexEntry = null;

    /**
     * @param importer
     */
    protected RTFIndexEntryDest(RtfImporter importer)
    {
        super(importer);
    }

    @Override
    public boolean handleRTFToken(RtfToken curToken) throws UpcastException
    {
        switch(curToken.getControlWord())
        {
	        case 344:
		    {
				RTFNodeRenderDelayer prevDelayer = getTreeBuilder().getCurrentBuilderState().getNodeRenderDelayer();
			    getTreeBuilder().getCurrentBuilderState().setNodeRenderDelayer(new RTFNodeRenderDelayer(getDoc()));
				// The cast holds only if message 22 with type 17 returns an
				// RTFIndextargetSubdocHelper, whose constructor also passes 17 to its superclass.
				currentIndexEntry = (RTFIndextargetSubdocHelper) getTreeBuilder().tell(22, "floater", new Integer(17));
			    setChildDestination(new RTFBodyInheritDest(getFilter()));
			    curToken.setControlWord("rtf");
		        getChildDestination().processWholeDestination(curToken);
			    setChildDestination(null);
				// The flags are read after the group is parsed, so setter calls made meanwhile
				// count. Neither flag gives "normal", bold alone gives "preferred", and both give
				// "preferred graphic" after the trim.
				currentIndexEntry.setSubdocRootAttribute("significance", new String((((!significanceBold) && (!significanceItalic))?"normal":(((significanceBold)?"preferred ":"")+((significanceItalic)?"graphic ":""))).trim()));
				getTreeBuilder().tell(23, new Integer(17));
	            getTreeBuilder().getCurrentBuilderState().setNodeRenderDelayer(prevDelayer);
				return false;
            }

		    default:
                return true;
        }
    }


    /**
     * set bold significance of the index entry
     */
    public void setSignificanceBold(boolean indexSignificanceBold)
    {
		this.significanceBold = indexSignificanceBold;
    }


    /**
     * set italic significance of the index entry
     */
    public void setSignificanceItalic(boolean indexSignificanceItalic)
    {
		this.significanceItalic = indexSignificanceItalic;
    }

}
