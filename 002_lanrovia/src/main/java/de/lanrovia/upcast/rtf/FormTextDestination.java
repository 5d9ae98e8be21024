/*
 * Turns a form text field into a "formtext" element that is stored as resultElement, and returns
 * 7. The element's attributes come from the field info's form field, and defaults are used when no
 * form field is present.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;
import org.w3c.dom.Element;

public class FormTextDestination extends RtfFieldHandler {

  public FormTextDestination(RtfField fieldRef, RtfImporter rtfFilter, String insCmd, String param) {
    super(fieldRef, rtfFilter, insCmd, param);

  }

  @Override
  public int processField(DomHelper domHelper) {
    Element cell = getDomHelper().createInternalElement("formtext");
    FormFieldHandler form = getFieldInfo().getFormField();

    if (form != null) {
      // The default case matches only types outside 1 to 5, even though it is listed first.
      switch (form.getTextType()) {
        default: getDomHelper().setInternalAttribute(cell, "texttype", "regular");break;
        case 1: getDomHelper().setInternalAttribute(cell, "texttype", "number");break;
        case 2: getDomHelper().setInternalAttribute(cell, "texttype", "date");break;
        case 3: getDomHelper().setInternalAttribute(cell, "texttype", "currentDate");break;
        case 4: getDomHelper().setInternalAttribute(cell, "texttype", "currentTime");break;
        case 5: getDomHelper().setInternalAttribute(cell, "texttype", "calculation");break;
      }

      // A length of -1 writes no attribute; a maximum of 20 gives textlength="20".
      if (form.getMaxTextLength() != -1) {
        getDomHelper().setInternalAttribute(cell, "textlength", Integer.toString(form.getMaxTextLength()));
      }

      // Each string attribute is written only when its value is non-null.
      if (form.getName() != null) {
        getDomHelper().setInternalAttribute(cell, "fieldname", form.getName());
      }

      if (form.getTextDefaultText() != null) {
        getDomHelper().setInternalAttribute(cell, "default-value", form.getTextDefaultText());
      }

      if (form.getTextStyleName() != null) {
        getDomHelper().setInternalAttribute(cell, "stylename", form.getTextStyleName());
      }

      if (form.getHelpText() != null) {
        getDomHelper().setInternalAttribute(cell, "help-text", form.getHelpText());
      }

      if (form.getStatusLineText() != null) {
        getDomHelper().setInternalAttribute(cell, "statusline-text", form.getStatusLineText());
      }

      // protected and listbox are written only when true, so their absence means false.
      if (form.isProtected()) {
        getDomHelper().setInternalAttribute(cell, "protected", "true");
      }

      if (form.hasListbox()) {
        getDomHelper().setInternalAttribute(cell, "listbox", "true");
      }

    } else {
      // Without a form field, a warning with the input position is logged and only
      // texttype="regular" is set.
      getLogger().warn("incompatible FORMTEXT specification at " + getImporter().makePositionString() + ": using default values");
      getDomHelper().setInternalAttribute(cell, "texttype", "regular");

    }

    resultElement = cell;

    return 7;
  }

}
