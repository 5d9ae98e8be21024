package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.CSSSelector;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * The CSS rules of a document as RTFOStyleDefinition objects: rules for a single class become the
 * named styles of the RTF style sheet, all rules take part in matching elements (cascade by
 * selector weight, then by order), @page rules give the page properties.
 */
public class RTFOStylesheet extends RTFOBase {

	private List<RTFOStyleDefinition> styles = new ArrayList<RTFOStyleDefinition>();

	public RTFOStylesheet(RTFODocument ownerDoc) throws UpcastException {
		super(ownerDoc);
	}

	@Override
	protected void initialize() throws UpcastException {
	}

	@Override
	protected String getUserClassName() {
		return "Stylesheet";
	}

	/**
	 * Adds the rule selector { ruleset }. A rule for a single class that already has a style adds
	 * its declarations to that style, so each class name gives one RTF style.
	 */
	public RTFOStyleDefinition createStyle(CSSSelector selector, Stack ruleset) throws UpcastException {
		RTFOStyleDefinition style = new RTFOStyleDefinition(getOwnerDocument(), selector);
		if (style.isGeneralClass()) {
			RTFOStyleDefinition existing = getStyleByName(style.getStyleName());
			if (existing != null)
				style = existing;
		}
		if (!styles.contains(style)) {
			style.setStylesheetParent(this);
			style.setOrderIndex(styles.size());
			styles.add(style);
		}
		// Declarations go in one by one, so display sets the style type. A null ruleset makes an
		// empty style that the caller fills.
		for (int i = 0; ruleset != null && i < ruleset.size(); i++) {
			Pair pair = (Pair) ruleset.elementAt(i);
			style.setProperty(CSSProperties.translateToId((String) pair.first()), (CSSValue) pair.second());
		}
		return style;
	}

	/**
	 * The properties of all rules matching the element, the heavier rule winning; of equal
	 * weight the later one.
	 */
	public RTFOPropertyList matchAndCalcStyle(String elementName, Attributes attrs) {
		List<RTFOStyleDefinition> matching = new ArrayList<RTFOStyleDefinition>();
		for (RTFOStyleDefinition style : styles) {
			if (style.matches(elementName, attrs))
				matching.add(style);
		}
		Collections.sort(matching, new Comparator<RTFOStyleDefinition>() {
			public int compare(RTFOStyleDefinition a, RTFOStyleDefinition b) {
				return Long.compare(a.getWeight(), b.getWeight());
			}
		});
		RTFOPropertyList result = new RTFOPropertyList(getOwnerDocument(), getOwnerDocument(), false);
		for (RTFOStyleDefinition style : matching) {
			result = RTFOPropertyList.mergePropertyLists(result, style.getProperties().copy(getOwnerDocument()));
		}
		return result;
	}

	/**
	 * The style of a class name, or null if there is none.
	 */
	public RTFOStyleDefinition getStyleByName(String name) {
		String searchName = CSSProperties.normalizeSingleClassValue(name);
		for (RTFOStyleDefinition style : styles) {
			if (style.getStyleName().equals(searchName))
				return style;
		}
		return null;
	}

	/**
	 * The style named as base style (property 309) of the given style, or null.
	 */
	public RTFOStyleDefinition getSpecifiedBaseStyle(RTFOStyleDefinition style) {
		RTFOProperty base = style.getProperties().getProperty(PropertyConstants.kCSS_BasedOn);
		if (base == null || base.isSynthetic())
			return null;
		return getStyleByName(base.getPropertyAsString());
	}

	/**
	 * The style whose list item reference is the given list group and level, or null.
	 */
	public RTFOStyleDefinition getListReferringStyle(int listGroup, int listLevel) {
		for (RTFOStyleDefinition style : styles) {
			if (style.getListItemInfoRef() != null && style.getListItemInfoRef().getManualListGroup() == listGroup
					&& style.getListItemInfoRef().getSpecifiedListLevel() == listLevel)
				return style;
		}
		return null;
	}

	/**
	 * The properties of the @page rules of this page name ("" for @page without name), in rule
	 * order, owned by owner.
	 */
	public RTFOPropertyList calculatePageProperties(RTFOBase owner, String pageName) {
		RTFOPropertyList result = new RTFOPropertyList(getOwnerDocument(), owner, false);
		for (RTFOStyleDefinition style : styles) {
			if (style.isPageRule() && pageName.equals(style.getStyleName()))
				result = RTFOPropertyList.mergePropertyLists(result, style.getProperties().copy(owner));
		}
		return result;
	}

	/**
	 * Writes the style sheet group: one entry for each real paragraph, character or section
	 * style of a single class.
	 */
	@Override
	public void render(Writer out, int mode) throws UpcastException {
		logRenderEnter();
		try {
			writeOpenGroup(out);
			writeRTFControl(out, "stylesheet");
			for (RTFOStyleDefinition style : styles) {
				if (!style.isGeneralClassForStylesheet() || !style.isRealStyle())
					continue;
				writeOpenGroup(out);
				style.render(out, 1);
				writeText(out, style.getStyleName().replace('\u00a0', ' ') + ";", 0);
				writeCloseGroup(out);
			}
			writeCloseGroup(out);
		} catch (IOException e) {
			throw new UpcastException(e);
		}
		logRenderExit();
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (RTFOStyleDefinition style : styles)
			buf.append(style.toString()).append(newline());
		return buf.toString();
	}

	@Override
	protected boolean isInlineElement() {
		return false;
	}

	@Override
	protected boolean isSubdocElement() {
		return true;
	}
}
