/*
 * Hands token 108, renamed to rtf, to a fresh body destination and then ends this handler. The
 * floater state property is set to 1 before the dispatch and state value 23 to 1 after it; every
 * other token is ignored.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class FloaterHandler3 extends RtfDestination {
  protected FloaterHandler3(RtfImporter importer) {
    super(importer);
  }

  @Override
  public boolean handleToken(RtfToken rtfToken) throws UpcastException {
    switch (rtfToken.getId()) {
      case 108:
        nesting = 1;
        getStateManager().setStateProperty(22, "floater", new Integer(1));
        setDestination(new RtfBodyDest(getImporter()));
        rtfToken.setWord("rtf");
        dispatchToken(rtfToken);
        // The destination is cleared right after the dispatch, so only this one token reaches it
        // here.
        setDestination((RtfDestination) null);
        getStateManager().setStateValue(23, new Integer(1));
        return false;
      default:
        return true;
    }
  }
}
