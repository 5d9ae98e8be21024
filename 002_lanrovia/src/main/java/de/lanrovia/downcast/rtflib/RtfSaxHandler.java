/*
 * Builds an in-memory RTF element tree from SAX-style callbacks. openElement maps each element
 * name to a factory call on the current element and pushes the result, appendText adds character
 * data to the top element, and closeElement/closeElements pop it again; writeDocument then
 * serialises the tree from the root. Four stacks move together: pushElement pushes an element and
 * its level as a pair, each openElement pushes one language entry that closeElement pops, and each
 * opened element or text run starts a revision keyed by its hash code that is later ended with the
 * same key. The constructor puts the root RtfDocument and a base revision with refid 0 at the
 * bottom of their stacks, and every open must be matched by a close or the stacks drift apart.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.downcast.rtflib.list.ListItemRef;
import de.lanrovia.util.IntegerCache;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.style.val.CSSValue;
import de.lanrovia.upcast.modules.context.RtfExporter;

import java.io.Writer;
import java.net.URL;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.helpers.AttributesImpl;

public class RtfSaxHandler {

	/**
	 * Open elements, with the root RtfDocument at index 0; rootElement, writeDocument and the
	 * "document" case all read index 0 directly.
	 */
	private Stack elementStack = new Stack();
	/**
	 * Parallel to elementStack, one Integer per pushed element: 0 for explicit elements, or the
	 * level given to openImplicitElement, which closeElements uses to close implicit wrappers
	 * together with their owner.
	 */
	private Stack levelStack = new Stack();
	/**
	 * Base location for resolveUrl and the location reported in revision log messages.
	 */
	DiskFile baseFile = null;
	 WhiteSpaceHandler whiteSpaceHandler;
	
	RtfDocument rootNode = null;
	
	
	/**
	 * Active Revision objects; each entry's sequence is the refid it was started with, which is
	 * how an "end" finds the entry to remove.
	 */
	private Stack revisionStack = new Stack();
	
	private RtfExporter context = null;
	
	// stack for current xml:lang value...
	private Stack<String> languageStack = new Stack();
	
	/**
	 * Order matters: the root must be on the stack before anything calls rootElement, and the base
	 * revision (edit none, refid 0) is what currentRevision falls back to at index 0. With a null
	 * ctx the revision start calls getLogger for its debug check, so construction fails with
	 * IllegalStateException.
	 */
	public RtfSaxHandler(String path, RtfExporter ctx, WhiteSpaceHandler wsh) throws UpcastException {
		super();
		context = ctx;
		setWhiteSpaceHandler(wsh);
		
		pushElement(rootNode = new RtfDocument(null, context));
        
		baseFile = new DiskFile(new DiskFile(path).getPathOnly().toLocalPathString(),true);
		
		handleRevisionPI(new String[] {"revision", "start", "edit=\"none\"", "refid=\"0\""});
        languageStack.push(System.getProperty("user.language", "en"));
	}
	
	public void setWhiteSpaceHandler(WhiteSpaceHandler wsh) {
		whiteSpaceHandler = wsh;
	}

	/**
	 * Every logging path goes through here, so any call that logs or checks the debug level throws
	 * IllegalStateException when no exporter context is connected.
	 */
	protected LogSource getLogger() {
		if (context != null) {
			return context.getLogger();
		} else {
			throw new IllegalStateException("unconnected logger!!!");
		}
	}
	
	/**
	 * Creates the element for objectName under the current element, pushes it, and attaches
	 * bookmark id, attributes, revision, merged style properties, language, location and offset.
	 * Exactly one element is pushed on every path that returns normally, which closeElement relies
	 * on to pop it again.
	 */
	public void openElement(String objectName, Attributes att, Stack styleStack, Locator locator) throws UpcastException {
		int tmpTableColspan = 1;
		int tmpTableRowspan = 1;
		
		// Checked before any stack is touched, so a cancelled pipeline aborts without leaving a
		// half-opened element.
		if (context.getPipeline().isCancelled()) {
			throw new UpcastException(getLogger().message(-142, (Object[]) null));
		}
		
		// The child inherits the parent's language by default; an xml:lang attribute further down
		// replaces this copy.
		languageStack.push(languageStack.peek());
		
		String type = null;
        String tmpOleObjClass = null;
        String name = "rtflibAuto";
        String objectClass = null;
        String value = "";
        String author = null;
        String authorname = null;
        String edit = null;
        String id = null;
        String href = null;
        String show = null;
        String data = null;
        String embed = null;
        String numberingText = null;
        String title = null;
        String significance = "normal";
        String media = "";
        String action = "none";
        String level = "1";
        String textType = null;
        String styleName = null;
        String maxChars = null;
        String defaultValue = null;
        String selectedValue = null;
        String helpText = null;
        String statuslineText = null;
        boolean protect = false;
        boolean hasListbox = false;
        
        String datetime = null;
        String lang = null;
        String color = null;
		
        // This default is only consulted by the "reference" case below, where it fills in a
        // missing property 230.
        embed = "pagenumber";
		
		if (att.getValue("type") != null) {
			type = att.getValue("type");
		}
		if (att.getValue("title") != null) {
			title = att.getValue("title");
		}
		if (att.getValue("name") != null) {
			name = att.getValue("name");
		}
		// A non-numeric span is logged with the element location and falls back to 1, e.g.
		// colspan="two" gives a span of 1 rather than an exception.
		if (att.getValue("colspan") != null) {
			try {
				tmpTableColspan = Integer.parseInt(att.getValue("colspan"));
			} catch (Exception ex) {
				getLogger().message(-68, describeLocation(locator), ex.toString());
				tmpTableColspan = 1;
			}
		}
		if (att.getValue("rowspan") != null) {
			try {
				tmpTableRowspan = Integer.parseInt(att.getValue("rowspan"));
			} catch (Exception ex) {
				getLogger().message(-68, describeLocation(locator), ex.toString());
				tmpTableRowspan = 1;
			}
		}
		if (att.getValue("color") != null) {
			color = att.getValue("color");
		}
		if (att.getValue("level") != null) {
			level = att.getValue("level");
		}
		// A class attribute that is blank after trimming counts as absent, so "par" and "inline"
		// use their default style names.
		String fClass = null;
		if (att.getValue("class") != null) {
			fClass = att.getValue("class");
			if (fClass.trim().length() == 0) {
				fClass = null;
			}
		}
		if (att.getValue("significance") != null) {
			significance = att.getValue("significance");
		}
		if (att.getValue("value") != null) {
			value = att.getValue("value");
		}
		// Later checks override earlier ones: authorid, then authorabbr, then author wins if
		// several are present.
		if (att.getValue("authorid") != null) {
			author = att.getValue("authorid");
		}
		if (att.getValue("authorabbr") != null) {
			author = att.getValue("authorabbr");
		}
		if (att.getValue("authorname") != null) {
			authorname = att.getValue("authorname");
		}
		if (att.getValue("edit") != null) {
			edit = att.getValue("edit");
		}
		if (att.getValue("id") != null) {
			id = att.getValue("id");
		}
		if (att.getValue("http://www.w3.org/1999/xlink", "href") != null) {
			href = att.getValue("http://www.w3.org/1999/xlink", "href");
		}
		if (att.getValue("http://www.w3.org/1999/xlink", "show") != null) {
			show = att.getValue("http://www.w3.org/1999/xlink", "show");
		}
		if (att.getValue("data") != null) {
			data = att.getValue("data");
		}
		if (att.getValue("author") != null) {
			author = att.getValue("author");
		}
		// When both are given, "datetime" overrides "date".
		if (att.getValue("date") != null) {
			datetime = att.getValue("date");
		}
		if (att.getValue("datetime") != null) {
			datetime = att.getValue("datetime");
		}
		// Only the top entry pushed above is replaced, so the parent's language is restored when
		// this element closes.
		if (att.getValue("http://www.w3.org/XML/1998/namespace", "lang") != null) {
            lang = att.getValue("http://www.w3.org/XML/1998/namespace", "lang");
            languageStack.pop();
            languageStack.push(lang);
        }
		
		if (att.getValue("embed") != null) {
			embed = att.getValue("embed");
		}
		if (att.getValue("numberingtext") != null) {
			numberingText = att.getValue("numberingtext");
		}
		if (att.getValue("media") != null) {
			media = att.getValue("media");
		}
		if (att.getValue("action") != null) {
			action = att.getValue("action");
		}
		
		if (att.getValue("textType") != null) {
			textType = att.getValue("textType");
		}
		if (att.getValue("styleName") != null) {
			styleName = att.getValue("styleName");
		}
		if (att.getValue("maxChars") != null) {
			maxChars = att.getValue("maxChars");
		}
		if (att.getValue("defaultValue") != null) {
			defaultValue = att.getValue("defaultValue");
		}
		if (att.getValue("selectedValue") != null) {
			selectedValue = att.getValue("selectedValue");
		}
		if (att.getValue("helpText") != null) {
			helpText = att.getValue("helpText");
		}
		if (att.getValue("statuslineText") != null) {
			statuslineText = att.getValue("statuslineText");
		}
		
		// Boolean.valueOf yields true only for "true" in any letter case; any other value leaves
		// the flag false.
		if (att.getValue("protected") != null) {
			protect = Boolean.valueOf(att.getValue("protected"));
		}
		if ( att.getValue("hasListbox") != null ) {
            hasListbox = Boolean.valueOf(att.getValue("hasListbox"));
        }
				
		RtfElement tmpChildRf, t_element;

		PropertyGroup newgroup;
		
		// Properties matched by the document's style table for this name and attributes are merged
		// with the group inherited from styleStack to form newgroup.
		PropertyGroup matchedProps = rootElement().getStyleTable().match(objectName, att);
		if (getLogger().isDebugEnabled()) {
			getLogger().verbose("matchProps({0}): {1}", objectName, matchedProps);
		}
		
		// Kept separate from newgroup: after the element is created, this inherited-only group
		// becomes its current group.
		PropertyGroup currentGroup = new PropertyGroup(rootElement(),rootElement(),styleStack);
		newgroup = PropertyGroup.merge(matchedProps,currentGroup);
		String display = "inline";
		String whiteSpace = "";
		String xmlSpace = "";
		String lang2 = objectName;
		
		// Falls back to "inline" when key 56 is not set in the merged group.
		display = newgroup.getStringOr(56,"inline");
		
		if (getLogger().isDebugEnabled()) {
			getLogger().detail("appending: {0} '{ display: {1}'}",
	                objectName,display);
	        getLogger().verbose(" |_ with properties: {0}",newgroup);
		}
		
		// Paired with the endElement call in closeElement, so the whitespace handler sees the same
		// nesting as the element stack.
		whiteSpaceHandler.startElement(display, newgroup.getStringOr(261,null),newgroup.getStringOr(262,null), newgroup.getStringOr(263,null), newgroup.getStringOr(260,null));

		// elements with structural impact:

		if (objectName.equals("part")) {

			// Any value of property 206 other than "full" (default "full") marks the whole
			// document as having form protection.
			pushElement(currentElement().newPart());
			if (!newgroup.getStringOr(206,"full").equals("full")) {
				rootElement().setHasFormProtection();
			}
		}
		else if (objectName.equals("partbreak")) {
			// Unlike "part", there is no default here; any exception from the lookup or comparison
			// is ignored and protection is left unchanged.
			pushElement(currentElement().newPartBreak());
			try {
				if (!newgroup.getString(206).equals("full")) {
					rootElement().setHasFormProtection();
				}
			} catch (Exception ex) {
			}
		}
		else if (objectName.equals("indextarget")) {
			// Collects entryLevel1..9 in order, filling gaps below the highest level given with
			// empty strings. Example: entryLevel1="A" and entryLevel3="C" give [A, "", C]; levels
			// above the highest given are not added.
			Stack entryLevels = new Stack();
			boolean empty = false;
			String entry;
			for (int i = 9; i >= 1; i--) {
				entry = att.getValue("entryLevel" + i);
				if (entry != null) {
					entryLevels.add(0, entry);
					empty = true;
				} else {
					if (empty) {
						entryLevels.add(0, "");
					}
				}
			}
			pushElement(currentElement().newIndexTarget(entryLevels,
					significance));
		}
		
		/* INDEX ENTRY */
		else if (objectName.equals("indexentry")) {
			// The level attribute defaults to "1"; a non-numeric value makes parseInt throw
			// NumberFormatException out of this method.
			pushElement(currentElement().newIndexEntry(
					Integer.parseInt(level.trim())));
		}
		else if (objectName.equals("ole")) {
			// Absent attributes are stored as null values, so the map always contains the same
			// keys; "align" is put twice with the same value.
			HashMap props = new HashMap();
			try {
				props.put("type", att.getValue("type"));
			} catch (Exception ign) {
			}
			try {
				props.put("linkself", att.getValue("linkself"));
			} catch (Exception ign) {
			}
			try {
				props.put("locked", att.getValue("locked"));
			} catch (Exception ign) {
			}
			try {
				props.put("update", att.getValue("update"));
			} catch (Exception ign) {
			}
			try {
				props.put("resultformatting", att.getValue("resultformatting"));
			} catch (Exception ign) {
			}
			try {
				props.put("resulttype", att.getValue("resulttype"));
			} catch (Exception ign) {
			}
			try {
				props.put("setsize", att.getValue("setsize"));
			} catch (Exception ign) {
			}
			try {
				props.put("align", att.getValue("align"));
			} catch (Exception ign) {
			}
			try {
				props.put("trans-y", att.getValue("trans-y"));
			} catch (Exception ign) {
			}
			try {
				props.put("height", att.getValue("height"));
			} catch (Exception ign) {
			}
			try {
				props.put("width", att.getValue("width"));
			} catch (Exception ign) {
			}
			try {
				props.put("crop-top", att.getValue("crop-top"));
			} catch (Exception ign) {
			}
			try {
				props.put("crop-bottom", att.getValue("crop-bottom"));
			} catch (Exception ign) {
			}
			try {
				props.put("crop-left", att.getValue("crop-left"));
			} catch (Exception ign) {
			}
			try {
				props.put("crop-right", att.getValue("crop-right"));
			} catch (Exception ign) {
			}
			try {
				props.put("scale-x", att.getValue("scale-x"));
			} catch (Exception ign) {
			}
			try {
				props.put("scale-y", att.getValue("scale-y"));
			} catch (Exception ign) {
			}
			try {
				props.put("align", att.getValue("align"));
			} catch (Exception ign) {
			}
			try {
				props.put("objectclass", att.getValue("objectclass"));
			} catch (Exception ign) {
			}
			try {
				props.put("name", att.getValue("name"));
			} catch (Exception ign) {
			}
			try {
				props.put("time", att.getValue("time"));
			} catch (Exception ign) {
			}
			pushElement(currentElement().newOle(props));
		} else if (objectName.equals("object")) {
			pushElement(currentElement().newObject(type, tmpOleObjClass));
		} else if (objectName.equals("shape")) {
			pushElement(currentElement().newShape());
		} else if (objectName.equals("line")) {
			pushElement(currentElement().newLine());
		} else if (objectName.equals("rect")) {
			pushElement(currentElement().newRect());
		} else if (objectName.equals("shapeproperty")) {
			pushElement(currentElement().newShapeProperty());
		} else if (objectName.equals("shapecontrol")) {
			pushElement(currentElement().newShapeControl());
		} else if (objectName.equals("image")) {
			// With key 214 equal to "reference" the href is kept as written; otherwise it is
			// resolved to an absolute URL, and a null href makes resolveUrl throw UpcastException.
			String t = newgroup.getStringOr(214, "embed");

			if (t != null && t.equals("reference")) {
				pushElement(currentElement().newImage(href, "reference"));
			} else {
				pushElement(currentElement().newImage(resolveUrl(href), t == null ? "embed" : t));
			}
		} else if (objectName.equals("pageheader")) {
			pushElement(currentElement().newPageHeader(type));
		} else if (objectName.equals("pagefooter")) {
			pushElement(currentElement().newPageFooter(type));
		} else if (objectName.equals("toc")) {
			pushElement(currentElement().newGeneratedText("TOC", data));
		} else if (objectName.equals("gentext")) {
			pushElement(currentElement().newGeneratedText(type, data));
		} else if (objectName.equals("reference")) {
			pushElement(currentElement().newReference(href, action));
			// Only sets property 230 when the style did not, using the embed attribute or
			// "pagenumber".
			if (!newgroup.has(230)) {
				newgroup.setCss(230, CSSValue.createIdent(embed));
			}
		} else if (objectName.equals("literal")) {
			pushElement(currentElement().newLiteral(data));
		} else if (objectName.equals("link")) {
			pushElement(currentElement().newLink(href, show, title));
		} else if (objectName.equals("target")) {
			pushElement(currentElement().newTarget(id));
		} else if (objectName.equals("endtarget")) {
			pushElement(currentElement().newEndTarget(id));
		} else if (objectName.equals("annotation")) {
			pushElement(currentElement().newAnnotation(author, authorname));
		} else if (objectName.equals("footnote")) {
			pushElement(currentElement().newFootnote(id));
		} else if (objectName.equals("endnote")) {
			pushElement(currentElement().newEndnote(id));
		} else if (objectName.equals("document")) {
			// Pushes the root again rather than creating a node, so content of a "document"
			// element goes straight into the root.
			pushElement((RtfElement) elementStack.elementAt(0));
		} else if (objectName.equals("plain")) {
			pushElement(currentElement().newPlain());
		}
		// forms
		else if (objectName.equals("formtext")) {
			pushElement(currentElement().newFormText(textType, maxChars, name, defaultValue, styleName,helpText, statuslineText, protect, hasListbox));
		} else if (objectName.equals("formcheckbox")) {
			pushElement(currentElement().newFormCheckbox(name, defaultValue, selectedValue,helpText, statuslineText, protect, hasListbox));
		} else if (objectName.equals("formdropdown")) {
			pushElement(currentElement().newFormDropdown(name, defaultValue, selectedValue,helpText, statuslineText, protect, hasListbox));
		} else if (objectName.equals("choiceList")) {
			pushElement(currentElement().newChoiceList());
		} else if (objectName.equals("choice")) {
			pushElement(currentElement().newChoice());
		} 
		else if (objectName.equals("hidden")) {
			pushElement(currentElement().newHidden());
		} else if (objectName.equals("see")) {
			pushElement(currentElement().newSee());
		} else if (objectName.equals("section")) {
			pushElement(currentElement().newSection());
		} else if (objectName.equals("heading")) {
			pushElement(currentElement().newHeading());			
			if (fClass != null) {

				// Only the first value returned by resolveArgumentString for the class attribute
				// is used as the style name under key 7.
				currentElement().addStyleValue(7, CSSValue.createString(Utility
						.resolveArgumentString(fClass, null)[0]));
			}

		} else if (objectName.equals("par")) {
			pushElement(currentElement().newParagraph());
			// Paragraphs always get a style name under key 7, "Normal" when no usable class was
			// given.
			currentElement().addStyleValue(7, CSSValue.createString(fClass == null ? "Normal"
					: Utility.resolveArgumentString(fClass, null)[0]));

		} else if (objectName.equals("inline")) {
			pushElement(currentElement().newInline());
			// Inlines always get a character style under key 6; the default name uses non-breaking
			// spaces (U+00A0) between its words.
			currentElement().addStyleValue(6, CSSValue.createString(fClass == null ? "dc_Default\u00A0Paragraph\u00A0Font"
							: Utility.resolveArgumentString(fClass, null)[0]));

		} else if (objectName.equals("highlight")) {
			pushElement(currentElement().newHighlight(color));
		} else if (objectName.equals("list")) {
			pushElement(currentElement().newList());
			if (newgroup.has(28)) {} 
					newgroup.remove(28);	
		} else if (objectName.equals("item")) {
			pushElement(currentElement().newListItem(numberingText));
		} else if (objectName.equals("table")) {
			// Table structure marked as deleted by revision attributes becomes a discard node, so
			// its content is kept out of the table but the stacks stay balanced.
			if (isDeleted(authorname, author, edit, datetime)) {
				pushElement(currentElement().newDiscard(""));
			} else {
				pushElement(currentElement().newTable());
				currentElement().readAttributes(att);
				// The table starts with ident "body" under key 239; thead, tfoot and tbody later
				// set head, foot or body on the table group.
				setElementProperty(RtfProperty.create(currentElement(), 239, CSSValue.createIdent("body")));
			}
		} else if (objectName.equals("tr") || objectName.equals("row")) {
			if (isDeleted(authorname, author, edit, datetime)) {
				pushElement(currentElement().newDiscard(""));
			} else {
				// Rows need a TableGroup above them; if a table has none, an implicit tgroup is
				// opened first and closed later together with this row's table.
				ensureTableGroup(locator);
				pushElement(currentElement().newRow());
				currentElement().readAttributes(att);
			}
		} else if (objectName.equals("th") || objectName.equals("td") || objectName.equals("entry")) {
			if (isDeleted(authorname, author, edit, datetime)) {
				pushElement(currentElement().newDiscard(""));
			} else {
				// The spans parsed at the top of the method, 1 when absent or invalid, are passed
				// to the new cell.
				pushElement(currentElement().newCell(tmpTableColspan,tmpTableRowspan));
				currentElement().readAttributes(att);
				if (objectName.equals("entry")) {
					((TableCell) currentElement()).setTableFlag(true);
				}
			}
		} else if (objectName.equals("thead")) {
			if (isDeleted(authorname, author, edit, datetime)) {
				pushElement(currentElement().newDiscard(""));
			} else {
				ensureTableGroup(locator);
				// thead, tfoot and tbody create no node; the table group is pushed again so the
				// close pops a matching entry, and the cast fails into the logged error if the top
				// is not a TableGroup.
				pushElement(currentElement());
				setElementProperty(RtfProperty.create(currentElement(), 239, CSSValue.createIdent("head")));
				try {
					((TableGroup) currentElement()).setHeadAttributes(att);
				} catch (Exception ex) {
					getLogger().error(
									"Document hierarchy error: trying to set thead values on an element other than a table", ex);
				}
			}
		} else if (objectName.equals("tfoot")) {
			if (isDeleted(authorname, author, edit, datetime)) {
				pushElement(currentElement().newDiscard(""));
			} else {
				ensureTableGroup(locator);
				pushElement(currentElement());
				setElementProperty(RtfProperty.create(currentElement(), 239, CSSValue.createIdent("foot")));
				try {
					((TableGroup) currentElement()).setFootAttributes(att);
				} catch (Exception ex) {
					getLogger().error("Document hierarchy error: trying to set tfoot values on an element other than a table", ex);
				}
			}
		} else if (objectName.equals("tbody")) {
			if (isDeleted(authorname, author, edit, datetime)) {
				pushElement(currentElement().newDiscard(""));
			} else {
				ensureTableGroup(locator);
				pushElement(currentElement());
				setElementProperty(RtfProperty.create(currentElement(), 239, CSSValue.createIdent("body")));
				try {
					((TableGroup) currentElement()).setBodyAttributes(att);
				} catch (Exception ex) {
					getLogger().error(
									"Document hierarchy error: trying to set tbody values on an element other than a table", ex);
				}
			}
		} else if (objectName.equals("colspec") || objectName.equals("col")) {
			if (isDeleted(authorname, author, edit, datetime)) {
				pushElement(currentElement().newDiscard(""));
			} else {
				ensureTableGroup(locator);
				// Both colspec and spanspec switch the enclosing table group to frame override
				// before adding their child.
				if (objectName.equals("colspec")) {
					((TableGroup) currentElement()).setFrameOverride(true);
				}
				pushElement(currentElement().newColumn());
			}
		} else if (objectName.equals("colgroup")) {
			if (isDeleted(authorname, author, edit, datetime)) {
				pushElement(currentElement().newDiscard(""));
			} else {
				ensureTableGroup(locator);
				pushElement(currentElement().newColumnGroup());
			}
		} else if (objectName.equals("spanspec")) {
			if (isDeleted(authorname, author, edit, datetime)) {
				pushElement(currentElement().newDiscard(""));
			} else {
				ensureTableGroup(locator);
				((TableGroup) currentElement()).setFrameOverride(true);
				pushElement(currentElement().newSpanSpec());
			}
		} else if (objectName.equals("tgroup")) {
			if (isDeleted(authorname, author, edit, datetime)) {
				pushElement(currentElement().newDiscard(""));
			} else {
				pushElement(currentElement().newTableGroup());
			}
		} else if (objectName.equals("documentinfo")) {
			pushElement(currentElement().newDocumentInfo());
		} else if (objectName.equals("pagebreak")) {
			pushElement(currentElement().newPageBreak());
		} else if (objectName.equals("columnbreak")) {
			pushElement(currentElement().newColumnBreak());
		} else if (objectName.equals("$discard")) {
			pushElement(currentElement().newDiscard(""));
		} else if (objectName.equals("textbox")) {
			pushElement(currentElement().newTextBox());
		} else if (objectName.equals("style")) {
			pushElement(currentElement().newStyle(type, media));
		} else if (objectName.equals("newline") || objectName.equals("linebreak")) {
			pushElement(currentElement().newLineBreak(type));
		} else if (objectName.equals("property")) {
			// The current element is pushed again and must be a DocumentInfo; otherwise the
			// ClassCastException becomes an UpcastException naming the actual class.
			tmpChildRf = currentElement();
			pushElement(tmpChildRf);
			try {
				((DocumentInfo) tmpChildRf).putProperty(name, type, value);
			} catch (Exception e) {
				throw new UpcastException(getLogger().message(-144, currentElement().getClass().getName()
					+ " <-- property"));
			}
		} else if (objectName.equals("inserted")) {
			// Setting edit here makes the revision pushed for this element below carry "inserted"
			// (or "deleted" for the next case).
			pushElement(currentElement().newInserted());
			edit = "inserted";
		} else if (objectName.equals("deleted")) {
			pushElement(currentElement().newDeleted());
			edit = "deleted";
		} else if (objectName.equals("block")) {
			pushElement(currentElement().newBlock(lang2));
		} else if (objectName.startsWith("http://www.w3.org/1998/Math/MathML")) {
			pushElement(currentElement().newGenericElement(null));	
		} else if (objectName.equals("extobject")) {
			pushElement(currentElement().newGenericElement(null));
		} else {
			pushElement(currentElement().newGenericElement(null));
			getLogger().message(-101, objectName);
		}

		t_element = currentElement();

		// From here the code works on whatever element the branch above pushed, including elements
		// pushed again and discard nodes.
		t_element.addBookmarkId(id);
		t_element.readAttributes(att);
		
		// Keyed by the element's hash code so closeElement can end this revision. The authorname
		// attribute goes into the revision's author slot and the merged author/authorid/authorabbr
		// value into its authorabbr slot.
		Revision tmpRev = pushRevision(authorname, author, edit, datetime, t_element.hashCode());
		t_element.setRevision(tmpRev);
		
		if (tmpRev.getSourceId() != null) {
			t_element.getDocument().getRevisionTable().addSource(tmpRev.getSourceId());
		}
        
        newgroup.setOwner(t_element);
		// The element's own group state is merged with the matched properties, then the
		// inherited-only group replaces its current group.
		t_element.replaceCurrentGroup(PropertyGroup.merge(t_element.currentGroupState(),newgroup));
		t_element.setCurrentGroup(currentGroup);
		
		// Attaches the top of languageStack, i.e. this element's xml:lang or the inherited one, as
		// an ident under key 216.
		setElementProperty(RtfProperty.create(t_element, 216, CSSValue.createIdent(languageStack.peek())));
		
		// Each enter here is matched by a leave in closeElement for the same ListItemRef.
		if (t_element instanceof ListItemRef) {
			rootElement().getListItemTracker().enter((ListItemRef) t_element);
		}

		//LOCATION INFORMATION
		if (locator != null) {
			t_element.setLine(locator.getLineNumber());
			t_element.setColumn(locator.getColumnNumber());
		}
		// OFFSET
		t_element.setOffset(rootElement().getOffset());

		t_element.resolveParents(); 

	}
	
	/**
	 * Pops every level-2 element on top, then every level-1 element, then one more element.
	 * Example: after a table row caused an implicit tgroup (level 1), closing the table closes the
	 * tgroup first and then the table itself.
	 */
	public void closeElements(Locator locator) {
		while (currentLevel() == 2) {
			closeElement(locator);
		}
		while (currentLevel() == 1) {
			closeElement(locator);
		}
		closeElement(locator);
	}
	
	private RtfElement currentElement() {
		return (RtfElement) elementStack.peek();
	}
	
	private int currentLevel() {
		return ((Integer) levelStack.peek()).intValue();
	}
	
	/**
	 * The level is always 0 here; openImplicitElement overwrites it afterwards for implicit
	 * elements.
	 */
	private void pushElement(RtfElement rf) {
		elementStack.push(rf);
		levelStack.push(IntegerCache.valueOf(0));
	}
	
	/**
	 * Starts and ends a revision keyed by this handler's hash code, so the revision stack is
	 * unchanged afterwards. The result is decided from the revision that currentRevision returns,
	 * which may be an enclosing one, compared against "deleted".
	 */
	private boolean isDeleted(String authorname, String author, String edit, String datetime) {
		Revision rev;
		pushRevision(authorname, author, edit, datetime, hashCode());
		rev = popRevision(hashCode());
		if (rev.getAuthorOrNone().equals("deleted")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Counts the characters, lets the current element create a text node, and gives that node its
	 * own start/end revision pair keyed by its hash code.
	 */
	public void appendText(String tmpString) throws UpcastException {
		Revision tmpRev;
		
		context.getAppObject().incrementCharacterCounter(tmpString.length());
		if (getLogger().isDebugEnabled()) {
			getLogger().detail("{0} <-append- #PCDATA=\"{1}\"", currentElement().getName(), tmpString);
		}

		PcData t;
		
		// A null return means the current element created no text node, and the text is then only
		// counted.
		if ((t = currentElement().appendText(tmpString)) != null) {
			tmpRev = pushRevision(null, null, null, null, t.hashCode());
			
			// The text is cleared first because the whitespace handler decides what text the node
			// finally holds from the raw string.
			t.setText("");
			whiteSpaceHandler.text(t, tmpString); 
			
			t.setRevision(tmpRev);

			if (tmpRev.getSourceId() != null) {
				t.getDocument().getRevisionTable().addSource(tmpRev.getSourceId());
			}
            
			popRevision(t.hashCode());
		}
	}
	
	/**
	 * Handles "revision start|end key=\"value\"..." arrays; arguments from index 2 are parsed as
	 * parameters and unknown keys are ignored.
	 */
	public void handleRevisionPI(String[] args) {
		Stack t;

		String edit = null;
		String author = null;
		String datetime = null;
		String authorabbr = null;
		long refId = 0;

		if (args[0].equalsIgnoreCase("revision")) {
			for (int i = 2; i < args.length; i++) {
				t = Utility.resolveParameters(args[i]);
				
				// Only the first parameter of each argument is used; an empty string parses to
				// nothing and is skipped, which is how pushRevision leaves out absent fields.
				Pair pair = (Pair) (t.empty() ? null : t.elementAt(0));
				if (pair != null) {
					if (pair.first().toString().equals("edit")) {
						edit = pair.second().toString();
					} else if (pair.first().toString().equals("author")) {
						author = pair.second().toString();
					} else if (pair.first().toString().equals("datetime")) {
						datetime = pair.second().toString();
					} else if (pair.first().toString().equals("authorabbr")) {
						authorabbr = pair.second().toString();
					} else if (pair.first().toString().equals("refid")) {
						// A refid that is not a valid long makes parseLong throw
						// NumberFormatException out of this method.
						refId = Long.parseLong(pair.second().toString());
					}
				}
			}


			// A missing or unrecognised edit value is logged; a missing one then defaults to
			// "none".
			if (args[1].equalsIgnoreCase("start")) {
				if (edit == null
					|| !(edit.equals("inserted")
							|| edit.equals("deleted") || edit.equals("none"))) {
					getLogger()
						.message(
							-68,
							baseFile,
							"revision PI: 'edit' attribute MUST be specified and have one of the values 'none', 'inserted' or 'deleted'");
				}
				
				if (edit == null) {
					edit = "none";
				}

				// "inherit" copies the current top revision and gives the copy the new refid, so a
				// later end with that refid removes the copy only.
				if (edit.equals("inherit")) {
					revisionStack.push(((Revision) revisionStack.peek()).copy());
					((Revision) revisionStack.peek()).setSequence(refId);
				} else {
					revisionStack.push(new Revision(author, authorabbr, edit,
						datetime, refId));	
				}
				

				if (getLogger().isDebugEnabled()) {
					getLogger().verbose("rev  => {0}   stack={1}", new Long(refId), revisionStack);
				}
			} else if (args[1].equalsIgnoreCase("end")) {
				boolean found = false;
				Revision tmp;
				// Searches from the top and removes only the nearest entry with this refid, so
				// ends that arrive out of order still remove the right revision, and an element
				// pushed twice pairs with its latest start.
				for (int i = (revisionStack.size() - 1); i >= 0; i--) {
					tmp = (Revision) revisionStack.elementAt(i);

					if (tmp.getSequence() == refId) {
						revisionStack.remove(i);
						found = true;
						
						if ( getLogger().isDebugEnabled() )
						  getLogger().detail("rev <= {0}", new Long(refId)); 
						
						break;
					}
				}
				// An unmatched end is logged and the stack is left unchanged.
				if (!found) {
					getLogger().message(-68, baseFile,
						"revision PI/attributes nesting mismatch: found no opening instance for close (refid = "+refId+") - not popping the stack!");
				}
			} else {
				getLogger().message(-68, baseFile,
					"revision PI: cannot determine its type, must be 'start' or 'end' - processing skipped");
			}
		}
	}
	
	
	
	/**
	 * Absent author, authorabbr and date become empty arguments that handleRevisionPI skips; a
	 * missing edit is sent as "none".
	 */
	private Revision pushRevision(String author, String authorabbr, String edit, String date, long refId) {
		handleRevisionPI( new String[] {"revision" , "start", 
			author != null ? ("author=\"" + author + "\"") : "",
			authorabbr != null ? ("authorabbr=\"" + authorabbr + "\"") : "",
			edit != null ? ("edit=\"" + edit + "\"") : "edit=\"none\"",
			"refid=\"" + refId + "\"",
			date != null ? ("datetime=\"" + date + "\"") : ""});
		// Returns currentRevision, not necessarily the entry just pushed, since that search skips
		// entries whose author is "none".
		return currentRevision();
	}
	
	/**
	 * Captures the current revision before ending refId, so callers get the revision that was in
	 * effect for the element.
	 */
	private Revision popRevision(long refId) {
		Revision result = currentRevision();
		handleRevisionPI( new String[] {"revision" , "end", "refid=\"" + refId + "\""});
		return result;
	}
	
	/**
	 * Walks from the top and returns the first revision whose author is not "none"; if every entry
	 * has author "none", the base revision at index 0 is returned.
	 */
	private Revision currentRevision() {
		Revision tmp;
		for (int l = (revisionStack.size() - 1); l >= 0; l--) {
			tmp = (Revision) revisionStack.elementAt(l);
			
			if (!tmp.getAuthor().equals("none")) {
				return tmp;
			}
		}
		return (Revision) revisionStack.elementAt(0);
	}
	
	/**
	 * Always targets the top of elementStack, so callers must invoke it while the intended element
	 * is still on top.
	 */
	public void setElementProperty(RtfProperty p) throws UpcastException {
		if (getLogger().isDebugEnabled()) {
			getLogger().detail("set elem prop {0}", p);
		}
		currentElement().addProperty(p);
	}
	
	public RtfDocument rootElement() {
		return (RtfDocument) elementStack.elementAt(0);
	}
	
	public String resolveUrl(String url) throws UpcastException {
		try {
			if (url.startsWith("/")) {
				URL u = new URL(baseFile.toURLString());
				StringBuffer buf = new StringBuffer();
				buf.append(u.getProtocol());
				buf.append("://");
				if (u.getAuthority() != null) {
					buf.append(u.getAuthority());
				}
				buf.append(url);
				return buf.toString();
			} else if (url.startsWith("http://")
					|| url.startsWith("file://")
					|| url.startsWith("https://")) {
				return new DiskFile(url).toURLString();
			} else if (url.length() > 2 && ((url.charAt(1) == ':') || url.charAt(1) == '|')) {
				return new DiskFile(url).toURLString();
			} else {
				// Relative paths are appended to the base by string concatenation for non-file
				// bases and resolved as local paths against the base directory for file bases.
				if (!baseFile.toURLString().startsWith("file:")) {
					return new URL(baseFile + url).toExternalForm();
				} else {
					return new DiskFile(DiskFile.calcAbsolutePath(baseFile
						.toLocalPathString(),
						(new DiskFile(url)).toLocalPathString())).toURLString();
				}
			}
		} catch (Exception ex) {
			throw new UpcastException(ex);
		}
	}
	
	private void openImplicitElement(int l, String name, Attributes attributes, Stack styleStack,
			org.xml.sax.Locator loc) throws UpcastException {
		getLogger().verbose("opening anonymous object {0}", name);
		openElement(name, attributes, styleStack, loc);
		levelStack.pop();
		levelStack.push(IntegerCache.valueOf(l));
	}
	
	/**
	 * Pops the top element and its level, language and revision, then removes blank discard nodes,
	 * runs postInit, and closes the element's whitespace and list-tracking scopes.
	 */
	private void closeElement(Locator locator) {
		RtfElement toBeClosedElement = currentElement();
		
		// a list item without any children gets an empty par element,
		// so that the item is not left empty
		if (toBeClosedElement instanceof ListItem) {
			// An empty list item gets an empty "par" child, opened and closed here while the item
			// is still on top, so the item never stays empty.
			if (toBeClosedElement.getChildren().size() == 0 )  {
				openElement("par", new AttributesImpl(), new Stack(), locator);
				closeElements(locator);
			}
		}
		
		getLogger().detail("closing object {0}", currentElement().getName());
		// The three parallel stacks are popped together; skipping one would leave them out of step
		// for every later element.
		elementStack.pop();
		levelStack.pop();
		languageStack.pop();
		
		// Ends the revision started in openElement for this element's hash code and stores the
		// revision that was current just before ending it.
		toBeClosedElement.setRevision(popRevision(toBeClosedElement.hashCode()));
		
		// A discard node whose top render hints are present but blank is detached from its parent;
		// nodes with null hints stay.
		if (toBeClosedElement instanceof DiscardDestination) {
			if ( ((DiscardDestination)toBeClosedElement).getRenderHintsTop() != null ) {
				if (((DiscardDestination) toBeClosedElement).getRenderHintsTop().trim().length() == 0) {
					toBeClosedElement.getParent().removeChild(toBeClosedElement);
				}
			}
		}
		
		// A failing postInit is logged and does not stop closing, so the stacks stay balanced.
		try {
			toBeClosedElement.postInit();
		} catch (Exception ig) {
			getLogger().error("Error during post-initialization of element " + toBeClosedElement.getName() + ": " + ig.getMessage());
		}
		
		whiteSpaceHandler.endElement();
		
		if (toBeClosedElement instanceof ListItemRef) {
			rootElement().getListItemTracker().leave((ListItemRef) toBeClosedElement);
		}
	}
	
	/**
	 * Searches from the top of elementStack: a TableGroup found first means nothing is needed; a
	 * table found first gets an implicit tgroup at level 1; if neither exists, message -148 is
	 * logged and the caller continues with the current element.
	 */
	private void ensureTableGroup(org.xml.sax.Locator loc) throws UpcastException
	{
		for (int i = (elementStack.size() - 1); i >= 0; i--) {
			if (elementStack.elementAt(i) instanceof TableGroup) {
				return;
			} else if (elementStack.elementAt(i) instanceof RtfTable) {
				openImplicitElement(1, "tgroup", new AttributesImpl(),
					new Stack(), loc);
				return;
			}
		}
		getLogger().message(-148, describeLocation(loc));
	}
	
	/**
	 * Produces "systemId#line:column", using "[unknown system-id]" and -1 for each number when no
	 * locator is available.
	 */
	public String describeLocation(Locator locator) {
		String file = (locator != null ? locator.getSystemId() : "[unknown system-id]");
		int line = (locator != null ? locator.getLineNumber() : -1);
		int col = (locator != null ? locator.getColumnNumber() : -1);
		return file + "#" + line + ":" + col;
	}

	/**
	 * Writes out the document contents.
	 *
	 */
	public void writeDocument (Writer wrt) throws UpcastException {
		((RtfElement)elementStack.elementAt (0)).write (wrt, 0);
	}
	
	
	
}
