/*
 * Parses a citation field's argument string into one or more entries and builds an internal
 * citation element with one sourceref child per entry. process hands the field arguments to
 * parseCitations. That method walks the string one character at a time, tracking quotes, escapes
 * and backslash switches, and appends text to whichever buffer the last switch selected. Each \m
 * switch closes the current entry and starts the next one, and text left after the last switch
 * forms a final entry. The element is stored in resultElement only when at least one entry was
 * found.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

public class CitationField extends RtfFieldHandler {

	public CitationField(RtfField fieldElement, RtfImporter importModule, String name, String args) {
		super(fieldElement, importModule, name, args);
	}

	@Override
	public int process(DomHelper xml) {

		// The result is passed back only through resultElement, which parseCitations sets; the
		// returned constant does not depend on what was parsed.
		parseCitations(getArguments());
		return 7;
	}

	/**
	 * Unquoted spaces are dropped, so unquoted text like smith 2001 becomes smith2001. Inside
	 * quotes, a backslash escapes a following backslash or quote. Worked example: smith2001 \p
	 * "12-14" \m jones1999 yields two entries, the first with tag smith2001 and pages 12-14, the
	 * second with tag jones1999 and no pages.
	 */
	protected void parseCitations(String args) {
		boolean in_quote = false;
		boolean in_control_sequence = false;
		boolean in_invalid_control_sequence = false;
		boolean in_escape = false;

		// Collects CitationEntry objects in the order their \m switches or the end of input close
		// them.
		ArrayList citationentries = new ArrayList();

		// One buffer per switch; null means the switch has not appeared for the current entry,
		// which later gives a null property and an omitted attribute.
		StringBuffer prefix_sb = null;
		StringBuffer suffix_sb = null;
		StringBuffer pages_sb = null;
		StringBuffer volume_sb = null;
		StringBuffer tag_sb = null;
		StringBuffer langid_sb = null;
		boolean supprtitle = false;
		boolean supprauthor = false;
		boolean supproyear = false;

		StringBuffer textbuf = new StringBuffer();

		int charpos;

		if (args.length() > 0) {

			// Text before any switch is the tag, so textbuf starts out as the same object as
			// tag_sb; every append goes to textbuf, which is re-pointed when a switch is read.
			textbuf = tag_sb = new StringBuffer();

			for (charpos = 0; charpos < args.length(); charpos++) {

				switch (args.charAt(charpos)) {

					// Outside quotes, a backslash opens a switch, and continue skips the reset at
					// the loop's end so the next character is read as the switch letter. Inside
					// quotes, two backslashes in a row give one literal backslash.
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

					// Spaces count as text only inside quotes; elsewhere they just separate
					// tokens.
					case ' ':
						in_control_sequence = false;
						if (in_quote) {

							in_escape = false;

							if (!in_invalid_control_sequence) {
								textbuf.append(args.charAt(charpos));
							}
						}
						break;

					// For a recognised switch letter, charpos++ skips the character after it,
					// normally the space before the value. The quote state is cleared so an open
					// quote does not carry into the new value.
					case 'f':
						if (in_control_sequence) {
							charpos++;
							textbuf = new StringBuffer();
							prefix_sb = textbuf;

							in_quote = false;
							in_invalid_control_sequence = false;
						} else if (!in_invalid_control_sequence) {
							textbuf.append(args.charAt(charpos));
						}
						break;

					case 's':
						if (in_control_sequence) {
							charpos++;
							textbuf = new StringBuffer();
							suffix_sb = textbuf;

							in_quote = false;
							in_invalid_control_sequence = false;
						} else if (!in_invalid_control_sequence) {
							textbuf.append(args.charAt(charpos));
						}
						break;

					case 'l':
						if (in_control_sequence) {
							charpos++;
							textbuf = new StringBuffer();
							langid_sb = textbuf;

							in_quote = false;
							in_invalid_control_sequence = false;
						} else if (!in_invalid_control_sequence) {
							textbuf.append(args.charAt(charpos));
						}
						break;

					case 'p':
						if (in_control_sequence) {
							charpos++;
							textbuf = new StringBuffer();
							pages_sb = textbuf;

							in_quote = false;
							in_invalid_control_sequence = false;
						} else if (!in_invalid_control_sequence) {
							textbuf.append(args.charAt(charpos));
						}
						break;

					case 'v':
						if (in_control_sequence) {
							charpos++;
							textbuf = new StringBuffer();
							volume_sb = textbuf;

							in_quote = false;
							in_invalid_control_sequence = false;
						} else if (!in_invalid_control_sequence) {
							textbuf.append(args.charAt(charpos));
						}
						break;

					// \m copies the collected buffers and flags into a new entry, clears them all,
					// and opens a fresh tag buffer for the text that follows. A leading \m still
					// adds an entry, with an empty tag.
					case 'm':
						if (in_control_sequence) {
							charpos++;
							CitationEntry e = new CitationEntry();
							// The \l value must be a decimal integer after trimming; otherwise
							// Integer.parseInt throws NumberFormatException, which ends parsing.
							if (langid_sb != null) {
								e.setLang(RtfStyle.toLanguageTag(Integer.parseInt(
									langid_sb.toString().trim())));
							}
							e.setPages(pages_sb != null ? pages_sb.toString() : null);
							e.setPrefix(prefix_sb != null ? prefix_sb.toString() : null);
							e.setSuffix(suffix_sb != null ? suffix_sb.toString() : null);
							e.setSupprAuthor(supprauthor);
							e.setSupprTitle(supprtitle);
							e.setSupprYear(supproyear);
							e.setTag(tag_sb != null ? tag_sb.toString() : null);
							e.setVolume(volume_sb != null ? volume_sb.toString() : null);
							citationentries.add(e);
							prefix_sb = null;
							suffix_sb = null;
							pages_sb = null;
							volume_sb = null;
							tag_sb = null;
							langid_sb = null;
							supprtitle = false;
							supprauthor = false;
							supproyear = false;

							textbuf = new StringBuffer();
							tag_sb = textbuf;

							in_quote = false;
							in_invalid_control_sequence = false;
						} else if (!in_invalid_control_sequence) {
							textbuf.append(args.charAt(charpos));
						}
						break;

					// \n, \t and \y take no value and only set a suppression flag. The text after
					// them goes into a new buffer that no entry field refers to, so it is dropped
					// up to the next switch.
					case 'n':
						if (in_control_sequence) {
							charpos++;
							supprauthor = true;
							textbuf = new StringBuffer();
						} else if (!in_invalid_control_sequence) {
							textbuf.append(args.charAt(charpos));
						}
						break;

					case 't':
						if (in_control_sequence) {
							charpos++;
							supprtitle = true;
							textbuf = new StringBuffer();
						} else if (!in_invalid_control_sequence) {
							textbuf.append(args.charAt(charpos));
						}
						break;

					case 'y':
						if (in_control_sequence) {
							charpos++;
							supproyear = true;
							textbuf = new StringBuffer();
						} else if (!in_invalid_control_sequence) {
							textbuf.append(args.charAt(charpos));
						}
						break;

					// An unknown switch letter sets the invalid flag, and from then on text is
					// dropped until the next unquoted backslash clears it. Other characters are
					// appended to the current buffer whether they are quoted or not.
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

				// Only the character directly after a backslash is read as a switch letter; any
				// later character is plain text again.
				in_control_sequence = false;
			}
		}

		// Text after the last \m, or the whole string when there is no \m, becomes the final entry
		// only if its tag is not blank. So a trailing \m adds nothing more, and for an empty
		// argument string tag_sb is null and nothing is added.
		if (tag_sb != null && tag_sb.toString().trim().length() > 0) {
			CitationEntry e = new CitationEntry();
			if (langid_sb != null) {
				e.setLang(RtfStyle.toLanguageTag(Integer.parseInt(
					langid_sb.toString().trim())));
			}
			e.setPages(pages_sb != null ? pages_sb.toString() : null);
			e.setPrefix(prefix_sb != null ? prefix_sb.toString() : null);
			e.setSuffix(suffix_sb != null ? suffix_sb.toString() : null);
			e.setSupprAuthor(supprauthor);
			e.setSupprTitle(supprtitle);
			e.setSupprYear(supproyear);
			e.setTag(tag_sb != null ? tag_sb.toString() : null);
			e.setVolume(volume_sb != null ? volume_sb.toString() : null);
			citationentries.add(e);
		}

		// The element is created even when no entry exists, but it is only assigned inside the
		// size check, so input without a usable tag leaves resultElement unchanged.
		Element cite = getDom().createInternalElement("citation");
		if (citationentries.size() > 0) {
			for (Iterator iter = citationentries.iterator(); iter.hasNext();) {
				Element sourceref = getDom().createInternalElement("sourceref");
				CitationEntry e = (CitationEntry) iter.next();

				// The tag attribute is always written. The other attributes are written only when
				// their value is non-null, and the suppression flags only when true, with the
				// value true.
				getDom().setInternalAttribute(sourceref, "tag", e.getTag());
				if (e.getPages() != null) {
					getDom().setInternalAttribute(sourceref, "pageref-text", e.getPages());
				}
				if (e.getPrefix() != null) {
					getDom().setInternalAttribute(sourceref, "prefix", e.getPrefix());
				}
				if (e.getSuffix() != null) {
					getDom().setInternalAttribute(sourceref, "suffix", e.getSuffix());
				}
				// The language goes into the standard xml:lang attribute of the XML namespace, not
				// into an internal attribute.
				if (e.getLang() != null) {
					getDom().setAttribute(sourceref,
						"http://www.w3.org/XML/1998/namespace", "lang", e.getLang());
				}
				if (e.isSupprAuthor()) {
					getDom().setInternalAttribute(
						sourceref,
						"suppress-author",
						Boolean.toString(e.isSupprAuthor()));
				}
				if (e.isSupprTitle()) {
					getDom().setInternalAttribute(
						sourceref,
						"suppress-title",
						Boolean.toString(e.isSupprTitle()));
				}
				if (e.isSupprYear()) {
					getDom().setInternalAttribute(
						sourceref,
						"suppress-year",
						Boolean.toString(e.isSupprYear()));
				}
				cite.appendChild(sourceref);
			}
			resultElement = cite;
		}
	}

	/**
	 * Holds the values of one citation between switches. Null or false means the switch was
	 * absent. Being an inner class, each instance belongs to a CitationField.
	 */
	public class CitationEntry {

		String prefix = null;
		String suffix = null;
		String tag = null;
		boolean supprTitle = false;
		boolean supprAuthor = false;
		boolean supprYear = false;
		String volume = null;
		String lang;
		String pages = null;

		public String getPrefix() {
			return prefix;
		}

		public void setPrefix(String prefix) {
			this.prefix = prefix;
		}

		public String getSuffix() {
			return suffix;
		}

		public void setSuffix(String suffix) {
			this.suffix = suffix;
		}

		public String getTag() {
			return tag;
		}

		public void setTag(String tag) {
			this.tag = tag;
		}

		public boolean isSupprTitle() {
			return supprTitle;
		}

		public void setSupprTitle(boolean supprTitle) {
			this.supprTitle = supprTitle;
		}

		public boolean isSupprAuthor() {
			return supprAuthor;
		}

		public void setSupprAuthor(boolean supprAuthor) {
			this.supprAuthor = supprAuthor;
		}

		public boolean isSupprYear() {
			return supprYear;
		}

		public void setSupprYear(boolean supprYear) {
			this.supprYear = supprYear;
		}

		public String getVolume() {
			return volume;
		}

		public void setVolume(String volume) {
			this.volume = volume;
		}

		public String getLang() {
			return lang;
		}

		public void setLang(String lang) {
			this.lang = lang;
		}

		public String getPages() {
			return pages;
		}

		public void setPages(String pages) {
			this.pages = pages;
		}

		/**
		 * Renders all nine fields on one line; absent strings appear as null.
		 */
		@Override
		public String toString() {

			return "{ tag=" + getTag() + ", prefix=" + getPrefix() + ", suffix=" + getSuffix() + ", volume=" + getVolume() + ", lang=" + getLang() + ", pages=" + getPages() + ", supprAuthor=" + isSupprAuthor() + ", supprYear=" + isSupprYear() + ", supprTitle=" + isSupprTitle() + "}";
		}
	}
}
