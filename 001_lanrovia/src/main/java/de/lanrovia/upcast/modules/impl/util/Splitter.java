package de.lanrovia.upcast.modules.impl.util;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.ModuleBase;
import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.UPLRunner;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Splits ancestor elements around nodes whose split properties ask for it. Each ancestor is cloned
 * without children, and siblings are moved into the clone.
 */
public class Splitter {

    private ModuleBase parent = null;

    private UPLRunner uplDelegate = null;

    public Splitter(ModuleBase parent, UPLRunner uplDelegate) {

        this.parent = parent;
        this.uplDelegate = uplDelegate;
    }

    private Pipeline getPipeline() {
        return parent.getPipeline();
    }

    private UPLRunner getUPLRunner() {
        return uplDelegate;
    }

    private ModuleBase getModuleParent() {
        return parent;
    }

    /**
     * The walk starts at the document element, so the Document node itself is never passed to
     * splitNode.
     */
    public void split() throws UPLException {
        process(getModuleParent().getDoc().getDocumentElement());
    }

    private void process(Node parentNode) throws UPLException {

        // process parent node before it's children
        splitNode(parentNode);

        // build list of current child nodes
        NodeList children = parentNode.getChildNodes();
        // getChildNodes is live and splitting moves children into clones, so the list is copied
        // first. Every node in the copy is still visited, even after it has been moved.
        ArrayList cleanNodes = new ArrayList();
        for (int i = 0; i < children.getLength(); i++) {
            cleanNodes.add(children.item(i));
        }

        // process all child nodes
        for (int i = 0; i < cleanNodes.size(); i++) {
            Node currentNode = (Node) cleanNodes.get(i);
            process(currentNode);
                    }
    }

