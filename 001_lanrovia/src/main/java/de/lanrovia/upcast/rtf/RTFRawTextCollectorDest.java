package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

//
// This class implements a destination that collects a raw text stream,
// that is, a stream without any internal markup.
//
public class RTFRawTextCollectorDest extends RTFBodyDest
{

    // fields
    protected StringBuffer destBuffer;

    // constructor / entry point
    protected RTFRawTextCollectorDest(RtfImporter _aFilter)
    {
        // nothing
        super(_aFilter);
        destBuffer = new StringBuffer();
    }

    // token parser / interpreter
    @Override
    public boolean handleRTFToken(RtfToken rtfToken) throws UpcastException
    {
        // process the chars and values
        switch (rtfToken.getControlWord())
        {
            // Each group start deepens the nesting; the group end that takes the level below 1
            // ends this destination.
            case 4:
                curNestingLevel++;
                break;
            case 5:
                curNestingLevel--;
                if (curNestingLevel < 1)
                {
                    logNesting("<<");
                    // Returning false ends this destination and hands control back to the parent.
                    return false;
                }
                break;
            case 3:
            // Both token kinds carry a character code as their value, and it is appended with no
            // markup.
            case 6:
                destBuffer.append((char) rtfToken.getControlWordValue());
                break;
            case 100:
                logNesting(">>");
                // The opening token sets the level to 1, so the outermost group end brings it to
                // 0.
                curNestingLevel = 1;
                break;
            default:
                // if token is a destination...
                if (rtfToken.getIsDestination())
                {
                    // Nested destinations are consumed whole by an unknown destination, so their
                    // text never reaches the buffer.
                    RTFDestination newRTFDest = new RTFUnknownDest(getFilter());
                    newRTFDest.processWholeDestination(rtfToken);
                }
                break;
        }
        return true;
    }


    // accessors
    public String getText()
    {
        return destBuffer.toString();
    }


    /**
     * Returns the live buffer, so appends by the caller also change what getText() returns.
     */
    public StringBuffer getTextBuffer()
    {
        return destBuffer;
    }

}
