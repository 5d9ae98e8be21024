package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * Destination for a shape result. It records absh and absw and hands picture and 412 groups to
 * child destinations.
 */
public class RTFShpRsltDest extends RTFDestination
{
   public int absh;
   public int absw;


    // constructor / entry point
    public RTFShpRsltDest(RtfImporter _aFilter)
    {
        super(_aFilter);
        absh = 0; // dimensions are auto
        absw = 0;
    }

    // token parser
    @Override
    public boolean handleRTFToken(RtfToken rtfToken) throws UpcastException
    {
        switch (rtfToken.getControlWord())
        {
            case 115:
                // this is where your next destination starts...
                RTFPictDest newRTFDest_pict = new RTFPictDest(getFilter()); // set a new destination
                setChildDestination(newRTFDest_pict);
                // The child receives the same opening token to set up its own nesting.
                return dispatchRTFToken(rtfToken);

            case 412:
                setChildDestination(new RTFDoDest(getFilter()));
                return dispatchRTFToken(rtfToken);

            case 706:
                // Taken from the token as given, with no unit conversion.
                absh = rtfToken.getControlWordValue();
                break;

            case 707:
                absw = rtfToken.getControlWordValue();
                break;

            case 318:
                // Opening resets the dimensions to 0 (auto), so values from an earlier block do
                // not carry over.
                curNestingLevel = 1;
                absh = 0;
                absw = 0;
                logNesting(">>");
                // set the detect flag to true - we are now in a shape block
                getFilter().rtfPictDestHelper.enterShpRsltDest();
                break;
            case 4:
                curNestingLevel++;
                break;
            case 5:
                curNestingLevel--;
                if (curNestingLevel < 1)
                {
                    logNesting("<<");
                    getFilter().rtfPictDestHelper.leaveShpRsltDest(); // set the detect flag to false - this is the end of the shape block
                    return false;
                }
                break;

            default:
                if (rtfToken.getIsDestination())
                {
                    RTFDestination newRTFDest = new RTFUnknownDest(getFilter()); // start unknown destinations processing
                    setChildDestination(newRTFDest);
                    return dispatchRTFToken(rtfToken); // ..and it with same token
                }
        }
        return true;
    }
}
