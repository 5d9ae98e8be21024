/*
 * Reads a property group: nested groups are collected as text by a delegate, the first becoming
 * the key and any later one the value, and when the group closes the pair is stored in the root
 * destination's document properties.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * destination for a document property; collects its key and value
 */
public class RTFPropertyDestination extends RTFDestination
{

	private boolean hasKey = false;
	private String key = null;
	private String value = null;
	private RTFBaseDest pendingDest = null;

	public RTFPropertyDestination(RtfImporter importer)
	{
		super(importer);
	}

	@Override
	public boolean processToken(RtfToken token) throws UpcastException
	{
		// the first collected group is the key, the next one the value
		if (pendingDest != null)
		{
			if (hasKey)
			{
				value = pendingDest.getText();
			}
			else
			{
				hasKey = true;
				key = pendingDest.getText();
			}
			pendingDest = null;
		}

		switch (token.getMajor())
		{
			case 644:
				nestingDepth = 1;
				logDebug(">>");
				break;

			// The delegate receives the nested group's tokens, including its end, so nestingDepth
			// is not raised here.
			case 4:
				pendingDest = new RTFBaseDest(getImporter());
				setParentDest(pendingDest);
				return dispatchToken(new RtfToken(100, 1));

			case 5:
				nestingDepth--;
				if (nestingDepth < 1)
				{
					logDebug("<<");
					// Key or value stays null if no group supplied it.
					getRootDest().getDocumentProperties().setProperty(key, value);
					return false;
				}
			break;

			default:
				if (token.isDestination())
				{
					setParentDest(new RTFIgnoredDest(getImporter()));
					return dispatchToken(token);
				}

		}

		return true;
	}


}
