/*
 * Renders a paragraph as a reset, style and formatting header, then its inline children, then a
 * paragraph mark. render resolves the style named in the paragraph's own properties and merges
 * that style's properties beneath them. It brackets all output with a push and a pop on the shared
 * state stack, which also supplies the table nesting depth. The append methods build the children
 * before render runs. suppressParSymbol has to be called before render to drop the mark.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/**
 * RTFO object class for a paragraph: paragraph style (property 7, "Normal" if none), the
 * paragraph's own formatting, its inline content and the paragraph mark.
 */
public class RTFOParagraph extends RTFOBase {

	/**
	 * Set for the last paragraph of a cell, note or document, which ends without a paragraph
	 * mark.
	 */
	private boolean parSymbolSuppressed = false;

	public RTFOParagraph(RTFODocument theOwner) throws UpcastException {
		super(theOwner);
	}

	@Override
	protected void initialize() throws UpcastException {
		setProperties(new RTFOPropertyList(getOwnerDocument(), this, true));
	}

	@Override
	protected String getUserClassName() {
		return "Paragraph";
	}

	/**
	 * This only sets the flag, and nothing in this class clears it again.
	 */
	public void suppressParSymbol() {
		parSymbolSuppressed = true;
	}

	@Override
	public RTFOParagraph findLastParagraph() {
		// A paragraph is its own last paragraph, so a search through nested containers ends at
		// this node.
		return this;
	}

	/**
	 * An unknown style is reported (-112) and Normal used instead. Formatting state changed by
	 * the paragraph's properties ends with the paragraph.
	 */
	@Override
	public void render(Writer w, int format) throws UpcastException {
		logRenderEnter();
		// The style name is read from the paragraph's own list, before merging; with no style
		// property set it is Normal.
		String styleName = getProperties().getPropertyAsString(PropertyConstants.kCSS_ParagraphStyle, "Normal");
		RTFOStyleDefinition style = getOwnerDocument().getStylesheet().getStyleByName(styleName);
		// Example: if a style Heading9 is missing, -112 is logged with that name and Normal is
		// used. If Normal is missing as well, style stays null, and the paragraph's own properties
		// render unmerged with no s control.
		if (style == null) {
			logMessage(-112, new Object[] { styleName });
			style = getOwnerDocument().getStylesheet().getStyleByName("Normal");
		}
		RTFOPropertyList props = getProperties();
		if (style != null)
			props = RTFOPropertyList.mergePropertyLists(style.getProperties(), props);

		// Any path added between this push and popStack must also pop, or the stack stays one
		// level deeper for everything rendered afterwards.
		getStateStack().pushStack();
		try {
			// pard and plain reset the paragraph and character formatting left by earlier output,
			// so only this paragraph's style and properties apply. They must therefore come before
			// s and the properties.
			writeRTFControl(w, "pard");
			writeRTFControl(w, "plain");
			// s is written only for a real paragraph style. A character style named here still has
			// its properties merged but gets no s number.
			if (style != null && style.isRealStyle() && style.getStyleType() == RTFOStyleDefinition.kParagraphStyle)
				writeRTFControl(w, "s", style.getStyleNumber());
			int tableNesting = getStateStack().getCurrentTableNesting();
			// A nesting of 2 writes intbl and then itap with 2; a nesting of 0 writes neither.
			if (tableNesting > 0) {
				writeRTFControl(w, "intbl");
				writeRTFControl(w, "itap", tableNesting);
			}
			// The properties are written after the style number and table controls, so the
			// paragraph's merged values come last in the header.
			props.render(w, format);

			// Unlike RTFOInline, the id marks sit inside the paragraph, after its formatting and
			// around the children only.
			renderId(w, format, true);
			renderChildren(w, format);
			renderId(w, format, false);

			// The mark is written last, after the closing id, so suppressing it changes nothing
			// else in the output.
			if (!parSymbolSuppressed)
				writeRTFControl(w, "par");
		} catch (IOException e) {
			throw new UpcastException(e);
		}
		// The pop comes after the par mark, so the mark is written while the paragraph's state is
		// still pushed.
		getStateStack().popStack();
		logRenderExit();
	}

	/**
	 * The text is set after appendChild, on the node that was added.
	 */
	@Override
	public RTFOText appendText(String text) throws UpcastException {
		RTFOText child = (RTFOText) appendChild(new RTFOText(getOwnerDocument()));
		child.setData(text);
		return child;
	}

	/**
	 * The append methods offer the same set as RTFOInline. Each creates a child for the same owner
	 * document and casts what appendChild returns.
	 */
	@Override
	public RTFOInline appendInline() throws UpcastException {
		return (RTFOInline) appendChild(new RTFOInline(getOwnerDocument()));
	}

	@Override
	public RTFOHighlight appendHighlight(String color) throws UpcastException {
		return (RTFOHighlight) appendChild(new RTFOHighlight(getOwnerDocument(), color));
	}

	@Override
	public RTFOFootnote appendFootnote(String id) throws UpcastException {
		return (RTFOFootnote) appendChild(new RTFOFootnote(getOwnerDocument(), id));
	}

	@Override
	public RTFOEndnote appendEndnote(String id) throws UpcastException {
		return (RTFOEndnote) appendChild(new RTFOEndnote(getOwnerDocument(), id));
	}

