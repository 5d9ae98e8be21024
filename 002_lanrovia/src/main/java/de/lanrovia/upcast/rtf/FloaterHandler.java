/*
 * Processes the tokens of one floater group. A type-114 token opens the group, saves the baseline
 * tracker's state and installs a fresh RtfSavedState. Every nested group then pushes and pops a
 * copied RtfStyle while groupDepth counts the levels. The first type-6 token hands the token to a
 * ShapeWrapperDestination and closes one level. When groupDepth drops below 1, the handler fires
 * its closing actions, puts the saved baseline back and returns false.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.upcast.modules.context.RtfImporter;

public class FloaterHandler extends RtfDestination {

    /**
     * Becomes true once a type-125 token names a style-table style of kind 2 with an outline level
     * above 0. From then on the default branch applies only tokens that isFontOrCharOp accepts,
     * and action 14 is skipped at close.
     */
    private boolean hasContent = false;
    private boolean floaterStarted = false;
    /**
     * Baseline taken from the tracker at the type-114 token and restored when the group closes, so
     * the tracker holds the outer baseline again afterwards.
     */
    private RtfSavedState savedContext = null;

    public FloaterHandler(RtfImporter importer) {
        super(importer);
    }

    @Override
    public boolean handleToken(RtfToken token) throws UpcastException {
        int type = token.getType();
        int intValue = token.getValue();

        switch (type) {
            case 4:
                try {
                    pushStyle(new RtfStyle(getModule(), getCurrentStyle()));
                } catch (Exception e) {
                }
                groupDepth++;
                getImportContext().fireAction(4);
                break;
            case 5:
                groupDepth--;
                // The nesting level is read from the style that is about to be popped; action 14
                // reports that level.
                int lvl = getCurrentStyle().getNestingLevel();
                popStyle();
                getImportContext().fireAction(5);
                if (groupDepth < 1) {
                    if (floaterStarted)
                        getImportContext().fireAction(23, new Integer(3));
                    if (!hasContent)
                        getImportContext().fireAction(14, new Integer(lvl));

                    getImportContext().getBaselineTracker().setBaseline(savedContext);

                    return false;
                }

                break;
            case 6:
                // The first token 6 opens the floater, reads the rest of the group in a
                // ShapeWrapperDestination, then closes the group with a synthetic group-end token.
                // Later occurrences are passed on as characters.
                if (!floaterStarted) {
                    getImportContext().fireAction(22, "floater", new Integer(3));
                    floaterStarted = true;

                    ShapeWrapperDestination shape = new ShapeWrapperDestination(getModule());
                    setSubDestination(shape);

                    shape.processToken(new RtfToken(100, 0));
                    shape.dispatch(token);

                    setSubDestination(null);
                    // With groupDepth 1, as right after a type-114 token, the synthetic token
                    // takes it to 0 and this call returns false. At a greater depth only one level
                    // closes and true comes back.
                    return handleToken(new RtfToken(5, 0));
                } else
                    getImportContext().fireAction(11, new Character((char) intValue));
                break;
            case 114:
                try {
                    pushStyle(new RtfStyle(getModule(), getCurrentStyle()));
                } catch (Exception e) {
                }
                getImportContext().fireAction(4);

                // Depth is set to 1 rather than incremented, so the first type-5 token at this
                // level ends the handler.
                groupDepth = 1;
                savedContext = getImportContext().getBaselineTracker().getBaseline();
                getImportContext().getBaselineTracker().setBaseline(new RtfSavedState(getDomHelper()));
                break;
            case 117:
                getCurrentStyle().loadFromStylesheet();
                break;
            case 125:
                RtfStyle basedOn = null;
                if (getModule().getStyleTableNative() != null)
                    basedOn = getModule().getStyleTableNative().getStyle(intValue, 2);
                if (basedOn != null && basedOn.getOutlineLevel() > 0)
                    hasContent = true;
                break;
            case 224:
                getCurrentStyle().resetToPlain();
                getImportContext().fireAction(30);
                break;
            default:

                if (token.isDestination()) {
                    UnknownDestination d = new UnknownDestination(getModule());
                    d.skipDestination(token);
                    break;
                } else if (!(hasContent && (!getCurrentStyle().isFontOrCharOp(token))))
                    if (getCurrentStyle().applyControlWord(token)) {
                        getImportContext().fireAction(36);
                    }
                break;
        }
        return true;
    }
}
