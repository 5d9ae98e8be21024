/*
 * Parses the arguments of a hyperlink field into a URL, an optional anchor and an optional target,
 * and returns them packed into one mangled string in resultText. The parser works like the
 * citation parser, a state machine over quotes, escapes and backslash switches. Text before any
 * switch forms the URL, \l starts the anchor and \o starts the target.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.Utility;

public class HyperlinkField extends RtfFieldHandler {

	public HyperlinkField(RtfField fieldElement, RtfImporter importModule, String name, String args) {
		super(fieldElement, importModule, name, args);
	}

	@Override
	public int process(DomHelper xml) {
		resultText = parseFieldArgs(getArguments());
		return 4;
	}

	/**
	 * Worked example: "page.htm" \l "sec1" \o "_blank" fills the URL with page.htm, the anchor
	 * with #sec1 and the target with _blank. Letters inside quotes are never switches, because a
	 * backslash in quotes does not open a switch.
	 */
	protected String parseFieldArgs(String args) {
		boolean in_quote = false;
		boolean in_control_sequence = false;
		boolean in_invalid_control_sequence = false;
		boolean in_escape = false;
		String url = "";
		String target = "";

		// Every buffer starts empty, so an empty argument string yields four empty parts.
		StringBuffer urlbuf = new StringBuffer();
		StringBuffer textbuf = new StringBuffer();
		StringBuffer anchorbuf = new StringBuffer();
		StringBuffer targetbuf = new StringBuffer();

		int charpos;

		if (args.length() > 0) {

			// Text goes to the URL until \l or \o re-points textbuf at another buffer.
			textbuf = urlbuf = new StringBuffer();

			for (charpos = 0; charpos < args.length(); charpos++) {

				switch (args.charAt(charpos)) {

					case '\\':
						in_control_sequence = false;
						if (in_quote) {
							if (!in_escape) {
								in_escape = true;
							} else {
								in_escape = false;
								if (!in_invalid_control_sequence) {
									textbuf.append(args.charAt(charpos));
								}
							}
						} else {
							in_control_sequence = true;
							in_invalid_control_sequence = false;
							in_escape = false;
							continue;
						}
						break;

					case '"':
						in_control_sequence = false;
						if (in_escape) {
							in_escape = false;
							if (!in_invalid_control_sequence) {
								textbuf.append(args.charAt(charpos));
							}
						} else {
							in_quote = !in_quote;
						}
						break;

					case ' ':
						in_control_sequence = false;
						if (in_quote) {

							in_escape = false;

							if (!in_invalid_control_sequence) {
								textbuf.append(args.charAt(charpos));
							}
						}
						break;

					// \o opens the target buffer; charpos++ skips the character after the letter,
					// normally the separating space.
					case 'o':
						in_escape = false;
						if (in_control_sequence) {
							charpos++;
							textbuf = new StringBuffer();
							targetbuf = textbuf;

							in_quote = false;
							in_invalid_control_sequence = false;
						} else if (!in_invalid_control_sequence) {
							textbuf.append(args.charAt(charpos));
						}
						break;

					// The anchor buffer starts with '#', so the anchor can be appended straight to
					// the URL.
					case 'l':
						in_escape = false;
						if (in_control_sequence) {
							charpos++;
							textbuf = new StringBuffer();
							anchorbuf = textbuf;
							anchorbuf.append('#');

							in_quote = false;
							in_invalid_control_sequence = false;
						} else if (!in_invalid_control_sequence) {
							textbuf.append(args.charAt(charpos));
						}
						break;

					// After an unknown switch letter, text is dropped until the next unquoted
					// backslash; other characters go to the current buffer.
					default:
						if (in_control_sequence) {
							in_invalid_control_sequence = true;
						} else {
							if (in_quote) {
								in_escape = false;
								if (!in_invalid_control_sequence) {
									textbuf.append(args.charAt(charpos));
								}
							} else {
								if (!in_invalid_control_sequence) {
									textbuf.append(args.charAt(charpos));
								}
							}
						}
						break;
				}

				in_control_sequence = false;
			}
		}

		// The URL and anchor are trimmed; the target is used as collected.
		String urlpart1 = urlbuf.toString().trim();
		String urlpart2 = anchorbuf.toString().trim();
		// Packs part 0 as URL plus anchor, part 1 as target, part 2 as bare URL and part 3 as
		// anchor without '#'. For the example this gives page.htm#sec1, _blank, page.htm and sec1;
		// an anchor of only '#' gives an empty part 3.
		return Utility.setMangledComponent(
			Utility.setMangledComponent(
			Utility.setMangledComponent(
			Utility.setMangledComponent(
			"", 0, urlpart1 + urlpart2), 1, targetbuf.toString()),
			2, urlpart1),
			3, urlpart2.length() > 1 ? urlpart2.substring(1) : "");
	}
}
