/*
 * Tracks an image group, starting with code 318 and ending when its depth drops below 1. It calls
 * the importer's pict helper to begin and end the image, and stores scaling parameters. Nested
 * pictures and two other codes get their own child destinations.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * Diese Klasse dienst der Darstellung des Bildes.
 */
public class ImageDestination extends RtfDestination
{

    /**
     * Reset to 0 at each image start and filled from the parameters of codes 706 and 707.
     */
    public int scaleX = 0;
    public int scaleY = 0;

    public ImageDestination(RtfImporter importer)
    {
        super(importer);
    }

    @Override
    public boolean processToken(RtfToken token) throws UpcastException
    {
        int code = token.getCode();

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

                    // endImage is called only here, once per image group.
                    getImporter().rtfPictDestHelper.endImage();

                    return false;
                }
                break;

            case 318:
                groupLevel = 1;
                scaleX = 0;
                scaleY = 0;

                trace(">>");

                getImporter().rtfPictDestHelper.beginImage();

                break;

	      case 115:
	        setActive(new PictureDestination(getImporter()));
	        return delegate(token);

            case 412:
                setActive(new DestinationHandler(getImporter()));
                return delegate(token);

        case 706:
            scaleX = token.getParam();
            break;
        case 707:
            scaleY = token.getParam();
            break;

            default:
                // An unknown control token becomes the active child and takes over its group.
                // Non-control tokens are ignored.
                if (token.isControl()) {
                    setActive(new UnknownDestination(getImporter()));
                    return delegate(token);
                    }
        }

        return true;
    }

}
