/*
 * Walks a DOM document depth-first and, for each node carrying a pending split rule, breaks its
 * ancestor elements apart around it. processTree splits a node before descending into a snapshot
 * of its children. splitElement evaluates the rule's condition on each ancestor from the parent
 * upward and stops at the first match to pick the topmost ancestor to split. It then
 * shallow-clones each level up to that one and moves the node's siblings into the clones.
 */
package de.lanrovia.upcast.modules.impl.util;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.prg.UPLRunException;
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
 * helper class for splitting document elements according to element split rules
 *
 */
public class ElementSplitter
{
    /**
     * @param workermodule worker module
     */
    public ElementSplitter(final Module workermodule, final UPLRunner uplrunner)
    {
        this.module = workermodule;
        this.runner = uplrunner;
    }
    
    private UPLRunner getRunner()
    {
        return runner;
    }
    
    private Module getModule()
    {
        return module;
    }
    
    private Module module = null;
    private UPLRunner runner = null;
    
    /**
     * run element splitting
     * 
     * @throws UPLRunException
     */
    public void run() throws UPLRunException
    {
        processTree(getModule().getDoc().getDocument());
    }
    
    private void processTree(final Node node) throws UPLRunException
    {
        splitElement(node);
        
        // recurse (make snapshot of children since they can change)
        final NodeList children = node.getChildNodes();
        // NodeList is live and a split moves siblings into clones, so indexing it while recursing
        // would skip nodes; the snapshot keeps every child present beforehand, wherever it is
        // moved later.
        final ArrayList snapshot = new ArrayList();
        for(int i = 0; i < children.getLength(); i += 1)
            snapshot.add(children.item(i));
        for(int i = 0; i < snapshot.size(); i += 1)
            processTree((Node)snapshot.get(i));
    }
    
