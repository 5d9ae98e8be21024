/*
 * Handles a field by building fresh field info, setting formTypeCode to 15 and returning 9,
 * without creating a result element.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;

public class GenericFieldDestination extends RtfFieldHandler {

  public GenericFieldDestination(RtfField field, RtfImporter rtfFilter, String insCmd, String param) {
    super(field, rtfFilter, insCmd, param);
  }

  @Override
  public int processField(DomHelper domHelper) {
    fieldInfo = createFieldInfo();
    formTypeCode = 15;

    return 9;
  }

}
