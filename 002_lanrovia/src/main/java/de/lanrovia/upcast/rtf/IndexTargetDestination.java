/*
 * Builds an XML part with code 17 and sets the shared layout state to mode 1 while it is open;
 * finish ends the part, passes its element to context command 45 and resets mode 0.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;

import org.w3c.dom.Node;

public class IndexTargetDestination extends XmlPartDest {

    public IndexTargetDestination(RtfHandler hs, LayoutContext hsls, Node hinspt) {
        super(hs, hsls, hinspt, 17);
        hsls.getState().setMode(1);
    }

    @Override
    public void finish() {
        // finishing clears the part element, so it is taken first
        Node element = currentElement;
        super.finish();

        try {
            getContext().handleCommand(45, element);
        } catch (UpcastException ex) {
            // A failing command is only logged, so mode 0 is still restored.
            getLogger().verbose("exception at finishing indextarget element: " + ex.getMessage());
        }
        getContext().getState().setMode(0);
    }
}
