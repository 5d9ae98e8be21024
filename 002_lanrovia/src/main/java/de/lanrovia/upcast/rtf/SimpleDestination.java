package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;

/**
 * Destination that only collects what it reads, without building the tree.
 */
public class SimpleDestination extends RtfDestination {

  public SimpleDestination(RtfImporter importer) {
    super(importer);
  }
}
