/*
 * Builds an internal-namespace "formdropdown" element from the form field data that getFieldInfo()
 * supplies. The element carries optional metadata attributes, the default and selected entry
 * indexes, and a "choicelist" child with one "choice" per list entry. writeDropdown stores the
 * element in the inherited resultElement field rather than returning it, and always returns 3.
 */
package de.lanrovia.upcast.rtf;

import org.w3c.dom.Element;

import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;

public class DropdownFormField extends RtfFieldHandler {
    
    /**
     * Constructs handler for a LISTBOX form field.
     */
    public DropdownFormField(RtfField nativeField, RtfImporter file, String description, String instruction) {
        super(nativeField, file, description, instruction);
    }
    
    /* (non-Javadoc)
     * @see de.lanrovia.upcast.rtf.RtfFieldHandler#writeDropdown(de.lanrovia.upcast.app.DomHelper)
     */
    @Override
    public int writeDropdown(DomHelper dom) {
        Element fieldElement = dom.createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "formdropdown");
        // Every value written below comes from this descriptor. A null name, help text or
        // status-line text leaves that attribute off, and "protected" and "listbox" are written
        // only when true, never as "false".
        FormFieldHandler ff = getFieldInfo().getFormField();
        
        if (ff.getName() != null)
            getDomHelper().setInternalAttribute(fieldElement, "fieldname", ff.getName());
        if (ff.getHelpText() != null)
            getDomHelper().setInternalAttribute(fieldElement, "help-text", ff.getHelpText());
        if (ff.getStatusLineText() != null)
            getDomHelper().setInternalAttribute(fieldElement, "statusline-text", ff.getStatusLineText());
        if (ff.isProtected())
            getDomHelper().setInternalAttribute(fieldElement, "protected", "true");
        if (ff.hasListbox())
            getDomHelper().setInternalAttribute(fieldElement, "listbox", "true");
        // Both indexes are written even when there are no list entries, as decimal strings; for
        // example, a default entry of 2 gives default-value="2".
        getDomHelper().setInternalAttribute(fieldElement, "default-value", Integer.toString(ff.getListDefaultEntry()));
        getDomHelper().setInternalAttribute(fieldElement, "selected-value", Integer.toString(ff.getSelectedEntry()));
        
        // The choicelist child is appended even when getListEntries() returns null, so the output
        // always has one, possibly empty.
        Element choiceList = (Element)fieldElement.appendChild(dom.createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "choicelist"));
        if (ff.getListEntries() != null) {
            for (int i = 0; i < ff.getListEntries().size(); i++) {
                // Each choice records its zero-based position in the entry vector as
                // dropdown-index, so the third entry gets "2".
                Element e = (Element)choiceList.appendChild(dom.createInternalElement("choice"));
                getDomHelper().setInternalAttribute(e, "dropdown-index", Integer.toString(i));
                // Each entry is cast to String, so the vector must hold only strings or a
                // ClassCastException is thrown.
                e.appendChild(dom.createTextNode((String)ff.getListEntries().elementAt(i)));
            }
        }
        
        this.resultElement = fieldElement;
        
        return 3;
    }
}
