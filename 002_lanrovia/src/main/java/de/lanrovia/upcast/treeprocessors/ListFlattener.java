/*
 * Flattens nested lists by pushing list formatting down into their descendants, then removing the
 * list and item wrappers. A depth-first walk reaches each list before its items. The list branch
 * pushes an indent level onto the shared listLevels stack and copies the list's paragraph
 * properties into each item's character style. The item branch then copies that style into the
 * paragraph style of each non-list child and marks the first child as the one carrying the marker.
 * Visited wrappers are collected and removed only after the walk ends.
 */
package de.lanrovia.upcast.treeprocessors;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.style.CSSProperties;

import java.util.HashSet;
import java.util.Stack;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * TreeProcessor that copies list properties into the styles of list items and their content and finally removes
 * the visited list and item elements
 */
public class ListFlattener extends TreeProcessor {

	/**
	 * Indent levels of the enclosing lists, innermost on top; run() seeds it with 0 as the base
	 * for outermost lists.
	 */
	private Stack<Integer> listLevels;
	/**
	 * Wrapper elements waiting for removal after the walk; being a set, an item added once per
	 * element child is stored only once.
	 */
	private HashSet<Node> visitedNodes;
	private boolean pending = false;
	private boolean serializeMarkers = false;

	/**
	 * Class constructor
	 *
	 * @param pipeline
	 * @param module is expected to be of type RtfImporter
	 * @param styleResolver document style resolver
	 */
	public ListFlattener(Pipeline pipeline, RtfImporter module, DomHelper styleResolver) {
		super(pipeline, module, styleResolver);
		// Marker text is inserted into content only when the FlattenListOptions parameter contains
		// serializemarkers anywhere in its value.
		serializeMarkers = ((RtfImporter)getModule()).getParameterStringResolve("FlattenListOptions", "").indexOf("serializemarkers") > -1;
	}

	/**
	 * Flattens all lists of the document
	 *
	 * @return true for success, false otherwise
	 */
	@Override
	public boolean run() throws UpcastException {
		getLogger().verbose("running list flattener");
		listLevels = new Stack<Integer>();
		listLevels.push(0);
		visitedNodes = new HashSet<Node>();
		if (module instanceof RtfImporter) {
			// The traversal must finish before the removal below; removing wrappers mid-walk would
			// change the child lists that processChildren is iterating.
			boolean processingResult = super.run();
			// finally, remove the visited list and item elements from the tree
			for (Node i : visitedNodes) {
				try {
					// A failure is rethrown as UpcastException and stops removal of the remaining
					// nodes.
					XMLTools.removeNodeOnly(i);
				} catch (Exception e) {
					throw new UpcastException(e);
				}
			}
			return processingResult;
		} else
			return false;

	}

