package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * String destination with a filter string and filter method.
 */
public class RTFFilteredStringDest extends RTFStringDest {

    static final String kDefaultFilterString = "";

    static final int kFilterFront = 0;

    static final int kFilterBack = 1;

    static final int kFilterAll = 2;

    /** how to filter the buffer */
    private int filterMethod = kFilterAll;

    /** the string to filter out of my buffer */
    private String filterString = kDefaultFilterString;

    /** create a new string dest, use the default filter string */
    public RTFFilteredStringDest(RtfImporter filter) {
        super(filter);
    }

    /** create a new string dest with the given filter string and method */
    public RTFFilteredStringDest(RtfImporter filter, String filterString, int filterMethod) {
        super(filter);
        this.filterMethod = filterMethod;
        this.filterString = filterString;
    }

    /**
     * collects incoming characters into the buffer
     */
    @Override
    public boolean handleRTFToken(RtfToken token) throws UpcastException {
        switch (token.getControlWord()) {

        /** characters */
        case 3:
        // Both character token kinds are collected at any nesting depth, including inner groups.
        case 6:
            char character = (char) token.getControlWordValue();
            // Semicolons are dropped wherever they occur, so "Times;" collects as "Times".
            if (character != ';') // skip ';'
            {
                buffer.append((char) token.getControlWordValue());
            }
            break;

        /** generic destination start */
        case 4: {
            curNestingLevel++;
            break;
        }

        /** generic destination end */
        case 5: {
            curNestingLevel--;
            // The destination ends once the count drops below 1.
            if (curNestingLevel < 1) {
                applyFilter();
                return false;
            }
            break;
        }

        default:
            // this could be a destination we do not support. Handle it
            if (token.getIsDestination()) {
                // A destination control word raises the count as well, but only end tokens lower
                // it.
                curNestingLevel++;
            }
            break;
        }
        return true;
    }

    /** removes the filter string from the buffer according to the filter method */
    private void applyFilter() {
        if (filterString == null || filterString.length() == 0) {
            return;
        }
        String text = buffer.toString();
        if (filterMethod == kFilterFront) {
            if (text.startsWith(filterString)) {
                text = text.substring(filterString.length());
            }
        } else if (filterMethod == kFilterBack) {
            if (text.endsWith(filterString)) {
                text = text.substring(0, text.length() - filterString.length());
            }
        } else if (filterMethod == kFilterAll) {
            text = text.replace(filterString, "");
        }
        buffer.setLength(0);
        buffer.append(text);
    }
}
