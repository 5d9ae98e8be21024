/*
 * Builds an internal formdropdown element that carries the form field's attributes and a
 * choicelist child with one choice element per entry in the field's choice list. Attributes are
 * copied only when form field data exists. The choicelist child is appended in every case, so it
 * exists even when there are no choices.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;

import org.w3c.dom.Element;

public class FormDropdownField extends RTFField {

	public FormDropdownField(FieldElement fieldElement, RtfImporter importModule, String name, String args) {
		super(fieldElement, importModule, name, args);
	}

	@Override
	public int process(UpcastDocument xml) {
		Element formdropdown = xml.createElement(
			"http://www.infinity-loop.de/namespace/2006/upcast-internal", "formdropdown");
		FormFieldData ffdata = getFieldContext().getFormFieldData();
		if (ffdata != null) {
			if (ffdata.getFieldName() != null) {
				getDocument().setInternalAttribute(formdropdown, "fieldname", ffdata.getFieldName());
			}
			if (ffdata.getHelpText() != null) {
				getDocument().setInternalAttribute(formdropdown, "help-text", ffdata.getHelpText());
			}
			if (ffdata.getStatusLineText() != null) {
				getDocument().setInternalAttribute(formdropdown, "statusline-text", ffdata.getStatusLineText());
			}
			if (ffdata.isProtected()) {
				getDocument().setInternalAttribute(formdropdown, "protected", "true");
			}
			if (ffdata.isListbox()) {
				getDocument().setInternalAttribute(formdropdown, "listbox", "true");
			}
			// These two values are written whenever form data exists, even when the optional
			// attributes above are absent.
			getDocument().setInternalAttribute(formdropdown, "default-value", Integer.toString(ffdata.getDefaultValue()));
			getDocument().setInternalAttribute(formdropdown, "selected-value", Integer.toString(ffdata.getSelectedValue()));
		}

		// appendChild returns the appended node, so the cast gives the new choicelist element for
		// the loop below.
		Element dropdownlist = (Element) formdropdown.appendChild(
			xml.createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "choicelist"));

		if (ffdata != null && ffdata.getChoices() != null) {
			// Each choice stores its zero-based position as dropdown-index, so the first gets 0.
			// Its text node holds the choice string at the same position.
			for (int counter = 0; counter < ffdata.getChoices().size(); counter++) {
				Element dropdownelement = (Element) dropdownlist.appendChild(
					xml.createInternalElement("choice"));
				getDocument().setInternalAttribute(dropdownelement, "dropdown-index",
					Integer.toString(counter));
				dropdownelement.appendChild(
					xml.createTextNode((String) ffdata.getChoices().elementAt(counter)));
			}
		}
		resultElement = formdropdown;
		return 3;
	}
}
