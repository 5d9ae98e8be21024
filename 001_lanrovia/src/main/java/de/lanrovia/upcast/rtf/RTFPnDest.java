/*
 * Processes one list-numbering destination group. Token 131 opens it by pushing a copy of the
 * current style and swapping in a fresh node render delayer; group tokens 4 and 5 track nesting; a
 * fixed set of formatting tokens is applied to the top style. When the outermost group closes, the
 * builder is told either to cancel the item (20 and 31) or to use it (15), in both cases with the
 * stored list level. The saved delayer is then restored, and false is returned to stop syncing.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFPnDest extends RTFDestination{
	protected int listLevelTmp = 0;
	protected boolean cancelItem = false;

	private RTFNodeRenderDelayer savedNodes=null;


	public RTFPnDest(RtfImporter importer) {
		super(importer);
	}

	@Override
	public boolean handleRTFToken(RtfToken token) throws UpcastException{
		boolean keepSyncing = true;
		int controlWord = token.getControlWord();
		int controlWordValue = token.getControlWordValue();

		switch (controlWord) {
			case 4:
				try {
					pushStyle(new RTFStyle(getFilter(), peekStyle()));
				} catch (Exception e){}
				curNestingLevel++;

				getTreeBuilder().tell(4);
			break;

			case 5:
				 curNestingLevel--;

				 int encNests = this.peekStyle().getTableNestingLevel();
				 popStyle();

				 getTreeBuilder().tell(5);

				 if (curNestingLevel<1){
				 	// leaving the outermost group of this destination
				 	if (cancelItem){					 		
						getTreeBuilder().tell(20);
				 		getTreeBuilder().tell(31,new Integer(listLevelTmp));
				 		peekStyle().removeProperty(peekStyle().getParagraphProperties(),"_lstyl");
				 	} else {
				 		getTreeBuilder().tell(15,new Integer(listLevelTmp));
				 	}

					getTreeBuilder().getCurrentBuilderState().setNodeRenderDelayer(savedNodes);
				 	keepSyncing=false;
				 }					 
			break;

			case 131:
				try {
					pushStyle(new RTFStyle(getFilter(), peekStyle()));
				} catch (Exception e){}
				getTreeBuilder().tell(4);
				curNestingLevel = 1;

				// keep the current node render delayer, it is restored when the destination ends
				savedNodes = getTreeBuilder().getCurrentBuilderState().getNodeRenderDelayer();
				getTreeBuilder().getCurrentBuilderState().setNodeRenderDelayer(new RTFNodeRenderDelayer(getDoc()));
			break;

			case 212:
			case 214:
			case 217:
			case 218:
			case 221:
			case 223:
			case 270:
			case 271:
			case 282:
			case 285:
			case 347:
			case 348:
			case 349:
				peekStyle().handleRTFToken(token);
			break;

			case 254:
				// Only the local value is raised, so for a value of 2 listLevelTmp becomes 3,
				// while the style still receives the token's own value of 2.
				controlWordValue++;
				// no break!
			case 255:
				peekStyle().handleRTFToken(token);

				listLevelTmp = controlWordValue;		
			break;

			case 342:
				cancelItem = true;
			break;
			
			default:
				if (token.getIsDestination()){
					(new RTFUnknownDest(getFilter())).processWholeDestination(token);
				}
		}

		return keepSyncing;
	}
}
