/*
 * Builds an internal formcheckbox element from the form field data of the field context and gives
 * it a style. Each optional property becomes an attribute only when it is present. The default and
 * selected values are written whenever form data exists. The wrapping style always receives values
 * for two properties, derived from the data's size or set to a fixed minimum.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.CSSProperties;

import org.w3c.dom.Element;

public class FormCheckboxField extends RTFField {

    public FormCheckboxField(FieldElement fieldElement, RtfImporter importModule, String name, String args) {
        super(fieldElement, importModule, name, args);
    }

    @Override
	public int process(UpcastDocument xml) throws UpcastException {
		Element formcheckbutton = getDocument().createInternalElement("formcheckbox");
		// ffdata may be null, so every access below is guarded; with no data the element gets no
		// attributes, only the style.
		FormFieldData ffdata =  getFieldContext().getFormFieldData();
        if(ffdata != null && ffdata.getFieldName() != null) {
			getDocument().setInternalAttribute(formcheckbutton, "fieldname", ffdata.getFieldName());
        }
        if(ffdata != null && ffdata.getHelpText() != null) {
			getDocument().setInternalAttribute(formcheckbutton, "help-text", ffdata.getHelpText());
        }
        if(ffdata != null && ffdata.getStatusLineText() != null) {
			getDocument().setInternalAttribute(formcheckbutton, "statusline-text", ffdata.getStatusLineText());
        }
        if(ffdata != null && ffdata.isProtected()) {
			getDocument().setInternalAttribute(formcheckbutton, "protected", "true");
        }
        if(ffdata != null && ffdata.isListbox()) {
			getDocument().setInternalAttribute(formcheckbutton, "listbox", "true");
        }
        if(ffdata != null) {
            // Both values are integers written as decimal strings.
            getDocument().setInternalAttribute(formcheckbutton, "default-value", Integer.toString(ffdata.getDefaultValue()));
            getDocument().setInternalAttribute(formcheckbutton, "selected-value", Integer.toString(ffdata.getSelectedValue()));
        }
        RTFStyle altstyle = new RTFStyle(getImporter());
        // With a specified size, both properties get the size times 20, truncated toward zero, so
        // a size of 10.5 gives 210; without one, both get Integer.MIN_VALUE.
        if(ffdata != null && ffdata.isSizeSpecified()) {
            altstyle.setProperty(altstyle.getProperties(), CSSProperties.translateToName(34), (int)(ffdata.getSize() * 20.0d));
            altstyle.setProperty(altstyle.getProperties(), CSSProperties.translateToName(35), (int)(ffdata.getSize() * 20.0d));
        } else {
            altstyle.setProperty(altstyle.getProperties(), CSSProperties.translateToName(34), Integer.MIN_VALUE);
            altstyle.setProperty(altstyle.getProperties(), CSSProperties.translateToName(35), Integer.MIN_VALUE);
        }
        // The style is attached through wrapElement before the checkbox element becomes the
        // result.
        wrapElement(formcheckbutton).setStyle(altstyle);
		resultElement = formcheckbutton;
		return 3;
    }
}
