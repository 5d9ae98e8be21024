/*
 * Replaces each token with code 414 by a token with code 100 and value 1 before normal text
 * handling; every other token reaches TextDestination unchanged.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;

import de.lanrovia.upcast.modules.context.RtfImporter;

/**
 * Text destination that passes token 414 on as token 100.
 */
public class TextRun extends TextDestination {
    
    private StringBuffer text2 = null;
    
    public TextRun(RtfImporter ctx) {
        super(ctx);
    }
    
    @Override
    public boolean handleToken(RtfToken token) throws UpcastException {
        
        switch (token.getCode()) {
        case 414:
            // The 414 token's own value is dropped, and the replacement always carries 1.
            return super.handleToken(new RtfToken(100, 1));
        default:
            return super.handleToken(token);
        }
    }
}
