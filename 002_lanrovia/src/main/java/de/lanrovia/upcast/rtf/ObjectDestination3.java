/*
 * Routes an embedded object's content group to a ContentDestination or, after renaming the token's
 * keyword to "rtf", to a SectionHandler, as chosen by the module's object-style setting; any other
 * destination group goes to an UnknownDestination.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.upcast.modules.context.RtfImporter;

public class ObjectDestination3 extends RtfDestination
{
	protected boolean useNewStyle;

	protected ObjectDestination3(RtfImporter module)
	{
		super(module);
		useNewStyle = false;
	}

	@Override
	public boolean handleToken(RtfToken token) throws UpcastException
	{
		switch (token.getCommand())
		{
			case 657:
			case 666:
				useNewStyle = getModule().useNewObjectStyle();
				if (useNewStyle)
				{
					setChild(new ContentDestination(getModule()));
					getChild().processGroup(token);
					// The child is needed only for the processGroup call that has just returned,
					// so it is detached right after.
					setChild((RtfDestination) null);
				}
				else
				{
					setChild(new SectionHandler(getModule()));
					token.setKeyword("rtf");
					getChild().processGroup(token);
					setChild((RtfDestination) null);
				}
				return false;
			default:
				if (token.isDestination())
				{
					setChild(new UnknownDestination(getModule()));
					return delegate(token);
				}
		}
		return true;
	}
}
