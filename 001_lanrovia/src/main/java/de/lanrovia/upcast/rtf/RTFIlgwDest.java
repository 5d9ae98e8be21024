/*
 * Handles control code 357 by running the following group through a child destination under a
 * fresh builder state copy, then putting the saved copy back. When the tree builder's field
 * command starts with "ilgw_", the group's text is collected and added to the importer as a
 * comment, with a prefix chosen from the command. Otherwise the group is rendered as a node
 * between tree-builder tells 22 and 23, with "floater" and 2.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFIlgwDest extends RTFDestination2 {
	protected RTFIlgwDest(RtfImporter newFilter) {
		super(newFilter);
	}

	@Override
	public boolean handleToken(RtfToken token) throws UpcastException {
		switch (token.getControlCode()) {
			case 357:
				// keep the current state so it can be restored afterwards
				RTFBuilderStateCopy bak = getTreeBuilder().getCurrentBuilderState().getStateCopy();
				getTreeBuilder().getCurrentBuilderState().setStateCopy(new RTFBuilderStateCopy(getDocument()));

				depth = 1;
				String cmd = getTreeBuilder().getFieldCommand();

				// "ilgw_" fields carry a report that is added to the document as a comment
				if (cmd.startsWith("ilgw_")) {
					RTFTextBuffer va = new RTFTextBuffer(getImporter());
					// Stays empty when the command matches none of the four prefixes below, so for
					// a command such as "ilgw_other" the comment holds only the quoted text.
					String errorMessage = "";
					setParent(va);
					// The token is renamed to "rtf" before the child processes the group starting
					// from it.
					token.setControlName("rtf");
					getParent().processTokens(token);
					setParent(null);

					if (cmd.startsWith("ilgw_doc2rtfPremacro_")) {
						errorMessage = "#ERROR reported for preprocessing macro execution: ";
					} else
						if (cmd.startsWith("ilgw_doc2rtfPages_")) {
							errorMessage = "#ERROR reported for page marking: ";
						} else
							if (cmd.startsWith("ilgw_doc2rtfLines_")) {
								errorMessage = "#ERROR reported for line marking: ";
							} else
								if (cmd.startsWith("ilgw_doc2rtfUpdate_")) {
									errorMessage = "#ERROR reported for field updating: ";
								}
					getImporter().addComment(errorMessage + "\"" + va.getText() + "\"");
				} else {
					getTreeBuilder().tell(22, "floater", new Integer(2));
					setParent(new RTFNodeDest(getImporter()));
					token.setControlName("rtf");
					getParent().processTokens(token);
					setParent(null);
					getTreeBuilder().tell(23, new Integer(2));
				}

				// restore builder state
				getTreeBuilder().getCurrentBuilderState().setStateCopy(bak);
				// false marks this token as consumed here; any other code falls through to true.
				return false;

			default:
				break;
		}
		return true;
	}
}
