/*
 * Handles a picture group that floats out of the text flow. Token 1073 starts it: a character is
 * emitted, the node stack reverts to the parent stack, a floater element is opened and the picture
 * helper begins a floating picture. Nested shape-group, shape, shape-property and end-target
 * groups go to their own destinations, and any other destination goes to a generic group
 * destination. When the group closes, these steps are undone.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFPictDest extends RTFDestination {

	private RTFShapeGroupDest groupDest = null;
	private RTFShapeDest shapeDest = null;

	protected RTFPictDest(RtfImporter importer) {
		super(importer);
	}

	@Override
	public boolean processToken(RtfToken token) throws UpcastException {
		int type = token.getType();

		switch (type) {
			case 4:

				nestingDepth++;
				break;

			case 5:

				nestingDepth--;

				// Value 23 matches the value given when the floater element was opened. The style
				// popped here is the one pushed when 1073 arrived.
				if (nestingDepth < 1) {
					logDebug("<<");
					getImporter().rtfPictDestHelper.endFloatingPicture();
					getTreeBuilder2().getNodeStacks().setCurrent(getTreeBuilder2().getParentNodeStack());
					getTreeBuilder2().processKeyValue(23, new Integer(23));
					popStyle(); // pushed at creation
					return false;
				}

				break;

			case 1073:
				logDebug(">>");
				nestingDepth = 1;

				// all following nodes come to a floater element
				getTreeBuilder2().processKeyValue(11, new Character('\ue001'));
				getTreeBuilder2().getNodeStacks().setCurrent(getTreeBuilder2().getParentNodeStack());
				// make it float
				getTreeBuilder2().processElementKey(22, "floater", new Integer(23));

				getImporter().rtfPictDestHelper.beginFloatingPicture();

				// store style in this destination to restore it on close
				try {
					pushStyle(new RTFStyle(getImporter(), null));
				} catch (Exception ex) {
				}
				break;

			case 1074:
				// setting destination
				setParentDest(groupDest = new RTFShapeGroupDest(getImporter()));
				return dispatchToken(token);

			case 1075:
				// setting destination
				setParentDest(shapeDest = new RTFShapeDest(getImporter()));
				return dispatchToken(token);

			case 340:
				setParentDest(new RTFShapePropDest(getImporter()));
				return dispatchToken(token);
			case 341:
				setParentDest(new RTFEndTargetDest(getImporter()));
				return dispatchToken(token);
			default:

				if (token.isDestination()) {
					setParentDest(new RTFGroupDest(getImporter()));
					return dispatchToken(token);
				}
				break;

		}
		return true;
	}

}
