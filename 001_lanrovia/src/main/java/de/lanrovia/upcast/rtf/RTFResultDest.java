/*
 * Routes the tokens of a picture result block: control words 115, 403 and 404 each get a fresh
 * child destination (RTFPictDest, RTFShpPictDest, RTFNonShpPictDest), which is installed with
 * setChildDestination and then fed the same token through dispatchRTFToken, so the child sees its
 * own opening token. Token 416 opens the block and the group close that brings the nesting level
 * below 1 ends it. These two points make the enterResultDest and leaveResultDest calls on the
 * filter's shared rtfPictDestHelper, which stay paired.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFResultDest extends RTFDestination
{

    // constructor / entry point
    public RTFResultDest(RtfImporter _aFilter)
    {
        super(_aFilter);
    }

    // token parser / interpreter
    @Override
    public boolean handleRTFToken(RtfToken rtfToken) throws UpcastException
    {

        switch (rtfToken.getControlWord())
        {
            case 115:
                RTFPictDest newRTFDest_pict = new RTFPictDest(getFilter());
                setChildDestination(newRTFDest_pict);
                return dispatchRTFToken(rtfToken);

            case 403:
                RTFShpPictDest newRTFDest_shppict = new RTFShpPictDest(getFilter());
                setChildDestination(newRTFDest_shppict);
                return dispatchRTFToken(rtfToken);

            case 404:
                RTFNonShpPictDest newRTFDest_nonshppict = new RTFNonShpPictDest(getFilter());
                setChildDestination(newRTFDest_nonshppict);
                return dispatchRTFToken(rtfToken);

            // Opening token: nesting restarts at 1, so the block's own closing brace later drops
            // it to 0.
            case 416:
                logNesting(">>");
                curNestingLevel = 1;
                // set the detect flag to true - we are now in a picture result block
                getFilter().rtfPictDestHelper.enterResultDest();
                break;

            case 4:
                curNestingLevel++;
                break;

            case 5:
                curNestingLevel--;
                if (curNestingLevel < 1)
                {
                    // set the detect flag to false - this is the end of the pict result block
                    getFilter().rtfPictDestHelper.leaveResultDest();
                    logNesting("<<");
                    // Returning false tells the caller that this destination is finished.
                    return false;
                }
                break;
            default:
                if (rtfToken.getIsDestination())
                {
                    RTFDestination newRTFDest = new RTFUnknownDest(getFilter()); // unknown destinations
                    setChildDestination(newRTFDest);
                    return dispatchRTFToken(rtfToken);
                }
        }

        return true;
    }

}
