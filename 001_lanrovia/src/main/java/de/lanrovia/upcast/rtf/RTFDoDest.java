package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * RTFDoDest übernimmt Styles und reicht nicht interpretierte Tokens an den aktuellen Style weiter.
 * Es verfügt über eine curNestingLevel-Variable, die gleich eins ist, wenn der Inhalt des DoDestinations erreicht wurde.
 */
public class RTFDoDest extends RTFDestination {

    public RTFDoDest(RtfImporter f)  {
        super(f);
    }

    /***
     * Rules for {\do ...} destinations:
     * 
     *   * if a {\do ..} section appears within a {\shprslt ...} section, skip it
     *   * otherwise process the content of the {\do ...} section
     */
    public boolean handleRTFToken(RtfToken tk) throws UpcastException  {
        // curNestingLevel counts braces from the {\do group itself; a closing brace that drops it
        // below 1 ends this destination.
        switch (tk.getControlWord()) {
            // Every push here is matched by the pop in case 5, so the style stack stays level with
            // the brace count.
            case 4:  
                // opening brace
                
                // push a style derived from ours
                pushStyle(new RTFStyle(getFilter(), peekStyle()));
                
                // increment nesting level
                curNestingLevel++;
                logNesting("incrementing nesting dodest "+curNestingLevel);
                break;
            case 5:
                // closing brace
                                
                curNestingLevel--;
                // At level 0 this pops the style pushed on entry, leaving the stack as the parent
                // had it.
                popStyle();
                logNesting("decrementing nesting dodest "+curNestingLevel);
                
                // found the end destination. Let parent implementation take care of this.
                if (curNestingLevel<1) {
                    logNesting("<<");
                    return false;
                }
                break;
            
            case 404:  
                // insert new non-shp-pict destination
                setChildDestination(new RTFNonShpPictDest(getFilter()));
                return dispatchRTFToken(tk);
                
            case 412:  
            {
                
                // found {\do ...} destination
                if (getParent(RTFShpRsltDest.class.getName())!=null)
                    // {\shprslt ...} section found
                {
                    getLogger().debug("skipping {\\do ...} destination as it is within a shprslt: "+getDestinationNestingString());
                    // The whole group is consumed raw; curNestingLevel is not set on this path.
                    return skipDestinationRaw(tk);
                }
                else
                {
                    getLogger().debug("processing {\\do ...} destination in context: "+getDestinationNestingString());
                    
                    // init nesting level
                    curNestingLevel = 1;
                    
                    // push style reference
                    pushStyle(peekStyle());
                    // Level 1 and one pushed style mark the content; the last closing brace undoes
                    // both.
                    logNesting(">>");
                    return true;
                }
            }
            case 413:
                // embedded object
                setChildDestination(new RTFObjectDest(getFilter()));
                return dispatchRTFToken(tk);

            default:
                if (tk.getIsDestination()) {
                    // Nested destinations go to an RTFUnknownDest, so their text never reaches the
                    // current style.
                    setChildDestination(new RTFUnknownDest(getFilter()));
                    return dispatchRTFToken(tk);
                }
                switch (tk.getControlWord()) {
                    default:
                        // The token is consumed either way; only a true result from the style
                        // triggers tell(36).
                        if (peekStyle().handleRTFToken(tk)) {
                            getTreeBuilder().tell(36);
                        }
                        return true;
                }
        }
        return true;
    }
}
