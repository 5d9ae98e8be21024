/*
 * Wraps eight kinds of floating content in floaters. Each recognised code starts the same
 * sequence: keep the context state, install a fresh one, open a floater of a code-specific kind
 * with command 22, let an RtfBodyDest consume the group through dispatch, close the floater with
 * command 23, restore the state and return false. The mapping is 109 to 6, 110 to 10, 635 to 11,
 * 636 to 12, 637 to 8, 638 to 7, 646 to 13 and 654 to 9.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class FloatingShapeDestination extends RtfDestination {
    protected FloatingShapeDestination(RtfImporter importer) {
        super(importer);
    }

    @Override
    public boolean processToken(RtfToken token) throws UpcastException {
        int code = token.getCode();

        switch (code)
        {
        case 109:
            {
                // The outer state is kept so that it can be reinstated after the floater is
                // closed.
                RtfSavedState saved = getHandler().getContext().getState();
                // The fresh state keeps formatting from the surrounding text out of the floater
                // body.
                getHandler().getContext().setState(new RtfSavedState(this.getDomHelper()));
                // The level is 1 because the opening token is already inside its group.
                groupLevel=1;

                getHandler().handleCommand(22, "floater", new Integer(6));

                // The body destination receives the opening token and consumes the rest of the
                // group within the dispatch call.
                setActive(new RtfBodyDest(getImporter()));
                token.setSource("rtf");
                getChild().dispatch(token);
                // The finished body child is detached before the floater is closed.
                setActive((RtfDestination)null);

                // The integer must match the one passed to command 22 so that the same floater
                // kind is closed.
                getHandler().handleCommand(23, new Integer(6));

                // The restore comes after the close, so the floater both opens and closes under
                // the fresh state.
                getHandler().getContext().setState(saved);
                // Returning false ends this destination, because the whole group has been
                // consumed.
                return false;
            }
        // Same sequence as above with floater kind 10.
        case 110:
            {
                RtfSavedState saved = getHandler().getContext().getState();
                getHandler().getContext().setState(new RtfSavedState(this.getDomHelper()));
                groupLevel=1;

                getHandler().handleCommand(22, "floater", new Integer(10));

                setActive(new RtfBodyDest(getImporter()));
                token.setSource("rtf");
                getChild().dispatch(token);
                setActive((RtfDestination)null);

                getHandler().handleCommand(23, new Integer(10));

                getHandler().getContext().setState(saved);
                return false;
            }
        // Same sequence with floater kind 11.
        case 635:
            {
                RtfSavedState saved = getHandler().getContext().getState();
                getHandler().getContext().setState(new RtfSavedState(this.getDomHelper()));
                groupLevel=1;

                getHandler().handleCommand(22, "floater", new Integer(11));

                setActive(new RtfBodyDest(getImporter()));
                token.setSource("rtf");
                getChild().dispatch(token);
                setActive((RtfDestination)null);

                getHandler().handleCommand(23, new Integer(11));

                getHandler().getContext().setState(saved);
                return false;
            }
        // Same sequence with floater kind 12.
        case 636:
            {
                RtfSavedState saved = getHandler().getContext().getState();
                getHandler().getContext().setState(new RtfSavedState(this.getDomHelper()));
                groupLevel=1;

                getHandler().handleCommand(22, "floater", new Integer(12));

                setActive(new RtfBodyDest(getImporter()));
                token.setSource("rtf");
                getChild().dispatch(token);
                setActive((RtfDestination)null);

                getHandler().handleCommand(23, new Integer(12));

                getHandler().getContext().setState(saved);
                return false;
            }
        // Same sequence with floater kind 8; note that the codes and kinds do not run in parallel
        // order.
        case 637:
            {
                RtfSavedState saved = getHandler().getContext().getState();
                getHandler().getContext().setState(new RtfSavedState(this.getDomHelper()));
                groupLevel=1;

                getHandler().handleCommand(22, "floater", new Integer(8));

                setActive(new RtfBodyDest(getImporter()));
                token.setSource("rtf");
                getChild().dispatch(token);
                setActive((RtfDestination)null);

                getHandler().handleCommand(23, new Integer(8));

                getHandler().getContext().setState(saved);
                return false;
            }
        // Same sequence with floater kind 7.
        case 638:
            {
                RtfSavedState saved = getHandler().getContext().getState();
                getHandler().getContext().setState(new RtfSavedState(this.getDomHelper()));
                groupLevel=1;

                getHandler().handleCommand(22, "floater", new Integer(7));

                setActive(new RtfBodyDest(getImporter()));
                token.setSource("rtf");
                getChild().dispatch(token);
                setActive((RtfDestination)null);

                getHandler().handleCommand(23, new Integer(7));

                getHandler().getContext().setState(saved);
                return false;
            }
        // Same sequence with floater kind 13.
        case 646:
            {
                RtfSavedState saved = getHandler().getContext().getState();
                getHandler().getContext().setState(new RtfSavedState(this.getDomHelper()));
                groupLevel=1;

                getHandler().handleCommand(22, "floater", new Integer(13));

                setActive(new RtfBodyDest(getImporter()));
                token.setSource("rtf");
                getChild().dispatch(token);
                setActive((RtfDestination)null);

                getHandler().handleCommand(23, new Integer(13));

                getHandler().getContext().setState(saved);
                return false;
            }
        // Same sequence with floater kind 9.
        case 654:
            {
                RtfSavedState saved = getHandler().getContext().getState();
                getHandler().getContext().setState(new RtfSavedState(this.getDomHelper()));
                groupLevel=1;

                getHandler().handleCommand(22, "floater", new Integer(9));

                setActive(new RtfBodyDest(getImporter()));
                token.setSource("rtf");
                getChild().dispatch(token);
                setActive((RtfDestination)null);

                getHandler().handleCommand(23, new Integer(9));

                getHandler().getContext().setState(saved);
                return false;
            }
        // Any other code has no effect and keeps the destination active.
        default:
            return true;
        }
    }

}
