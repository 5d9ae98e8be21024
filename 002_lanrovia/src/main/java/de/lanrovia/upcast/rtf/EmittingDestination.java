package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * Destination whose start and end are written to the trace (emitText); its content is laid out
 * as body text. A subclass sees each token first in handleToken.
 */
public class EmittingDestination extends RtfBodyDest {

  public EmittingDestination(RtfImporter importer) {
    super(importer);
  }

  @Override
  public boolean processToken(RtfToken token) throws UpcastException {
    return handleToken(token);
  }

  /**
   * Counts the groups of this destination and lays the token out as the body does.
   */
  @Override
  public boolean handleToken(RtfToken token) throws UpcastException {
    boolean open = super.handleToken(token);
    super.processToken(token);
    return open;
  }
}
