package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * RTFBodyTransparentDest does not regard group information, rather
 * operates from "init hidden group"  starting event to the "end hidden group" event!
 */

public class RTFBodyTransparentDest extends RTFBodyDest
{

    protected RTFBodyTransparentDest(RtfImporter importer) {
        super(importer);
    }

    public boolean handleRTFToken(RtfToken token) throws UpcastException
    {
        int controlWord = token.getControlWord();
        boolean hasParam = token.getControlWordValue() == 1;

        switch (controlWord)
        {
            // Unlike RTFBodyInheritDest, no style is pushed here.
            case 100: 
                // start paragraph
            {
                logNesting(">>");
                curNestingLevel = 1;
                return true;
            } 
            // The counter is decremented only to test for the end, then restored before the
            // superclass applies its own decrement. Example: level 2 tests 1, is restored to 2,
            // and the superclass sees 2.
            case 5 : 
            {
                curNestingLevel--;
                if (curNestingLevel < 1) {
                    logNesting("<<");
                    // end document group
                    return false;
                }
                else
                    curNestingLevel++; // since this level was not processed by parent!
            }            
            default : 
            {
                return super.handleRTFToken(token);
            }
        }
    }
}
