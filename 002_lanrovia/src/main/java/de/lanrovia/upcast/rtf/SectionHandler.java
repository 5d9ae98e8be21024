/*
 * Wraps its group's output in markers: token 100 emits ">>" and sets the group count to 1, and the
 * close that takes the count below 1 emits "<<" and ends the destination. Every other token,
 * including inner group closes, goes to EmittingDestination.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;

import de.lanrovia.upcast.modules.context.RtfImporter;

/**
 * Destination that writes a ">>" marker at token 100 and a "<<" marker when
 * its group is closed.
 */
public class SectionHandler extends EmittingDestination {
    
    protected SectionHandler(RtfImporter ctx) {
        super(ctx);
    }
    
    @Override
    public boolean handleToken(RtfToken token) throws UpcastException {
        
        int code = token.getCode();
        boolean open = (token.getValue() == 1);
        switch (code) {
        case 5: // group close
            groupDepth--;
            if (groupDepth < 1) {
                emitText("<<");
                return false;
            } else {
                // The decrement is undone before delegating, so on inner closes groupDepth changes
                // only through whatever the superclass does with the token.
                groupDepth++;
                return super.handleToken(token);
            }
        case 100:
            emitText(">>");
            groupDepth = 1;
            return true;
        default:
            return super.handleToken(token);
        }
    }
    
}
