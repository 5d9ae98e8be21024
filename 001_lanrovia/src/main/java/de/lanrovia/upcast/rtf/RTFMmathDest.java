package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * Handles a math destination and its embedded destinations.
 */
public class RTFMmathDest extends RTFDestination {
    private RTFMoMathParaDest myMathInstruction = null;
    private RTFMmathPictDest myMathPict = null;

    protected RTFMmathDest(RtfImporter aFilter) {
        super(aFilter);
    }

    @Override
    public boolean handleRTFToken(RtfToken token) throws UpcastException {
        // control word or plain text
        int controlWord = token.getControlWord();
        token.getControlWordValue();
        switch (controlWord) {
        // braceOpen
        case 4:
            curNestingLevel++;
            break;

        case 5:
            curNestingLevel--;
            // The order on closing matters: leave equation mode, flush bookmarks into the
            // equation, close it, then pop the style pushed at 1073.
            if (curNestingLevel < 1) {
                logNesting("<<");
                // disable special char treatment
                getFilter().rtfPictDestHelper.leaveEquationDest();
                // add ALL bookmarks as childs
                getTreeBuilder().getCurrentBuilderState().flushBookmarksAndIndextargetsTo(getTreeBuilder().getCurrentNode());
                // close the equation
                getTreeBuilder().tell(23, new Integer(23));
                // exit
                popStyle();
                return false;
            }
            break;

        case 340:
            setChildDestination(new RTFBkmkstartDest(getFilter()));
            return dispatchRTFToken(token);
        case 341:
            setChildDestination(new RTFBkmkendDest(getFilter()));
            return dispatchRTFToken(token);
        case 1074:
            setChildDestination(myMathInstruction = new RTFMoMathParaDest(getFilter()));
            return dispatchRTFToken(token);
        case 1075:
            setChildDestination(myMathPict = new RTFMmathPictDest(getFilter()));
            return dispatchRTFToken(token);
        case 1073:
            logNesting(">>");
            // write a marker char for the start of the equation object
            getTreeBuilder().tell(11, new Character('\ue001'));

            // add ALL bookmarks as childs
            getTreeBuilder().getCurrentBuilderState().flushBookmarksAndIndextargetsTo(getTreeBuilder().getCurrentNode());
            // open the equation
            getTreeBuilder().tell(22, "floater", new Integer(23));

            // Nesting restarts at 1 here, regardless of earlier braces.
            curNestingLevel = 1;
            // enable special char treatment
            getFilter().rtfPictDestHelper.enterEquationDest();
            try {
                // Pushes a fresh style built without a parent; the closing brace pops it.
                pushStyle(new RTFStyle(getFilter(), null));
            } catch (Exception destackException) {
                // skip
            }
            return true;

        default:
            // other destinations only deliver meta information
            if (token.getIsDestination()) {
                // Other destinations go to RTFOnlyMetasDest, so only their meta information is
                // kept.
                setChildDestination(new RTFOnlyMetasDest(getFilter()));
                return dispatchRTFToken(token);
            }
        }
        return true;
    } // handle
} // class RTFMmathDest
