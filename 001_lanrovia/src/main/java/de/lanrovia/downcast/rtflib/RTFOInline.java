/*
 * Renders one inline run as an RTF group. render looks up the character style named in styleName,
 * merges that style's properties beneath the run's own, and writes the group's opening controls
 * and the merged list. It then writes the children between revision marks. setProperty keeps the
 * style name out of the stored property list and refuses padding. renderProperty keeps
 * order-dependent state about the border and padding properties it is given. The append methods
 * build the child tree before render runs.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/**
 * RTFO object class for an inline run of characters: a group carrying the character style and
 * the run's own formatting around its children.
 */
public class RTFOInline extends RTFOBase {

	/**
	 * Character style looked up at render time. The non-breaking spaces are part of the name,
	 * and this same name is the fallback when a lookup fails.
	 */
	protected String styleName = "dc_Default\u00a0Paragraph\u00a0Font";
	/**
	 * -1 means no property from 16 to 21 has been seen yet.
	 */
	private int lastBorderProperty = -1;
	/**
	 * Tells whether the style property recorded in lastBorderProperty was hidden or none; the
	 * inside-border cases also set it true. It is read by the width, colour and padding cases.
	 */
	private boolean borderHidden = false;

	public RTFOInline(RTFODocument theOwner) throws UpcastException {
		super(theOwner);
	}

	@Override
	protected void initialize() throws UpcastException {
		setProperties(new RTFOPropertyList(getOwnerDocument(), this, true));
	}

	@Override
	protected String getUserClassName() {
		return "Inline";
	}

	/**
	 * A run never reports an effective revision of its own.
	 */
	@Override
	protected RevisionData getCurrentRevdata() {
		return null;
	}

	/**
	 * Border side properties (8 to 15, 40 to 43) are skipped while the side's style (16 to 19)
	 * seen last is hidden or none; 20 to 25 are always skipped.
	 */
	@Override
	public boolean renderProperty(Writer w, int mode, RTFOProperty p) throws UpcastException {
		// State persists across calls on one instance, so skipping depends on order. 16 governs 8,
		// 12 and 42; 17 governs 9, 13 and 41; 18 governs 10, 14 and 43; 19 governs 11, 15 and 40.
		switch (p.getKind()) {
		// Example: if BorderTopStyle "none" arrives and then BorderTopWidth, the style case
		// records top style with borderHidden true, so the width returns true and is skipped. If
		// BorderRightStyle came between them, the width is kept, because lastBorderProperty no
		// longer names the top style.
		case PropertyConstants.kCSS_BorderTopWidth:
		case PropertyConstants.kCSS_BorderTopColor:
		case PropertyConstants.kCSS_PaddingTop:
			return lastBorderProperty == PropertyConstants.kCSS_BorderTopStyle && borderHidden;
		case PropertyConstants.kCSS_BorderRightWidth:
		case PropertyConstants.kCSS_BorderRightColor:
		case PropertyConstants.kCSS_PaddingRight:
			return lastBorderProperty == PropertyConstants.kCSS_BorderRightStyle && borderHidden;
		case PropertyConstants.kCSS_BorderBottomWidth:
		case PropertyConstants.kCSS_BorderBottomColor:
		case PropertyConstants.kCSS_PaddingBottom:
			return lastBorderProperty == PropertyConstants.kCSS_BorderBottomStyle && borderHidden;
		case PropertyConstants.kCSS_BorderLeftWidth:
		case PropertyConstants.kCSS_BorderLeftColor:
		case PropertyConstants.kCSS_PaddingLeft:
			return lastBorderProperty == PropertyConstants.kCSS_BorderLeftStyle && borderHidden;
		case PropertyConstants.kCSS_BorderTopStyle:
		case PropertyConstants.kCSS_BorderRightStyle:
		case PropertyConstants.kCSS_BorderBottomStyle:
		case PropertyConstants.kCSS_BorderLeftStyle:
			lastBorderProperty = p.getKind();
			// Only the exact lower-case strings hidden and none hide a side. Any other value, such
			// as solid, clears borderHidden, and the style itself is kept (false).
			borderHidden = p.getPropertyAsString().equals("hidden") || p.getPropertyAsString().equals("none");
			return borderHidden;
		// Inside styles are always dropped. Because they record themselves as last, a following
		// width, colour or padding of an outer side is kept unless that side's own style comes
		// after.
		case PropertyConstants.kCSS_BorderHorizontalInsideStyle:
		case PropertyConstants.kCSS_BorderVerticalInsideStyle:
			lastBorderProperty = p.getKind();
			borderHidden = true;
			return true;
		// These set borderHidden but leave lastBorderProperty as it was. So a later width, colour
		// or padding of the side whose style was seen last is then skipped, even if that style was
		// visible.
		case PropertyConstants.kCSS_BorderHorizontalInsideColor:
		case PropertyConstants.kCSS_BorderVerticalInsideColor:
		case PropertyConstants.kCSS_BorderHorizontalInsideWidth:
		case PropertyConstants.kCSS_BorderVerticalInsideWidth:
			borderHidden = true;
			return true;
		// Any other property is kept.
		default:
			return false;
		}
	}

