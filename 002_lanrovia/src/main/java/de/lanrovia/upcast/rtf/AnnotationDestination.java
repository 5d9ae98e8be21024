/*
 * Turns an annotation group into either a comment on the importer or a floater. On code 357 it
 * installs a fresh saved state, hands the whole group to a child destination through dispatch,
 * restores the previous state and returns false. Any other code is left alone and returns true. If
 * the current id starts with "ilgw_", the annotation's text is captured and reported as a comment.
 * Any other annotation is written as body content inside a floater of kind 2.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class AnnotationDestination extends RtfDestination
{

    protected AnnotationDestination(RtfImporter importer)
    {
        super(importer);
    }

    @Override
    public boolean processToken(RtfToken token) throws UpcastException
    {
        int code = token.getCode();

        switch (code)
        {
        case 357:
            // The outer state is kept here and put back at the end, so nothing the annotation body
            // sets leaks into the surrounding text.
            RtfSavedState saved = getHandler().getContext().getState();
            getHandler().getContext().setState(new RtfSavedState(this.getDomHelper()));
            // The group level starts at 1 because the opening token is the one being processed.
            this.groupLevel = 1;

            String name = getHandler().getCurrentId();

            // annotations with this prefix are reported as comments
            if (name.startsWith("ilgw_"))
            {
                RtfTextCapture capture = new RtfTextCapture(getImporter());
                String prefix = "";
                setActive(capture);
                token.setSource("rtf");
                // The capture child consumes the whole annotation group in this call, so its text
                // is complete when the call returns.
                getChild().dispatch(token);
                setActive((RtfDestination)null);

                // The more specific prefixes are tested only after the text is captured. An
                // "ilgw_" id that matches none of them keeps the empty prefix, so text x is
                // reported as just "x" in quotes.
                if (name.startsWith("ilgw_doc2rtfPremacro_"))
                {
                    prefix = "#ERROR reported for preprocessing macro execution: ";
                } else if (name.startsWith("ilgw_doc2rtfPages_"))
                {
                    prefix = "#ERROR reported for page marking: ";
                } else if (name.startsWith("ilgw_doc2rtfLines_"))
                {
                    prefix = "#ERROR reported for line marking: ";
                } else if (name.startsWith("ilgw_doc2rtfUpdate_"))
                {
                    prefix = "#ERROR reported for field updating: ";
                }
                getImporter().addComment(prefix + "\"" + capture.getText() + "\"");

            } else
            {
                // other annotations are wrapped in a floater
                getHandler().handleCommand(22, "floater", new Integer(2));

                setActive(new RtfBodyDest(getImporter()));
                token.setSource("rtf");
                getChild().dispatch(token);
                setActive((RtfDestination)null);

                // The closing command 23 carries the same 2 that the opening command 22 used.
                getHandler().handleCommand(23, new Integer(2));
            }

            getHandler().getContext().setState(saved);
            return false;

        default:
            return true;
        }
    }

}
