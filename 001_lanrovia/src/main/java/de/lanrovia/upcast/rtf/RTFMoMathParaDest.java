package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFMoMathParaDest extends RTFDestination {

    public RTFMoMathParaDest(RtfImporter aFilter) {
        super(aFilter);
    }

    @Override
    public boolean handleRTFToken(RtfToken token) throws UpcastException {
        switch (token.getControlWord()) {
        case 340:
            setChildDestination(new RTFBkmkstartDest(getFilter()));
            // Bookmarks are flushed right after each bookmark destination, so they attach to the
            // node current at that point, before any anchor that follows.
            boolean result = dispatchRTFToken(token);
            // add ALL bookmarks as childs (into the paragraph _before_ the anchortag)
            getTreeBuilder().getCurrentBuilderState().flushBookmarksAndIndextargetsTo(getTreeBuilder().getCurrentNode());
            return result;
        case 341:
            setChildDestination(new RTFBkmkendDest(getFilter()));
            boolean result1 = dispatchRTFToken(token);
            // add ALL bookmarks as childs (into the paragraph _before_ the anchortag)
            getTreeBuilder().getCurrentBuilderState().flushBookmarksAndIndextargetsTo(getTreeBuilder().getCurrentNode());
            return result1;
        default:
            // All other tokens use the default handling of RTFDestination.
            return super.handleRTFToken(token);
        }
    } // handle
} // class RTFMoMathParaDest
