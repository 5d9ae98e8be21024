/*
 * Collects the characters of a blip uid destination. Once its nesting drops below 1, it stores the
 * text in the enclosing RTFPictDest's blipuid field. Nested destinations are passed to an
 * RTFUnknownDest child.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFBlipUid extends RTFDestination
{

    private StringBuffer blipuid = new StringBuffer();
    /**
     * RTFBlipUid constructor.
     *
     * @param importer 
     */
    public RTFBlipUid(RtfImporter importer) {
        super(importer);
    }

    /* (non-Javadoc)
     * @see de.lanrovia.upcast.rtf.RTFDestination#handleRTFToken(de.lanrovia.upcast.rtf.RtfToken)
     */
    public boolean handleRTFToken(RtfToken token) throws UpcastException
    {
        switch (token.getControlWord())
        {
            case 6: {
                // Uses the token's original control word value rather than getControlWordValue.
                blipuid.append((char)token.getOriginalControlWordValue());
                break;
            }
            case 4 : {
                curNestingLevel++;
                break;
            }
            case 5 : {
                curNestingLevel--;
                if (curNestingLevel < 1)
                {
                    // The parent is looked up by RTFPictDest's class name, which a throwaway
                    // instance supplies. Without such a parent the uid is dropped, but the
                    // destination still ends.
                    RTFPictDest parent = (RTFPictDest) getParent(new RTFPictDest(null).getClass().getName());
                    if (parent != null)
                    {
                        parent.blipuid = blipuid.toString();
                    }
                    return false;
                }
                break;
            }
            case 324: {
                curNestingLevel=1;
                break;
            }
            default: {
                // Non-destination tokens that reach this branch are ignored.
                if (token.getIsDestination()) {
                    setChildDestination(new RTFUnknownDest(getFilter()));
                    return this.dispatchRTFToken(token);
                }
            }
        }
        return true;    }

}
