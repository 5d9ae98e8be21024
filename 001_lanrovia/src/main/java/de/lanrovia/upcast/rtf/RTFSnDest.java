/*
 * Collects the characters of a shape property name into stringBuffer. Token 322 opens the block at
 * nesting 1, inner groups raise the level, and the close that drops it below 1 returns false to
 * end it. Nested destinations are handed to RTFUnknownDest with the same token.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

// destination collecting the characters of a shape property name

public class RTFSnDest extends RTFDestination
{
    StringBuffer stringBuffer;

    // constructor / entry point
    public RTFSnDest(RtfImporter _aFilter)
    {
        super(_aFilter);
        stringBuffer = new StringBuffer();
    }

    @Override
    public boolean handleRTFToken(RtfToken rtfToken) throws UpcastException
    {
        switch (rtfToken.getControlWord())
        {
            case 4:
                curNestingLevel++;
                break;
            case 5:
                curNestingLevel--;
                if (curNestingLevel < 1)
                {
                    logNesting("<<");
                    return false;
                }
                break;
            case 6:
                // Uses the token's original value rather than getControlWordValue; the char cast
                // keeps only the low 16 bits.
                stringBuffer.append((char) rtfToken.getOriginalControlWordValue());
                break;
            case 322:
                curNestingLevel = 1;
                logNesting(">>");
                break;

            default:
                if (rtfToken.getIsDestination())
                {
                    RTFDestination newRTFDest = new RTFUnknownDest(getFilter());
                    setChildDestination(newRTFDest); // start unknown destinations processing
                    return dispatchRTFToken(rtfToken); // ..and it with same token
                }
        }
        return true;
    }
}
