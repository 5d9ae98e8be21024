package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * Builds the whole floater from its start token under a fresh node stack, then restores the
 * previous stack.
 */
public class RTFFloaterDest extends RTFDestination {
	private boolean hasStyle = false;
	private boolean unusedFlag = false;

	private NodeStack nodeStack = null;

	public RTFFloaterDest(RtfImporter importer) {
		super(importer);
	}

	@Override
	public boolean processToken(RtfToken token) throws UpcastException {
		int type = token.getType();

		switch (type) {

		// parsing started
		case 114:
			try {
				// save a copy of the current style
				pushStyle(new RTFStyle(getImporter(), getStyle()));
			} catch (Exception ex) {
			}

			getTreeBuilder2().processKey(4);
			// remember the current node stack
			nodeStack = getTreeBuilder2().getNodeStacks().getCurrent();

			// use clean stack
			getTreeBuilder2().getNodeStacks().setCurrent(new NodeStack(getDocument()));

			getTreeBuilder2().processElementKey(22, "floater",
					new Integer(3));

			setParentDest(new RTFFloaterContainer(getImporter()));
			getParentDest().parse(new RtfToken(100, 0));
			setParentDest(null);

			// Both style numbers are read before popStyle, from the style active inside the
			// floater.
			int cstyle = getStyle().getCharStyleNumber();
			// have a look at the paragraph style
			int pstyle = getStyle().getParagraphStyleNumber(true);
			if ((pstyle != -1) && (getImporter().getStyleTableNative() != null)) {
				RTFStyle pstyle2 = getImporter().getStyleTableNative().lookupStyle(pstyle, 2);
				if ((pstyle2 != null) && (pstyle2.getAttributeCount() > 0)) {
					hasStyle = true;
				}
			}

			popStyle();

			// close floater
			getTreeBuilder2().processKey(5);

			getTreeBuilder2().processKeyValue(23, new Integer(3));

			// without a paragraph style, fall back to the character style
			if (!hasStyle) {
				getTreeBuilder2().processKeyValue(14, new Integer(cstyle));
			}

			// restore the remembered node stack
			getTreeBuilder2().getNodeStacks().setCurrent(nodeStack);
			// Returning false: the start token alone handles this destination.
			return false;

		default:
			if (token.isDestination()) {
				// Nested destinations are consumed without output.
				new RTFIgnoredDest(getImporter()).parse(token);
			}
			break;
		}
		return true;
	}
}
