/*
 * On token 132 the whole destination is rendered as a floater: a fresh node render delayer and an
 * empty style are installed, and the group is processed by an RTFBodyInheritDest. The styles and
 * the previous delayer are then restored, and false stops syncing. Any other destination token is
 * skipped as a whole.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFPntextDest extends RTFDestination{

	public RTFPntextDest(RtfImporter importer) {
		super(importer);
	}

	@Override
	public boolean handleRTFToken(RtfToken token) throws UpcastException{
		boolean keepSyncing = true;
		int controlWord = token.getControlWord();
		int controlWordValue = token.getControlWordValue();

		switch (controlWord) {
			case 132:
				// render the destination's contents through a separate node render delayer

				RTFNodeRenderDelayer parent = getTreeBuilder().getCurrentBuilderState().getNodeRenderDelayer();
				
				getTreeBuilder().getCurrentBuilderState().setNodeRenderDelayer(new RTFNodeRenderDelayer(getDoc()));
				curNestingLevel = 1;

				getTreeBuilder().tell(22,"floater",new  Integer(3));				

				pushStyle(new RTFStyle(getFilter(),null));
				getTreeBuilder().tell(4);
				setChildDestination(new RTFBodyInheritDest(getFilter()));
				token.setControlWord("rtf");
				getChildDestination().processWholeDestination(token);
				setChildDestination(null);
				
				// Read before popStyle, because after the pop peekStyle returns the enclosing
				// style; the value is then sent with command 14.
				int advToNestingLevelTab = peekStyle().getTableNestingLevel();
				popStyle();
				getTreeBuilder().tell(5);
				
				
				getTreeBuilder().tell(23,new Integer(3));
				getTreeBuilder().tell(14,new Integer(advToNestingLevelTab));
				
				getTreeBuilder().getCurrentBuilderState().setNodeRenderDelayer(parent);
				keepSyncing = false;
				break;
			default:
				if (token.getIsDestination()){
					(new RTFUnknownDest(getFilter())).processWholeDestination(token);
				}
		}

		return keepSyncing;
	}
}