	/**
	 * Copies list styles into item styles and item styles into the styles of the item's content elements
	 *
	 * @param node
	 */
	@Override
	protected void processNode(Node node) throws UpcastException {
		if (module == null)
			return;

		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:

			Element element = (Element) node;
			String internalName = getStyleResolver().getInternalName(element);
			if (internalName.equals("list")) {

				// (1) get information from parent list style (RtfStyle)
				Element listElement = element;
				RtfStyle listStyle = getStyleResolver().getUserInfo(listElement).getCharacterStyle();
				// The new level is this list's left margin added either to 0, when the paragraph
				// property compared with 1 equals 1, or to the enclosing level. Example: enclosing
				// level 720 and margin 360 give 1080; with the property at 1 the level is 360.
				listLevels.push((listStyle.getInt(listStyle.getParagraphProps(),CSSProperties.translateToName(99))==1?0:listLevels.peek()) + listStyle.getLeftMargin());

				boolean firstItem = true;
				// Only direct item children are styled here; their content is styled when
				// processChildren later reaches each item.
				for (int i = 0; i < listElement.getChildNodes().getLength(); i++) {
					Node n = listElement.getChildNodes().item(i);
					if (n.getNodeType() == Node.ELEMENT_NODE
							&& getStyleResolver().getInternalName(n).equals("item")) {

						// (2) copy information into item style (RtfStyle)
						Element item = (Element) n;
						RtfStyle listItemElementStyle = getStyleResolver().getUserInfo(item).getCharacterStyle();
						// An item without a character style gets a new one, so the copied
						// properties have somewhere to go.
						if (listItemElementStyle == null)
							getStyleResolver().getUserInfo(item).setCharacterStyle(listItemElementStyle = new RtfStyle(getModule()));

						copyListStyle(listStyle, listItemElementStyle,listLevels.peek());
						if (firstItem) {
							firstItem = false;
							// The item branch copies this flag onto the item's content, so lists
							// must be handled before their items, as the walk order ensures.
							getStyleResolver().setInternalAttribute(item, "list-firstitem", "true");
						} else {
							getStyleResolver().setInternalAttribute(item, "list-firstitem", "false");
						}
						// (3) remember nodes we already processed...
						visitedNodes.add(node);
					}
				}
				// Children are walked while this list's level is on top, so items and nested lists
				// use it; the pop restores the enclosing level for later siblings.
				processChildren(node);
				listLevels.pop();

			}

			else if (internalName.equals("item")) {
				// (4) copy the item style into the style of each child element that is not a list

				Element listItemElement = element;
				RtfStyle listItemElementStyle = getStyleResolver().getUserInfo(listItemElement).getCharacterStyle(); // get the style assigned to the current list item
				if (listItemElementStyle == null) System.out.println("style on listitem == null!");
				boolean firstContentChild = true;
				for (int i = 0; i < listItemElement.getChildNodes().getLength(); i++) {
					Node n = listItemElement.getChildNodes().item(i);
					if (n.getNodeType() == Node.ELEMENT_NODE){
						Element ce = (Element) n;
						RtfStyle contentStyle = getStyleResolver().getUserInfo(ce).getParagraphStyle();

						// Nested lists are skipped because they are styled when the walk reaches
						// them through processChildren.
						if (!getStyleResolver().getInternalName(n).equals("list")) {

							//(5) make sure the child has a style and copy the item style into it
							if (contentStyle == null)
								getStyleResolver().getUserInfo(ce).setParagraphStyle(
										contentStyle = new RtfStyle(getModule()));

							copyItemStyle(listItemElementStyle, contentStyle,listLevels.peek(),firstContentChild);

							// only the first content child of an item carries the marker
							if (firstContentChild) {
								firstContentChild = false;
								// The item's numbering text is copied onto the content child, so
								// the marker remains available once the item wrapper is removed.
								getStyleResolver().setInternalAttribute(ce, "list-hasmarker", "true");
								getStyleResolver().setInternalAttribute(ce, "numberingtext",
										getStyleResolver().getInternalAttribute(listItemElement, "numberingtext"));

								if (serializeMarkers) {
									String numberingString = "\t";
									// The separator picks the string after the numbering text:
									// nothing gives none, space gives one space, and tab or any
									// other value keeps the tab. Example: numbering text 1. with
									// separator space inserts the text 1. followed by a space as
									// the first child.
									String separator = listItemElementStyle.getString(listItemElementStyle.getParagraphProps(), CSSProperties.translateToName(220));
									if (separator.equals("nothing")) numberingString = "";
									else if (separator.equals("tab")) numberingString = "\t";
									else if (separator.equals("space")) numberingString = " ";
									ce.insertBefore(getStyleResolver().createTextNode(getStyleResolver().getInternalAttribute(listItemElement, "numberingtext") + numberingString), ce.getFirstChild());
								}

							}
							else
								getStyleResolver().setInternalAttribute(ce, "list-hasmarker", "false");

							getStyleResolver().setInternalAttribute(ce, "list-firstitem", getStyleResolver().getInternalAttribute(listItemElement, "list-firstitem"));
						}
						// Records the item itself for removal after the walk.
						visitedNodes.add(node);
					}
				}
				processChildren(node);

			} else
				processChildren(node);

			break;
		default:
			processChildren(node);
		}

	}

	/**
	 * Copies list-related paragraph properties: six keys are written unconditionally, and five
	 * more only when the source has them. The left margin is then set from level, but a target
	 * value stored under _origleftmrg replaces it, and a value under _origtxtindent becomes the
	 * text indent.
	 */
	private void copyListStyle(RtfStyle copyfrom, RtfStyle copyto, int level) {
		copyto.putInt(copyto.getParagraphProps(), "_lstyl", copyfrom.getInt(copyfrom.getParagraphProps(), "_lstyl"));
		copyto.putInt(copyto.getParagraphProps(), CSSProperties.translateToName(99), copyfrom
				.getInt(copyfrom.getParagraphProps(), CSSProperties.translateToName(99)));
		copyto.putString(copyto.getParagraphProps(), CSSProperties.translateToName(219),
				copyfrom.getString(copyfrom.getParagraphProps(), CSSProperties
						.translateToName(219)));
		copyto.putString(copyto.getParagraphProps(), CSSProperties.translateToName(220),
				copyfrom.getString(copyfrom.getParagraphProps(), CSSProperties
						.translateToName(220)));
		copyto.putInt(copyto.getParagraphProps(), CSSProperties.translateToName(221),
				copyfrom.getInt(copyfrom.getParagraphProps(), CSSProperties
						.translateToName(221)));
		copyto.putString(copyto.getParagraphProps(), CSSProperties.translateToName(218),
				copyfrom.getString(copyfrom.getParagraphProps(), CSSProperties
						.translateToName(218)));
		if (copyfrom.hasKey(copyfrom.getParagraphProps(), CSSProperties.translateToName(272)))
			copyto.putString(copyto.getParagraphProps(), CSSProperties.translateToName(272),
				copyfrom.getString(copyfrom.getParagraphProps(), CSSProperties.translateToName(272)));
		if (copyfrom.hasKey(copyfrom.getParagraphProps(), CSSProperties.translateToName(273)))
			copyto.putString(copyto.getParagraphProps(), CSSProperties.translateToName(273),
				copyfrom.getString(copyfrom.getParagraphProps(), CSSProperties.translateToName(273)));
		if (copyfrom.hasKey(copyfrom.getParagraphProps(), CSSProperties.translateToName(306)))
			copyto.putString(copyto.getParagraphProps(), CSSProperties.translateToName(306),
				copyfrom.getString(copyfrom.getParagraphProps(), CSSProperties.translateToName(306)));

		if (copyfrom.hasKey(copyfrom.getParagraphProps(), CSSProperties.translateToName(217)))
			copyto.putInt(copyto.getParagraphProps(), CSSProperties.translateToName(217),
				copyfrom.getInt(copyfrom.getParagraphProps(), CSSProperties.translateToName(217)));
		if (copyfrom.hasKey(copyfrom.getParagraphProps(), CSSProperties.translateToName(211)))
			copyto.putInt(copyto.getParagraphProps(), CSSProperties.translateToName(211),
				copyfrom.getInt(copyfrom.getParagraphProps(), CSSProperties.translateToName(211)));

		copyto.setLeftMargin(level);

		// If either read throws, the exception is swallowed and the value set before it stays.
		try {
			copyto.setLeftMargin(copyto.getInt(copyto.getParagraphProps(), "_origleftmrg"));
		} catch (Exception e) {
		}
		;
		try {
			copyto.putInt(copyto.getParagraphProps(), CSSProperties.translateToName(27), copyto
					.getInt(copyto.getParagraphProps(), "_origtxtindent"));
		} catch (Exception e) {
		}
		;

	}

	private void copyItemStyle(RtfStyle copyfrom, RtfStyle copyto, int level, boolean firstItem) {
		copyListStyle(copyfrom, copyto, level);
	}

}
