package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;

import de.lanrovia.upcast.modules.context.RtfImporter;

/**
 * Handles a document property with name and value
 */
public class RtfPropertyPair extends RtfDestination {
    private boolean nameSet = false;

    private String propertyName = null;
    private String propertyValue = null;

    private TextDestination currentValue = null;


    /*
     * constructor
     */
    public RtfPropertyPair(RtfImporter module) {
        super(module);
    }


    /**
     * processes a token received from the depth of a RTF document's content
     * @param token the scanned token
     * @return false once the property group has been closed, true otherwise
     */
    @Override
    public boolean processToken(RtfToken token) throws UpcastException {
        // the first text group is the name, the second one the value
        if (currentValue != null) {
            if (nameSet) {
                propertyValue = currentValue.getText();
            }
            else {
                nameSet = true;
                propertyName = currentValue.getText();
            }
            currentValue = null;
        }

        switch (token.getType()) {
        case 4:
            currentValue = new TextDestination(getModule());
            setChild(currentValue);
            // Each nested group gets a fresh TextDestination, which receives a 100 token instead
            // of the group opener.
            return forwardToken(new RtfToken(100, 1));

        case 5:
            depth--;
            if (depth < 1) {
                addMarker("<<");
                // The name or value can still be null here if fewer than two groups were read.
                getState().getDocumentInfo().setProperty(propertyName, propertyValue);
                return false;
            }
            break;

        case 644: // It's now really started...
            // Setting depth to 1 makes the matching type-5 token end the property.
            depth = 1;
            addMarker(">>");
            break;

        default:
            if (token.isDestination()) {
                setChild(new UnknownDestination(getModule()));
                return forwardToken(token);
            }
            break;
        }
        return true;
    }
}
