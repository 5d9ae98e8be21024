/*
 * A body destination that starts on code 100 by setting its brace depth to 1, pushing a copy of
 * the current style and issuing command 4. Every other token is handled by RtfBodyDest.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class ShapeWrapperDestination extends RtfBodyDest {
    protected ShapeWrapperDestination(RtfImporter importer) {
        super(importer);
    }

    @Override
    public boolean processToken(RtfToken token) throws UpcastException {
        int code = token.getCode();
        int param = token.getParam();
        boolean lineEnd=(param==1);

        switch (code) {
            case 100:
                trace(">>");
                braceDepth = 1;
                try {
                    // A failure to push the style is ignored, and command 4 is still sent.
                    setActive(new RtfStyle(getImporter(),getCurrentStyle()));
                } catch (Exception ex) {}
                getHandler().handleCommand(4);
                return true;

            default:
                return super.processToken(token);
        }
    }

}
