package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Stack;

/**
 * The revision table ({\*\revtbl...}).
 */
public class RTFORevisionTable extends RTFOBase {

    /**
     * Collection of authors to put in the table
     */
    private Stack authors;

    // Constructor
    /**
     * Constructor
     *
     * @param document The document that this element belongs to.
     */
    public RTFORevisionTable(RTFODocument document) throws UpcastException {
        super(document, false);

        // Initialize the object
        initialize();
    }


    /**
     * Initializes the attribute values
     */
    protected void initialize() throws UpcastException {
        // The Stack serves as an ordered list: each author's position is the index handed out by
        // getAuthorIndex. "Unknown" is pushed first, so it always sits at index 0.
        authors = new Stack();

        // Add an entry into the table for "Unknown" (in case we have revisions without
        // author) author names
        addAuthor("Unknown");
    }


    /**
     * Add a new author to the table. The author list will never contain duplicates
     *
     * @param author The name of the author
     */
    public void addAuthor(String author) {
        // Names are matched with equals, so a repeated name keeps the index it got when it was
        // first added.
        if (!authors.contains(author)) {
            authors.push(author);
        }
    }


    /**
     * Function that permits looking up the index of an author in the author table.
     *
     * @param author Look up the author that is the owner of the change we are currently processing. If null or
     *               zero-length, return the index of "Unknown".
     */
    public int getAuthorIndex(String author) {
        if ((author != null) && (author.trim().length() != 0)) {
            // Returns -1 for a name that was never added. Trim only decides whether the name is
            // blank, so "  " maps to "Unknown", but the untrimmed name is what gets looked up.
            return authors.indexOf(author);
        } else {
            return authors.indexOf("Unknown");
        }
    }

    /**
     * See RTFOBase.isInlineElement()
     */
    protected boolean isInlineElement() {
        return false;
    }


    /**
     * See RTFOBase.isSubdocElement()
     */
    protected boolean isSubdocElement() {
        return true;
    }


    /**
     * See RTFOBase.render().
     */
    public void render(Writer writer, int indent) throws UpcastException {
        logRenderEnter();

        try {
            // Start a group containing the revision's data
            writeOpenGroup(writer);

            writeRTFControlAsterisk(writer, "revtbl");

            // write out author names
            for (Iterator iter = authors.iterator(); iter.hasNext(); ) {
                // Open group
                writeOpenGroup(writer);

                // Authors are written in index order, so each position in the written table
                // matches getAuthorIndex. Every name ends with ";" inside its own group.
                writeText(writer, iter.next().toString(), 0);
                writeText(writer, ";", 0);

                // Close group
                writeCloseGroup(writer);
            }

            // Close group containing the revision's data
            writeCloseGroup(writer);
            writeNewline(writer);

        } catch (IOException ioe) {
            throw new UpcastException(ioe);
        }
        logRenderExit();
    }
}
