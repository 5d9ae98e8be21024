/*
 * Parses the text of a citation field instruction into one entry per cited source, then builds a
 * "citation" element with one "sourceref" child per entry and stores it in the inherited element
 * field. evaluate runs parseFieldCode on the instruction text. The parser reads one character at a
 * time and adds plain characters to whichever buffer the latest backslash switch selected. A \m
 * switch closes the current entry, and non-blank text left after the last \m becomes a final
 * entry.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.locale.LanguageCodes;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class CitationDestination extends RTFFieldInstruction{

	/**
	 * Holds the values gathered for one source. The parser fills it once per closed entry, and the
	 * output loop reads it back to write attributes.
	 */
	public class CitationEntry{
		String prefix = null;
		String suffix = null;
		String tag = null;
		boolean suppressTitle = false;
		boolean suppressAuthor = false;
		boolean suppressYear = false;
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
		public boolean isSuppressTitle() {
			return suppressTitle;
		}
		public void setSuppressTitle(boolean suppressTitle) {
			this.suppressTitle = suppressTitle;
		}
		public boolean isSuppressAuthor() {
			return suppressAuthor;
		}
		public void setSuppressAuthor(boolean suppressAuthor) {
			this.suppressAuthor = suppressAuthor;
		}
		public boolean isSuppressYear() {
			return suppressYear;
		}
		public void setSuppressYear(boolean suppressYear) {
			this.suppressYear = suppressYear;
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
		@Override
		public String toString(){
			return "{ tag="+this.getTag()
					+", prefix="+this.getPrefix()
					+", suffix="+this.getSuffix()
					+", volume="+this.getVolume()
					+", lang="+this.getLang()
					+", pages="+this.getPages()
					+", supprAuthor="+this.isSuppressAuthor()
					+", supprYear="+this.isSuppressYear()
					+", supprTitle="+this.isSuppressTitle()
					+"}";
		}
	}

	public CitationDestination(RTFContext context, RtfImporter importer, String name, String text) {
		super(context, importer, name, text);
	}

	@Override
	public int evaluate(UpcastDocument doc){
		parseFieldCode(this.getText());
		return 7;
	}

	protected void parseFieldCode(String fc){
		int i = 0;
		// inQuote keeps spaces and switch letters literal. afterBackslash marks the character
		// right after an unquoted backslash as a switch letter. ignoreUnknown drops an unknown
		// switch's argument. backslashes counts a pending escape inside quotes.
		boolean inQuote = false;
		boolean afterBackslash = false;
		boolean ignoreUnknown = false;
		int backslashes = 0;
		ArrayList<CitationEntry> citations = new ArrayList<CitationEntry>();
		StringBuffer prefix = null;
		StringBuffer suffix = null;
		StringBuffer pages = null;
		StringBuffer volume = null;
		StringBuffer lang = null;
		StringBuffer title = null;
		boolean suppressTitle = false;
		boolean suppressAuthor = false;
		boolean suppressYear = false;
		// Text before any switch goes to the title buffer and becomes the source tag.
		StringBuffer currentSB = title;
		StringBuffer tmp = new StringBuffer();
		CitationEntry ce = null;
		// An empty instruction leaves title null, so no entry is made and element keeps its
		// earlier value.
		if (fc.length()>0) {
			currentSB = title = new StringBuffer();
			// Example: Smi01 \l 1033 \p "12-14" \m Doe99. Smi01 becomes the tag, and the unquoted
			// spaces are dropped. \l collects 1033, and \p collects 12-14 without its quotes. \m
			// closes entry one, and Doe99 becomes a second entry after the loop.
			for(i=0;i<fc.length();i++){
				switch(fc.charAt(i)){
					case ' ':
						// spaces are only kept inside quotes
						if (inQuote){
							backslashes = 0;
							if (!ignoreUnknown)
								currentSB.append(fc.charAt(i));
						}
					break;
					case '\\':
						// Outside quotes a backslash starts a switch and ends any ignoring. The
						// continue skips the reset at the loop end, so the flag survives to the
						// next character.
						if (!inQuote){
							ignoreUnknown = false;
							afterBackslash = true;
							continue;
						}
						else{
							// Inside quotes the first backslash only arms the escape, and a second
							// one appends one literal backslash.
							if (backslashes==0){
								backslashes++;
							}
							else{
								backslashes=0;
								if (!ignoreUnknown)
									currentSB.append(fc.charAt(i));
							}
						}
					break;
					case '"':
						// An unescaped quote toggles quoting and is not stored. After a pending
						// backslash the quote is stored, so \" keeps a quote.
						if (backslashes==0){
							inQuote = !inQuote;
						}
						else{
							backslashes = 0;
							if (!ignoreUnknown)
								currentSB.append(fc.charAt(i));
						}
					break;
					case 'f':
						if (!afterBackslash){
							if (!ignoreUnknown)
								currentSB.append(fc.charAt(i));
						}else{
							//field-prefix
							i++;
							// The i++ above skips the character after the switch letter, normally
							// the separating space.
							currentSB = prefix = new StringBuffer();
							inQuote = false;
						}
					break;
					case 'y':
						if (!afterBackslash){
							if (!ignoreUnknown)
								currentSB.append(fc.charAt(i));
						}else{
							//suppress-year
							i++;
							suppressYear = true;
							// Suppress switches take no value, so text up to the next switch goes
							// into a discarded buffer.
							currentSB = new StringBuffer();
						}
					break;
					case 't':
						if (!afterBackslash){
							if (!ignoreUnknown)
								currentSB.append(fc.charAt(i));
						}else{
							//suppress-title
							i++;
							suppressTitle = true;
							currentSB = new StringBuffer();
						}
					break;
					case 'n':
						if (!afterBackslash){
							if (!ignoreUnknown)
								currentSB.append(fc.charAt(i));
						}else{
							//suppress-author
							i++;
							suppressAuthor = true;
							currentSB = new StringBuffer();
						}
					break;
					case 'm':
						if (!afterBackslash){
							if (!ignoreUnknown)
								currentSB.append(fc.charAt(i));
						}else{
							//Mark the end of a source
							i++;
							//Handle citation-end
							CitationEntry nce = new CitationEntry();
							// The language value must be a decimal locale id. A non-numeric value
							// makes Integer.parseInt throw NumberFormatException out of the
							// parser.
							if (lang!=null) nce.setLang(LanguageCodes.fromLocaleId(Integer.parseInt(lang.toString().trim())));
							nce.setPages(pages!=null?pages.toString():null);
							nce.setPrefix(prefix!=null?prefix.toString():null);
							nce.setSuffix(suffix!=null?suffix.toString():null);
							nce.setSuppressAuthor(suppressAuthor);
							nce.setSuppressTitle(suppressTitle);
							nce.setSuppressYear(suppressYear);
							nce.setTag(title!=null?title.toString():null);
							nce.setVolume(volume!=null?volume.toString():null);
							citations.add(nce);
							prefix = null;
							suffix = null;
							pages = null;
							volume = null;
							lang = null;
							title = null;
							tmp = null;
							suppressTitle = false;
							suppressAuthor = false;
							suppressYear = false;
							// Clearing all per-entry state means text after \m starts the next
							// source. An entry closed by \m is added even if its tag is empty.
							currentSB = title = new StringBuffer();
							inQuote = false;
						}
					break;
					case 's':
						if (!afterBackslash){
							if (!ignoreUnknown)
								currentSB.append(fc.charAt(i));
						}else{
							//field-suffix
							i++;
							currentSB = suffix = new StringBuffer();
							inQuote = false;
						}
					break;
					case 'p':
						if (!afterBackslash){
							if (!ignoreUnknown)
								currentSB.append(fc.charAt(i));
						}else{
							//page reference
							i++;
							currentSB = pages = new StringBuffer();
							inQuote = false;
						}
					break;
					case 'v':
						if (!afterBackslash){
							if (!ignoreUnknown)
								currentSB.append(fc.charAt(i));
						}else{
							//volume
							i++;
							currentSB = volume = new StringBuffer();
							inQuote = false;
						}
					break;
					case 'l':
						if (!afterBackslash){
							if (!ignoreUnknown)
								currentSB.append(fc.charAt(i));
						}else{
							//language id
							i++;
							currentSB = lang = new StringBuffer();
							inQuote = false;
						}
					break;
					default:
						if (inQuote){
							backslashes = 0;
							if (!ignoreUnknown)
								currentSB.append(fc.charAt(i));
						}
						else if (!afterBackslash){
							if (!ignoreUnknown)
								currentSB.append(fc.charAt(i));
						}
						else{
							// An unknown switch is dropped, and the characters after it are
							// ignored until the next unquoted backslash.
							ignoreUnknown = true;
						}
					break;
				}
				// Only the character right after an unquoted backslash is read as a switch.
				afterBackslash = false;
			}
		}

		//Now add the pending entry that was not closed by \m
		if (title !=null && title.toString().trim().length()>0){
			//Handle citation-end
			ce = new CitationEntry();
			// Blank leftover text, as after a trailing \m, adds no entry.
			if (lang!=null) ce.setLang(LanguageCodes.fromLocaleId(Integer.parseInt(lang.toString().trim())));
			ce.setPages(pages!=null?pages.toString():null);
			ce.setPrefix(prefix!=null?prefix.toString():null);
			ce.setSuffix(suffix!=null?suffix.toString():null);
			ce.setSuppressAuthor(suppressAuthor);
			ce.setSuppressTitle(suppressTitle);
			ce.setSuppressYear(suppressYear);
			ce.setTag(title!=null?title.toString():null);
			ce.setVolume(volume!=null?volume.toString():null);
			citations.add(ce);
		}

		// Created on every call but stored only when at least one entry exists.
		Element e = getDocument().newElement("citation");

		if (citations.size()>0){
			for(CitationEntry ce2 : citations){
				Element sourceRef = getDocument().newElement("sourceref");
				// tag is always written. The other attributes are written only when set, and the
				// suppress flags only when true. The lang value is written in the XML namespace as
				// xml:lang.
				getDocument().setAttribute(sourceRef, "tag", ce2.getTag());
				if (ce2.getPages()!=null)
					getDocument().setAttribute(sourceRef, "pageref-text", ce2.getPages());
				if (ce2.getPrefix()!=null)
					getDocument().setAttribute(sourceRef, "prefix", ce2.getPrefix());
				if (ce2.getSuffix()!=null)
					getDocument().setAttribute(sourceRef, "suffix", ce2.getSuffix());
				if (ce2.getLang()!=null)
					getDocument().setAttributeNS(sourceRef, "http://www.w3.org/XML/1998/namespace", "lang", ce2.getLang());
				if (ce2.isSuppressAuthor())
					getDocument().setAttribute(sourceRef, "suppress-author", Boolean.toString(ce2.isSuppressAuthor()));
				if (ce2.isSuppressTitle())
					getDocument().setAttribute(sourceRef, "suppress-title", Boolean.toString(ce2.isSuppressTitle()));
				if (ce2.isSuppressYear())
					getDocument().setAttribute(sourceRef, "suppress-year", Boolean.toString(ce2.isSuppressYear()));
				e.appendChild(sourceRef);
			}
			element = e;
		}
	}
}
