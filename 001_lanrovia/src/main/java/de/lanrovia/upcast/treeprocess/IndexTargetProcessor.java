/*
 * Rewrites index floaters in an upcast tree during a recursive walk driven by process. A floater
 * with subdoctype 18 loses one styling property across its subtree, and each par child is
 * unwrapped into the floater. When the par has character formatting, its content goes into a new
 * inline element that carries that formatting. A floater with subdoctype 17 first has nested
 * subdoctype-17 floaters lifted out to follow it, then has its paragraphs grouped into indexentry
 * elements by indexlevel. That new content is processed again before it replaces the floater's old
 * children. Other nodes just have their children walked.
 */
package de.lanrovia.upcast.treeprocess;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.rtf.RTFStyle;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.style.CSSProperties;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Index processing.
 * <p>
 * Floaters of subdoctype 18 have their paragraphs unwrapped, keeping character formatting in inline elements.
 * Floaters of subdoctype 17 have their paragraphs turned into indexentry elements. The level of an entry is
 * stored in the @indexlevel attribute.
 */
public class IndexTargetProcessor extends TreeProcessor {

	@SuppressWarnings("unchecked")
	public IndexTargetProcessor(final Pipeline converterParent, final RtfImporter filter, final UpcastDocument upcastDocument) {
		super(converterParent, filter, upcastDocument);
	}

