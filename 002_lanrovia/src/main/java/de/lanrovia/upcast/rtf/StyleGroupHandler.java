package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class StyleGroupHandler extends RtfDestination {
  protected StyleGroupHandler(RtfImporter importer) {
    super(importer);
  }

  @Override
  public boolean handleToken(RtfToken rtfToken) throws UpcastException {
    switch (rtfToken.getId()) {
      // Control passes to a StyleDestination, which reprocesses the same token.
      case 390:
        // push a new destination and reprocess the token
        setDestination(new StyleDestination(getImporter()));
        return passToDestination(rtfToken);

      // Each opening brace pushes a copy of the style so the matching close can restore the outer
      // one. A copy failure is only warned about.
      case 4:
        try {
          pushStyle(new RtfStyle(getImporter(), getStyle()));
        } catch (Exception e) {
          getLog().warn
            ("could not push style stack copy");
        }
        nesting++;
        getStateManager().setState(4);
        break;
      case 5:
        nesting--;
        popStyle();
        getStateManager().setState(5);
        // Returning false once the outermost group closes ends this handler.
        if (nesting < 1)
          return false;
        break;
      case 391:
        try {
          pushStyle(new RtfStyle(getImporter(), getStyle()));
        } catch (Exception e) {
          getLog().warn
            ("could not push style stack copy");
        }
        // This token opens the group, so nesting restarts at 1.
        nesting = 1;
        getStateManager().setState(4);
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
        break;
    }
    return true;
  }
}
