package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class DestinationHandler extends RtfDestination {
  public DestinationHandler(RtfImporter importer) {
    super(importer);
  }

  @Override
  public boolean handleToken(RtfToken rtfToken) throws UpcastException {
    switch (rtfToken.getId()) {

      case 4: /* { */
        // Each group pushes a style derived from the current one and its close pops it, so
        // formatting inside nested groups does not leak out.
        pushStyle(new RtfStyle(getImporter(), getStyle()));
        nesting++;
        debug("incrementing nesting dodest " + nesting);
        break;

      case 404:
        // Control passes to a dedicated destination, which reprocesses the token.
        setDestination(new PictDestination(getImporter()));
        return passToDestination(rtfToken);
      case 413:
        setDestination(new ContentDestination(getImporter()));
        return passToDestination(rtfToken);
      case 5: /* } */
        nesting--;
        popStyle();
        debug("decrementing nesting dodest " + nesting);
        if (nesting < 1) {
          debug("<<");
          return false;
        } // end of if ()
        break;
      case 412:
        // Opening token: nesting restarts at 1. Its style push is matched by the final closing
        // brace.
        nesting = 1;
        pushStyle(getStyle());
        debug(">>");
        break;
      default:
        if (rtfToken.isDestination()) {
          // any other RTFToken can not have any
          // meaning in this state,
          // just ignore it (by pushing a dummy
          // destination and reprocess the token)
          setDestination(new UnknownDestination(getImporter()));
          return passToDestination(rtfToken);
        } // end of if ()
        // State 36 is set only when applying the token changes the style.
        if (getStyle().applyControlWord(rtfToken)) {
          getStateManager().setState(36);
        } // end of if ()
        break;

    }

    return true;
  }
}
