/*
 * Collects the characters of a group and, when the group closes, records them in the importer's
 * info table as a DocumentTemplateRef entry tagged 257, then ends the destination. Tokens 3 and 6
 * add their value as a character; every other token only moves the brace count or is ignored.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.Triple;
import de.lanrovia.util.UpcastException;

import java.util.Stack;

public class DocumentTemplateHandler extends RtfDestination {
  protected StringBuffer text = new StringBuffer();

  protected DocumentTemplateHandler(RtfImporter importer) {
    super(importer);
  }

  @Override
  public boolean handleToken(RtfToken rtfToken) throws UpcastException {
    switch (rtfToken.getId()) {
      case 4:
        nesting++;
        break;
      case 5:
        nesting--;
        if (nesting < 1) {
          Stack prefixProducer = new Stack();
          prefixProducer.add(new Triple("DocumentTemplateRef", text.toString(), new Integer(257)));
          getImporter().getInfoTableNative().pushAll(prefixProducer);
          return false;
        } // end of if ()
        break;
      case 3:
      case 6:
        text.append((char) rtfToken.getValue());
        break;
      // Token 796 opens the group, so counting starts at 1 and the matching close brings it to 0.
      case 796:
        nesting = 1;
        break;
    }

    return true;
  }
}
