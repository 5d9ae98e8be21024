/*
 * Holds an embedded object's content fragment and, on finish, wraps it in an internal "floater"
 * element that it passes to the context as command 18. A subtype starting with "Equation.DSMT" is
 * reported with type "math"; any other subtype is used as the type as well.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Container for an embedded object that is emitted as a floater element.
 */
public class FloaterObject extends XmlPartDest {
    
    /**
     * Stays in effect when setSubtype is never called; it must not be null, because finish calls
     * startsWith on it.
     */
    private String subtype = "unspecified";
    
    public FloaterObject(RtfHandler parent, LayoutContext lc, Node fragment) {
        super(parent, lc, fragment, 19);
    }
    
    public void setSubtype(String subtype) { this.subtype = subtype; }
    
    public final String getSubtype() { return subtype; }
    
    @Override
    public void finish() {
        // The superclass finish runs before getFragment() is moved into the floater element.
        super.finish();
        
        String type = subtype;
        if (subtype.startsWith("Equation.DSMT"))
            type = "math";
        
        Element e = getConfig().createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "floater");
        getConfig().setInternalAttribute(e, "subdoctype", Integer.toString(partType));
        getConfig().setInternalAttribute(e, "type", type);
        getConfig().setInternalAttribute(e, "subtype", subtype);
        e.appendChild(getFragment());
        
        try {
            // A failing command is only logged at verbose level, so finish does not propagate this
            // UpcastException.
            getContext().handleCommand(18, e);
        }
        catch (UpcastException ux) {
            getLogger().verbose("exception at finishing object container element: " + ux.getMessage());
        }
    }
}
