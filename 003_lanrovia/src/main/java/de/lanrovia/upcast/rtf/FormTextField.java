/*
 * Turns a form text field into an internal formtext element. The element carries the text type,
 * length, name, default text, style name, help and status texts, and flags from the form field
 * data. When there is no form data, a warning with the import position is logged and the element
 * is marked as regular. Only the return value depends on the DissolveFormtext importer parameter;
 * the element is built the same way either way.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;

import org.w3c.dom.Element;

public class FormTextField extends RTFField {

	public FormTextField(FieldElement fieldElement, RtfImporter importModule, String name, String args) {
		super(fieldElement, importModule, name, args);
	}

	@Override
	public int process(UpcastDocument xml) {
		// The parameter defaults to false, giving a return value of 7; when it is true the method
		// returns 0.
		boolean dissolve = getImporter().getParameterBoolean("DissolveFormtext", false);
		int ret = dissolve ? 0 : 7;
		Element formtext = getDocument().createInternalElement("formtext");
		FormFieldData ffdata = getFieldContext().getFormFieldData();
		if (ffdata != null) {
			// Type codes 1 to 5 map to named types; any other code, including 0, is written as
			// regular.
			switch (ffdata.getTextType()) {
				case 1:
					getDocument().setInternalAttribute(formtext, "texttype", "number");
					break;
				case 2:
					getDocument().setInternalAttribute(formtext, "texttype", "date");
					break;
				case 3:
					getDocument().setInternalAttribute(formtext, "texttype", "currentDate");
					break;
				case 4:
					getDocument().setInternalAttribute(formtext, "texttype", "currentTime");
					break;
				case 5:
					getDocument().setInternalAttribute(formtext, "texttype", "calculation");
					break;
				default:
					getDocument().setInternalAttribute(formtext, "texttype", "regular");
					break;
			}
			// A length of -1 means no length is stored, so the attribute is left out; any other
			// value, 0 included, is written.
			if (ffdata.getTextLength() != -1) {
				getDocument().setInternalAttribute(formtext, "textlength", Integer.toString(ffdata.getTextLength()));
			}
			if (ffdata.getFieldName() != null) {
				getDocument().setInternalAttribute(formtext, "fieldname", ffdata.getFieldName());
			}
			if (ffdata.getDefaultText() != null) {
				getDocument().setInternalAttribute(formtext, "default-value", ffdata.getDefaultText());
			}
			if (ffdata.getStyleName() != null) {
				getDocument().setInternalAttribute(formtext, "stylename", ffdata.getStyleName());
			}
			if (ffdata.getHelpText() != null) {
				getDocument().setInternalAttribute(formtext, "help-text", ffdata.getHelpText());
			}
			if (ffdata.getStatusLineText() != null) {
				getDocument().setInternalAttribute(formtext, "statusline-text", ffdata.getStatusLineText());
			}
			if (ffdata.isProtected()) {
				getDocument().setInternalAttribute(formtext, "protected", "true");
			}
			if (ffdata.isListbox()) {
				getDocument().setInternalAttribute(formtext, "listbox", "true");
			}

		} else {
			// no form field data, fall back to default values
			getLogger().warn("incompatible FORMTEXT specification at " + getImporter().makePositionString() + ": using default values");
			getDocument().setInternalAttribute(formtext, "texttype", "regular");
		}
		resultElement = formtext;
		return ret;
	}
}
