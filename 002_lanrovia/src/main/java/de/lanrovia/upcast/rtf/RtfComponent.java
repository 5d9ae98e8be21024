package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.log.LogSource;

/**
 * Base of the parts of an RTF import that take formatting control words (RtfStyle): it keeps
 * the importer and reaches the document's tables through its root destination.
 */
public abstract class RtfComponent {

  private RtfImporter importer;

  public RtfComponent(RtfImporter importer) {
    this.importer = importer;
  }

  public RtfImporter getImporter() {
    return importer;
  }

  protected LogSource getLogger() {
    return importer.getLogger();
  }

  /**
   * The document-level destination with the font, style and list tables.
   */
  protected RtfDocumentDest getDocumentInfo() {
    return importer.getRootDestination();
  }

  /**
   * Applies a formatting control word; true when it changed the formatting.
   */
  public abstract boolean applyControlWord(RtfToken token) throws UpcastException;

  public boolean processToken(RtfToken token) throws UpcastException {
    return applyControlWord(token);
  }
}
