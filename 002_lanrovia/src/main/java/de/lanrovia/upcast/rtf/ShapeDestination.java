/*
 * Follows a shape group opened by code 323 and counts group depth until it drops below 1,
 * returning false then. Picture tokens go to a PictureDestination child, and other control tokens
 * go to an UnknownDestination child. Nothing is written by the destination itself.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class ShapeDestination extends RtfDestination {
    public ShapeDestination(RtfImporter importer) {
        super(importer);
    }

    @Override
    public boolean processToken(RtfToken token) throws UpcastException {
        switch (token.getCode())
        {
        case 4:
            groupLevel ++;
            break;
        case 5:
            groupLevel --; if (groupLevel < 1) { trace("<<"); return false; }
            break;
        case 323:
            groupLevel = 1; trace(">>");
            break;
        case 115:
            setActive(new PictureDestination(getImporter()));
            return delegate(token);
        default:
            if (token.isControl()) {
                setActive(new UnknownDestination(getImporter()));
                return delegate(token);
            }
        }
        return true;
    }

}
