/*
 * Splits the ancestor elements of the module's document at nodes that carry a split instruction,
 * walking the tree depth-first from the root. For each instruction, the UPL condition is tested
 * against the node's ancestors from the parent upward to decide how high the split reaches. Then,
 * from the node up to that level, each parent is shallow-cloned and part of its children move into
 * the clone, which is inserted right after it. Split mode bit 1 moves the node and its following
 * siblings; bit 2 moves only the following siblings. Instructions are cleared as they are read, so
 * each one acts once.
 */
package de.lanrovia.upcast.modules.process.grouping;

import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.upl.ast.UPLException;
import de.lanrovia.upcast.upl.ast.UPLExecutionException;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.compile.UPLRunner;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLValue;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ElementSplitter {
    private Module module = null;
    private UPLRunner context = null;
    
    public ElementSplitter(Module theModule, UPLRunner ctx) {
        module = theModule;
        context = ctx;
    }
    private UPLRunner getContext() {
        return context;
    }
    private Module getModule() {
        return module;
    }
    
    public void process() throws UPLException {
        processTree(getModule().getDoc().getRootElement());
    }
    
    /**
     * The children are copied into a list before recursing because splits move nodes between
     * parents. The copied references keep moved children on the visit list, while clones created
     * by a split are not on it.
     */
    private void processTree(Node startingNode) throws UPLException {
        splitAtNode(startingNode);
        NodeList childNodes = startingNode.getChildNodes();
        ArrayList al = new ArrayList();
        for (int i=0;i<childNodes.getLength();i++) {
            al.add(childNodes.item(i));
        }
        for (int i=0;i<al.size();i++) {
            processTree((Node)al.get(i));
        }
    }
    
    private boolean splitAtNode(Node newNode) throws UPLExecutionException {
        SplitInstruction instruction = DomHelper.getUserInfoOrCreate(newNode).getSplitInstruction();
        DomHelper.getUserInfoOrCreate(newNode).clearSplitInstruction();
        // Split mode 0 means that no split is requested for this node.
        if (instruction.getSplitMode()==0)
            return false;
        
        // assemble list of candidate nodes
        ArrayList candidates = new ArrayList();
        // Candidates run from the parent up to the topmost ancestor, so index n is the ancestor
        // n+1 levels above the node.
        Node cursorNode = newNode.getParentNode();
        while(cursorNode!=null) {
            candidates.add(cursorNode);
            cursorNode = cursorNode.getParentNode();
        }
        
        // look for a candidate node that matches the criterion used to break the block
        Node splitPointNode = null;
        int n = 0;
        int lastNTested = 0;
        while(n<candidates.size()) {
            NodeContext nodeContext = new NodeContext((Node)candidates.get(n), getModule(), getContext(), true);
            UPLValue tstResult;
            // A condition that fails to execute counts as false, and testing moves on to the next
            // ancestor.
            try {
                tstResult = instruction.getCondition().execute(nodeContext);
            } catch(UPLExecutionException exc) {
                tstResult = new UPLBool(false);
            }
            if (tstResult.getEffectiveBooleanValue()) {
                // Context mode 2 picks the ancestor one level below the match. Example: text in p
                // in div, with the condition matching div at n=1; mode 2 selects p (index 0), and
                // other modes select div. A match at n=0 with mode 2 gives index -1, so the lookup
                // throws and no split is done.
                lastNTested = n + ((instruction.getContextMode() == 2) ? -1 : 0);
                try {
                    splitPointNode = (Node)candidates.get(lastNTested);
                    cursorNode = splitPointNode.getParentNode();
                } catch(Exception exc) {
                    splitPointNode = null;
                }
                break;
            }
            n++;
        }
        
        if (splitPointNode==null)
            return false;
        else if (splitPointNode.getNodeType()==Node.DOCUMENT_NODE || splitPointNode.getOwnerDocument().getDocumentElement()==splitPointNode) {
            getModule().getLogger().message(-144, "an element split operation would result in splitting the document root element, which is not allowed. This split operation is not performed.");
        }
        else {
            // move upwards and split the parents up to the split point
            n = 0;
            
            // The walk performs lastNTested+1 levels of splitting, from the node's parent up to
            // the split point. Bit 1 moves the cursor node into the clone, so the next level is
            // split at that clone, which then has the original parent as its previous sibling.
            // With both bits set, the node ends up alone in its own copy of each parent, between
            // the earlier and the later content.
            cursorNode = newNode;
            while(cursorNode!=null) {
                if (n>lastNTested)
                    break;
                else {
                    if ((instruction.getSplitMode() & 1) == 1) {
                        if (cursorNode.getPreviousSibling()!=null) {
                            Element currentParent = (Element)cursorNode.getParentNode();
                            Element oldParentClone = (Element)currentParent.cloneNode(false);
                            // The shallow clone copies the attributes; removeFilteredAttributes
                            // then drops those the runner filters, and the markup info is copied
                            // so that the new element carries the original's user info.
                            getContext().removeFilteredAttributes(oldParentClone);
                            getModule().getDoc().getUserInfo(oldParentClone).copyFrom(getModule().getDoc().getUserInfo(currentParent));
                            // insertBefore with a null next sibling appends, so the clone always
                            // lands directly after the original parent.
                            currentParent.getParentNode().insertBefore(oldParentClone, currentParent.getNextSibling());
                            Node cursorClone = cursorNode;
                            // The next sibling is read before appendChild because moving a node
                            // changes its sibling links.
                            while (cursorClone!=null) {
                                Node currentClone = cursorClone;
                                cursorClone = cursorClone.getNextSibling();
                                oldParentClone.appendChild(currentClone);
                            }
                            if (!oldParentClone.hasChildNodes())
                                DomHelper.removeChild(currentParent.getParentNode(), oldParentClone);
                        }
                    }
                    if ((instruction.getSplitMode() & 2) == 2) {
                        if (cursorNode.getNextSibling()!=null) {
                            Element currentParent = (Element)cursorNode.getParentNode();
                            Element oldParentClone = (Element)currentParent.cloneNode(false);
                            getContext().removeFilteredAttributes(oldParentClone);
                            getModule().getDoc().getUserInfo(oldParentClone).copyFrom(getModule().getDoc().getUserInfo(currentParent));
                            currentParent.getParentNode().insertBefore(oldParentClone, currentParent.getNextSibling());
                            Node cursorClone = cursorNode.getNextSibling();
                            while (cursorClone!=null) {
                                Node currentClone = cursorClone;
                                cursorClone = cursorClone.getNextSibling();
                                oldParentClone.appendChild(currentClone);
                            }
                            if (!oldParentClone.hasChildNodes())
                                DomHelper.removeChild(currentParent.getParentNode(), oldParentClone);
                        }
                        
                    }
                    n++;
                    cursorNode = cursorNode.getParentNode();
                }
            }
            return true;
        }
        return false;
    }
}
