/*
 * When token 633 arrives, passes the whole group to an RTFBodyTransparentDest, which processes it
 * as body content, and then ends. All other tokens are ignored.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFNesttablepropsDest extends RTFDestination {

    protected RTFNesttablepropsDest(RtfImporter aFilter) {
        super(aFilter);
    }

    @Override
    public boolean handleRTFToken(RtfToken token) throws UpcastException {
        switch (token.getControlWord()) {
        case 633:
            // hand the whole destination to a transparent body destination
            curNestingLevel = 1;

            setChildDestination(new RTFBodyTransparentDest(getFilter()));
            token.setControlWord("rtf");
            getChildDestination().processWholeDestination(token);
            setChildDestination(null);
            return false;
        } // switch
        return true;
    } // handle
} // class RTFNesttablepropsDest
