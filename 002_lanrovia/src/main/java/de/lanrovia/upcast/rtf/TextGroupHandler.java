/*
 * Gathers the characters of a group, leaving out semicolons, and ends the destination when a
 * closing brace brings the count below 1.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class TextGroupHandler extends TextDestination {
  private int level = 2;
  private String separator = "";

  public TextGroupHandler(RtfImporter importer) {
    super(importer);
  }

  @Override
  public boolean processToken(RtfToken rtfToken) throws UpcastException {
    switch (rtfToken.getId()) {
      case 3:
      case 6:
        // For example, Normal; is kept as Normal.
        if (((char) rtfToken.getValue()) != ';') {
          this.text.append((char) rtfToken.getValue());
        }
        break;
      case 4:
        nesting++;
        break;
      case 5:
        nesting--;
        if (nesting < 1) return false;
        break;

      default:
        // A destination word raises the count, so one more closing brace is needed before the
        // group ends.
        if (rtfToken.isDestination())
          nesting++;
        break;
    }

    return true;
  }

}
