/*
 * Collects the properties of a drawing or picture group into a name-to-value map that
 * getParameters exposes. handleRTFToken receives the group's tokens. Control word 410 resets
 * nesting to one and pushes a copy of the current style. Each nested property group is read in
 * full by a child destination and stored under its name. The group end that drops nesting below
 * one pops that style and returns false, which ends this destination.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

import java.util.HashMap;

/**
 * This handler deals with Escher drawing/picture properties, most of them
 * simple data destinations and thus are handled generically. So this class is used
 * to collect all those properties. They are saved in the parameters HashMap.
 *
 */

public class RTFPicpropDest extends RTFDestination {


    private java.util.HashMap<String, Object> parameters = new java.util.HashMap<String, Object>();


    public RTFPicpropDest(RtfImporter m) {
        super(m);
    }

    @Override
    public boolean handleRTFToken(RtfToken ct) throws UpcastException {

        switch (ct.getControlWord()) {

            case 305:
                // The shape id is stored as the token's numeric value under the reserved key
                // __shplid, alongside the named properties.
                parameters.put("__shplid", ct.getControlWordValue());
                break;

            case 321:
                // a single shape property, collected by name
                RTFSpDest sp = new RTFSpDest(this.getFilter());
                this.setChildDestination(sp);
                // The child consumes the whole property group in one call and is then detached, so
                // later tokens return here. The shapeType entry is skipped, and a repeated name
                // overwrites the earlier value.
                this.getChildDestination().processWholeDestination(ct);
                this.setChildDestination(null);
                if (!sp.getParameter().first().toString().equalsIgnoreCase("shapeType")) {
                    this.parameters.put(sp.getParameter().first().toString(), sp.getParameter().second().toString());
                }
                break;

            case 4:
                // group start
                curNestingLevel++;
                break;

            case 410:
                logNesting(">>");
                curNestingLevel = 1;
                try {
                    // This push is matched by the pop on the final group end, so formatting tokens
                    // inside the group change only a copy; any exception from the copy is
                    // swallowed.
                    this.pushStyle(new RTFStyle(super.getFilter(), this.peekStyle()));
                } catch (Exception e) {
                }
                break;

            case 5:
                // group end
                curNestingLevel--;
                if (curNestingLevel < 1) {
                    logNesting("<<");
                    this.popStyle();
                    return false;
                }
                break;

            default:
                if (ct.getIsDestination()) {
                    this.setChildDestination(new RTFUnknownDest(this.getFilter()));
                    return this.dispatchRTFToken(ct);
                } else {
                    // Non-destination tokens without their own case update the copied style, not
                    // the parameter map.
                    this.peekStyle().handleRTFToken(ct);
                }
                break;
        }
        return true;
    }

    public HashMap<String, Object> getParameters() {
        return parameters;
    }

}
