/*
 * Builds a floater of kind 17 from a group that starts with code 344. Its contents go through a
 * ShapeWrapperDestination, and codes 958 and 959 mark the floater as preferred or graphic. When
 * the group closes, those flags become the significance attribute, the floater is closed and the
 * destination finishes.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class FloaterDestination extends RtfDestination {
    protected boolean visible = false;
    protected boolean anchored = false;
    /**
     * Result of the opening command 22, cast to XmlPartDest; it receives the significance
     * attribute.
     */
    protected XmlPartDest floaterGroup = null;
    /**
     * Set by codes 958 and 959 and combined when the floater closes.
     */
    protected boolean preferred = false;
    protected boolean graphic = false;
    protected RtfBodyDest textDestination = null;

    protected FloaterDestination(RtfImporter f) {
        super(f);
    }

    @Override
    public boolean processToken(RtfToken token) throws UpcastException {
        int code = token.getCode();
        switch (code)
        {
        // This code must arrive first: every other branch except 345, 958 and 959 uses
        // textDestination, and the close uses floaterGroup.
        case 344:
            setActive(new RtfStyle(getImporter(),getCurrentStyle()));
            groupLevel = 1;
            floaterGroup = (XmlPartDest)getHandler().handleCommand(22, "floater", new Integer(17));
            textDestination = new ShapeWrapperDestination(getImporter());
            token.setSource("rtf");
            return textDestination.processToken(token);

        case 345:
            setActive(new FloaterHandler2(getImporter()));
            return delegate(token);

        case 4:
            groupLevel++;
            trace("xe - starting new group level "+groupLevel);
            textDestination.processToken(token);
            break;

        case 5:
            textDestination.processToken(token);
            trace("xe - exiting group level "+groupLevel);
            groupLevel--;
            if (groupLevel < 1) {
                // Both flags give "preferred graphic", one flag gives only that word after trim,
                // and neither gives "normal".
                floaterGroup.setAttribute("significance", new String((preferred||graphic) ? "" + ((preferred) ? "preferred " : "") + ((graphic) ? "graphic " : "") : "normal").trim());
                getHandler().handleCommand(23, new Integer(17));
                finish();
                return false;
            }
            break;

        case 958:
            preferred = true;
            break;

        case 959:
            graphic = true;
            break;

        default:

            // Lets textDestination pick a child for the control token, then takes that child as
            // this destination's own active child, so the following tokens reach it directly.
            if (token.isControl()) {
                textDestination.delegate(token);
                setActive(textDestination.getChild());
            } else {
                textDestination.processToken(token); }
        }
        return true;

    }

}
