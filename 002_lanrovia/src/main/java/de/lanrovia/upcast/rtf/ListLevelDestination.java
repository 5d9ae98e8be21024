/*
 * A SectionHandler variant that swallows codes 3 and 6 and passes every other token to
 * SectionHandler's processing.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class ListLevelDestination extends SectionHandler {
    public ListLevelDestination(RtfImporter importer) {
        super(importer);
    }

    @Override
    public boolean processToken(RtfToken token) throws UpcastException {
        int code = token.getCode();
        int param = token.getParam();
        boolean lineEnd = (param == 1);

        switch (code)
        {
        case 3:
        case 6:
            // ignore both tokens
            return true;
        }
        return super.processToken(token);
    }

}
