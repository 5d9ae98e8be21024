/*
 * Hands an object group that opens with code 633 to a SectionHandler, which consumes the whole
 * group through dispatch. It then returns false; any other code keeps the destination waiting.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class ObjectDestination extends RtfDestination {

    protected ObjectDestination(RtfImporter importer) {
        super(importer);
    }

    @Override
    public boolean processToken(RtfToken token) throws UpcastException
    {
        int code = token.getCode();
        switch (code)
        {
        case 633:
            groupLevel = 1;
            setActive(new SectionHandler(getImporter()));
            token.setSource("rtf");
            getChild().dispatch(token);
            // The child is detached once it has consumed the group.
            setActive((RtfDestination)null);
            return false;

        default:
            return true;
        }
    }
}