	@Override
	public RTFOImage appendImage(String url, String embedding) throws UpcastException {
		return (RTFOImage) appendChild(new RTFOImage(getOwnerDocument(), url, embedding));
	}

	@Override
	public RTFOObject appendObject(String type, String subtype) throws UpcastException {
		return (RTFOObject) appendChild(new RTFOObject(getOwnerDocument(), type, subtype));
	}

	@Override
	public RTFOTextbox appendTextbox() throws UpcastException {
		return (RTFOTextbox) appendChild(new RTFOTextbox(getOwnerDocument()));
	}

	@Override
	public RTFOPlain appendPlain() throws UpcastException {
		return (RTFOPlain) appendChild(new RTFOPlain(getOwnerDocument()));
	}

	@Override
	public RTFOHidden appendHidden() throws UpcastException {
		return (RTFOHidden) appendChild(new RTFOHidden(getOwnerDocument()));
	}

	@Override
	public RTFOAnnotation appendAnnotation(String id, String name) throws UpcastException {
		return (RTFOAnnotation) appendChild(new RTFOAnnotation(getOwnerDocument(), id, name));
	}

	@Override
	public RTFOTarget appendTarget(String name) throws UpcastException {
		return (RTFOTarget) appendChild(new RTFOTarget(getOwnerDocument(), name));
	}

	@Override
	public RTFOEndTarget appendEndTarget(String name) throws UpcastException {
		return (RTFOEndTarget) appendChild(new RTFOEndTarget(getOwnerDocument(), name));
	}

	@Override
	public RTFOLink appendLink(String targetId, String xlinkShow, String linkTitle) throws UpcastException {
		return (RTFOLink) appendChild(new RTFOLink(getOwnerDocument(), targetId, xlinkShow, linkTitle));
	}

	@Override
	public RTFOReference appendReference(String targetId, String action) throws UpcastException {
		return (RTFOReference) appendChild(new RTFOReference(getOwnerDocument(), targetId, action));
	}

	@Override
	public RTFOIndextarget appendIndextarget(Vector entries, String significance) throws UpcastException {
		return (RTFOIndextarget) appendChild(new RTFOIndextarget(getOwnerDocument(), entries, significance));
	}

	@Override
	public RTFOIndexentry appendIndexentry(int level) throws UpcastException {
		return (RTFOIndexentry) appendChild(new RTFOIndexentry(getOwnerDocument(), level));
	}

	@Override
	public RTFOSee appendSee() throws UpcastException {
		return (RTFOSee) appendChild(new RTFOSee(getOwnerDocument()));
	}

	@Override
	public RTFONewline appendNewline(String type) throws UpcastException {
		return (RTFONewline) appendChild(new RTFONewline(getOwnerDocument(), type));
	}

	@Override
	public RTFOPagebreak appendPagebreak() throws UpcastException {
		return (RTFOPagebreak) appendChild(new RTFOPagebreak(getOwnerDocument()));
	}

	@Override
	public RTFOColumnbreak appendColumnbreak() throws UpcastException {
		return (RTFOColumnbreak) appendChild(new RTFOColumnbreak(getOwnerDocument()));
	}

	@Override
	public RTFOGentext appendGentext(String type, String data) throws UpcastException {
		return (RTFOGentext) appendChild(new RTFOGentext(getOwnerDocument(), type, data));
	}

	@Override
	public RTFOInserted appendInserted() throws UpcastException {
		return (RTFOInserted) appendChild(new RTFOInserted(getOwnerDocument()));
	}

	@Override
	public RTFODeleted appendDeleted() throws UpcastException {
		return (RTFODeleted) appendChild(new RTFODeleted(getOwnerDocument()));
	}

	@Override
	public RTFOFormText appendFormText(String textType, String maxChars, String name, String defaultValue, String styleName,
			String helpText, String statuslineText, boolean fprotected, boolean fhasListbox) throws UpcastException {
		return (RTFOFormText) appendChild(new RTFOFormText(getOwnerDocument(), textType, maxChars, name, defaultValue, styleName,
				helpText, statuslineText, fprotected, fhasListbox));
	}

	@Override
	public RTFOFormCheckbox appendFormCheckbox(String name, String defaultValue, String selectedValue, String helpText,
			String statuslineText, boolean fprotected, boolean fhasListbox) throws UpcastException {
		return (RTFOFormCheckbox) appendChild(new RTFOFormCheckbox(getOwnerDocument(), name, defaultValue, selectedValue,
				helpText, statuslineText, fprotected, fhasListbox));
	}

	@Override
	public RTFOFormDropdown appendFormDropdown(String name, String defaultValue, String selectedValue, String helpText,
			String statuslineText, boolean fprotected, boolean fhasListbox) throws UpcastException {
		return (RTFOFormDropdown) appendChild(new RTFOFormDropdown(getOwnerDocument(), name, defaultValue, selectedValue,
				helpText, statuslineText, fprotected, fhasListbox));
	}

	@Override
	public RTFOChoiceList appendChoiceList() throws UpcastException {
		return (RTFOChoiceList) appendChild(new RTFOChoiceList(getOwnerDocument()));
	}

	/**
	 * Not inline and not a subdocument; RTFOInline differs from this only in being inline.
	 */
	@Override
	protected boolean isInlineElement() {
		return false;
	}

	@Override
	protected boolean isSubdocElement() {
		return false;
	}
}
