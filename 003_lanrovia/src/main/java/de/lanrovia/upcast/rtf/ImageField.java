/*
 * Turns an image field into an internal image element that references an external file. process
 * takes the first non-switch argument as the path and prefixes file: when the path contains a
 * slash but has no drive letter, leading backslash or file, http or https scheme. It then resolves
 * the path against the source document's directory. The element gets source, href,
 * specified-source and sourcetype attributes, and the path also stays in resultText.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;

import java.io.IOException;
import java.util.Vector;

public class ImageField extends RTFField {

	public ImageField(FieldElement fieldElement, RtfImporter importModule, String name, String args) {
		super(fieldElement, importModule, name, args);
	}

	@Override
	public int process(UpcastDocument xml) {
		resultElement = getDocument().createInternalElement("image");
		resultText = firstArgument(getArguments());
		// Any path containing a slash qualifies, so img/a.png becomes file:img/a.png. C:/a.png,
		// paths starting with a backslash, file:, http: or https: paths, and a bare a.png without
		// a slash stay unchanged.
		if (((resultText.startsWith("/")) ||
			(resultText.startsWith("../")) || (resultText.startsWith("./")) ||
			(resultText.indexOf('/') >= 0)) &&
			((resultText.length() < 2) || (resultText.charAt(1) != ':')) &&
			(!resultText.startsWith("\\\\")) && (!resultText.startsWith("\\")) &&
			(!resultText.startsWith("file:")) &&
			(!resultText.startsWith("http:")) && (!resultText.startsWith("https:"))) {
			resultText = "file:" + resultText;
		}

		// The source is made absolute against the directory of the source document; if that throws
		// IOException, the local form of the path is used as is.
		try {
			getDocument().setInternalAttribute(resultElement, "source",
				DiskFile.calcAbsolutePath(
					new DiskFile(getImporter().getSourceDocSytemID()).
					getPathOnly().toLocalPathString(),
					new DiskFile(resultText).toLocalPathString()));
		} catch (IOException ex) {
			getDocument().setInternalAttribute(resultElement, "source",
				new DiskFile(resultText).toLocalPathString());
		}
		// href is built from the source attribute just set, so it follows whichever branch above
		// succeeded.
		getDocument().setInternalAttribute(resultElement, "href",
			new DiskFile(getDocument().
			getInternalAttribute(resultElement, "source")).toURLString());
		// specified-source keeps the path as given, after any file: prefix, without resolving it
		// against the document.
		getDocument().setInternalAttribute(resultElement, "specified-source",
			new DiskFile(resultText).toLocalPathString());
		getDocument().setInternalAttribute(resultElement, "sourcetype", "reference");

		return 3;
	}

	/**
	 * Splits the arguments at quotes and backslashes and returns the first token that is not a
	 * switch, trimmed. \c consumes the token after it as its value, and any other two-character
	 * token starting with a backslash is skipped. For the tokens \c, x, pic.png the result is
	 * pic.png; with no such token it is an empty string.
	 */
	private String firstArgument(String args) {
		boolean in_quote = false;
		boolean in_escape = false;
		String cmdv[];

		Vector delim = new Vector();
		delim.addElement(new Character('"'));
		delim.addElement(new Character('\\'));

		cmdv = Utility.resolveArgumentString(args, delim);

		// find first argument not beginning with backslash.
		for (int i = 0; i < cmdv.length; i++) {
			String element = cmdv[i];
			if (element.equals("\\c")) {
				// \c takes an argument, skip it.
				i++;
			} else {
				if (element.length() == 2 && element.startsWith("\\")) {
					// do nothing, this command is unknown, and therefore will be ignored
				} else {
					// here, we have reached the first commandless argument
					// return it.
					return element.trim();
				}
			}
		}

		return "";
	}
}
