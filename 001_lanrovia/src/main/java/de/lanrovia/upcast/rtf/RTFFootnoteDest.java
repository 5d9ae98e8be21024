/*
 * Turns a footnote group into a floater subdocument. On the start token it resets nesting, opens a
 * floater through the tree builder and lets an RTFBodyDest consume the whole group. It then closes
 * the subdocument and returns false to end the group; every other token is accepted unchanged.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFFootnoteDest extends RTFDestination {
    protected RTFFootnoteDest(RtfImporter theFilter) {
        super(theFilter);
    }

    public boolean handleRTFToken(RtfToken tok) throws UpcastException {
        switch (tok.getControlWord()) {
        case 108:
            curNestingLevel = 1;

            // process the footnote as a "floater" subdocument
            getTreeBuilder().tell(22, "floater", new Integer(1));
    
            setChildDestination(new RTFBodyDest(getFilter()));
            tok.setControlWord("rtf");
            getChildDestination().processWholeDestination(tok);
            setChildDestination(null);
    
            getTreeBuilder().tell(23, new Integer(1));
    
            // done with this group.
            return false;
        default:
            return true;
        }
    }
}
