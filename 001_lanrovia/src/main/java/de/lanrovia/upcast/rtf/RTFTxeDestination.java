/*
 * On word 345, swaps in an empty render delayer while the group is rendered through a body
 * destination between tree-builder tells 22 and 23 with "floater" and 18. Bookmarks and index
 * targets met inside are kept apart from those buffered outside. The old delayer is put back
 * afterwards.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/*
*  renders the contents of a '\txe' destination into a floater element
*/
public class RTFTxeDestination extends RTFDestination {
	public RTFTxeDestination(RtfImporter newFilter) {
		super(newFilter);
	}

	@Override
	public boolean handleRTFToken(RtfToken token) throws UpcastException {
		switch (token.getControlWord()) {
			case 345:
				RTFNodeRenderDelayer tmp = getTreeBuilder().getCurrentBuilderState()
						.getNodeRenderDelayer();
				getTreeBuilder().getCurrentBuilderState().setNodeRenderDelayer(
						new RTFNodeRenderDelayer(getDoc()));
				getTreeBuilder().tell(22, "floater", new Integer(18));
				setChildDestination(new RTFBodyDest(getFilter()));
				// The token is renamed to "rtf" before the body destination processes the whole
				// group from it.
				token.setControlWord("rtf");
				getChildDestination().processWholeDestination(token);
				setChildDestination(null);
				getTreeBuilder().tell(23, new Integer(18));
				// restore the previous delayer
				getTreeBuilder().getCurrentBuilderState().setNodeRenderDelayer(tmp);
				// false marks the token as consumed; all other words return true.
				return false;
			default:
				break;
		}
		return true;
	}
}
