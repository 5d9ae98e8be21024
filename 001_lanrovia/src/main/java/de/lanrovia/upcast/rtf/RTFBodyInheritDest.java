/*
 * Behaves like RTFBodyDest except for control word 100. That word sets nesting to 1, pushes a new
 * style built from the current top style, and sends notification 4 to the tree builder. Any
 * exception while pushing the style is swallowed, and the notification is still sent.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFBodyInheritDest extends RTFBodyDest
{

    /**
     * RTFBodyInheritDest constructor.
     *
     * @param importer 
     */
    protected RTFBodyInheritDest(RtfImporter importer) {
        super(importer);
    }

    public boolean handleRTFToken(RtfToken token) throws UpcastException
    {
        int controlWord = token.getControlWord();
        boolean hasParam = token.getControlWordValue() == 1;

        switch (controlWord)
        {
            case 100: {
                // start paragraph
                logNesting(">>");
                curNestingLevel = 1;

                try {
                    pushStyle(new RTFStyle(getFilter(), peekStyle()));
                } catch (Exception e) {
                    // do nothing
                }

                getTreeBuilder().tell(4);
                return true;
            } 
            default:
                return super.handleRTFToken(token);
        }
    }
}
