/*
 * Copies a shared attribute value from child elements up to their common parent, within the host
 * node's subtree. hoist walks the whole document from its root element and passes each element's
 * inherited source value down. hoistRecursive returns the value all of an element's children agree
 * on, or null when they differ. Inside the host's subtree, children that agree get the value in
 * the target attribute. An element whose children all agree takes the attribute itself, and its
 * descendants lose their copies. isHoistable skips elements that match a name in the exclusion
 * list.
 */
package de.lanrovia.upcast.upl.compile;

import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;
import de.lanrovia.upcast.upl.ast.UPLException;
import de.lanrovia.upcast.upl.ast.UPLExecutionException;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

import org.w3c.dom.Element;

/**
 * Hoists attribute values that are shared by all children of an element up to that element.
 */
public class AttributeHoister {
  private NodeContext context = null;
  private UPLRunner runner = null;
  private UPLId sourceAttribute = null;
  private UPLId hoistedAttribute = null;
  private UPLId comparator = null;
  private UPLList excludedAttributes = null;
  private UpcastNamespaceContext queryContext = null;

  public AttributeHoister(UpcastNamespaceContext processingContext, NodeContext host, UPLId src, UPLId dst, UPLId cmp, UPLList exl) {
    this.context = host;
    this.runner = context.getEnvironment();
    this.sourceAttribute = src;
    this.hoistedAttribute = dst;
    this.comparator = cmp;
    this.excludedAttributes = exl;
    this.queryContext = processingContext;
  }

  public void hoist() throws UPLException {
    // Only element hosts are accepted, yet the walk still starts at the document element so that
    // inherited values come from the top.
    if (context.getNode().getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
      throw new UPLExecutionException("attribute hoisting can only be called on element nodes");
    }
    Element root = context.getContext().getPipeline().getDocument().getDocumentElement();
    // The last argument is true only when the host is the document element; otherwise writing
    // switches on when the recursion reaches the host.
    hoistRecursive(root, new NodeContext(root, context.getContext(), context.getEnvironment(), true).getCssUplValue(this.sourceAttribute.getQualifiedName()), root == context.getNode());
  }

  // root is node to start
  private UPLValue hoistRecursive(Element root, UPLValue inherit, boolean parentIsRoot) throws UPLException {
    boolean nodeIsUniq = true;
    NodeContext context = new NodeContext(root, this.context.getContext(), this.context.getEnvironment(), true);
    UPLValue myVal = context.getCssUplValue(this.sourceAttribute.getQualifiedName());
    // An element without its own source value uses the one handed down from its parent.
    UPLValue curVal = (myVal == null) ? inherit : myVal;
    UPLValue runVal = null;
    // for each child
    parentIsRoot |= root == this.context.getNode();
    org.w3c.dom.NodeList children = root.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      final org.w3c.dom.Node node = children.item(i);
      if (node instanceof Element) {
        UPLValue childVal = hoistRecursive((Element)node, curVal, parentIsRoot);
        // runVal is what the first child reports, and later children are compared against it.
        if (i == 0)  {
          runVal = childVal;
        }
        boolean sameValue = valuesEqual(runVal, childVal);
        // Outside the host subtree, with a null run value, or on a mismatch, the element is marked
        // as not uniform.
        if (parentIsRoot && runVal != null && sameValue) {
          /* write the shared value to the child element */
          NodeContext otherContext = new NodeContext(node, this.context.getContext(), this.context.getEnvironment(), true);
          if (isHoistable(otherContext)) {
            otherContext.setAttribute(this.hoistedAttribute.getQualifiedName(), runVal.getAsString());
          }
        }
        else {
          nodeIsUniq = false;
        }
      }
      else {
        // If the first child is not an element, the run value starts as this element's effective
        // value.
        if (i == 0)  {
          runVal = curVal;
        }
        // Non-element children match the inherited value if it is the same or an equal one.
        if (runVal == curVal || (runVal != null && valuesEqual(runVal, curVal))) {
          nodeIsUniq &= true;
        }
        else {
          nodeIsUniq = false;
        }
      }
    }
    // Example: two element children both return red; each gets the hoisted attribute, nodeIsUniq
    // stays true, this element gets red and the copies below it are removed.
    if (nodeIsUniq == true && parentIsRoot && runVal != null && isHoistable(context)) {
      context.setAttribute(this.hoistedAttribute.getQualifiedName(), runVal.getAsString());
      context.removeAttr(this.queryContext, "descendant::*", this.hoistedAttribute.getQualifiedName());
    }
    // A null return tells the parent these children disagreed; a uniform element with no run value
    // reports its own effective value.
    return nodeIsUniq ? (runVal == null) ? curVal : runVal : null;
  }

  private boolean valuesEqual(UPLValue uplv, UPLValue otherVal) throws UPLExecutionException {
    // The checks are asymmetric: a null first argument matches anything, but a null second
    // argument matches only null, so a child that reports disagreement never matches a set run
    // value.
    if (uplv == null && otherVal == null) return true;
    if (otherVal == null) return false;
    if (uplv == null) return true;
    // Any configured comparator raises an error, so only equals is used.
    if (comparator != null) {
      throw new UPLExecutionException("custom comparison function for hoistable "+
                                     "attributes not yet supported");
    }
    return uplv.equals(otherVal);
  }

  private boolean isHoistable(NodeContext context) throws UPLValueException, UPLExecutionException {
    /* Exclusion cases */
    if (this.excludedAttributes != null)
      for (int i=0; i < this.excludedAttributes.getLength(); i++) {
        // Each entry is cast to an identifier in the query namespace context; a failed cast
        // propagates as UPLValueException.
        UPLId exclusionId = UPLId.castToId(this.queryContext, this.excludedAttributes.getValue(i));
        if (context.matchesName(exclusionId.getQualifiedName())) {
          return false;
        }
      }
    return true;
  }
}
