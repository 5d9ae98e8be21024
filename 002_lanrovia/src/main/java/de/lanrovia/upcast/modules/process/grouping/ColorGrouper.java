/*
 * Wraps runs of DOM sibling nodes that selectors have marked with a color into new internal group
 * elements, handling one color at a time. group works out the color order, sets currentColor and
 * walks the tree from the document root once for each color. The selectors run depth-first in
 * groupChildren, and groupSiblings then rebuilds each child list from those marks, so inner groups
 * are formed before the groups that enclose them. After all passes the marker-color set and the
 * per-node marks are cleared, whether or not a document was present.
 */
package de.lanrovia.upcast.modules.process.grouping;

import de.lanrovia.upcast.params.selectors.NodeMarks;
import de.lanrovia.upcast.params.selectors.NodeMarks.Tag;
import de.lanrovia.upcast.params.selectors.NodeSelector;
import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.markup.XMLTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ColorGrouper {

	/**
	 * Shared by the whole recursive walk; group sets it before each pass, and groupChildren reads
	 * it for every node it visits.
	 */
	private String currentColor = null;
	private de.lanrovia.upcast.modules.Module module = null;

	public ColorGrouper(final de.lanrovia.upcast.modules.Module module) {
		this.module = module;
	}

	private de.lanrovia.upcast.Pipeline getPipeline() {
		return module.getPipeline();
	}

	private de.lanrovia.upcast.modules.Module getModule() {
		return module;
	}


	/**
	 * Marker colors live in a pipeline variable as a TreeSet, so iterating them yields the colors
	 * in natural (alphabetic) order.
	 */
	private final TreeSet getMarkerColors() {
		return (TreeSet) getModule().getPipelineVariable("grouper:MarkerColors", new TreeSet());
	}

	/**
	 * Clears the color set and then every node's marks recursively from the root, so a later run
	 * starts without stale selections.
	 */
	private final void resetGrouping() throws UpcastException {

		// reset color information

		getModule().setPipelineVariable("grouper:MarkerColors", new TreeSet());

		// re-initialize all nodes

		initializeNodes(getModule().getDoc().getRootElement());
	}


	public void group() {

		try {

			TreeSet markeredColors = getMarkerColors();

			// prepare the grouping order information

			String colors[] = null;

			String direction = getModule().getParameterStringResolve("GroupingColorOrder", "alphabetic");

			if (direction.equalsIgnoreCase("alphabetic")) {

				// The sorted TreeSet order is used directly.
				colors = (String[]) markeredColors.toArray(new String[0]);

			} else if (direction.equalsIgnoreCase("only")) {

				// Only the configured colors are processed, in their configured order, whether or
				// not any node was marked with them.
				colors = Utility.resolveArgumentString(getModule().getParameterStringResolve("GroupingColors", ""), null);

			} else {

				// Preferred colors come first, then the remaining marked colors alphabetically.
				// For example, with marked {blue, green, red} and preferred red and yellow, the
				// result is red, blue, green; yellow is dropped because it is absent from the
				// marked set.
				colors = new String[markeredColors.size()];

				String[] preferred = Utility.resolveArgumentString(getModule().getParameterStringResolve("GroupingColors", ""), null);
				TreeSet shadow = new TreeSet(markeredColors);

				int ptr = 0;

				for (int ip = 0; ip < preferred.length; ip++) {
					// Removing from the shadow copy both checks membership and stops a preferred
					// color from appearing again among the leftovers.
					if (shadow.remove(preferred[ip])) {
						colors[ptr] = preferred[ip];
						ptr++;
					}
				}

				// write missing colors after all others

				String others[] = (String[]) shadow.toArray(new String[0]);

				for (int io = 0; io < others.length; io++) {
					colors[ptr] = others[io];
					ptr++;
				}

			}

			// skip if there's no document

			if (getModule().getDoc().getRootElement() != null) {

				// feed the grouper in the specified order

				for (int i = 0; i < colors.length; i++) {

					// Each color needs its own full pass, because the tree changes after every
					// pass.
					setCurrentColor(colors[i]);

					getModule().getProgressMeter().setStatus("grouping '" + getCurrentColor() + "'");

					getModule().issueDebug(4, "grouping elements for color '" + getCurrentColor() + "'");

					groupChildren(getModule().getDoc().getRootElement());
				}

			} else {
				getModule().issueDebug(1, "cannot run Grouper on document (it is empty)");
			}

			// reset color information and node marks
			resetGrouping();

		} catch (UpcastException e) {
			// If an exception occurs before resetGrouping, the reset is skipped and the colors and
			// marks stay in place.
			e.flushToLogger(getModule().getLogger());
		}

	}

	private void groupChildren(Node node) throws UpcastException {

		NodeList nl = node.getChildNodes();

		// The length is re-read on every iteration because selectors receive the live NodeList and
		// its index, and they may change the list.
		for (int i = 0; i < nl.getLength(); i++) {

			Node child = nl.item(i);

			NodeMarks pmi = getPipeline().getDomHelper().getUserInfo(child).getAttributeEntry(getCurrentColor());

			// recurse into children

			if (child.getNodeType() == Node.ELEMENT_NODE) {

				// The subtree is processed first, so a child's own children are already grouped
				// before any selectors run on the child itself.
				groupChildren(child);

			}

			if ((pmi != null) && (pmi.entries != null)) {

				// stop at the first selector that selects

				ArrayList selectors = pmi.entries;

				// A selector that throws is ignored and the next one is tried; the first selector
				// that returns true ends the loop.
				for (int ln = 0; ln < selectors.size(); ln++) {
					try {

						// Selectors are looked up by the string form of each stored entry.
						NodeSelector listener = NodeSelector.forKey(selectors.get(ln).toString());
						boolean found = listener.select(getPipeline(), getCurrentColor(), nl, i);
						if (found) {
							break;
						}
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}

		// go through childnodes and process them to generate grouping information

		groupSiblings(node, nl, getCurrentColor());

	}

    private Node createGroupElement(String element, String type, DocumentFragment fragment, HashSet attributes, HashMap parameters) {

        // An empty fragment is returned unchanged; appending it adds nothing, and in that case the
        // pending attributes and parameters are not cleared.
        if (fragment.hasChildNodes()) {

            // The group element's type attribute holds the color, so groups made for different
            // colors can be told apart.
            Element parent = getPipeline().getDomHelper().createInternalElement(element);

    		// set type of block

    		getPipeline().getDomHelper().setInternalAttribute(parent, "type", type);

            // store attributes in new parent, and reset attribute collection

    		for (Iterator aNames = attributes.iterator(); aNames.hasNext(); ) {
                Tag tag = (Tag) aNames.next();
    			getPipeline().getDomHelper().setAttribute(parent, tag.name, XMLTools.makeValidXMLName(tag.value), tag.label);
    		}
            // The collections passed in are shared with groupSiblings; clearing them here starts
            // the next group with no carried-over tags.
            attributes.clear();

            // store variables for new parent

    		for (Iterator vNames = parameters.keySet().iterator(); vNames.hasNext(); ) {

                String name = vNames.next().toString();

                try {
                    getPipeline().getDomHelper().getUserInfo(parent).putVariable(new QualifiedName(name), (UPLValue) parameters.get(name));
                } catch (UpcastException e) {
                    getModule().issueError(e.toString());
                }
    		}
            // The same applies to the variables: the next group begins with an empty map.
            parameters.clear();

            // append elements to parent

    		parent.appendChild(fragment);
            return parent;

        } else {
            return fragment;
        }
    }


	/**
	 * Rebuilds the children of dummy. For example, children A (selected, start), B (selected), C
	 * (unselected) and D (selected, start, end) become a group of A and B, then C, then a group of
	 * D.
	 */
	private void groupSiblings(final Node dummy, final NodeList list, final String color) throws UpcastException {

		DocumentFragment allSiblings = getModule().getDoc().createDocumentFragment();
		DocumentFragment siblingGroup = getModule().getDoc().createDocumentFragment();

		boolean toBeCommitted = false;
        HashSet attributes = new HashSet();
        HashMap parameters = new HashMap();

        String element = "block";

        Node dumm = dummy;
        if (dumm instanceof Element) {
            Element dam = (Element) dumm;
            // The element name is chosen once per child list: an internal par element on the
            // ancestor-or-self axis makes the groups inline, and otherwise they are blocks.
            Node par = XMLTools.findNamedAncestorOrSelf(new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-internal", "par"), dam);
            if (par != null) {
                // inside a "par" element, groups are inline
                element = "inline";
            }
        }


		// Appending a node to a fragment removes it from its parent, so the live list shrinks by
		// one on each pass and the loop ends when all children have been moved.
		while (list.getLength() > 0) {

			Node node = list.item(0);
			NodeMarks nodeMarks = getPipeline().getDomHelper().getUserInfo(node).getAttributeEntry(color);

			if ((nodeMarks != null) && nodeMarks.selected) {

				// check if we need to start new grouping (leaving the old one)

				if (nodeMarks.isStart && toBeCommitted) {
					// A start mark closes the pending group before this node opens a new one, so
					// adjacent selected runs stay separate.
					allSiblings.appendChild(createGroupElement(element, color, siblingGroup, attributes, parameters));
					siblingGroup = getModule().getDoc().createDocumentFragment();
				}

				// add attributes to pending attribute list

				if (nodeMarks.getTags() != null) {
					// Tags and variables accumulate over every node of the current group and are
					// attached to the element made when that group closes.
					attributes.addAll(nodeMarks.getTags());
					parameters.putAll(nodeMarks.getVariables());
				}

				// add sibling

				siblingGroup.appendChild(node);
				toBeCommitted = true;

				// check if we need to stop a current grouping

				if (nodeMarks.isEnd) {

					// An end mark closes the group right after this node, so the next selected
					// node begins a new group even without a start mark.
					allSiblings.appendChild(createGroupElement(element, color, siblingGroup, attributes, parameters));
					siblingGroup = getModule().getDoc().createDocumentFragment();
					toBeCommitted = false;
				}

			} else {

				// commit any nodes

				if (toBeCommitted) {
					// An unselected node closes any pending group and is passed through ungrouped.
					allSiblings.appendChild(createGroupElement(element, color, siblingGroup, attributes, parameters));
					siblingGroup = getModule().getDoc().createDocumentFragment();
				}

				toBeCommitted = false;
				allSiblings.appendChild(node);

			}

		}

        // final commit

		allSiblings.appendChild(createGroupElement(element, color, siblingGroup, attributes, parameters));

        // replace contents with grouping

		dummy.appendChild(allSiblings);
	}

	private void initializeNodes(final Node node) throws UpcastException {

		if (node != null) {

			// Marks are cleared for every node in the subtree, including text nodes; a null node
			// is simply ignored.
			getPipeline().getDomHelper().getUserInfo(node).clearElementAttributes();

			final NodeList nl = node.getChildNodes();

			for (int i = 0; i < nl.getLength(); i++) {

				initializeNodes(nl.item(i));

			}
		}
	}


	private final String getCurrentColor() {
		return currentColor;
	}

	private final void setCurrentColor(String col) {
		currentColor = col;
	}


}
