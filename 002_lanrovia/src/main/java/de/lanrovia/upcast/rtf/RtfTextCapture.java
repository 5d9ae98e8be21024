package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;

import de.lanrovia.upcast.modules.context.RtfImporter;

/**
 * collects text inside a destination. nothing fancy
 */

public class RtfTextCapture extends SimpleDestination {

    protected StringBuffer text = new StringBuffer();


    /**
     * setup
     * @param module the importer module
     */
    protected RtfTextCapture(RtfImporter module) {
        super(module);
    }


    /**
     * accepts a token, returns false when the group has been closed
     */
    @Override
    public boolean processToken(RtfToken token) throws UpcastException {
        switch (token.getType()) {
        // do text stuff
        case 3:
        case 6: {
            // Token types 3 and 6 each add one character, taken from the token value.
            text.append((char) token.getValue());
            break;
        }

        // sentinel management
        case 4:
            depth++;
            break;

        case 5:
            depth--;
            // Capture ends when depth drops below 1, adding the "<<" that pairs with ">>" from
            // token 100.
            if (depth < 1) {
                addMarker("<<");
                return false;
            }
            break;

        // Skip to the next one:
        case 100:
            // Token 100 starts capturing. Text before it is discarded through the marker.
            addMarker(">>");
            depth = 1;
            break;

        default:
            if (token.isDestination()) {
                // Nested destinations go to a throwaway UnknownDestination, and none of their text
                // is appended here.
                new UnknownDestination(getModule()).parseToken(token);
            }
            break;
        }
        return true;
    }


    /**
     * retrieve the collected text
     * @return a String containing the collected text.
     */
    public String getText() {
        return text.toString();
    }
}
