package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * destination for {\do ...} drawing objects; it is skipped entirely when it
 * occurs within a shape result (\shprslt)
 */
public class RTFDoDestination extends RTFDestination
{
	/*
		CONSTRUCTOR
	 */
	public RTFDoDestination(RtfImporter importer)
	{
		super(importer);
	}



	@Override
	public boolean processToken(RtfToken token) throws UpcastException
	{
		switch (token.getMajor())
		{
			case 4:

				// Each nested group pushes a style derived from the current one so the matching
				// group end can pop it.
				pushStyle(new RTFStyle(getImporter(), getStyle()));
				nestingDepth++;
				logDebug("incrementing nesting dodest " + nestingDepth);
				break;

			case 5:

				nestingDepth--;

				popStyle();
				logDebug("decrementing nesting dodest " + nestingDepth);

				if (nestingDepth < 1)
				{
					logDebug("<<");
					return false;
				}
				break;

			case 404:
				setParentDest(new RTFPictureDest(getImporter()));
				return dispatchToken(token);

			case 412:
			{
				// Inside a shape result the whole group is skipped, and the false result ends this
				// destination. Otherwise the depth starts at 1 and a style is pushed to match the
				// pop at the final group end.
				if (findAncestorByName(RTFShapeResultDest.class.getName()) != null)
				{
					getLogger().debug("skipping {\\do ...} destination as it is within a shprslt: " + getDestPath());
					return skipGroup(token);
				}
				else
				{
					getLogger().debug("processing {\\do ...} destination in context: " + getDestPath());
					nestingDepth = 1;
					pushStyle(getStyle());
					logDebug(">>");
					break;
				}
			}

			case 413:
				setParentDest(new RTFDoBackgroundDest(getImporter()));
				return dispatchToken(token);

			default:
				if (token.isDestination())
				{
					setParentDest(new RTFIgnoredDest(getImporter()));
					return dispatchToken(token);
				}

				switch (token.getMajor())
				{

					default:
						// A token that changes the style fires event 36 to the tree builder.
						if (getStyle().applyToken(token))
						{
							getTreeBuilder2().fireEvent(36);
						}

				}
		}
		return true;
	}

}
