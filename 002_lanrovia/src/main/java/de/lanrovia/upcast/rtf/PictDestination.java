/*
 * Tracks a picture group opened by code 404, calling beginPict at the start and endPict when the
 * depth falls below 1. A picture token at code 115 either becomes a nested child or, before any
 * group has started, is handled in one step.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class PictDestination extends RtfDestination {

    protected PictDestination(RtfImporter importer) {
        super(importer);
    }

    @Override
    public boolean processToken(RtfToken token) throws UpcastException {
        int code = token.getCode();
        int param = token.getParam();

        switch (code)
        {

        case 4:
            groupLevel ++;
            break;

        case 5:
            groupLevel --;
            if (groupLevel < 1)
            {
                trace("<<");
                getImporter().rtfPictDestHelper.endPict();
                return false;
            }
            break;

        case 115:
            // a \pict of its own (not inside \nonshppict) is the whole group of this destination
            if (groupLevel < 1) {
                // Dispatched without becoming active, and false is returned at once. No 404 came
                // before it, so beginPict and endPict are not called on this path.
                new PictureDestination(getImporter()).dispatch(token);
                return false;
            }
            setActive(new PictureDestination(getImporter()));
            return delegate(token);

        case 404:
            trace(">>");
            groupLevel = 1;

            getImporter().rtfPictDestHelper.beginPict();

            break;

        default:
            // Unknown control tokens become the active child. Non-control tokens are ignored.
            if (token.isControl()) {
                setActive(new UnknownDestination(getImporter()));
                return delegate(token);
            }
        }

        return true;

    }

}
