package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * The "ud" group inside "upr": its content, the Unicode form of the text, is read as body text;
 * the ANSI form around it is not.
 */
public class StyleDestination extends RtfDestination {

  public StyleDestination(RtfImporter importer) {
    super(importer);
  }

  @Override
  public boolean processToken(RtfToken token) throws UpcastException {
    switch (token.getId()) {
      case 390:
        groupDepth = 0;
        setChild(new RtfBodyDest(getImporter()));
        getChild().dispatch(new RtfToken(4, 1));
        setChild((RtfDestination) null);
        return false;
      default:
        if (token.isDestination()) {
          setChild(new UnknownDestination(getImporter()));
          return passToChild(token);
        }
        break;
    }
    return true;
  }
}