	/**
	 * Property 6 only names the character style and is not stored. Properties 40 to 43 are
	 * rejected with message -111.
	 */
	@Override
	public void setProperty(int property, CSSValue value) throws UpcastException {
		// Neither the style case nor the padding case calls super.setProperty. Padding set through
		// this method therefore never reaches the run's own property list, and a second style name
		// simply overwrites the first.
		switch (property) {
		case PropertyConstants.kCSS_CharacterStyle:
			styleName = value.getAsString();
			break;
		case PropertyConstants.kCSS_PaddingLeft:
		case PropertyConstants.kCSS_PaddingRight:
		case PropertyConstants.kCSS_PaddingTop:
		case PropertyConstants.kCSS_PaddingBottom:
			logMessage(-111, (Object[]) null);
			break;
		default:
			super.setProperty(property, value);
			break;
		}
	}

	/**
	 * An unknown style is reported (-112) and the default paragraph font used instead; a style
	 * that is not a character style is reported (-113) but used. The run's own properties
	 * override those of its style.
	 */
	@Override
	public void render(Writer w, int format) throws UpcastException {
		logRenderEnter();
		// The revision data is fetched once and used for both the start and the end mark, so the
		// two always refer to the same data.
		RevisionData rev = getRevdataForRendering();
		// The opening id is written before the group opens, and the closing id after the group
		// closes, so the id marks wrap the whole run group.
		renderId(w, format, true);
		try {
			// Example: if styleName "Emphasis" is missing from the stylesheet, -112 is logged and
			// the default paragraph font is looked up instead. isCharacterStyle stays false on
			// this path, so no cs control is written even if the fallback is a character style,
			// but its properties are still merged.
			RTFOStyleDefinition style = getOwnerDocument().getStylesheet().getStyleByName(styleName);
			boolean isCharacterStyle = false;
			if (style == null) {
				logMessage(-112, new Object[] { styleName });
				style = getOwnerDocument().getStylesheet().getStyleByName("dc_Default\u00a0Paragraph\u00a0Font");
			} else {
				isCharacterStyle = style.getStyleType() == RTFOStyleDefinition.kCharacterStyle;
				if (!isCharacterStyle)
					logMessage(-113, new Object[] { style.getStyleName() });
			}

			RTFOPropertyList props = getProperties();
			// If the fallback lookup also returns null, the run's own list is rendered unmerged.
			if (style != null)
				props = RTFOPropertyList.mergePropertyLists(style.getProperties(), props);

			writeOpenGroup(w);
			// A missing property 4 counts as true, so plain is written only when it is explicitly
			// false.
			if (!props.getPropertyAsBoolean(PropertyConstants.kCSS_Additive, true))
				writeRTFControl(w, "plain");
			// cs is written only for a found character style that is a real style. A paragraph
			// style named here adds its merged properties but no cs number.
			if (isCharacterStyle && style.isRealStyle())
				writeRTFControl(w, "cs", style.getStyleNumber());
			// This comes after plain and cs, so all formatting controls precede the revision start
			// and the children.
			props.render(w, format);

			// The revision marks sit inside the group, after the formatting.
			renderRevisionStart(w, rev, false);
			// The children render inside this run's group, so formatting set above stops at
			// writeCloseGroup.
			renderChildren(w, format);
			renderRevisionEnd(w, rev, false);
			writeCloseGroup(w);
		} catch (IOException e) {
			// Writer IOExceptions are wrapped, so callers deal with UpcastException only.
			throw new UpcastException(e);
		}
		renderId(w, format, false);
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

	@Override
	public RTFOInline appendInline() throws UpcastException {
		// Each append method below creates a child for the same owner document and casts the node
		// that appendChild returns. If a node of another type came back, the cast would throw
		// ClassCastException.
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

	@Override
	protected boolean isInlineElement() {
		// Reported as inline, unlike RTFOParagraph, and as not a subdocument, unlike RTFOChoice
		// and RTFOOLE.
		return true;
	}

	@Override
	protected boolean isSubdocElement() {
		return false;
	}
}
