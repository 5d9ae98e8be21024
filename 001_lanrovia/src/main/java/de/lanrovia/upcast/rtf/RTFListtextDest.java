/*
 * Turns a list-text group into tree-builder events and keeps a copy-on-push style stack in step
 * with brace nesting. Token 114 starts the group: it sets nesting to 1 and puts in a fresh
 * RTFNodeRenderDelayer, saving the one that was active. When the outermost brace closes, the group
 * closes the floater if one was opened and emits the list item event unless a heading style
 * cancelled it. It then restores the saved delayer and ends.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFListtextDest extends RTFDestination {
    /**
     * Set once a heading style is seen and never cleared; it suppresses the list item event and
     * tokens that are not relevant to encoding.
     */
    private boolean cancelListItem = false;
    /**
     * Lets only the first token 6 open a floater; any later token 6 is emitted as a character.
     */
    private boolean originalTextSubdocOpened = false;
    /**
     * The delayer that was active before token 114; it stays null if 114 never arrives.
     */
    private RTFNodeRenderDelayer savedNodes = null;

    public RTFListtextDest(RtfImporter aFilter) {
        super(aFilter);
    }

    @Override
    public boolean handleRTFToken(RtfToken token) throws UpcastException {
        int controlWord = token.getControlWord();
        int controlWordValue = token.getControlWordValue();

        switch (controlWord) {
        // brace open
        case 4:
            try {
                // Errors from the style stack are ignored, so the nesting count and builder event
                // still stay in step.
                pushStyle(new RTFStyle(getFilter(), peekStyle()));
            } catch (Exception destackException) {
                // skip
            }

            curNestingLevel++;
            getTreeBuilder().tell(4);
            break;

        // brace close
        case 5:
            curNestingLevel--;

            // The table nesting level must be read before popStyle, because the popped style is no
            // longer reachable afterwards.
            RTFStyle poppedStyle = peekStyle();
            int tableStackLvl = poppedStyle.getTableNestingLevel();

            popStyle();
            getTreeBuilder().tell(5);

            // Below 1 means the outermost brace of the group has closed.
            if (curNestingLevel < 1) {
                if (originalTextSubdocOpened) {
                    getTreeBuilder().tell(23, new Integer(3));// close previous open block
                }
                if (!cancelListItem) {
                    getTreeBuilder().tell(14, new Integer(tableStackLvl));
                }

                // in case we had to leave a list item in progress
                getTreeBuilder().getCurrentBuilderState().setNodeRenderDelayer(savedNodes);

                return false;
            }
            break;

        case 6:
            if (!originalTextSubdocOpened) {
                getTreeBuilder().tell(22, "floater", new Integer(3));
                originalTextSubdocOpened = true;

                // The child gets token 100 first and then consumes the whole destination.
                setChildDestination(new RTFBodyInheritDest(getFilter()));
                getChildDestination().handleRTFToken(new RtfToken(100, 0));
                getChildDestination().processWholeDestination(token);
                setChildDestination(null);
                // A synthetic brace close follows. From nesting 1 it drops to 0, closes the
                // floater just opened and ends this destination.
                return handleRTFToken(new RtfToken(5, 0));
            } else {
                getTreeBuilder().tell(11, new Character((char) controlWordValue));
            }
            break;

        case 114:
            try {
                pushStyle(new RTFStyle(getFilter(), peekStyle()));
            } catch (Exception destackException) {
                // skip
            }
            getTreeBuilder().tell(4);
            // Nesting is set to 1 rather than incremented, because this token marks the start of
            // the group.
            curNestingLevel = 1;

            // in case we have to cancel list rendering
            savedNodes = getTreeBuilder().getCurrentBuilderState().getNodeRenderDelayer();
            // The fresh delayer collects nodes while the group is open; at close the saved one is
            // put back in its place.
            getTreeBuilder().getCurrentBuilderState().setNodeRenderDelayer(new RTFNodeRenderDelayer(getDoc()));
            break;
        case 117:
            peekStyle().setParagraphDefaults();
            break;
        /*-------------- character text attributes -------------*/
        case 125:
            // a heading style cancels the list item
            RTFStyle listLevelStyle = null;
            int listStyleVal = 0;

            // Without a style table, nothing can cancel the item.
            if (getFilter().getStyleTableNative() != null) {
                listLevelStyle = getFilter().getStyleTableNative().getStyle(controlWordValue, 2);
            }
            if (listLevelStyle != null && listLevelStyle.isHeadingStyle() > 0) {
                cancelListItem = true;
            }
            break;
        case 224:
            peekStyle().makePlain();
            getTreeBuilder().tell(30);
            break;
        default:
            // Nested destinations are consumed by an RTFUnknownDest, and their content is not
            // kept.
            if (token.getIsDestination()) {
                RTFDestination newDestinationSkipper = new RTFUnknownDest(getFilter());
                newDestinationSkipper.processWholeDestination(token);
            } else if (cancelListItem && !peekStyle().isEncodingRelevantToken(token)) {
                // skip

            } else if (peekStyle().handleRTFToken(token)) {
                // Event 36 is sent only when the current style accepted the token.
                getTreeBuilder().tell(36);
            }

        } // switch
        return true;
    } // handle

} // class RTFListtextDest
