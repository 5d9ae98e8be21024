/*
 * Handles a table-of-contents entry destination. On either of two control words it hands the whole
 * group to a child chosen by whether the current style is hidden, clears the child and returns
 * false. Other nested destinations go to an unknown-destination child, and all remaining tokens
 * just return true.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * This class handle a rtf Table of Contents
 * 
 */
public class RTFTcDest extends RTFDestination {

    protected boolean isHiddenTOC = false;

    protected RTFTcDest(RtfImporter filter) {
        super(filter);
    }

    @Override
    public boolean handleRTFToken(RtfToken token) throws UpcastException {
        switch (token.getControlWord()) {
            case 657:
            case 666:
                // The hidden flag is taken from the style on top of the stack when the group
                // starts.
                isHiddenTOC = this.peekStyle().isHidden();
                if (isHiddenTOC) {
                    this.setChildDestination(new RTFOnlyMetasDest(getFilter()));
                    getChildDestination().processWholeDestination(token);
                    this.setChildDestination(null);
                } else {
                    this.setChildDestination(new RTFBodyTransparentDest(getFilter()));
                    // Renamed before the body-transparent child processes the group; the hidden
                    // path passes the token unchanged.
                    token.setControlWord("rtf");
                    getChildDestination().processWholeDestination(token);
                    this.setChildDestination(null);
                }
                return false;
            default:
                if (token.getIsDestination()) {
                    this.setChildDestination(new RTFUnknownDest(getFilter()));
                    return this.dispatchRTFToken(token);
                } else
                    return true;
        }
    }
}
