/*
 * Appends the characters of a group to a buffer that getText returns, tracking nesting so that the
 * close of the group begun by a type-100 token returns false; any other token type falls through
 * to RtfBodyDest handling.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class TextDestination extends RtfBodyDest {

    protected StringBuffer text = new StringBuffer();

    protected TextDestination(RtfImporter importer) {
        super(importer);
    }

    @Override
    public boolean processToken(RtfToken t) throws UpcastException {
        switch (t.getType()) {
            case 4:
                level++;
                break;
            case 5:
                level--;
                if (level < 1) {
                    trace("<<");
                    return false;
                }
                break;
            case 100:
                trace(">>");
                level = 1;
                break;
            case 3:
            case 6:
                // Type 3 and type 6 tokens alike append their value as one char, e.g. value 65
                // appends 'A'.
                text.append((char) t.getValue());
                break;
            default:
                return (super.processToken(t));
        }
        return true;
    }

    public String getText() {
        return text.toString();
    }
}
