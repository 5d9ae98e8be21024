package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;

/**
 * Class representing an index entry ({\txe...}).
 */
public class RTFOSee extends RTFOInline {

    /**
     * Constructor
     */
    public RTFOSee(RTFODocument doc)
            throws UpcastException {
        super(doc);
    }


    /**
     * See RTFOBase.initialize().
     */
    protected void initialize()
            throws UpcastException {
        // Create an empty RTFOPropertyList to accommodate the attributes we are about to create
        // for this element.
        setProperties(new RTFOPropertyList(getOwnerDocument(), this, true));
    }


    /**
     * See RTFOBase::getUserClassName().
     */
    protected String getUserClassName() {
        return "See";
    }


    /**
     * See RTFOBase.render().
     */
    public void render(Writer writer, int indent)
            throws UpcastException {
        logRenderEnter();

        // Revision data is fetched once, so the start and end markers use the same data.
        RevisionData rd = getRevdataForRendering();

        try {
            // Check to see if there is an RTF revision associated with this element
            renderRevisionStart(writer, rd, true);

            // Start a group containing the index entry
            writeOpenGroup(writer);
            // The revision markers sit outside this group and enclose the whole index entry,
            // including its id markers.
            writeRTFControl(writer, "txe");

            // Process the children
            renderId(writer, indent, true);
            renderChildren(writer, indent);
            renderId(writer, indent, false);

            // Close group containing the index entry
            writeCloseGroup(writer);

            // Check to see if there is an RTF revision associated with this element
            renderRevisionEnd(writer, rd, true);
        } catch (IOException ioe) {
            // I/O failures are rethrown as UpcastException, and logRenderExit is then skipped.
            throw new UpcastException(ioe);
        }
        logRenderExit();
    }
}
