package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;

/***
 * Wrapper element for Index entries
 */
public class IndexEntry extends InlineRun {
    private int level = 1;

    /***
     * Constructs a new index entry.
     *
     * @param d Document into which the entry is being inserted.
     */
    public IndexEntry(RtfDocument d, int level)
        throws UpcastException {
        super(d);
        this.level = level;
    }

    /***
     * Initializes the element.
     */
    @Override
    protected void initialize()
        throws UpcastException {

        replaceCurrentGroup(new CellProperties(getDocument(), this, true));
    }

    /***
     * Returns the element name for display.
     */
    @Override
    protected String getDisplayName() {
        return "Indexentry";
    }

    /**
     * Performs rendering; only mode 257 produces output.
     *
     * @param w Target Writer.
     * @param where Rendering mode.
     */
    @Override
    public void write(Writer w, int where)
        throws UpcastException {

        // Any other mode returns at once, without calling beginRendering or endRendering.
        if (where == 257) {
            beginRendering();
            Revision r = getInsertedOrDeletedRevision();

            try {
                // The revision start and end enclose the whole group, boundaries included.
                writeRevisionStart(w, r, true);

                openGroup(w);
                writeBoundary(w, where, true);

                // Children always render in mode 0, whatever mode this entry was called with.
                writeChildren(w, 0);
                writeBoundary(w, where, false);
                closeGroup(w);

                writeRevisionEnd(w, r, true);

            } catch (IOException e) {
                throw new UpcastException(e);
            }

            endRendering();
       }

    }
}
