/*
 * Turns a checkbox form field into a formcheckbox element. Settings come from the form field of
 * the parent field instruction and are written as attributes. A style carrying the box size is
 * attached before the element is stored as the result.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.CSSProperties;

import org.w3c.dom.Element;

public class RTFFHdlrFORMCHECKBOX extends RTFFieldInstHandler
{
    public RTFFHdlrFORMCHECKBOX(RTFFieldInstDest dest, RtfImporter i_filter, String type, String args) {
        super(dest, i_filter, type, args);
    }

    public int parseInstruction(UpcastDocument d) throws UpcastException {
        Element formNode = getDoc().createUpcastElement("formcheckbox");

        RTFFormFieldDest s = getParentFieldInstruction().getFormField();
        
        // Optional texts and flags are written only when present, so absent ones leave no
        // attribute.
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
        
        // The default and selected entries are always written, as decimal strings.
        getDoc().setUpcastAttribute(formNode, "default-value", Integer.toString(s.getDefaultEntry()));
        getDoc().setUpcastAttribute(formNode, "selected-value", Integer.toString(s.getSelectedEntry()));
        
        // set style
        RTFStyle fx = new RTFStyle(getFilter());
        // An exact size is multiplied by 20 and written into both style properties, so 10.5 points
        // gives 210. Without an exact size, both properties get Integer.MIN_VALUE.
        if (s.hasExactSize())
        {
            fx.setPropertyInt(fx.getParagraphProperties(), CSSProperties.translateToName(34), (int)(s.getSizeInPoints()*20.0));
            fx.setPropertyInt(fx.getParagraphProperties(), CSSProperties.translateToName(35), (int)(s.getSizeInPoints()*20.0));
        }
        else
        {
            fx.setPropertyInt(fx.getParagraphProperties(), CSSProperties.translateToName(34), Integer.MIN_VALUE);
            fx.setPropertyInt(fx.getParagraphProperties(), CSSProperties.translateToName(35), Integer.MIN_VALUE);
        }
        // The style built here is attached to the element's node wrapper through setDiffStyle.
        getXNode(formNode).setDiffStyle(fx);
            
        resultElement = formNode;
        return 3;
    }

}
