/*
 * Converts a form checkbox field into an internal formcheckbox element. It copies the form field's
 * texts and flags as attributes and attaches a paragraph style sized from the field. The element
 * is left in resultElement for the caller.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;

import org.w3c.dom.Element;

/**
 * Field handler that emits a formcheckbox element.
 */
public class FormCheckboxDest extends RtfFieldHandler
{
  public FormCheckboxDest(RtfField field, RtfImporter conversionModule, String fileName, String product)
  {
    super(field, conversionModule, fileName, product);
  }


  @Override
  public int convert(DomHelper properties)
    throws UpcastException
  {
    Element root = getDom().createInternalElement("formcheckbox");

    FormFieldHandler ff = getFieldInfo().getFormField();

    // Each text attribute is written only when the form field has a value for it. Protected and
    // listbox appear only when true.
    if (ff.getName() != null)
      getDom().setInternalAttribute(root, "fieldname", ff.getName());

    if (ff.getHelpText() != null)
      getDom().setInternalAttribute(root, "help-text", ff.getHelpText());

    if (ff.getStatusText() != null)
      getDom().setInternalAttribute(root, "statusline-text", ff.getStatusText());

    if (ff.isProtected())
      getDom().setInternalAttribute(root, "protected", "true");
    if (ff.isListBox())
      getDom().setInternalAttribute(root, "listbox", "true");

    // Both values are always written as decimal strings, even when they are zero.
    getDom().setInternalAttribute(root, "default-value", Integer.toString(ff.getDefaultValue()));
    getDom().setInternalAttribute(root, "selected-value", Integer.toString(ff.getSelectedValue()));

    RtfStyle start = new RtfStyle(getModule());
    if (ff.hasSize())
    {
      // Properties 34 and 35 get the same value, the size times 20 truncated to int: a size of 9.5
      // gives 190.
      start.putInt(start.getParagraphProps(), CSSProperties.translateToName(34), (int)(ff.getSize() * 20d));
      start.putInt(start.getParagraphProps(), CSSProperties.translateToName(35), (int)(ff.getSize() * 20d));
    }
    else
    {
      // Integer.MIN_VALUE marks both properties when the field has no size.
      start.putInt(start.getParagraphProps(), CSSProperties.translateToName(34), Integer.MIN_VALUE);
      start.putInt(start.getParagraphProps(), CSSProperties.translateToName(35), Integer.MIN_VALUE);
    }
    getModule().getXNode(root).addStyle(start);


    resultElement = root;
    return 3;
  }
}
