package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.core.UpcastDocument;

import java.util.Stack;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Can consist of subelements and a trailing sequence.
 * 
 * 
 */
public class NodeStack {
	/**
	 * Child and trailing nodes are kept apart; each fragment keeps insertion order, bottom of
	 * stack first.
	 */
	private Stack nodes = new Stack();
	private Stack trailingNodes = new Stack();
	private UpcastDocument document = null;

	public NodeStack(final UpcastDocument document) {
		this.document = document;
	}

	/**
	 * Füge Element als Kind-Knoten zum Stapel hinzu.
	 */
	public void addNode(final Node node) {
		nodes.push(node);
	}

	/**
	 * Füge Element als Folge-Knoten zum Stapel hinzu.
	 */
	public void addTrailingNode(final Node node) {
		trailingNodes.push(node);
	}

	/**
	 * get representing substack
	 *
	 */
	public Stack getNodes() {
		// Returns the live stack, not a copy.
		return nodes;
	}

	/**
	 * transforms nodes into fragment
	 */
	public DocumentFragment toFragment() {
		DocumentFragment fragment = document.createDocumentFragment();
		for (int i = 0; i < nodes.size(); i++) {
			// appendChild moves a node out of any earlier parent, so a second call moves the nodes
			// out of the first fragment.
			fragment.appendChild((Node) nodes.elementAt(i));
		}
		return fragment;
	}

	/**
	 * transforms trailingNodes into fragment
	 *
	 */
	public DocumentFragment toTrailingFragment() {
		DocumentFragment fragment = document.createDocumentFragment();
		for (int i = 0; i < trailingNodes.size(); i++) {
			fragment.appendChild((Node) trailingNodes.elementAt(i));
		}
		return fragment;
	}

	/**
	 * check if a target is in the stack
	 *
	 * @param target
	 *            String
	 * @return boolean
	 */
	public boolean hasTarget(final String target) {
		// Checks only direct entries, not descendants, for a "target" element with a matching id.
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.elementAt(i) instanceof Element) {
				Element el = (Element) nodes.elementAt(i);
				if (UpcastDocument.getElementName(el).equals("target")
						&& target.equals(UpcastDocument.getElementAttribute(el, "id"))) {
					return true;
				}
			}
		}
		return false;
	}
}
