/*
 * Turns a text form field into a formtext element. Its texttype comes from the field's text type,
 * and optional attributes cover length, name, default, style name, help, status line and flags.
 * The return code depends on the DissolveFormtext parameter.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;

import org.w3c.dom.Element;

public class RTFFHdlrFORMTEXT extends RTFFieldInstHandler
{
    public RTFFHdlrFORMTEXT(RTFFieldInstDest dest, RtfImporter i_filter, String type, String args) {
        super(dest, i_filter, type, args);
    }

    public int parseInstruction(UpcastDocument d) {
        // The code is 0 when DissolveFormtext is true and 7 otherwise, and the parameter defaults
        // to false. Both exits below return this value.
        int returnValue = (getFilter().getParameterBoolean("DissolveFormtext", false)?
            0:
            7
        );
        
        Element formNode = getDoc().createUpcastElement("formtext");

        RTFFormFieldDest s = getParentFieldInstruction().getFormField();
        
        // Without a form field, a warning is logged and the element gets only texttype regular.
        if (s==null)
        {
            getLogger().warn("incompatible FORMTEXT specification at "+getFilter().makePositionString()+": using default values");
            getDoc().setUpcastAttribute(formNode, "texttype", "regular");
            resultElement = formNode;
            return returnValue;
        }

        // check mandatory attributes
        switch (s.getTextType())
        {
            // Text types 1 to 5 map to named kinds. Type 0 and any other value fall through to
            // regular.
            case 1: getDoc().setUpcastAttribute(formNode, "texttype", "number"); break;
            case 2: getDoc().setUpcastAttribute(formNode, "texttype", "date"); break;
            case 3: getDoc().setUpcastAttribute(formNode, "texttype", "currentDate"); break;
            case 4: getDoc().setUpcastAttribute(formNode, "texttype", "currentTime"); break;
            case 5: getDoc().setUpcastAttribute(formNode, "texttype", "calculation"); break;
            default: getDoc().setUpcastAttribute(formNode, "texttype", "regular"); break;
        }
        
        // check non-mandatory attributes
        if (s.getMaxTextLength()!=-1)
            getDoc().setUpcastAttribute(formNode, "textlength", Integer.toString(s.getMaxTextLength()));
        // The length attribute above is skipped when the length is -1. In the same way, each of
        // these attributes is written only when its value is non-null or its flag is true.
        if (s.getFieldName()!=null)
            getDoc().setUpcastAttribute(formNode, "fieldname", s.getFieldName());
        if (s.getDefaultText()!=null)
            getDoc().setUpcastAttribute(formNode, "default-value", s.getDefaultText());
        if (s.getStyleName()!=null)
            getDoc().setUpcastAttribute(formNode, "stylename", s.getStyleName());
        if (s.getHelpText()!=null)
            getDoc().setUpcastAttribute(formNode, "help-text", s.getHelpText());
        if (s.getStatusLineText()!=null)
            getDoc().setUpcastAttribute(formNode, "statusline-text", s.getStatusLineText());
        if (s.isProtected())
            getDoc().setUpcastAttribute(formNode, "protected", "true");
        if (s.hasListbox())
            getDoc().setUpcastAttribute(formNode, "listbox", "true");
        
        resultElement = formNode;
        return returnValue;
    }

}
