package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.Triple;
import de.lanrovia.util.UpcastException;

import java.util.Stack;

/**
 * This class handles a rtf document template reference
 * 
 */
public class RTFTemplateDest extends RTFDestination {

    protected StringBuffer templateName = new StringBuffer();


    /**
     * internal Constructor
     * 
     * @param filter Our parent
     */
    protected RTFTemplateDest(RtfImporter filter) {
        super(filter);
    }

    /**
     * handles one RtfToken
     * 
     * @param token the RtfToken to handle
     * @return Returns false, when the destination is closed
     * @throws UpcastException if handling the token fails
     */
    @Override
    public boolean handleRTFToken(RtfToken token) throws UpcastException {
        switch (token.getControlWord()) {
            case 3:
            case 6:
                // Each value is appended as one char, so values above 0xFFFF are truncated by the
                // cast.
                this.templateName.append((char) token.getControlWordValue());
                break;
            case 4:
                this.curNestingLevel++;
                break;
            case 5:
                this.curNestingLevel--;
                // Depth below 1 means the group has closed. The collected name is stored as a
                // DocumentTemplateRef property, and false closes the destination.
                if (this.curNestingLevel < 1) {
                    @SuppressWarnings("unchecked")
                    Stack stack = new Stack();
                    stack.add(new Triple("DocumentTemplateRef", templateName.toString(), new Integer(257)));
                    getRootDestination().getInfoTable().addProperties(stack);
                    return false;
                }
                break;
            case 796:
                // Depth starts at 1, so the matching case 5 brings it to 0 and ends the
                // destination.
                this.curNestingLevel = 1;
                break;
        }
        return true;
    }
}
