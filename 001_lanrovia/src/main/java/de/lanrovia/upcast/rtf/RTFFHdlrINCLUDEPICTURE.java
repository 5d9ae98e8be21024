/*
 * Builds an image element for a picture named in a field instruction. The first non-switch
 * argument is taken as the path. It gets a file: prefix when it contains a forward slash and is
 * not a drive-letter, backslash, file:, http: or https: path. The path is then resolved against
 * the source document's directory and written to the source, href, specified-source and sourcetype
 * attributes.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;

import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Element;

public class RTFFHdlrINCLUDEPICTURE extends RTFFieldInstHandler
{
	public RTFFHdlrINCLUDEPICTURE(RTFFieldInstDest dest, RtfImporter i_filter, String type, String args)
	{
		super(dest, i_filter, type, args);
	}

	public int parseInstruction(UpcastDocument d)
	{
		resultElement = getDoc().createUpcastElement("image");
		resultKind = processINCLUDEPICTUREDescription(getInstruction());

		// For example, img/a.png becomes file:img/a.png, while C:/a.png and http:a.png stay as
		// they are.
		if ((resultKind.startsWith("/") || resultKind.startsWith("../") || resultKind.startsWith("./") || resultKind.indexOf('/') >= 0) && (resultKind.length() < 2 || resultKind.charAt(1) != ':')
				&& resultKind.startsWith("\\\\") == false && resultKind.startsWith("\\") == false && resultKind.startsWith("file:") == false
				&& resultKind.startsWith("http:") == false && resultKind.startsWith("https:") == false)
			// seems to be a unix path relative to the input document and it's neither a WIN path nor a HTTP path
			// also: not starting with \\ or \
		{
			resultKind = "file:" + resultKind;
		}

		try
		{
			getDoc().setUpcastAttribute(resultElement, "source", DiskFile.calcAbsolutePath(new DiskFile(getFilter().getSourceDocSytemID()).getPathOnly().toLocalPathString(),
					new DiskFile(resultKind).toLocalPathString()));
		}
		catch (IOException e)
		{
			// If resolving against the source directory fails, the path is used as given.
			getDoc().setUpcastAttribute(resultElement, "source", new DiskFile(resultKind).toLocalPathString());
		}

		// href is derived from whichever source value was stored above.
		getDoc().setUpcastAttribute(resultElement, "href", new DiskFile(UpcastDocument.getUpcastAttribute(resultElement, "source")).toURLString());
		getDoc().setUpcastAttribute(resultElement, "specified-source", new DiskFile(resultKind).toLocalPathString());
		getDoc().setUpcastAttribute(resultElement, "sourcetype", "reference");

		return 3;
	}

	/**
	 * Skips the \c switch together with its argument, and skips any other two-character switch.
	 * Returns the first remaining argument trimmed, or an empty string if none is left. For
	 * example, the arguments \c, X, \d, pic.png give pic.png.
	 */
	private String processINCLUDEPICTUREDescription(String in)
	{
		int k = 0;
		String c = "";
		Vector delimiters = new Vector();
		delimiters.addElement(new Character('"'));
		delimiters.addElement(new Character('\\'));
		String[] args = Utility.resolveArgumentString(in, delimiters);

		int i = 0;
		for (i = 0; i < args.length; i++)
		{
			c = args[i];
			if (c.equals("\\c"))
			{
				i++;
				continue;
			}

			if (c.length() == 2 && c.startsWith("\\"))
			{
				continue;
			}

			break;
		}

		if (i < args.length)
		{
			c = args[i];

			return c.trim();
		}

		return "";
	}
}
