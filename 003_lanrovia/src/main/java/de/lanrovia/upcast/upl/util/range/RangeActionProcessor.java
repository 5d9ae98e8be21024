/*
 * Wraps character ranges of a DOM subtree in new elements and then applies each range's delete,
 * group or replace action to its wrapper. Subclasses turn 1-based character offsets into boundary
 * text nodes with splitTextStart and splitTextEnd, which share a cached offset index, and pass the
 * resulting RangeItem list to applyActions. applyActions works in two passes: the first splits
 * ancestor elements so each range becomes a run of siblings under one common ancestor and wraps
 * that run, and the second reads the helper attributes stored on each wrapper and carries out the
 * action. The constructor records the elements that match a UPL pattern, and findMatchedAncestor
 * looks them up.
 */
package de.lanrovia.upcast.upl.util.range;

import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.prg.Arguments;
import de.lanrovia.upcast.upl.prg.Definitions;
import de.lanrovia.upcast.upl.prg.FunctionCall;
import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.prg.ValueExpr;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.UPLRunner;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLNumeric;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.markup.UpcastDOMCreatorHandler;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.markup.XNode;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import org.apache.xerces.dom.TextImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public abstract class RangeActionProcessor {
  protected Context context;
  protected AbstractComponent componentCore;
  protected Node contextNode;
  protected UPLRunner runner;
  protected NamespaceManager namespaces;
  protected String pattern;
  /**
   * Sentinel text nodes that the split methods return when an offset has no real boundary node;
   * applyActions recognises them by identity, not by content.
   */
  static Text emptyTextBefore = new TextImpl();
  static Text emptyTextAfter = new TextImpl();
  /**
   * Elements under contextNode, contextNode included, for which the constructor's pattern
   * evaluated to true.
   */
  protected HashSet<Node> matchedNodes = new HashSet<Node>();
  /**
   * Maps the 1-based document-order offset of each non-empty text node's first character to that
   * node. It is built for indexedNode and updated in place whenever a split creates a new node.
   */
  protected TreeMap<Integer, Text> textOffsets = null;
  private Node indexedNode = null;

  public RangeActionProcessor(final Context context, final NamespaceManager namespaces, final Prg node, final String pattern) throws UPLException {
    this.context = context;
    this.componentCore = context.getComponent();
    this.contextNode = context.getContextNode();
    this.namespaces = namespaces;
    this.runner = context.getRunner();
    this.pattern = pattern;
    // create matchedNodes
    if (node != null) {
      // The pattern is tested against contextNode and every descendant, so matchedNodes is
      // complete before any subclass method runs.
      collectMatchingNodes(this.contextNode, node, matchedNodes);
    }
  }

  protected NamespaceManager getNamespaceManager() {
    return namespaces;
  }

  protected AbstractComponent getComponentCore() {
    return componentCore;
  }

  protected Context getContext() {
    return context;
  }

  protected Node getNode() {
    return contextNode;
  }

  protected String getPattern() {
    return pattern;
  }

  protected HashSet<Node> getMatchedNodes() {
    return matchedNodes;
  }

  protected UPLRunner getRunner() {
    return runner;
  }

  protected LogSource getLogSource() {
    return getComponentCore().getLogger();
  }

  protected UpcastDocument getDocument() {
    // Any failure while reaching the pipeline's document yields null, and callers dereference the
    // result directly.
    try {
      return getComponentCore().getPipeline().getUpcastDocument();
    }
    catch (final Exception e) {
      return null;
    }
  }

  private void processElement(final Element elem) {
    getRunner().removeFilteredAttributes(elem);
  }

  private XNode buildXNode(final Node node) {
    // If the lookup fails, the error is logged, message -157 is issued with the exception text,
    // and a new XNode for the pipeline is returned so calls such as copyFrom still receive an
    // object.
    try {
      return UpcastDocument.getUpcastDocument(node).getXNode(node);
    } catch (final Throwable t) {
      t.printStackTrace();
      getComponentCore().issueMessage(-157, new Object[]{t.toString()});
      return new XNode(getComponentCore().getPipeline());
    }
  }

  private void collectMatchingNodes(final org.w3c.dom.Node node, final Prg pattern, final HashSet<Node> set) throws UPLException {
    // A fresh Context per node makes the pattern evaluate with that node as its context. Every
    // node type is tested, but only elements are kept.
    final Context nodeContext = new Context(node, getComponentCore(), getRunner(), true);
    final NodeList nodes = node.getChildNodes();
    if (pattern.eval(nodeContext).getEffectiveBooleanValue()) {
      if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
        set.add(node);
      }
    }
    // recurse
    for (int i = 0; i < nodes.getLength(); i++) {
      // Depth-first recursion over all children, text nodes included.
      collectMatchingNodes(nodes.item(i), pattern, set);
    }
  }

  /**
   * First pass: builds and inserts one wrapper per usable RangeItem and collects it in
   * newElements. Second pass: executes the actions on those wrappers. Returns false for an empty
   * list. Otherwise it returns true as soon as one item is neither Ignore nor without both
   * boundary nodes.
   */
  public boolean applyActions(final ArrayList<RangeItem> matches, final boolean schemaAware, final UPLSymbol functionNameNode, final Definitions functions) throws UPLException {
    final ArrayList<Node> newElements = new ArrayList<Node>();
    final NamespaceManager namespaces = getNamespaceManager();
    Element currentElem;
    QualifiedName actionAttributeName = null;

    boolean result = false;
    if (matches.size() == 0) return false;
    try {

      for (int index = 0; index < matches.size(); index++) {
        final RangeItem item = matches.get(index);
        boolean block = false, par = false;
        if (item.getCategory() == ActionSpec.ActionCategory.Ignore) continue;
        // An item with neither a start nor an end node has nothing to wrap and adds no wrapper.
        if ((item.getStartNode() == null) && (item.getEndNode() == null)) continue;

        result |= true; // always give true as a result

        // gather all ancestors up to the common ancestor element
        final ArrayList<Node> startParents = new ArrayList<Node>();
        final ArrayList<Node> endParents = new ArrayList<Node>();
        Node commonAncestor;

        // put each ancestor into ArrayList
        Node iter = item.getStartNode();
        // The before-sentinel means the range has no real start, so the item's start is cleared
        // and later code treats it as open at the start.
        if (iter == RangeActionProcessor.emptyTextBefore) {
          iter = null;
          item.setStartNode(null);
        }
        while (iter != null) {
          startParents.add(iter);
          iter = iter.getParentNode();
        }

        iter = item.getEndNode();
        if (iter == RangeActionProcessor.emptyTextAfter) {
          iter = null;
          item.setEndNode(null);
        }
        while (iter != null) {
          endParents.add(iter);
          iter = iter.getParentNode();
        }

        // When one side is missing, its chain copies the other so the common-ancestor search still
        // has two chains. For example, with no start and end text t in p under r, both chains
        // become [t, p, r].
        if (startParents.size() == 0) startParents.addAll(endParents);
        if (endParents.size() == 0) endParents.addAll(startParents);

        // build ancestor-chain and get common ancestor
        commonAncestor = null;
        boolean isTopLevel = false;
        // Drops the shared topmost ancestors while both chains have more than one entry. Example:
        // chains [a, s1, p, r] and [b, s2, p, r] lose r and then p, leaving commonAncestor = p and
        // tops s1 and s2. isTopLevel becomes true once the removed ancestor is the item's parent
        // node, or contextNode when it has none.
        while ((startParents.get(startParents.size() - 1) == endParents.get(endParents.size() - 1)) && (startParents.size() != 1) && (endParents.size() != 1)) {
          commonAncestor = startParents.get(startParents.size() - 1);
          startParents.remove(startParents.size() - 1);
          endParents.remove(endParents.size() - 1);
          if (isTopLevel && UpcastDocument.getInternalNodeName(commonAncestor).equals("par")) par = true;
          if (commonAncestor == ((item.getParentNode() != null) ? item.getParentNode() : getNode())) isTopLevel = true;
        }

        // check if this action spans a par element
        for (int m = 0; m < startParents.size(); m++) {
          // If any node below the common ancestor on either chain is an internal "par", the range
          // crosses a paragraph boundary and the wrapper is built as a block rather than an inline
          // element.
          if (UpcastDocument.getInternalNodeName(startParents.get(m)).equals("par")) block = true;
        }
        for (int m = 0; m < endParents.size(); m++) {
          if (UpcastDocument.getInternalNodeName(endParents.get(m)).equals("par")) block |= true;
        }

        // get target-namespace (the one for attribute)
        QualifiedName actionAttributeNameTemp = (item.getQualifiedName() != null) ? item.getQualifiedName() : getRunner().getDefaultQualifiedName();
        // The attribute that carries the item's text defaults to the internal-namespace attribute
        // "type". The value from the last processed item is reused for every wrapper in the second
        // pass.
        actionAttributeName = (item.getTargetName() != null) ? item.getTargetName() : new QualifiedName("http://www.vendor.example/namespace/2006/upcast-internal", getNamespaceManager(), "type");


        // build element and copy attributes
        if (actionAttributeNameTemp == null) {
          currentElem = getDocument().createInternalElement(block ? "block" : "inline");
        }
        else {
          currentElem = getDocument().createQualifiedElement(actionAttributeNameTemp);
        }
        // Without an existing style, one is built from the module's filter if the component core
        // is a Module, otherwise from a new RtfImporter.
        if (block) {
          final XNode rangeNode = getDocument().getXNode(currentElem);
          RtfStyle rtfStyle = rangeNode.getParagraphStyle();
          if (rtfStyle == null) {
            rtfStyle = new RtfStyle(getComponentCore() instanceof Module ? ((Module) getComponentCore()).getFilter() : new RtfImporter(getComponentCore().getPipeline()));
          }
          // A block wrapper always gets its paragraph style's left margin reset to 0.
          rtfStyle.setLeftMargin(0);
          rangeNode.setParagraphStyle(rtfStyle);
        }
        if ((item.getText() != null) && (item.getText().length() > 0)) {
          getDocument().setQualifiedAttribute(currentElem, actionAttributeName, item.getText());
        }
        // These three internal attributes carry the category, group and match index from the first
        // pass to the second. They are removed after the action runs.
        getDocument().setInternalAttribute(currentElem, "markupregexactiontype", item.getCategory().toString());
        getDocument().setInternalAttribute(currentElem, "markupregexgroupindex", Integer.toString(item.getGroup()));
        getDocument().setInternalAttribute(currentElem, "markupregexmatchindex", Integer.toString(item.getIndex()));
        newElements.add(currentElem);

        boolean insertStart = false;

        // create copies for ancestors up to the common ancestor
        if (item.getStartNode() != null) {
          // For each level below the common ancestor, a start-side node that has preceding
          // siblings causes its parent to be shallow-cloned. The node and all of its following
          // siblings move into the clone, which is inserted right after the parent. Example: p
          // holds [x, a, y] with start a, so p keeps [x] and the new p' holds [a, y]. The chain
          // entry above is then replaced by the clone, so the next level splits the clone.
          for (int i = 0; i < startParents.size() - 1; i++) {         // the last one (== topmost parent) is the common ancestor
            Node child = startParents.get(i);
            if (child.getPreviousSibling() != null) {
              final Element original = (Element) child.getParentNode();
              final Element copy = (Element) original.cloneNode(false);
              // When the end node is the very element being split, its range content now lives in
              // the clone, so the end is redirected there. The chains are then rebuilt because the
              // end chain no longer matches the tree.
              if (original == item.getEndNode()) {
                item.setEndNode(copy);
                insertStart = true;
              }
              processElement(copy);
              buildXNode(copy).copyFrom(buildXNode(original));
              // insert duplicate after the old one
              original.getParentNode().insertBefore(copy, original.getNextSibling());
              startParents.set(i + 1, copy);
              // move the given child and all siblings after it to the copy
              Node nextChild;
              do {
                nextChild = child.getNextSibling();
                copy.appendChild(child);
                child = nextChild;
              }
              while (child != null);
            }
          }
        }

        // The chains and common ancestor are recomputed with the same stripping rule, because the
        // start-side splits changed the parents on the end side.
        if (insertStart) { // some parent-nodes have been split somewhere in start-area: rebuild
          startParents.clear();
          iter = item.getStartNode();
          while (iter != null) {
            startParents.add(iter);
            iter = iter.getParentNode();
          }
          endParents.clear();
          iter = item.getEndNode();
          while (iter != null) {
            endParents.add(iter);
            iter = iter.getParentNode();
          }
          commonAncestor = null;
          isTopLevel = false;
          while ((startParents.get(startParents.size() - 1) == endParents.get(endParents.size() - 1)) && (startParents.size() != 1) && (endParents.size() != 1)) {
            commonAncestor = startParents.get(startParents.size() - 1);
            startParents.remove(startParents.size() - 1);
            endParents.remove(endParents.size() - 1);
            if (commonAncestor == ((item.getParentNode() != null) ? item.getParentNode() : getNode())) isTopLevel = true;
          }
        }

        // This mirrors the start side. A node with following siblings has its parent cloned in
        // front of the parent, and the node plus all preceding siblings move into the clone.
        // Example: p' holds [a, y, b, z] with end b, so the clone gets [a, y, b] and p' keeps [z].
        if (item.getEndNode() != null) {
          // create copies for ancestors up to the common ancestor
          for (int i = 0; i < endParents.size() - 1; i++) {
            Node child = endParents.get(i);
            if (child.getNextSibling() != null) {
              final Element original = (Element) child.getParentNode();
              final Element copy = (Element) original.cloneNode(false);
              processElement(copy);
              buildXNode(copy).copyFrom(buildXNode(original));
              // insert duplicate in front of old one
              original.getParentNode().insertBefore(copy, original);
              // move the given child and all siblings before it to the copy
              Node previousChild;
              endParents.set(i + 1, copy);
              do {
                previousChild = child.getPreviousSibling();
                copy.insertBefore(child, copy.getFirstChild());
                child = previousChild;
              }
              while (child != null);
            }
          }
        }

        Node firstChild, lastChild;

        if (item.getStartNode() == null) {
          // After the splits, the last entry of each chain is the common ancestor's child on that
          // side. For a one-sided range, first and last are the same node, taken from the side
          // that exists.
          firstChild = lastChild = endParents.get(endParents.size() - 1);
        }
        else {
          firstChild = startParents.get(startParents.size() - 1);
        }

        if (item.getEndNode() == null) {
          firstChild = lastChild = startParents.get(startParents.size() - 1);
        }
        else {
          lastChild = endParents.get(endParents.size() - 1);
        }

        // add new element before first node to save
        if (item.getStartNode() == null) {
          // Without a start, the wrapper goes right after the end-side top node. Otherwise it goes
          // before the start-side top node.
          commonAncestor.insertBefore(currentElem, lastChild.getNextSibling());
        }
        else {
          commonAncestor.insertBefore(currentElem, firstChild);
        }

        if ((firstChild == lastChild) && (firstChild == ((item.getParentNode() != null) ? item.getParentNode() : getNode()))) {
          // top-level is target node
        }

        // move the siblings to the new element
        if ((item.getStartNode() != null) && (item.getEndNode() != null)) { // Exclude, if the item is a virtual (fake) node
          // Each sibling after the wrapper is pulled inside until lastChild has been moved. This
          // relies on lastChild being a later sibling of the wrapper under commonAncestor.
          // One-sided ranges get an empty wrapper.
          do {
            currentElem.appendChild(currentElem.getNextSibling());
          }
          while (currentElem.getLastChild() != lastChild);
        }
        // For the deep categories, when the common ancestor was at or below the target node, every
        // ancestor of the wrapper up to the target is split so the wrapper's path stands alone. A
        // clone of the wrapper is then placed around that whole path.
        if (isTopLevel && ((item.getCategory() == ActionSpec.ActionCategory.GroupDeep) || (item.getCategory() == ActionSpec.ActionCategory.GroupCustomDeep) || (item.getCategory() == ActionSpec.ActionCategory.DeleteDeep) ||
            (item.getCategory() == ActionSpec.ActionCategory.ReplaceDeep) || (item.getCategory() == ActionSpec.ActionCategory.ReplaceCustomDeep))) {
          // split all ancestors of the new element up to the target node

          Node targetNode = currentElem;
          while ((targetNode.getParentNode() != null) && (targetNode.getParentNode() != ((item.getParentNode() != null) ? item.getParentNode() : getNode()))) {
            Node child = targetNode;
            // With parent P holding [x, W, y], this step leaves P with [x] and a new copy with [W,
            // y]. The following step then moves W into a further copy placed before it, so W's
            // parent holds only W.
            if (child.getPreviousSibling() != null) {
              final Element original = (Element) child.getParentNode();
              final Element copy = (Element) original.cloneNode(false);
              processElement(copy);
              buildXNode(copy).copyFrom(buildXNode(original));
              original.getParentNode().insertBefore(copy, original.getNextSibling());
              // move the given child and all siblings after it to the copy
              Node nextChild;
              do {
                nextChild = child.getNextSibling();
                copy.appendChild(child);
                child = nextChild;
              }
              while (child != null);
            }
            // in front of old
            Node child2 = targetNode;
            if (child2.getNextSibling() != null) {
              final Element original = (Element) child2.getParentNode();
              final Element copy = (Element) original.cloneNode(false);
              processElement(copy);
              buildXNode(copy).copyFrom(buildXNode(original));
              // insert duplicate in front of old one
              original.getParentNode().insertBefore(copy, original);
              // move the given child and all siblings before it to the copy
              Node previousChild;
              do {
                previousChild = child2.getPreviousSibling();
                copy.insertBefore(child2, copy.getFirstChild());
                child2 = previousChild;
              }
              while (child2 != null);
            }
            targetNode = targetNode.getParentNode();
          }

          // now we have a copy of currentElem, add it before the original target node, then move nodes into new target node
          final Element oldCurrentElem = currentElem;
          // The clone takes the wrapper's XNode data and helper attributes. It is inserted before
          // the top-level branch and adopts it, and the inner wrapper is then passed to
          // XMLTools.removeNodeOnly.
          final Element copyTarget = (Element) currentElem.cloneNode(false);
          // overtake logical meaning
          buildXNode(copyTarget).copyFrom(buildXNode(currentElem));
          if (item.getParentNode() != null) {
            item.getParentNode().insertBefore(copyTarget, targetNode);
          }
          else {
            getNode().insertBefore(copyTarget, targetNode);
          }

          copyTarget.appendChild(targetNode);
          try {
            XMLTools.removeNodeOnly(oldCurrentElem);
          } catch (final Exception e) {
            e.printStackTrace();
          }
          // The second pass must act on the outer clone, so it replaces the inner wrapper in
          // newElements.
          newElements.set(newElements.size() - 1, copyTarget);
        }
      }
    } catch (final Exception e) {
      e.printStackTrace();
      // The exception is printed and rethrown unchanged, so no action is executed for any item
      // once the first pass fails.
      throw e;
    }

    // Execute actions
    for (int m = 0; m < newElements.size(); m++) {
      currentElem = (Element) newElements.get(m);

      // get namespace from copied node
      final ActionSpec.ActionCategory actionType = ActionSpec.ActionCategory.valueOf(getDocument().getInternalAttribute(currentElem, "markupregexactiontype"));
      final int actionGroupIndex = Integer.parseInt(getDocument().getInternalAttribute(currentElem, "markupregexgroupindex"));
      final int actionMatchIndex = Integer.parseInt(getDocument().getInternalAttribute(currentElem, "markupregexmatchindex"));
      String actionValue = null;
      // The value is the item text stored on the wrapper. Under DOM rules it is the empty string
      // if the attribute was never set.
      actionValue = currentElem.getAttributeNS(actionAttributeName.getNamespaceUri(), actionAttributeName.getLocalName());

      switch (actionType) {
        case DeleteDeep:
        case DeleteShallow:
          try {
            // An exception here is ignored because a wrapper may already have left the tree with
            // an enclosing deleted wrapper.
            XMLTools.removeNodeWithSubtree(currentElem);
          }
          catch (final Exception e) {
            //Node already deleted by parent
          }
          break;
        case GroupCustomDeep:
        case GroupCustomShallow:
          try {
            currentElem.removeAttributeNS(actionAttributeName.getNamespaceUri(), actionAttributeName.getLocalName());

            Context context;
            final StringBuffer cdata = new StringBuffer();

            // The custom function runs in a context whose node is the wrapper. Its string result
            // is wrapped in group-deep(...) or group-shallow(...) so ActionSpec parses it like a
            // written action.
            context = new Context(currentElem, getComponentCore(), getRunner(), schemaAware);
            String extraNode = evaluateCustomAction(context, namespaces, matches, actionMatchIndex, actionGroupIndex, actionValue, functionNameNode, functions);
            if (actionType == ActionSpec.ActionCategory.GroupCustomDeep) {
              extraNode = "group-deep(" + extraNode + ")";
            }
            else {
              extraNode = "group-shallow(" + extraNode + ")";
            }
            final ActionSpec action = new ActionSpec(namespaces, extraNode);
            // A blank value sets no attribute. Otherwise the value goes to the attribute named by
            // the parsed action, or to the action attribute when it names none.
            if ((action.getValue() != null) && !action.getValue().trim().equals("")) {
              if (action.getAttributeName() != null) {
                getDocument().setQualifiedAttribute(currentElem, action.getAttributeName(), action.getValue());

              }
              else {
                getDocument().setQualifiedAttribute(currentElem, actionAttributeName, action.getValue());
              }
            }
            if (action.getElementName() != null) {
              // After a rename, currentElem and newElements point at the replacement so the helper
              // attributes are removed from the element that stays in the tree.
              final Node replacement = context.renameElement(currentElem, action.getElementName());
              currentElem = (Element) replacement;
              newElements.set(m, replacement);
            }
          }
          catch (final Exception e) {
            // Any failure of the custom grouping is reported as a UPLEvalException carrying the
            // original exception's text.
            throw new UPLEvalException(e.toString());
          }
          break;
        case ReplaceDeep:
        case ReplaceShallow:
          try {
            // The wrapper's old content is dropped. The action value is parsed as markup, so it
            // must be well-formed once inside the virtual root.
            XMLTools.removeChildren(currentElem);
            // wrap replacement with a virtual root element
            final StringBuffer uciString = new StringBuffer();
            uciString.append("<" + namespaces.findOrAddPrefix("http://www.vendor.example/namespace/2006/upcast-internal", "uci") + ":" + "VirtualRoot");
            // Every known prefix except xmlns is declared on the virtual root so prefixed names in
            // the value resolve. Example: prefixes uci and h produce "<uci:VirtualRoot
            // xmlns:uci=\"…\" xmlns:h=\"…\" >value</uci:VirtualRoot>".
            for (final Object poT : namespaces.getPrefixToUriMap().keySet()) {
              final String prefix = poT.toString();
              final String uri = namespaces.getUri(prefix);
              if (prefix.equals("xlmns") || uri.equals("http://www.w3.org/2000/xmlns/")) { // hide xmlns
                continue;
              }
              uciString.append(" xmlns:" + prefix + "=\"");
              uciString.append(uri);
              uciString.append("\" ");
            }
            uciString.append(">");
            uciString.append(actionValue);
            uciString.append("</" + namespaces.lookupPrefix("http://www.vendor.example/namespace/2006/upcast-internal") + ":" + "VirtualRoot" + ">");
            XMLTools.insertUpcastFragmentFromSource(getDocument(), UpcastDOMCreatorHandler.BuildingMode.CHILD, currentElem, new InputProxy(new StringReader(uciString.toString())),
                                                    getDocument().getNamespaceManager());
            // The parsed fragment becomes the wrapper's children, and the wrapper itself is then
            // passed to XMLTools.removeNodeOnly.
            XMLTools.removeNodeOnly(currentElem);
          }
          catch (final Exception e) {
            throw new UPLEvalException(e.toString());
          }
          break;
        case ReplaceCustomDeep:
        case ReplaceCustomShallow:
          try {
            XMLTools.removeChildren(currentElem);

            StringBuffer cdata = new StringBuffer();
            // Unlike the grouping case, the replacement text comes from the custom function
            // evaluated in the processor's own context, after the wrapper's children have been
            // removed.
            final String extraNode = evaluateCustomAction(getContext(), namespaces, matches, actionMatchIndex, actionGroupIndex, actionValue, functionNameNode, functions);
            cdata.append(new StringBuilder().append("<").append(namespaces.findOrAddPrefix("http://www.vendor.example/namespace/2006/upcast-internal", "uci")).append(":").append("VirtualRoot").toString());
            for (final Object prefixKey : namespaces.getPrefixToUriMap().keySet()) {
              final String prefix = prefixKey.toString();
              final String uri = namespaces.getUri(prefix);
              if (prefix.equals("xlmns") || uri.equals("http://www.w3.org/2000/xmlns/")) { // hide xmlns
                continue;
              }

              cdata.append(" xmlns:" + prefix + "=\"");
              cdata.append(uri);
              cdata.append("\" ");
            }
            cdata.append(">");
            cdata.append(extraNode);
            cdata.append(new StringBuilder().append("</").append(namespaces.lookupPrefix("http://www.vendor.example/namespace/2006/upcast-internal")).append(":").append("VirtualRoot").append(">").toString());
            XMLTools.insertUpcastFragmentFromSource(getDocument(), UpcastDOMCreatorHandler.BuildingMode.CHILD, currentElem, new InputProxy(new StringReader(cdata.toString())),
                                                    getDocument().getNamespaceManager());
            XMLTools.removeNodeOnly(currentElem);
          }
          catch (final Exception e) {
            throw new UPLEvalException(e.toString());
          }
          break;
        default:
          break;
      }

      // delete helper attributes
      getDocument().removeInternalAttribute(currentElem, "markupregexactiontype");
      getDocument().removeInternalAttribute(currentElem, "markupregexgroupindex");
      getDocument().removeInternalAttribute(currentElem, "markupregexmatchindex");

      // reset the XNodes of the element and its subtree
      refreshNode(currentElem);
    }
    return result;
  }

  private void refreshNode(final Node node) {
    // Clears the layout data of the node's XNode and then of every descendant, so the changed
    // subtree is laid out afresh.
    buildXNode(node).clearLayout();
    final NodeList nodes = node.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      refreshNode(nodes.item(i));
    }
  }

  protected Text splitTextStart(final Node node, int index) {
    indexTextNodes(node);
    // Offsets below 1 are treated as 1. floorKey picks the text node whose first character is at
    // or before the offset. Example: "Hello" at 1 and "World" at 6 with index 3 keep "He" in
    // place, register a new "llo" node at 3 and return it.
    index = Math.max(1, index);
    final Integer nodeIndex = textOffsets.floorKey(index);
    if (nodeIndex == null) return emptyTextBefore;
    Text textNode = textOffsets.get(nodeIndex);
    Text newTextNode;
    if (textNode != null) {
      // An offset beyond the last character of the last text node has no start node, so the
      // before-sentinel is returned.
      if (nodeIndex + textNode.getLength() - 1 < index) return emptyTextBefore;
      if (nodeIndex != index) {
        final int splitIndex = index - nodeIndex;
        newTextNode = getDocument().createTextNode(textNode.getTextContent().substring(splitIndex));
        textNode.setTextContent(textNode.getTextContent().substring(0, splitIndex));
        // The new node is inserted right after the old one and registered at its own offset, so
        // later calls for the same node see the split.
        textNode.getParentNode().insertBefore(newTextNode, textNode.getNextSibling());
        textOffsets.put(index, newTextNode);
        buildXNode(newTextNode).copyFrom(buildXNode(textNode));
        textNode = newTextNode;
      }
    }
    else {
      return emptyTextAfter;
    }
    return textNode;
  }

  protected Text splitTextEnd(final Node node, final int index) {
    indexTextNodes(node);
    Text textNode;
    Text newTextNode;
    // The index names the last character to include, and the returned node ends exactly there. It
    // returns null when the index lies before the first text offset and the before-sentinel when
    // it lies past the end.
    final Integer nodeIndex = textOffsets.floorKey(index);
    if (nodeIndex == null) return null; // Node not found
    textNode = textOffsets.get(nodeIndex);
    if (textNode != null) {
      if (nodeIndex + textNode.getLength() - 1 < index) return emptyTextBefore;
      if (nodeIndex + textNode.getLength() - 1 != index) {
        // Example: "World" at 6 with index 7 gives a last offset of 10, so splitIndex is 2. "Wo"
        // stays and is returned, and "rld" is registered at 8.
        final int splitIndex = index - nodeIndex + 1;
        newTextNode = getDocument().createTextNode(textNode.getTextContent().substring(splitIndex));
        textNode.setTextContent(textNode.getTextContent().substring(0, splitIndex));
        textNode.getParentNode().insertBefore(newTextNode, textNode.getNextSibling());
        textOffsets.put(index + 1, newTextNode);
        buildXNode(newTextNode).copyFrom(buildXNode(textNode));
      }
    }
    else {
      return emptyTextAfter;
    }
    return textNode;
  }

  private void indexTextNodes(final Node node) {
    // The index is rebuilt only when a different node is requested. Splits keep it in step, so
    // repeated calls on one node see consistent offsets.
    if ((textOffsets == null) || (indexedNode != node)) {
      textOffsets = new TreeMap<Integer, Text>();
      indexedNode = node;
      int index = 1;
      // The XPath yields the node's own text or its descendant text nodes in document order.
      // Offsets start at 1 and grow by each node's length.
      final List nodes = XMLTools.evaluateXPathDOM(getDocument().getNamespaceManager(), getDocument(), node, "descendant-or-self::text()");
      for (final Text textNode : (List<Text>) nodes) {
        // Don't use empty text nodes!
        if (textNode.getLength() == 0) continue;
        textOffsets.put(index, textNode);
        index += textNode.getLength();
      }
    }
  }

  protected Node findMatchedAncestor(final Node node) {
    // Walks from the node itself upward and returns the nearest node recorded in matchedNodes, or
    // null if none is found.
    Node ancestor = node;
    while ((ancestor != null) && !matchedNodes.contains(ancestor)) {
      ancestor = ancestor.getParentNode();
    }
    return ancestor;
  }

  private String evaluateCustomAction(final Context context, final NamespaceManager ns, final ArrayList<RangeItem> matches, int matchIndex, final int groupIndex, final String functionName,
                                      final UPLSymbol functionNameNode, final Definitions functions) throws UPLException {

    // Collects the texts of all items with the given match index, in list order. The item whose
    // group also matches provides the first argument, which stays the empty string if no item has
    // that group.
    final Arguments arguments = new Arguments();
    UPLString matchedValue = new UPLString("");
    for (int i = 0; i < matches.size(); i++) {
      if (matches.get(i).getIndex() == matchIndex) {
        arguments.addArgument(new ValueExpr(new UPLString(matches.get(i).getText())));
        if (matches.get(i).getGroup() == groupIndex) matchedValue = new UPLString(matches.get(i).getText());
      }
    }
    arguments.eval(context);
    final UPLList arg2 = new UPLList();
    for (int i = 0; i < arguments.getArgumentCount(); i++) arg2.append(arguments.getArgumentValue(i));
    // The function named by the action value, resolved through ns, is called with the matched
    // text, the group index as a number and the list of texts. Example: group 1 "12" in match
    // "ab12" gives f("12", 1, ("ab12", "12")).
    final UPLNumeric arg1 = new UPLNumeric(groupIndex, 0);
    final QualifiedName functionName0 = new QualifiedName(ns, functionName);
    final Arguments outerArguments = new Arguments();
    outerArguments.addArgument(new ValueExpr(matchedValue));
    outerArguments.addArgument(new ValueExpr(arg1));
    outerArguments.addArgument(new ValueExpr(arg2));
    final FunctionCall functionCall = new FunctionCall(functionName0, functionNameNode, outerArguments, functions);
    // The function's result is converted to a string, which callers parse as an action or as
    // replacement markup.
    return functionCall.eval(context).getAsString();
  }
}
