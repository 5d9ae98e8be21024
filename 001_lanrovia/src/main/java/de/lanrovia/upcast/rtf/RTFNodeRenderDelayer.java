/*
 * Collects bookmark and index target nodes in two stacks in arrival order. It later hands them out
 * as document fragments created from the given document, or reports whether a bookmark start with
 * a given id was collected.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.core.UpcastDocument;

import java.util.Stack;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RTFNodeRenderDelayer {
    private Stack bookmarks = new Stack();
    private Stack indextargets = new Stack();
    private UpcastDocument doc = null;

    public RTFNodeRenderDelayer(UpcastDocument doc) {
        this.doc = doc;
    }

    public void addBookmarkNode(Node book) {
        bookmarks.push(book);
    }

    public void addIndextarget(Node idx) {
        indextargets.push(idx);
    }

    public Stack getCollectedBookmarks() {
        return bookmarks;
    }

    public Stack getCollectedIndextargets() {
        return indextargets;
    }

    /**
     * appendChild moves each node out of any previous parent, so a second call moves the same
     * nodes into the new fragment; the stack keeps its entries either way.
     */
    public DocumentFragment getBookmarksAsDocFragment() {
        DocumentFragment frag = doc.createDocumentFragment();
        for (int i = 0; i < bookmarks.size(); i++) {
            frag.appendChild((Node) bookmarks.elementAt(i));
        }
        return frag;
    }

    public DocumentFragment getIndextargetsAsDocFragment() {
        DocumentFragment frag = doc.createDocumentFragment();
        for (int i = 0; i < indextargets.size(); i++) {
            frag.appendChild((Node) indextargets.elementAt(i));
        }
        return frag;
    }

    /**
     * Only Element entries whose upcast node name is target and whose id equals bkmkId match.
     * bkmkId must be non-null, since equals is called on it.
     */
    public boolean hasBookmarkStart(String bkmkId) {
        for (int i = 0; i < bookmarks.size(); i++) {

            if (bookmarks.elementAt(i) instanceof Element) {
                Element isBkmkStart = (Element) bookmarks.elementAt(i);

                if (UpcastDocument.getUpcastNodeName(isBkmkStart).equals("target")
                        && bkmkId.equals(UpcastDocument.getUpcastAttribute(isBkmkStart, "id"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