    private boolean splitElement(final Node node) throws UPLException
    {
        final SplitProperties splitrule = (SplitProperties) UpcastDocument.getXNodeNoPipeline(node).getSplitRule();
        // Cleared right after reading so a node's rule is applied at most once, even if the node
        // is reached again after being moved.
        UpcastDocument.getXNodeNoPipeline(node).clearSplitRule();
        
        // A node without a split rule is not split.
        if(splitrule == null || splitrule.getSplitLocation() == 0)
            return false;
        
        // search through hierarchy to find decider
        final ArrayList nodes = new ArrayList();
        // Ancestors nearest first: index 0 is the parent and the last entry is the Document node,
        // so index i is i+1 levels up.
        Node currNode = node.getParentNode();
        while(currNode != null)
        {
            nodes.add(currNode);
            currNode = currNode.getParentNode();
        }
        
        Node decider = null;
        int deciderdepth = 0;
        for(int i = 0; i < nodes.size(); i += 1)
        {
            final Context context = new Context((Node)nodes.get(i), getModule(), getRunner(), true);
            UPLValue value;
            try
            {
                value = splitrule.getCondition().eval(context);
            } catch(UPLException ex)
            {
                // An ancestor whose condition fails to evaluate counts as false, so the search
                // continues upward instead of aborting.
                value = new UPLBool(false);
            }
            
            if(value.getEffectiveBooleanValue() == true)
            {
                // decider found
                deciderdepth = i + ((splitrule.getConditionMode() == 2) ? -1 : 0);
                try
                {
                    // In condition mode 2 the decider is one level below the matching ancestor, so
                    // the match itself is not split: a match at i = 1 gives depth 0, the parent. A
                    // match at i = 0 gives index -1, whose lookup throws and leaves decider null.
                    decider = (Node)nodes.get(deciderdepth);
                    decider.getParentNode();
                } catch(Exception e)
                {
                    // invalid or no decider - will cause return upon return value check
                    decider = null;
                }
                break;
            }
        }
        
        // return if no decider found
        if(decider == null)
            return false;
        
        // do not split root-element
        if(decider.getNodeType() == Node.DOCUMENT_NODE || decider.getOwnerDocument().getDocumentElement() == decider)
        {
            // The document element and the Document node are refused as deciders; the refusal is
            // logged as message -144.
            getModule().getLogger().message( -144, "an element split operation would result in splitting the document root element, which is not allowed. This split operation is not performed.");
            return false;
        }
        
        // found the decider
        // split parental chain of child from decider
        currNode = node;
        Element splittednodeBefore = null;
        Element splittednodeAfter = null;
        Node breakpointNode = null;
        // Each pass splits the parent of currNode: depth 0 splits the node's parent, depth
        // deciderdepth splits the decider.
        for(int depth = 0; currNode != null && depth <= deciderdepth; depth += 1)
        {
            // split before the current node - if requested
            if((splitrule.getSplitLocation() & 1) == 1 && currNode.getPreviousSibling() != null)
            {
                // split before current node
                // clone parent node
                final Element original = (Element)currNode.getParentNode();
                // Shallow clone: same element and attributes, no children, ready to receive the
                // moved siblings.
                final Element clone = (Element)original.cloneNode(false);
                
                getRunner().clearNodeFlags(clone);
                getModule().getPipeline().getUpcastDocument().getXNode(clone).copyFrom(getModule().getPipeline().getUpcastDocument().getXNode(original));
                
                // insert cloned node after original
                original.getParentNode().insertBefore(clone, original.getNextSibling());
                
                // reparent current - and following siblings to clone
                Node last = currNode;
                // Moving currNode and all later siblings leaves only the earlier ones in original;
                // e.g. children A B C split before B give original(A) followed by clone(B C).
                while(last != null)
                {
                    final Node tmp = last;
                    last = last.getNextSibling();
                    clone.appendChild(tmp);
                }
                
                if(!clone.hasChildNodes())
                    UpcastDocument.removeChild(original.getParentNode(), clone);
                else
                    splittednodeBefore = original;
            }
            
            // split after a node and all following siblings - if requested
            if((splitrule.getSplitLocation() & 2) == 2 && currNode.getNextSibling() != null)
            {
                // split after current node
                // clone parent node
                final Element original = (Element)currNode.getParentNode();
                
                // If bit 1 also applied, currNode now sits in the first clone, so that clone is
                // split again; A B C around B then ends as (A), (B), (C).
                final Element clone = (Element)original.cloneNode(false);
                getRunner().clearNodeFlags(clone);
                getModule().getPipeline().getUpcastDocument().getXNode(clone).copyFrom(getModule().getPipeline().getUpcastDocument().getXNode(original));
                
                // insert cloned node after original
                original.getParentNode().insertBefore(clone, original.getNextSibling());
                
                // reparent all following siblings to clone
                Node last = currNode.getNextSibling();
                while(last != null)
                {
                    final Node tmp = last;
                    last = last.getNextSibling();
                    clone.appendChild(tmp);
                }
                
                if(!clone.hasChildNodes())
                    UpcastDocument.removeChild(original.getParentNode(), clone);
                else
                    splittednodeAfter = clone;
            }
            
            // getParentNode follows the piece now holding node, not the untouched original, so the
            // next level is split around that piece.
            currNode = currNode.getParentNode();
            breakpointNode = currNode;
        }
        
        // store split values on the split elements
        if(splittednodeBefore != null && splitrule.getSplitBeforeValue() != null)
            getModule().getPipeline().getUpcastDocument().getXNode(splittednodeBefore).setUPLValue(new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-internal", getModule().getPipeline().getUpcastDocument().getNamespaceManager(), "split-before-value"), splitrule.getSplitBeforeValue());
        // Each level overwrites the before and after references, so the values land on the pieces
        // of the last level split: before on the original, after on the clone.
        if(splittednodeAfter != null && splitrule.getSplitAfterValue() != null)
            getModule().getPipeline().getUpcastDocument().getXNode(splittednodeAfter).setUPLValue(new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-internal", getModule().getPipeline().getUpcastDocument().getNamespaceManager(), "split-after-value"), splitrule.getSplitAfterValue());
        
        // With bits 1, 2 and 4 set, breakpointNode is the decider-level piece, whose chain of
        // wrappers holds only node after the two-sided splits; node is moved out in front of it
        // and the wrapper chain is removed.
        if(breakpointNode != null && (splitrule.getSplitLocation() & 7) == 7)
        {
            // move node to before breakpoint node and remove breakpoint node
            breakpointNode.getParentNode().insertBefore(node, breakpointNode);
            breakpointNode.getParentNode().removeChild(breakpointNode);
        }
        
        return true;
    }
}// end class ElementSplitter