    private boolean splitNode(Node node) throws UPLEvalException {
        try {
            // Split info is cleared right after reading, before any early return, so a later visit
            // of the same node does not split it again.
            SplitProperties sp = UpcastDocument.getXNodeStatic(node).getSplitProperties();

            // clear split information after reading
            UpcastDocument.getXNodeStatic(node).clearSplitInfo();

            // skip if no split is necessary
            if (sp.getSplitLocation() == 0) {
                // Split location is a bit set: 1 splits before the node and 2 after it. When 7 is
                // set, the node finally replaces the split ancestor.
                return false;
            }

            // find split target
            ArrayList ancestors = new ArrayList();
            // Ancestors are listed nearest first and end with the Document node, whose parent is
            // null.
            Node analyzedNode = node.getParentNode();
            while (analyzedNode != null) {
                ancestors.add(analyzedNode);
                analyzedNode = analyzedNode.getParentNode();
            }
            Node splitAt = null;
            UPLValue matched = null;
            int matchIndex = 0;
            for (int i = 0; i < ancestors.size(); i++) {

                // create node context
                Context runningContext = new Context((Node) ancestors.get(i), getModuleParent(), getUPLRunner(), true);

                // The first ancestor whose condition is true becomes the match. An evaluation
                // error counts as false, so a failing condition never aborts the search.
                matched = null;
                try {
                    matched = sp.getCondition().eval(runningContext);
                } catch (UPLEvalException e) {
                    matched = new UPLBool(false);
                }
                if (matched.getEffectiveBooleanValue() == false) {
                    continue;
                } else {
                    // Condition mode 2 targets the ancestor one level below the match. Example:
                    // for a node in span in p, with the condition matching p (i = 1), matchIndex
                    // is 1; in mode 2 it is 0, so only span is split. A match at i = 0 in mode 2
                    // gives -1, get throws, splitAt becomes null and nothing is split.
                    matchIndex = i + ((sp.getConditionMode() == 2) ? -1 : 0);
                    try {
                        splitAt = (Node) ancestors.get(matchIndex);
                        splitAt.getParentNode();
                    } catch (Exception e) {
                        splitAt = null;
                    }
                    break;
                }
            }

            // nothing found? quit!
            if (splitAt == null) {
                return false;
            }

            // do not split document root (i.e. parent#1 = document)!
            if (splitAt.getNodeType() == Node.DOCUMENT_NODE || splitAt.getOwnerDocument().getDocumentElement() == splitAt) {
                // The clone needs a parent to be inserted into, so the document element and the
                // Document node are refused with a log message.
                getModuleParent().getLogger().message(-144, "an element split operation would result in splitting the document root element, which is not allowed. This split operation is not performed.");
                return false;
            }

            // do the actual split...
            Node currentSubtree = node;
            Element currentSubjectBefore = null;
            Element currentSubjectAfter = null;
            Node lastParent = null;
            // Each pass splits the parent of currentSubtree and climbs one level, until splitAt
            // itself is split at i == matchIndex. Example: matchIndex 1 splits the node's parent,
            // then its grandparent.
            for (int i = 0; currentSubtree != null && i <= matchIndex; i++) {

                // split before
                if ((sp.getSplitLocation() & 1) == 1) {

                    // don't split before the first child (i.e. split off empty element)
                    if (currentSubtree.getPreviousSibling() != null) {

                        // clone parent
                        Element x = (Element) currentSubtree.getParentNode();
                        // The shallow clone copies the element and its attributes only. IDs are
                        // removed so the original and the duplicate do not share ID values.
                        Element xDup = (Element) x.cloneNode(false);

                        // copy upcast attributes (ID removal is still needed)
                        getUPLRunner().removeIDAttributesFromElement(xDup);
                        getModuleParent().getDoc().getXNode(xDup).copyFrom(getModuleParent().getDoc().getXNode(x));

                        // add duplicate after parent node
                        x.getParentNode().insertBefore(xDup, x.getNextSibling());

                        // move the current node and all following siblings under the duplicate now
                        Node currentSibling = currentSubtree;
                        // The node itself moves too, so the original keeps only the preceding
                        // siblings and the next pass climbs through the duplicate.
                        while (currentSibling != null) {
                            Node nextSibling = currentSibling;
                            currentSibling = currentSibling.getNextSibling();
                            xDup.appendChild(nextSibling);
                        }

                        // if nothing happened (no children), remove the duplicate
                        if (!xDup.hasChildNodes()) {
                            UpcastDocument.removeChild(x.getParentNode(), xDup);
                        } else {
                            // x now holds the content before the node. The last assignment, at the
                            // highest level, receives split-before-value.
                            currentSubjectBefore = x;
                        }
                    }
                }

                // split after
                if ((sp.getSplitLocation() & 2) == 2) {

                    // don't split after the last child (i.e. split off empty element)
                    if (currentSubtree.getNextSibling() != null) {

                        // clone parent
                        Element x = (Element) currentSubtree.getParentNode();
                        // After a before split, the parent here is the duplicate just created, so
                        // the node ends up alone between both pieces.
                        Element xDup = (Element) x.cloneNode(false);

                        // copy upcast attributes (ID removal is still needed)
                        getUPLRunner().removeIDAttributesFromElement(xDup);
                        getModuleParent().getDoc().getXNode(xDup).copyFrom(getModuleParent().getDoc().getXNode(x));

                        // add duplicate after parent node
                        x.getParentNode().insertBefore(xDup, x.getNextSibling());

                        // move all following siblings under the duplicate now
                        Node currentSibling = currentSubtree.getNextSibling();
                        while (currentSibling != null) {
                            Node nextSibling = currentSibling;
                            currentSibling = currentSibling.getNextSibling();
                            xDup.appendChild(nextSibling);
                        }

                        // if nothing happened (no children), remove the duplicate
                        if (!xDup.hasChildNodes()) {
                            UpcastDocument.removeChild(x.getParentNode(), xDup);
                        } else {
                            // xDup holds the content after the node. The assignment at the highest
                            // level wins.
                            currentSubjectAfter = xDup;
                        }

                    }
                }

                currentSubtree = currentSubtree.getParentNode();
                // After the final pass, lastParent is the piece of splitAt that contains the
                // node's branch.
                lastParent = currentSubtree;
            }

            // splitAfter/before values?
            if (currentSubjectBefore != null && sp.getSplitBeforeValue() != null) {
                getModuleParent().getDoc().getXNode(currentSubjectBefore).setUPLValue(new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-internal", getModuleParent().getDoc().getNamespaceManager(), "split-before-value"), sp.getSplitBeforeValue());
            }
            if (currentSubjectAfter != null && sp.getSplitAfterValue() != null) {
                getModuleParent().getDoc().getXNode(currentSubjectAfter).setUPLValue(new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-internal", getModuleParent().getDoc().getNamespaceManager(), "split-after-value"), sp.getSplitAfterValue());
            }

            // completely replaced? i.e. left, center and right were selected...
            if (lastParent != null && ((sp.getSplitLocation() & 7) == 7)) {

                // just exchange super parent and original node
                lastParent.getParentNode().insertBefore(node, lastParent);
                // The node has just been placed in front of lastParent. Removing lastParent drops
                // the isolated chain of pieces from splitAt down to the node's old parent.
                lastParent.getParentNode().removeChild(lastParent);
            }

            // everything ok
            return true;
        } catch (Throwable thrown) {
            // Every throwable, checked or not, leaves unchanged and unwrapped, despite the
            // narrower throws clause.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows any throwable unchanged, including checked exceptions not declared by the caller
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
