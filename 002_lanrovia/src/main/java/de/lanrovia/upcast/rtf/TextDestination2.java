/*
 * Collects the characters of a shape text group opened by code 324. When the group closes, it
 * passes them to a PictureDestination child, if one is found.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class TextDestination2 extends RtfDestination {
    private StringBuffer text = new StringBuffer();

    public TextDestination2(RtfImporter importer) {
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
            groupLevel --;
            if (groupLevel < 1) {
                // The temporary PictureDestination is built only to obtain its class name for
                // findChild.
                PictureDestination pict = (PictureDestination)findChild(new PictureDestination(null).getClass().getName());
                // If no picture child is found, the collected text is dropped.
                if (pict != null) { pict.shapeText = text.toString(); }
                return false;
            }
            break;
        case 324:
            groupLevel = 1;
            break;
        case 6:
            // Only code 6 tokens add text, one char each.
            text.append((char)token.getChar());
            break;
        default:
            if (token.isControl()) {
                setActive(new UnknownDestination(getImporter()));
                return delegate(token);
            }
        }
        return true;
    }

}
