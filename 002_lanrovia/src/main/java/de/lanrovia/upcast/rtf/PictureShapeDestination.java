/*
 * Tracks a picture shape group opened by code 300, bracketing it with beginPictureShape and
 * endPictureShape on the importer's helper. Codes 318 and 320 start image and shape child
 * destinations.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class PictureShapeDestination extends RtfDestination {
    protected PictureShapeDestination(RtfImporter importer) {
        super(importer);
    }

    @Override
    public boolean processToken(RtfToken token) throws UpcastException {
        int code = token.getCode();
        int param = token.getParam();

        switch (code) {
            case 4:
                groupLevel++;
                break;

            case 5:
                groupLevel--;
                if (groupLevel < 1) {
                    trace("<<");
                    getImporter().rtfPictDestHelper.endPictureShape();
                    // finish runs after the helper has ended the shape and before false ends this
                    // destination.
                    finish();
                    return false;
                }
                break;

            case 300:
                trace(">>");
                groupLevel = 1;

                getImporter().rtfPictDestHelper.beginPictureShape();
                // A copy of the current style becomes the active child; a failure here is ignored
                // and the shape still begins.
                try {
                    setActive(new RtfStyle(getImporter(), getCurrentStyle()));
                } catch (Exception ex) {
                }
                break;

            case 318:
                setActive(new ImageDestination(getImporter()));
                return delegate(token);

            case 320:
                setActive(new ShapeDestination2(getImporter()));
                return delegate(token);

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