	@Override
	protected void process(final Node node) throws UpcastException {
		// Without a filter no RTFStyle can be built, so the method returns before touching this
		// node or anything below it.
		if (getFilter() == null) {
			return;
		}
		Node tmpC;
		DocumentFragment e;

		switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				final Element ele = (Element)node;
				final String eleName = UpcastDocument.getUpcastNodeName(ele);
				// Both branches parse subdoctype with Integer.parseInt, so a floater is expected
				// to carry a numeric subdoctype attribute.
				if (eleName.equals("floater") && Integer.parseInt(UpcastDocument.getUpcastAttribute(ele, "subdoctype")) == 18) {
					e = getDOMDoc().createDocumentFragment();

					// strip this property from the floater and all its descendants
					removePropertyRecursive(ele, CSSProperties.translateToName(208));

					// Each pass moves or removes the current first child, so the loop drains the
					// floater while the fragment collects the replacement content in the original
					// order.
					while ((tmpC = ele.getFirstChild()) != null) {
						if (tmpC.getNodeType() == Node.ELEMENT_NODE) {
							final Element first = (Element)tmpC;
							if (UpcastDocument.getUpcastNodeName(first).equals("par")) {
								// Only character properties are copied from the par's diff style,
								// so paragraph-level formatting is dropped when the paragraph is
								// unwrapped.
								final RTFStyle diff = getConverterParent().getUpcastDocument().getXNode(first).getDiffStyle();
								final RTFStyle style = new RTFStyle(getFilter());
								if (diff != null) {
									for (final Object key : diff.getCharacterProperties().keySet()) {
										style.getCharacterProperties().put(key, diff.getCharacterProperties().get(key));
									}
									// An inline wrapper is made only when there is formatting to
									// keep; otherwise the par's children go straight into the
									// fragment.
									if (style.getCharacterProperties().size() > 0) {
										final Element ele2 = getDoc().createUpcastElement("inline");
										getConverterParent().getUpcastDocument().getXNode(ele2).setDiffStyle(style);
										try {
											XMLTools.moveChildren(first, ele2);
											ele.removeChild(first);
										} catch (final Exception e1) {
											getLogger().detail("exception at #1 in IndexTargetTreeprocessor: " + e1.getMessage());
										}
										e.appendChild(ele2);
									} else {
										try {
											XMLTools.moveChildren(first, e);
											ele.removeChild(first);
										} catch (final Exception e1) {
											getLogger().detail("exception at #2 in IndexTargetTreeprocessor: " + e1.getMessage());
										}
									}
								} else {
									try {
										XMLTools.moveChildren(first, e);
										ele.removeChild(first);
									} catch (final Exception e1) {
										getLogger().detail("exception at #3 in IndexTargetTreeprocessor: " + e1.getMessage());
									}
								}
							} else {
								// appendChild detaches the node from the floater, which is what
								// advances the loop for elements other than par.
								e.appendChild(first);
							}
						} else {
							e.appendChild(tmpC);
						}
					}
					// Appending a fragment inserts its children and leaves the fragment empty.
					ele.appendChild(e);
				} else if (eleName.equals("floater") && Integer.parseInt(UpcastDocument.getUpcastAttribute(ele, "subdoctype")) == 17) {

					// move nested floaters of the same kind behind this one
					final String internalPrefix = getDoc().getNamespaceManager().getPrefixForNamespace("http://namespaces.example/namespace/2006/upcast-internal") + ":";
					Element indexBreak;
					Node insertAfter = ele;
					// Nested subdoctype-17 floaters are lifted out first so their paragraphs are
					// not gathered into this floater's entries. Each is inserted after the one
					// moved before it, so nested floaters A then B end up as floater, A, B.
					for (final Iterator<Element> it = XMLTools.evaluateXPathDOM(getDoc().getNamespaceManager(), getDoc(), ele,
							"descendant::" + internalPrefix + "floater" + "[@" + internalPrefix + "subdoctype" + "='" + 17 + "']").iterator(); it.hasNext();) {
						indexBreak = it.next();
						// When insertAfter is the last child, getNextSibling is null and
						// insertBefore appends at the end of the parent.
						ele.getParentNode().insertBefore(indexBreak, insertAfter.getNextSibling());
						insertAfter = indexBreak;
					}

					// prevLevel only ever grows, so a new entry starts only when a par's level
					// exceeds every level seen so far. For levels 1, 2, 2, 1 this gives a level-1
					// entry and a level-2 entry, and the last two pars are appended to the level-2
					// entry, each preceded by a space.
					int prevLevel = 0, thisLevel;
					e = getDOMDoc().createDocumentFragment();

					Element currentIndexEntry = null, newIndexEntry;

					// Paragraphs inside subdoctype-18 floaters are excluded, so they stay with
					// their floater and are unwrapped later by the first branch.
					for (final Iterator<Element> it = XMLTools.evaluateXPathDOM(getDoc().getNamespaceManager(), getDoc(), ele,
							"descendant-or-self::" + internalPrefix + "par" + "[not(ancestor::" + internalPrefix + "floater" + "[@" + internalPrefix + "subdoctype"
									+ "='" + 18 + "'])]").iterator(); it.hasNext();) {
						final Element par = it.next();
						thisLevel = Integer.parseInt(UpcastDocument.getUpcastAttribute(par, "indexlevel"));

						final RTFStyle diff = getConverterParent().getUpcastDocument().getXNode(par).getDiffStyle();
						final RTFStyle style = new RTFStyle(getFilter());

						if (prevLevel < thisLevel) {
							prevLevel = thisLevel;
							currentIndexEntry = getDoc().createUpcastElement("indexentry");
							e.appendChild(currentIndexEntry);
							getDoc().setUpcastAttribute(currentIndexEntry, "indexlevel", Integer.toString(prevLevel));
						} else {
							newIndexEntry = currentIndexEntry;
							newIndexEntry.appendChild(getDoc().createTextNode(" "));
						}

						if (diff != null) {
							for (final Object key : diff.getCharacterProperties().keySet()) {
								style.getCharacterProperties().put(key, diff.getCharacterProperties().get(key));
							}
							if (style.getCharacterProperties().size() > 0) {
								final Element ele2 = getDoc().createUpcastElement("inline");
								getConverterParent().getUpcastDocument().getXNode(ele2).setDiffStyle(style);
								try {
									XMLTools.moveChildren(par, ele2);
									// Removal is from the floater itself. Any exception is logged
									// at detail level and the next par is still handled.
									ele.removeChild(par);
								} catch (final Exception e1) {
									getLogger().detail("exception at #1 in IndexTargetTreeprocessor: " + e1.getMessage());
								}
								currentIndexEntry.appendChild(ele2);
							} else {
								try {
									XMLTools.moveChildren(par, currentIndexEntry);
									ele.removeChild(par);
								} catch (final Exception e1) {
									getLogger().detail("exception at #2 in IndexTargetTreeprocessor: " + e1.getMessage());
								}
							}
						} else {
							try {
								XMLTools.moveChildren(par, currentIndexEntry);
								ele.removeChild(par);
							} catch (final Exception e1) {
								getLogger().detail("exception at #3 in IndexTargetTreeprocessor: " + e1.getMessage());
							}
						}
					}

					// Subdoctype-18 floaters that were not moved with a paragraph are kept behind
					// the new entries.
					for (final Iterator<Element> it = XMLTools.evaluateXPathDOM(getDoc().getNamespaceManager(), getDoc(), ele,
							"descendant::" + internalPrefix + "floater" + "[@" + internalPrefix + "subdoctype" + "='" + 18 + "'][not(ancestor::" + internalPrefix
									+ "floater" + "[@" + internalPrefix + "subdoctype" + "='" + 18 + "'])]").iterator(); it.hasNext();) {
						// Only the outermost subdoctype-18 floaters are matched, so inner ones
						// travel along inside them.
						e.appendChild(it.next());
					}

					// Processing the new children is what unwraps the collected subdoctype-18
					// floaters. getLength is read on every pass.
					for (int i = 0; i < e.getChildNodes().getLength(); i++) {
						process(e.getChildNodes().item(i));
					}

					try {
						// This clears whatever is left in the floater, such as non-par content
						// that was not collected, before the fragment is appended. Failures are
						// ignored.
						XMLTools.removeChildren(ele);
					} catch (final Exception ex) {}
					ele.appendChild(e);
				} else {
					processChildren(node);
				}
				break;

			default:
				processChildren(node);
				break;
		}
	} // process

	@Override
	protected void visit(final Node node) {
		throw new AbstractMethodError(); // never called in this processor
	}

	/**
	 * Removes the named property from the paragraph properties of the base style and from the
	 * character properties of the diff style, on this node and on every descendant, depth first.
	 */
	public void removePropertyRecursive(final Node node, final String propname) throws UpcastException {
		final NodeList childs;
		Object value = null;

		final RTFStyle attributs = getConverterParent().getUpcastDocument().getXNode(node).getBaseStyle();
		if (attributs != null) {
			value = attributs.removeProperty(attributs.getParagraphProperties(), propname);
		}

		final RTFStyle diff = getConverterParent().getUpcastDocument().getXNode(node).getDiffStyle();
		if (diff != null) {
			value = diff.removeProperty(diff.getCharacterProperties(), propname);
		}

		childs = node.getChildNodes();
		for (int i = 0; i < childs.getLength(); i++) {
			removePropertyRecursive(childs.item(i), propname);
		}
	}
}
