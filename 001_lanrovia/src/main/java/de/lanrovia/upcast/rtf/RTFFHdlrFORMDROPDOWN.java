/*
 * Turns a dropdown form field into a formdropdown element and stores it as the result. The field's
 * name, texts, flags and default and selected entries become attributes. A choicelist child holds
 * one choice per list entry.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;

import org.w3c.dom.Element;

public class RTFFHdlrFORMDROPDOWN extends RTFFieldInstHandler
{
    public RTFFHdlrFORMDROPDOWN(RTFFieldInstDest dest, RtfImporter i_filter, String type, String args) {
        super(dest, i_filter, type, args);
    }

    public int parseInstruction(UpcastDocument d) {
        // The element and its choicelist are created directly in the namespace URI given here,
        // while the choices are created with createUpcastElement.
        Element formNode = d.createElementNS(
            "http://vendor.example/namespace/2006/upcast-internal",
            "formdropdown"
        );

        RTFFormFieldDest s = getParentFieldInstruction().getFormField();
        
        if (s.getFieldName()!=null)
            getDoc().setUpcastAttribute(formNode, "fieldname", s.getFieldName());
        if (s.getHelpText()!=null)
            getDoc().setUpcastAttribute(formNode, "help-text", s.getHelpText());
        if (s.getStatusLineText()!=null)
            getDoc().setUpcastAttribute(formNode, "statusline-text", s.getStatusLineText());
        if (s.isProtected())
            getDoc().setUpcastAttribute(formNode, "protected", "true");
        if (s.hasListbox())
            getDoc().setUpcastAttribute(formNode, "listbox", "true");
        
        // Both entry numbers are always written, as decimal strings.
        getDoc().setUpcastAttribute(formNode, "default-value", Integer.toString(s.getDefaultEntry()));
        getDoc().setUpcastAttribute(formNode, "selected-value", Integer.toString(s.getSelectedEntry()));
        
        // add choicelist
        Element choiceList = (Element)formNode.appendChild(d.createElementNS(
            "http://vendor.example/namespace/2006/upcast-internal",
            "choicelist"
        ));
        // add choices
        if (s.getListEntries()!=null)
            for (int i=0;i<s.getListEntries().size();i++)
            {
                // This runs only for a non-null list. With null or empty entries, the choicelist
                // is still appended but stays empty.
                Element choiceNode = (Element)choiceList.appendChild(d.createUpcastElement("choice"));
                // Indices are zero-based list positions: entries A and B give choices with
                // dropdown-index 0 and 1, holding the texts A and B.
                getDoc().setUpcastAttribute(choiceNode, "dropdown-index", Integer.toString(i));
                choiceNode.appendChild(d.createTextNode((String)s.getListEntries().elementAt(i)));
            }
        
        resultElement = formNode;
        return 3;
    }

}
