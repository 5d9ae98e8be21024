/*
 * Builds Triple objects from the stream and pushes each completed one onto the stack given to the
 * constructor. A type-662 token opens a triple and reads its first text through a TextDestination
 * child, type 664 sets the third as an Integer, and type 663 reads the second text, pushes the
 * triple and clears it.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.Triple;
import de.lanrovia.util.UpcastException;

import java.util.Stack;

public class TripleListDestination extends RtfDestination {

    /**
     * Held by reference, so the caller sees each push.
     */
    private Stack triples = null;
    private Triple currentTriple = null;

    protected TripleListDestination(RtfImporter importer) {
        super(importer);
    }

    protected TripleListDestination(RtfImporter importer, Stack trpls) {
        super(importer);
        triples = trpls;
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
                    return false;
                }
                break;
            case 661:
                level = 1;
                break;
            case 662:
                currentTriple = new Triple();
                setChild(new TextDestination(getImporter()));
                // A new type-100 token sets the child's level to 1; its text is read as soon as
                // feed returns, and the child is then cleared.
                getChild().feed(new RtfToken(100, 0));
                currentTriple.setFirst(((TextDestination) getChild())
                        .getText());
                setChild((RtfDestination) null);
                return true;
            case 663:
                setChild(new TextDestination(getImporter()));
                getChild().feed(new RtfToken(100, 0));
                if (currentTriple != null) {
                    currentTriple.setSecond(((TextDestination) getChild())
                            .getText());
                }
                setChild((RtfDestination) null);
                // Pushing needs a triple opened by type 662; currentTriple is cleared either way,
                // so a later type 664 is ignored until the next 662.
                if (currentTriple != null) {
                    triples.push(currentTriple);
                }
                currentTriple = null;
                return true;
            case 664:
                if (currentTriple != null) {
                    currentTriple.setThird(new Integer(t.getValue()));
                }
                break;
            default:
                if (t.isDestination()) {
                    setChild(new UnknownDestination(getImporter()));
                    return passToChild(t);
                }
                break;
        }
        return true;
    }
}
