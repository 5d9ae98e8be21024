/*
 * Counts group nesting for one destination, passes a fixed set of control words to the current
 * style, and records a level from tokens 254 and 255. When the close of the outermost group
 * arrives, the inTable path emits action 20 and command 31 with the level and drops "_lstyl" from
 * the paragraph properties. The other path emits only command 15 with the level. Either way
 * handleToken returns false, which ends the destination. Token 342 selects the inTable path.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;

import de.lanrovia.upcast.modules.context.RtfImporter;

/**
 * Applies paragraph formatting tokens to the current style and closes the
 * list level when its group ends.
 */
public class FrameHandler extends RtfDestination {
    
    /**
     * Written only by tokens 254 and 255; it stays 0 when neither arrives before the final close.
     */
    protected int level = 0;
    protected boolean inTable = false;
    
    public FrameHandler(RtfImporter ctx) {
        super(ctx);
    }
    
    @Override
    public boolean handleToken(RtfToken token) throws UpcastException {
        
        int code = token.getCode();
        int value = token.getValue();
        switch (code) {
        case 4: // group open
            groupDepth++;
            break;
        case 5: // group close
            groupDepth--;
            getCurrentStyle().getNestingLevel();
            // Token 131 sets the count to 1, so the close that takes it below 1 is the one that
            // balances that starting group.
            if (groupDepth < 1) {
                if (inTable) {
                    getOutputHandler().emitAction(20);
                    getOutputHandler().handleCommand(31, new Integer(level));
                    // Only the inTable path removes "_lstyl" from the current paragraph
                    // properties.
                    getCurrentStyle().removeKey(getCurrentStyle().getParagraphProps(), "_lstyl");
                }
                else {
                    getOutputHandler().handleCommand(15, new Integer(level));
                }
                return false;
            }
            break;
        case 131:
            groupDepth = 1;
            break;
        case 212:
        case 214:
        case 217:
        case 218:
        case 221:
        case 223:
        case 270:
        case 271:
        case 285:
        case 347:
        case 348:
        case 349:
            getCurrentStyle().applyControlWord(token);
            break;
        case 254:
            // Code 254 adds one to the local copy of its parameter and falls through into 255, so
            // 254 with value 0 stores level 1 while 255 with value 0 stores level 0. Both pass the
            // unmodified token to the style.
            value++;
        case 255:
            getCurrentStyle().applyControlWord(token);
            level = value;
            break;
        case 342:
            inTable = true;
            break;
        default:
            // destinations not handled here are skipped
            if (token.isDestination()) {
                // A fresh UnknownDestination is created for each such token.
                new UnknownDestination(getImporter()).dispatchUnknown(token);
            }
            break;
        }
        return true;
    }
    
}
