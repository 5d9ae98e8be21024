package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.upcast.modules.context.RtfImporter;

import org.w3c.dom.Element;

/**
 * Collects the text of a link target and emits it as a target element,
 * unless the text is a WordLink status marker.
 */
public class WordLinkTargetDestination extends EmittingDestination
{
	/**
	 * Collects the text of the whole group, which becomes the target id.
	 */
	protected StringBuffer text;

	protected WordLinkTargetDestination(RtfImporter module)
	{
		super(module);
		text = new StringBuffer();
	}

	@Override
	public boolean handleToken(RtfToken token) throws UpcastException
	{
		Element e = null;

		switch (token.getCommand())
		{
			case 340:
				// Resets the depth and passes the base handler a synthetic command-4 token, the
				// group-open command elsewhere in this package, so that this group is counted
				// there.
				groupDepth = 0;
				super.handleToken(new RtfToken(4, 1));
				break;
			case 3:
			case 6:
				// Text is kept out of the base handler, so it never appears as ordinary content.
				// Each token adds one character.
				text.append((char) token.getValue());
				break;
			case 5:
				// The base handler returns false once the outermost group has closed. Only then is
				// the collected text checked, and a target element is emitted even when the text
				// is empty.
				if (!super.handleToken(token))
				{
					if (!handleLinkMarker(text.toString()))
					{
						e = getDomHelper().createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "target");
						getDomHelper().setInternalAttribute(e, "id", text.toString());
						// The target element in the internal namespace, with the full text as its
						// id, goes to the transport as command 33.
						getLayout().handleCommand(33, e);
					}
					return false;
				}
				break;
			default:
				return super.handleToken(token);
		}
		return true;
	}


	/**
	 * Returns true for any text starting with one of these prefixes, whatever follows. Such text
	 * never becomes a target: "ilgw_doc2rtfPages_ok" logs and adds a comment, while an unknown
	 * suffix is swallowed silently.
	 */
	private boolean handleLinkMarker(String link)
	{
		boolean ok = false;
		String op;

		if (link.startsWith("ilgw_usedWordBuild_"))
		{
			// Everything after the prefix is logged, trimmed, as the build.
			getLogger().verbose("WordLink: document was preprocessed using MS Word Build " + link.substring("ilgw_usedWordBuild_".length()).trim());
			ok = true;
		}
		else if (link.startsWith("ilgw_doc2rtfPremacro_"))
		{
			op = link.substring("ilgw_doc2rtfPremacro_".length());
			if (op.equals("start"))
				getLogger().verbose("WordLink: custom preprocessing macro execution was started");
			else if (op.equals("ok"))
			{
				getLogger().info("WordLink: custom preprocessing macro 'il_premacro' execution was completed successfully");
				// Embed this in the Document as well
				getModule().addComment("WordLink: custom preprocessing macro 'il_premacro' execution was performed successfully on original source");
			}
			else if (op.equals("error"))
			{
				// Each failure is logged as a numbered message and also added to the document as a
				// comment starting with #ERROR.
				getLogger().message(-43, (Object[]) null);
				// Embed this in the document as well
				getModule().addComment("#ERROR WordLink: error during execution of custom preprocessing macro 'il_premacro'");
			}
			ok = true;
		}
		else if (link.startsWith("ilgw_doc2rtfPages_"))
		{
			// page break markers
			op = link.substring("ilgw_doc2rtfPages_".length());
			if (op.equals("start"))
				getLogger().verbose("WordLink: inserting layout flow pagebreak markers started");
			else if (op.equals("ok"))
			{
				getLogger().info("WordLink: inserted layout flow pagebreak markers successfully");
				// Embed this in the Document as well
				getModule().addComment("WordLink: inserted layout flow pagebreak markers successfully");
			}
			else if (op.equals("error"))
			{
				getLogger().message(-44, (Object[]) null);
				// Embed this in the document as well
				getModule().addComment("#ERROR WordLink: error during inserting of layout flow pagebreak markers");
			}
			ok = true;
		}
		else if (link.startsWith("ilgw_doc2rtfLines_"))
		{
			// line break markers
			op = link.substring("ilgw_doc2rtfLines_".length());
			if (op.equals("start"))
				getLogger().verbose("WordLink: inserting layout flow linebreak markers started");
			else if (op.equals("ok"))
			{
				getLogger().info("WordLink: inserted layout flow linebreak markers successfully");
				// Embed this in the Document as well
				getModule().addComment("WordLink: inserted layout flow linebreak markers successfully");
			}
			else if (op.equals("error"))
			{
				getLogger().message(-45, (Object[]) null);
				// Embed this in the document as well
				getModule().addComment("#ERROR WordLink: error during inserting of layout flow linebreak markers");
			}
			ok = true;
		}
		else if (link.startsWith("ilgw_doc2rtfUpdate_"))
		{
			// Update fields
			op = link.substring("ilgw_doc2rtfUpdate_".length());
			if (op.equals("start"))
				getLogger().verbose("WordLink: updating fields started");
			else if (op.equals("ok"))
			{
				getLogger().info("WordLink: fields updated successfully");
				getModule().addComment("WordLink: fields have been updated successfully"); // embed in document

			}
			else if (op.equals("error"))
			{
				getLogger().message(-46, (Object[]) null);
				// Embed this in the document as well
				getModule().addComment("#ERROR WordLink: error during updating fields");
			}
			ok = true;
		}
		return ok;
	}
}
