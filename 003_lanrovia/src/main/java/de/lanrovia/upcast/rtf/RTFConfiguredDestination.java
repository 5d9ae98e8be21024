/*
 * Destination whose configuration step is fixed in code rather than taken from the document it is
 * given.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;

/**
 * special configurable destination, reconfigured
 */
public class RTFConfiguredDestination extends RTFConfigurableDestination
{


  /*
    CONSTRUCTION
  */
  public RTFConfiguredDestination(RTFDestinationGroup parent, RtfImporter importer, String name, String namespace)
  {
    super(parent, importer, name, namespace);
  }

  /**
   * configure ignores doc, takes its context from getContext(), sets eventType to 24 and returns
   * 2.
   */
  @Override
  public int configure(UpcastDocument doc)
  {
    context = getContext();
		eventType = 24;
    return 2;
  }


}
