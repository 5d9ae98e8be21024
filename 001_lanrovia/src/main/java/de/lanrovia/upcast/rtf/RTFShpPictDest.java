/*
 * Handles a shape picture block: token 403 opens it at nesting 1 and calls enterShpPictDest, token
 * 115 hands a new RTFPictDest the same token, and other destinations go to RTFUnknownDest. On the
 * close that ends the block, it peeks ahead in the token stream to tell the filter's
 * rtfPictDestHelper whether a 404 destination follows. The parameters map is only filled and read
 * through storeParameter, getParameter and getParameters; handleRTFToken never writes to it.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

import java.util.HashMap;

public class RTFShpPictDest extends RTFDestination
{

    protected HashMap<String, Object> parameters = new HashMap<String, Object>();


    // constructor / entry point
    protected RTFShpPictDest(RtfImporter _aFilter)
    {
        super(_aFilter);
    }

    // token parser
    @Override
    public boolean handleRTFToken(RtfToken rtfToken) throws UpcastException
    {
        int controlWord = rtfToken.getControlWord(); // get properties from token
        rtfToken.getControlWordValue();

        switch (controlWord)
        {
            case 115:
                RTFPictDest newRTFDest_pict = new RTFPictDest(getFilter());
                setChildDestination(newRTFDest_pict);
                return dispatchRTFToken(rtfToken);

            case 403:
                logNesting(">>");
                curNestingLevel = 1;
                getFilter().rtfPictDestHelper.enterShpPictDest();
                break;
            case 4: // encountered group start
                curNestingLevel++;
                break;
            case 5: // encountered group end
                curNestingLevel--;
                if (curNestingLevel < 1)
                {
                    // ok: lookahead!!
                    logNesting("<<");
                    getFilter().getTokenizer().resetLookahead();
                    RtfToken nextToken;
                    while ((nextToken = getFilter().getTokenizer().lookaheadToken()) != null && !nextToken.getIsDestination()) ;
                    // leaveShpPictDest gets true only when that next destination is control word
                    // 404; end of input or any other destination gives false. Example: a close
                    // followed by text tokens and then a 404 destination passes true.
                    if (nextToken == null)
                    {
                        getFilter().rtfPictDestHelper.leaveShpPictDest(false);
                    }
                    else if (nextToken.getControlWord() == 404)
                    {
                        getFilter().rtfPictDestHelper.leaveShpPictDest(true);
                    }
                    else
                    {
                        getFilter().rtfPictDestHelper.leaveShpPictDest(false);
                    }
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

    public void storeParameter(String _key, String _val)
    {
        parameters.put(_key, _val);
    }

    public String getParameter(String _key)
    {
        // A key that was never stored makes get return null and toString throw a
        // NullPointerException, so callers need a key stored beforehand.
        return parameters.get(_key).toString().trim();
    }

    public HashMap<String, Object> getParameters()
    {
        return parameters;
    }


}
