/*
 * Numbers footnotes and endnotes by writing formatted numbers into note-number gentext elements
 * inside each note body. The walk starts at the root but skips head and extflow, so notes are
 * numbered in the order their defining contentref elements appear in the flow; each note is then
 * found under extflow by id. Document and part elements set the start offset, numbering style and
 * restart mode, and pagestart elements reset numbering for page restarts. Counters and offsets are
 * fields shared across the walk, so the numbers depend on visiting these elements in document
 * order.
 */
package de.lanrovia.upcast.treeprocessors;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.util.RomanNumeral;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.style.CSSProperties;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NoteNumberProcessor extends TreeProcessor{

	/**
	 * Prefix bound to the internal namespace plus a colon, prepended to every element and
	 * attribute name in the XPath queries.
	 */
	private String namespacePrefix = "";

	/**
	 * Offset combined with footnoteCount: the number written is footnoteCount + footnoteStart - 1.
	 */
	private int footnoteStart = 1;
	/**
	 * Starts at 1 and grows by one for each footnote that received a number; it is never reset,
	 * because restarts work through footnoteStart.
	 */
	private int footnoteCount = 1;
	/**
	 * Style read on the document element; part elements fall back to it when they define none.
	 */
	private String defaultFootnoteStyle = "decimal";
	private String footnoteStyle = "decimal";
	private int footnoteRestartMode = 0; //0 = continuous, 1 = restartsection, 2 = restartpage

	private int endnoteStart = 1;
	private int endnoteCount = 1;
	private String defaultEndnoteStyle = "lower-roman";
	private String endnoteStyle = "lower-roman";
	private int endnoteRestartMode = 0; //0 = continuous, 1 = restartsection, 2 = restartpage

	public NoteNumberProcessor(Pipeline pipeline, RtfImporter module, DomHelper styleResolver){
		super(pipeline, module, styleResolver);
		// Looked up once, so the namespace context must already bind a prefix to the internal
		// namespace when the processor is built.
		namespacePrefix = getStyleResolver().getNamespaceContext().getPrefixForUri("http://www.infinity-loop.de/namespace/2006/upcast-internal") + ":";
	}

	@Override
	protected void processNode(Node node) throws UpcastException {

		if ( getModule() == null) return;

		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			Element element = (Element) node;
			String name = DomHelper.getInternalName(element);
			// Returning without processChildren skips these subtrees, including the note bodies in
			// extflow, which are reached only through XPath.
			if (name.equals("head"))
				return;
			else if (name.equals("extflow"))
				return;
			else if (name.equals("document")){
				RtfStyle sectionstyle = getStyleResolver().getUserInfo(element).getParagraphStyle();

				// A missing property yields 1, so each document element resets the offset. Under
				// continuous numbering with count c, the next note then gets c + 1 - 1 = c, which
				// continues the running sequence.
				footnoteStart = sectionstyle.getIntOr(sectionstyle.getSectionProps(), CSSProperties.translateToName(284), 1,false);
				endnoteStart = sectionstyle.getIntOr(sectionstyle.getSectionProps(), CSSProperties.translateToName(285),1,false);

				String footnoteRestartValue = sectionstyle.getStringOr(sectionstyle.getSectionProps(), CSSProperties.translateToName(233),"continuous",false);
				String endnoteRestartValue = sectionstyle.getStringOr(sectionstyle.getSectionProps(), CSSProperties.translateToName(257),"continuous",false);

				// The document's style becomes both current and default; without the property, the
				// current style (initially decimal) is kept.
				defaultFootnoteStyle = footnoteStyle
							= sectionstyle.getStringOr(sectionstyle.getSectionProps(), CSSProperties.translateToName(232), footnoteStyle, false);
				defaultEndnoteStyle = endnoteStyle
							= sectionstyle.getStringOr(sectionstyle.getSectionProps(), CSSProperties.translateToName(256), endnoteStyle, false);

				// An unrecognised value leaves the previous mode in place.
				if (footnoteRestartValue.equalsIgnoreCase("continuous") ) footnoteRestartMode=0;
				else if (footnoteRestartValue.equalsIgnoreCase("restartsection")) footnoteRestartMode=1;
				else if (footnoteRestartValue.equalsIgnoreCase("restartpage")) footnoteRestartMode=2;

				if (endnoteRestartValue.equalsIgnoreCase("continuous") ) endnoteRestartMode=0;
				else if (endnoteRestartValue.equalsIgnoreCase("restartsection")) endnoteRestartMode=1;
				else if (endnoteRestartValue.equalsIgnoreCase("restartpage")) endnoteRestartMode=2;

				// if footnote/endnote numbers restart at each section,
				// the next footnote/endnote gets the number 1.

				if (footnoteRestartMode == 1) footnoteStart = -footnoteCount + 2;
				// Both kinds use the same arithmetic: with a count of 5 the start becomes -3, so
				// the next note gets 5 + (-3) - 1 = 1 and the one after 6 + (-3) - 1 = 2.
				if (endnoteRestartMode == 1) endnoteStart = -endnoteCount + 2;

			}
			else if (name.equals("part")){
				RtfStyle sectionstyle = getStyleResolver().getUserInfo(element).getParagraphStyle();

				// Each part overwrites the start values from earlier sections; its styles fall
				// back to the document defaults, not to the previous part.
				footnoteStart = sectionstyle.getIntOr(sectionstyle.getSectionProps(), CSSProperties.translateToName(284), 1,false);
				endnoteStart = sectionstyle.getIntOr(sectionstyle.getSectionProps(), CSSProperties.translateToName(285),1,false);

				String footnoteRestartValue = sectionstyle.getStringOr(sectionstyle.getSectionProps(), CSSProperties.translateToName(233),"continuous",false);
				String endnoteRestartValue = sectionstyle.getStringOr(sectionstyle.getSectionProps(), CSSProperties.translateToName(257),"continuous",false);

				footnoteStyle = sectionstyle.getStringOr(sectionstyle.getSectionProps(), CSSProperties.translateToName(232), defaultFootnoteStyle, false);
				endnoteStyle = sectionstyle.getStringOr(sectionstyle.getSectionProps(), CSSProperties.translateToName(256), defaultEndnoteStyle, false);

				if (footnoteRestartValue.equalsIgnoreCase("continuous") ) footnoteRestartMode=0;
				else if (footnoteRestartValue.equalsIgnoreCase("restartsection")) footnoteRestartMode=1;
				else if (footnoteRestartValue.equalsIgnoreCase("restartpage")) footnoteRestartMode=2;

				if (endnoteRestartValue.equalsIgnoreCase("continuous") ) endnoteRestartMode=0;
				else if (endnoteRestartValue.equalsIgnoreCase("restartsection")) endnoteRestartMode=1;
				else if (endnoteRestartValue.equalsIgnoreCase("restartpage")) endnoteRestartMode=2;

				// if footnote/endnote numbers restart at each section,
				// the next footnote/endnote gets the number 1.

				if (footnoteRestartMode == 1) footnoteStart = -footnoteCount + 2;
				if (endnoteRestartMode == 1) endnoteStart = -endnoteCount + 2;

			}

			else if (name.equals("pagestart")){
				// Page restarts apply only at pagestart markers, using the same offset arithmetic
				// as section restarts.
				if (footnoteRestartMode == 2) footnoteStart = -footnoteCount + 2;
				if (endnoteRestartMode == 2) endnoteStart = -endnoteCount + 2;

			}


			else if (name.equals("contentref"))
				if (getStyleResolver().hasInternalAttribute( element, "targettype" ))	// check if the contentref has a target type
					if ( getStyleResolver().getInternalAttribute(element, "targettype").equals("footnote") ) {		// reference to a footnote ?

						// Only contentref elements whose role is definition trigger numbering;
						// other references to the same note are left alone.
						boolean isDefinition = false;
						if (getStyleResolver().hasInternalAttribute(element, "role"))
							isDefinition = getStyleResolver().getInternalAttribute(element, "role").equals("definition"); // footnote def
						if (isDefinition){
							UpcastNamespaceContext  nsc = getStyleResolver().getNamespaceContext();
							// Absolute path to the footnote whose id equals this contentref's
							// idref; only the first match is numbered.
							String XPath = "/" + namespacePrefix + "document" + "/" + namespacePrefix
											+ "extflow" + "/" + namespacePrefix + "footnotes"
											+ "/" + namespacePrefix + "footnote"
											+ "[@" + namespacePrefix + "id"
										+ "='" + getStyleResolver().getInternalAttribute(element, "idref")+ "']";

							List results = XMLTools.evaluateXPathDOM(nsc, element, XPath);
							if (results != null && results.size() > 0){

								Element footnote = (Element) results.get(0);
								boolean hasGentext = false;

								// Relative search for every note-number gentext below that note;
								// all of them receive the same number.
								XPath = "descendant::" + namespacePrefix + "gentext" + "[@"
										+ namespacePrefix + "type" + "='" + "upcast-NOTENUMBER" + "']";

								results = XMLTools.evaluateXPathDOM(getStyleResolver().getNamespaceContext(), footnote, XPath);

								if (results != null && results.size() > 0) hasGentext = true;
								for (int i = 0; i < results.size(); i++){
									Element gentext = (Element) results.get(i);
									// Number and style are stored as internal attributes first,
									// and insertNumber reads them back to build the text.
									getStyleResolver().setInternalAttribute( gentext, "notenumber" , Integer.toString(footnoteCount + footnoteStart - 1));
									getStyleResolver().setInternalAttribute( gentext, "numberingstyle" , footnoteStyle);
									insertNumber(gentext);
								}
								// The count advances only when the note had a gentext to fill, so
								// a note without one uses up no number.
								if (hasGentext)	footnoteCount++;

							}
						}
					}
					else if ( getStyleResolver().getInternalAttribute(element, "targettype").equals("endnote") ) {		// reference to a endnote ?

						boolean isDefinition = false;
						if (getStyleResolver().hasInternalAttribute(element, "role"))
							isDefinition = getStyleResolver().getInternalAttribute(element, "role").equals("definition"); // endnote def
						if (isDefinition){
							UpcastNamespaceContext  nsc = getStyleResolver().getNamespaceContext();
							String XPath = "/" + namespacePrefix + "document" + "/" + namespacePrefix
											+ "extflow" + "/" + namespacePrefix + "endnotes"
											+ "/" + namespacePrefix + "endnote"
											+ "[@" + namespacePrefix + "id"
										+ "='" + getStyleResolver().getInternalAttribute(element, "idref")+ "']";

							List results = XMLTools.evaluateXPathDOM(nsc, element, XPath);
							if (results != null && results.size() > 0){

								Element endnote = (Element) results.get(0);
								boolean hasGentext = false;

								XPath = "descendant::" + namespacePrefix + "gentext" + "[@"
										+ namespacePrefix + "type" + "='" + "upcast-NOTENUMBER" + "']";

								results = XMLTools.evaluateXPathDOM(getStyleResolver().getNamespaceContext(), endnote, XPath);

								if (results != null){
									if (results.size() > 0) hasGentext = true;
									for (int i = 0; i < results.size(); i++){
										Element gentext = (Element) results.get(i);
										getStyleResolver().setInternalAttribute( gentext, "notenumber" , Integer.toString(endnoteCount + endnoteStart - 1));
										getStyleResolver().setInternalAttribute( gentext, "numberingstyle" , endnoteStyle);
										insertNumber(gentext);
									}
								}
								if (hasGentext)	endnoteCount++;

							}
						}
					}


			processChildren(node);

			break;
		default:
			break;
		}

	}

	/**
	 * Formats the number from the gentext's own attributes and inserts it as the first child. If
	 * notenumber does not parse as an integer or formatting throws, a warning is logged and the
	 * gentext stays unchanged.
	 */
	private void insertNumber(Element gentext){
		String noteNumber = getStyleResolver().getInternalAttribute(gentext, "notenumber");
		String numberingStyle = getStyleResolver().getInternalAttribute(gentext, "numberingstyle");
		try{
			String newNumber = formatNumber(Integer.parseInt(noteNumber), numberingStyle);
			gentext.insertBefore(getStyleResolver().createTextNode(newNumber), gentext.getFirstChild());
		} catch (Exception e) {
			getLogger().warn("could not format ("+noteNumber+","+numberingStyle+") into a number string - not inserting it into <gentext> of type \""+"upcast-NOTENUMBER"+"\"",e);
		}
	}

	/**
	 * translates a positive integer into a string representation according to a numbering style
	 *
	 * @param number
	 * @param numberingStyle
	 * @return string representation of integer (according to the numbering style)
	 */
	public static String formatNumber(int number, String numberingStyle){
		// Style names match case-insensitively, and unknown styles fall back to decimal digits.
		// Asterisk styles repeat * number times, so 3 gives ***. Alpha styles repeat one letter,
		// adding a copy per full 26: 28 gives (28-1)/26 = 1, so two copies of letter index 1,
		// which is bb. The symbol styles cycle through four symbols the same way, so 6 gives two
		// copies of the second symbol.
		StringBuffer result = new StringBuffer();
		if (  numberingStyle.equalsIgnoreCase("disc") || numberingStyle.equalsIgnoreCase("circle") || numberingStyle.equalsIgnoreCase("asterisks") ) {
			for (int i = 1; i <= number; i++ ) result.append("*");
		} else if ( numberingStyle.equalsIgnoreCase("lower-roman")) {
			result.append(RomanNumeral.toRoman(number,true).toLowerCase());
		} else if ( numberingStyle.equalsIgnoreCase("upper-roman")) {
			result.append(RomanNumeral.toRoman(number,true).toUpperCase());
		} else if ( numberingStyle.equalsIgnoreCase("lower-alpha") || numberingStyle.equalsIgnoreCase("lower-latin")) {
			for ( int i = 0; i <= (number-1)/26; i++ ) result.append( (char) ('a' + (number-1)%26) );
		} else if ( numberingStyle.equalsIgnoreCase("upper-alpha") || numberingStyle.equalsIgnoreCase("upper-latin")) {
			for ( int i = 0; i <= (number-1)/26; i++ ) result.append( (char) ('A' + (number-1)%26) );
		} else if ( numberingStyle.equalsIgnoreCase("chicago") || numberingStyle.equalsIgnoreCase("footnotes")){
			char symbols[] = {'*','\u2020','\u2021','\u00a7'};
			for ( int i = 0; i <= (number-1)/symbols.length; i++ ) result.append( (char) (symbols[(number-1)%symbols.length]  ) );
		} else {
			result.append(Integer.toString(number));
		}

		return result.toString();
	}


	@Override
	public boolean run() throws UpcastException {
		getLogger().verbose("running note number calculator");
		// Counters are not reset here, so running the same instance again continues the counts
		// from where the previous run ended.
		return super.run();
	}

}
