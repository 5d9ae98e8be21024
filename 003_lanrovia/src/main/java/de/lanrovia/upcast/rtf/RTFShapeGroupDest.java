/*
 * Sends shape-property (340) and end-target (341) groups to their own destinations and leaves
 * every other token to the base destination.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFShapeGroupDest extends RTFDestination {
    public RTFShapeGroupDest(RtfImporter importer) {
        super(importer);
    }

    @Override
    public boolean processToken(RtfToken token) throws UpcastException {
        switch (token.getType()) {
        case 340:
            setParentDest(new RTFShapePropDest(getImporter()));
            boolean d = dispatchToken(token);
            // After each such group the parent node stack becomes current again, whatever stack
            // the delegate left behind. The delegate's result is returned unchanged.
            getTreeBuilder2().getNodeStacks().setCurrent(getTreeBuilder2().getParentNodeStack());
            return d;
        case 341:
            setParentDest(new RTFEndTargetDest(getImporter()));
            d = dispatchToken(token);
            getTreeBuilder2().getNodeStacks().setCurrent(getTreeBuilder2().getParentNodeStack());
            return d;
        default:
            return super.processToken(token);
        }
    }
}
