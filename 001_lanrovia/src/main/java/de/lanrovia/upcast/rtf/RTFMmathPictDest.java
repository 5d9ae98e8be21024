/*
 * When token 1075 arrives, processes the rest of the group through a new RTFBodyDest primed with
 * token 100. Every other token is ignored and leaves this destination open.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFMmathPictDest extends RTFDestination {

    public RTFMmathPictDest(RtfImporter aFilter) {
        super(aFilter);
    }

    @Override
    public boolean handleRTFToken(RtfToken token) throws UpcastException {
        switch (token.getControlWord()) {
        case 1075:
            // process the picture contents as body
            setChildDestination(new RTFBodyDest(getFilter()));
            getChildDestination().processWholeDestination(new RtfToken(100, 0));
            // Ends this destination once the body child has consumed the whole group.
            return false;
        default:
            return true;
        }
    } // handle

} // class RTFMmathPictDest
