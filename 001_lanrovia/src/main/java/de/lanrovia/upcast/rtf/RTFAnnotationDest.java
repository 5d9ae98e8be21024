/*
 * Handles an annotation destination by swapping in a fresh node render delayer, running the
 * annotation's content through a child destination, and then restoring the saved delayer. If the
 * annotation's author name begins with "ilgw_", the content is read as raw text and turned into a
 * comment on the filter. Any other annotation is parsed as body content between two tree-builder
 * notifications, 22 with "floater" and 23, each carrying the value 2.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFAnnotationDest extends RTFDestination
{

    /**
     * RTFAnnotationDest constructor.
     *
     * @param importer 
     */
    protected RTFAnnotationDest(RtfImporter importer) {
        super(importer);
    }

    /* (non-Javadoc)
     * @see de.lanrovia.upcast.rtf.RTFDestination#handleRTFToken(de.lanrovia.upcast.rtf.RtfToken)
     */
    public boolean handleRTFToken(RtfToken token) throws UpcastException
    {
        switch (token.getControlWord())
        {
            // Only control word 357 is acted on, and it returns false once the whole destination
            // has been consumed; every other token falls through and returns true.
            case 357 : // dest is known in RTF version
            {
                // step 1: backup current NodeRenderer
                RTFNodeRenderDelayer saveNodeRenderDelayer = getTreeBuilder().getCurrentBuilderState().getNodeRenderDelayer();

                // (!) a fresh node renderer is used for the annotation's content,
                // so that nodes still pending in the current one are not blended into it

                // step 2: install new, fresh NodeRenderer
                getTreeBuilder().getCurrentBuilderState().setNodeRenderDelayer(new RTFNodeRenderDelayer(getDoc()));

                                
                curNestingLevel = 1;
                String aString = getTreeBuilder().getAnnotationAuthorName();
                if (aString.startsWith("ilgw_"))
                {
                    RTFRawTextCollectorDest rtfrtcd = new RTFRawTextCollectorDest(getFilter());
                    String prefix = "";
                    setChildDestination(rtfrtcd);
                    // The token's control word is set to "rtf" before it is handed to the child,
                    // which then consumes the rest of the destination; the body branch below does
                    // the same.
                    token.setControlWord("rtf");
                    getChildDestination().processWholeDestination(token);
                    setChildDestination(null);
                    // The prefix follows the author name, and an "ilgw_" name that matches none of
                    // these keeps an empty prefix. Example: author "ilgw_doc2rtfLines_x" with text
                    // abc yields the comment #ERROR reported for line marking: "abc".
                    if (aString.startsWith("ilgw_doc2rtfPremacro_"))
                    {
                        prefix = "#ERROR reported for preprocessing macro execution: ";
                    }
                    else
                        if (aString.startsWith("ilgw_doc2rtfPages_"))
                        {
                            prefix = "#ERROR reported for page marking: ";
                        }
                        else
                            if (aString.startsWith("ilgw_doc2rtfLines_"))
                            {
                                prefix = "#ERROR reported for line marking: ";
                            }
                            else
                                if (aString.startsWith("ilgw_doc2rtfUpdate_"))
                                {
                                    prefix = "#ERROR reported for field updating: ";
                                }
                    getFilter().addComment(prefix+"\""+rtfrtcd.getText()+"\"");
                }
                else
                {
                    getTreeBuilder().tell(22, "floater", new Integer(2));
                    setChildDestination(new RTFBodyDest(getFilter()));
                    token.setControlWord("rtf");
                    getChildDestination().processWholeDestination(token);
                    setChildDestination(null);
                    getTreeBuilder().tell(23, new Integer(2));
                }

                // step 3: restore previous NodeRenderer
                getTreeBuilder().getCurrentBuilderState().setNodeRenderDelayer(saveNodeRenderDelayer);

                return false;
            }
        }

        return true;
    }

}
