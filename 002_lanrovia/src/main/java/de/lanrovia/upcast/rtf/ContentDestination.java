/*
 * Routes the tokens of the main content. Five codes each start a new child destination: the
 * progress status is first set to a message such as "Processing Footnote...", and then the token
 * is delegated to that child. Codes 4 and 5 track group depth, and the method returns false once
 * the depth drops below 1.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class ContentDestination extends RtfDestination {
    public ContentDestination(RtfImporter importer) {
        super(importer);
    }

    @Override
    public boolean processToken(RtfToken token) throws UpcastException {
        switch (token.getCode())
        {
        case 108:
            getImporter().getPipeline().getProgress().setStatus("Processing Footnote...");
            setActive(new FloaterHandler3(getImporter()));
            return delegate(token);

        case 344:
            getImporter().getPipeline().getProgress().setStatus("Processing Index entry...");
            setActive(new FloaterDestination(getImporter()));
            return delegate(token);

        case 340:
            getImporter().getPipeline().getProgress().setStatus("Processing Bookmark...");
            setActive(new WordLinkTargetDestination(getImporter()));
            return delegate(token);

        case 341:
            getImporter().getPipeline().getProgress().setStatus("Processing Bookmark...");
            setActive(new BookmarkEndDest(getImporter()));
            return delegate(token);

        case 357:
            getImporter().getPipeline().getProgress().setStatus("Processing Annotation...");
            setActive(new AnnotationDestination(getImporter()));
            return delegate(token);

        // Only codes 4 and 5 change the depth; the child destinations above track their own
        // groups.
        case 4:
            groupLevel++;
            break;

        case 5:
            groupLevel--;
            if (groupLevel < 1) {
                return false; }
            break;
        default:

            // A control token at depth 0 only raises the depth to 1. Deeper control tokens go to a
            // throwaway UnknownDestination through dispatch, which is not made active. Non-control
            // tokens that reach this branch are dropped.
            if (token.isControl()) {

                if (groupLevel == 0)
                {
                    groupLevel++;
                    break;
                }

                UnknownDestination unknown = new UnknownDestination(getImporter()); //just pass through unknown media
                unknown.dispatch(token);
            }

        }
    return true;
    }
}
