/*
 * Reads a document variable from a docvar group. The text of the first nested group becomes the
 * name and the text of the next one becomes the value. Both go to the root destination's info
 * table when the group closes.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFDocvarDest extends RTFDestination
{
	private boolean nameSeen = false;

	private String varName = null;

	private String varValue = null;

	private RTFUnivTextCollectorDest coll = null;

	public RTFDocvarDest(RtfImporter f)
	{
		super(f);
	}

	public boolean handleRTFToken(RtfToken tk) throws UpcastException
	{
		// A collector made on an opening brace is read on the next call. Its first text becomes
		// the name, and each later text overwrites the value.
		if (coll != null)
		{
			if (nameSeen)
			{
				varValue = coll.getText();
			}
			else
			{
				nameSeen = true;
				varName = coll.getText();
			}

			coll = null;
		}

		switch (tk.getControlWord())
		{
			case 4:
				// opening brace: collect the text of the nested group
				coll = new RTFUnivTextCollectorDest(getFilter());
				setChildDestination(coll);
				return dispatchRTFToken(new RtfToken(100, 1));
			case 5:
				// closing brace
				curNestingLevel--;

				if (curNestingLevel < 1)
				{
					logNesting("<<");
					// If only one nested group was seen, the value passed here is still null.
					getRootDestination().getInfoTable().addDocumentVariable(varName, varValue);
					return false;
				}

				break;
			case 644:
				// start of the docvar destination
				curNestingLevel = 1;
				logNesting(">>");
				break;
			default:
				if (tk.getIsDestination())
				{
					setChildDestination(new RTFUnknownDest(getFilter()));
					return dispatchRTFToken(tk);
				}

				break;
		}

		return true;
	}
}
