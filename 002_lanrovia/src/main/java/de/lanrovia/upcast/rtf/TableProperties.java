package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;

/**
 * The table settings of a document, kept by its root destination.
 */
public class TableProperties {

  public TableProperties(RtfImporter importer) {
  }
}
