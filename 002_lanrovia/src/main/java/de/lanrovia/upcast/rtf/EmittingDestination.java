package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;

/**
 * Destination whose start and end are written to the trace (emitText).
 */
public class EmittingDestination extends RtfDestination {

  public EmittingDestination(RtfImporter importer) {
    super(importer);
  }
}
