/*
 * Collects string values from a token stream onto a stack, using a nesting level to decide where
 * each value starts and ends and when the whole group is done. processToken takes one token per
 * call and returns false once the level drops to zero; getString then reads a value by position,
 * index 0 being the first one pushed.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

import java.util.Stack;

public class ColorTableDestination
        extends RtfDestination {

    private Stack values = new Stack();

    protected String current = null;
    protected boolean endOfValue = false;

    public ColorTableDestination(RtfImporter importer) {
        super(importer);
    }

    @Override
    public boolean processToken(RtfToken t) throws UpcastException {
        switch (t.getType()) {
            // Reaching level 2 opens an empty value; characters that arrive while no value is open
            // are dropped.
            case 4:
                level++;
                if (level == 2) {
                    current = new String();
                }
                break;
            case 5:
                level--;
                // A value still open when the outer group closes is pushed even without a
                // terminator.
                if (level == 0) {
                    if (current != null) {
                        values.push(current);
                        current = null;
                    }
                    return false;
                } else if (endOfValue) {
                    endOfValue = false;
                    values.push(current);
                    current = null;
                }
                break;
            case 6:
                // a ';' or a zero character terminates the current value
                if ((char) t.getValue() == ';' || t.getValue() == 0) {
                    endOfValue = true;
                }
                if (current != null && !endOfValue) {
                    current = current.concat((char) t.getValue() + "");
                }
                break;
            case 339:
                level = 1;
                break;
            default:
                if (t.isDestination()) {
                    setChild(new UnknownDestination(getImporter()));
                    passToChild(t);
                }
                break;
        }
        return true;
    }

    public String getString(int index) {
        String ret;
        try {
            ret = (String) values.elementAt(index);
        } catch (Exception ex) {
            ret = "Unknown";
        }
        return ret;
    }

    public String getAuthor(int index) {
        return getString(index);
    }
}
