/*
 * Ignores every token until type 1075 arrives. It then starts a new element destination with a
 * synthetic token of type 100 and returns false, ending this destination once that parse returns.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFShapeDest extends RTFDestination {
    public RTFShapeDest(RtfImporter importer) {
        super(importer);
    }

    @Override
    public boolean processToken(RtfToken token) throws UpcastException {

        switch (token.getType()) {
        case 1075:
            setParentDest(new RTFElementDest(getImporter()));
            getParentDest().parse(new RtfToken(100,
                    0));
            return false;
        default:
            return true;
        }
    }
}
