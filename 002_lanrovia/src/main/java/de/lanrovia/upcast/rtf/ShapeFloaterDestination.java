/*
 * Wraps a group opened by code 132 in a floater of kind 3. A style is pushed, the group is run
 * through a ShapeWrapperDestination, and the style and floater are closed in reverse order.
 * Command 14 then receives the nesting level, and the outer context state is restored.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class ShapeFloaterDestination extends RtfDestination {
    public ShapeFloaterDestination(RtfImporter importer) {
        super(importer);
    }

    @Override
    public boolean processToken(RtfToken token) throws UpcastException {
        int code = token.getCode();
        int param = token.getParam();

        switch (code)
        {
        case 132:

          RtfSavedState saved = getHandler().getContext().getState();
          getHandler().getContext().setState(new RtfSavedState(this.getDomHelper()));
          groupLevel = 1;

          getHandler().handleCommand(22, "floater", new Integer(3));

          // A style with no parent is made active, and command 4 follows it; command 5 later
          // closes what command 4 opened.
          setActive(new RtfStyle(getImporter(),null));
          getHandler().handleCommand(4);

          // Replaces the style as the active child; the wrapper consumes the whole group within
          // dispatch.
          setActive(new ShapeWrapperDestination(getImporter()));
          token.setSource("rtf");
          getChild().dispatch(token);
          setActive((RtfDestination)null);

          // The nesting level is read before popStyle() and sent with command 14 after the floater
          // is closed.
          int limit = getCurrentStyle().getNestingLevel();

          popStyle();

          getHandler().handleCommand(5);
          // The floater is closed only after command 5, so what command 4 opened is closed inside
          // it.
          getHandler().handleCommand(23, new Integer(3));

          getHandler().handleCommand(14, new Integer(limit));

          getHandler().getContext().setState(saved);
          return false;
        default:
            // Control tokens go to a throwaway UnknownDestination through dispatch. Non-control
            // tokens are ignored.
            if (token.isControl()) {
                UnknownDestination unk = new UnknownDestination(getImporter()); //just pass through unknown media
                unk.dispatch(token);
            }
        }
        return true;
    }

}
