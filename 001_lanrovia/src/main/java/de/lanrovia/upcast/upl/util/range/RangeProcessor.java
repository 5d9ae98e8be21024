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

/**
 * Base for processors that compute range actions over the context node's subtree and apply them by
 * cutting the tree, so that each range becomes the content of one grouping element, which is then
 * grouped, deleted or replaced.
 */
public abstract class RangeProcessor
{
	protected Context context;
	protected AbstractComponent componentContext;
	protected Node nodeContext;
	protected UPLRunner uplrunnerContext;
	protected NamespaceManager namespaceManager;
	protected String humanReadableLoggingContext;
	
	/**
	 * Sentinel nodes compared by identity and never inserted into a document. AFTER marks an
	 * offset past the text, BEFORE marks one before it.
	 */
	static Text AFTER_TEXT_MARKER = new TextImpl();
	static Text BEFORE_TEXT_MARKER = new TextImpl();
	
	
	protected HashSet<Node> rangeActionRoots = new HashSet<Node>();
	// cached text offset map
	protected TreeMap<Integer, Text> textOffsetMap = null;
	private Node textOffsetMapRoot = null;
	
	
	public RangeProcessor(Context context, NamespaceManager namespaceManager, Prg rangeRootExpr, String humanReadableLoggingContext)
		throws UPLEvalException
	{
		this.context = context;
		this.componentContext = context.getComponent();
		this.nodeContext = context.getContextNode();
		this.namespaceManager = namespaceManager;
		this.uplrunnerContext = context.getRunner();
		this.humanReadableLoggingContext = humanReadableLoggingContext;

		// With a null rangeRootExpr, no range action roots are collected.
		if (rangeRootExpr != null)
			collectRangeActionRootsRecursively(nodeContext, rangeRootExpr, rangeActionRoots);
	}
	
	protected NamespaceManager getNamespaceManager()
	{
		return namespaceManager;
	}
	
	protected AbstractComponent getContextComponent()
	{
		return componentContext;
	}

	/**
	 * @return The complete, current evaluation context (or null).
	 */
	protected Context getContext()
	{
		return context;
	}
	
	protected Node getContextNode()
	{
		return nodeContext;
	}

	protected String getHumanReadableLoggingContext()
	{
		return humanReadableLoggingContext;
	}

	protected HashSet<Node> getRangeActionRoots()
	{
		return rangeActionRoots;
	}
	
	protected UPLRunner getUPLRunner()
	{
		return uplrunnerContext;
	}

	protected LogSource getLogger()
	{
		return getContextComponent().getLogger();
	}
	
	/**
	 * retrieves the associated UpcastDocument.
	 */
	protected UpcastDocument getDoc()
	{
		// Any failure while reaching the document yields null.
		try {
			return getContextComponent().getPipeline().getUpcastDocument();
		} catch(Exception e) {
			return null;
		}
	}
	
	/** 
	 * This method removes the special UPL/XSLT ID attributes from a DOM element.
	 */
	private void removeIDAttributesFromElement(Element elementNode)
	{
		getUPLRunner().removeFilteredAttributes(elementNode);
	}
	
	/**
	 * convenience function to get the associated XNode for a given DOM {@link Node}.
	 */
	private XNode getXNode(Node domnode)
	{
		// On failure a message is issued and a fresh XNode is returned, so the copyFrom calls in
		// the cutting code can go on.
		try {
			return UpcastDocument.getAssociatedUpcastDocument(domnode).getXNode(domnode);
		} catch(Throwable e) {
			e.printStackTrace();
			getContextComponent().issueMessage(-157, new Object[] { e.toString() });			
			return new XNode(getContextComponent().getPipeline());
		}
	}
	
	public abstract ArrayList<RangeAction> calculateRangeActions()
		throws UPLEvalException;
		
	/**
	 * Evaluates the expression with every node of the subtree as context, text nodes included, but
	 * keeps only elements. Children are visited whether or not their parent matched, so nested
	 * roots are all collected.
	 */
	private void collectRangeActionRootsRecursively(Node context, Prg rangeRootExpr, HashSet<Node> rangeActionRoots)
			throws UPLEvalException
	{
		Context uplc = new Context(context, getContextComponent(), getUPLRunner(), true);
		NodeList nl = context.getChildNodes();
		// remember every element for which the range root expression holds
		if (rangeRootExpr.eval(uplc).getEffectiveBooleanValue())
		{
			if (context.getNodeType() == Node.ELEMENT_NODE)
				rangeActionRoots.add(context);
		}
		// recurse
		for (int i = 0; i < nl.getLength(); i++)
		{
			collectRangeActionRootsRecursively(nl.item(i), rangeRootExpr, rangeActionRoots);
		}
	}

	/**
	 * Returns true if at least one action was neither Ignore nor missing both endpoints. Actions
	 * run in list order on the live tree, so each one sees the splits made by earlier ones.
	 */
	public boolean performRangeActions(ArrayList<RangeAction> rangeActions, boolean forceCaseInsensitiveMatch, UPLSymbol functionNameNode, Definitions funcDefinitions)
		throws UPLEvalException
	{
		// keep a (stable) reference to the declared constructor-created elements
		ArrayList<Element> groupingElements = new ArrayList<Element>();
		// namespace manager
		NamespaceManager nsman = getNamespaceManager();
		// indicates if any actions have been perform
		boolean performedActions = false;
		String customTypeValue = null;
		// keeps a reference to the group attr name (usually def'd late at runtime)
		QualifiedName groupingTypeAttrQName = null;
		
		// exit immediately if there are no actions at all
		if (rangeActions.size() == 0) return false;
		
		try {
			// loop over all actions and process them
			for (int raid = 0; raid < rangeActions.size(); raid++)
			{
				// this is the current action
				RangeAction ra = rangeActions.get(raid);
				
				// indicates whether the final grouping element joins two paragraphs 
				boolean intoPar = false;
				
				// if the action is ignore
				// .. do nothing immediately
				if (ra.getActionType() == ActionSpec.ActionCategory.Ignore)
					continue;
				// ignore if both startnode and endnode are null
				if ((ra.getStartNode() == null) && (ra.getEndNode() == null))
					continue;
				// ok from here: action is going to get performed 
				performedActions = true;
				
				// the following lists contain the 'paths' from the start and end nodes
				// up to the root (common parent) of all start/end nodes.
				ArrayList<Node> ancestorsStartNode = new ArrayList<Node>();
				ArrayList<Node> ancestorsEndNode = new ArrayList<Node>();
				
				// look at the start node for a cutted (splitted) ancestor
				Node tmpancestor = ra.getStartNode();
				// a start node beyond the text is treated as missing
				if (tmpancestor == AFTER_TEXT_MARKER) { tmpancestor = null; ra.setStartNode(null); }
				// Path from the node up to the top of the tree, leaf first.
				while (tmpancestor != null)
				{
					ancestorsStartNode.add(tmpancestor);
					tmpancestor = tmpancestor.getParentNode();
				}
				// look at the end node for a cutted (splitted) ancestor
				tmpancestor = ra.getEndNode();
				// an end node before the text is treated as missing
				if (tmpancestor == BEFORE_TEXT_MARKER) { tmpancestor = null; ra.setEndNode(null); }
				while (tmpancestor != null)
				{
					ancestorsEndNode.add(tmpancestor);
					tmpancestor = tmpancestor.getParentNode();
				}
				// any of the two ancestor chains might be empty in the
				// case of either a zero or a non-zero span (!)
				// one can treat this as matched if the other one is non-empty)
				if (ancestorsStartNode.size() == 0)
				{
					ancestorsStartNode.addAll(ancestorsEndNode);
				}
				if (ancestorsEndNode.size() == 0)
				{
					ancestorsEndNode.addAll(ancestorsStartNode);
				}
	
				// This takes the start node and the end node ancestor chains
				// and cuts the common ('dead') trees between them.
				Node commonRootNode = null;
				// Set once the markup root, or the context node if there is none, has been
				// stripped as a common ancestor. True therefore means the span lies inside it, and
				// it stays true for deeper common roots.
				boolean rangeActionRootReached = false;
				// the common roots are cut away
				while ((ancestorsStartNode.get(ancestorsStartNode.size() - 1) == ancestorsEndNode.get(ancestorsEndNode.size() - 1)) && (ancestorsStartNode.size() != 1) && (ancestorsEndNode.size() != 1))
				{
					commonRootNode = ancestorsStartNode.get(ancestorsStartNode.size() - 1);
					// remove the last items
					ancestorsStartNode.remove(ancestorsStartNode.size() - 1);
					ancestorsEndNode.remove(ancestorsEndNode.size() - 1);
					// common root below the range action root that is a paragraph
					if (rangeActionRootReached && UpcastDocument.getUpcastNodeName(commonRootNode).equals("par"))
					{
						boolean commonRootIsPar = true;
					}
					// determine whether we reached the customized 'rootContextNodeElement'
					if (commonRootNode == (ra.getMarkupRoot() != null ? ra.getMarkupRoot() : getContextNode()))
						rangeActionRootReached = true;
				}
			
				// decide on intoPar: probe whether either ancestor list contains a 'PAR' element					
							
				for (int i = 0; i < ancestorsStartNode.size(); i++)
				{
					if (UpcastDocument.getUpcastNodeName(ancestorsStartNode.get(i)).equals("par"))
						intoPar = true;
				}
				for (int i = 0; i < ancestorsEndNode.size(); i++)
				{
					if (UpcastDocument.getUpcastNodeName(ancestorsEndNode.get(i)).equals("par"))
						intoPar |= true;
				}
				
				
				// -----------------------------------------------------------------
				// MAINGENERATE GROUPING ELEMENT 
				// -----------------------------------------------------------------

				Element groupingElementNode = null;
				QualifiedName groupingElementName = ra.getGroupingElementQName() != null
					? ra.getGroupingElementQName() : getUPLRunner().getDefaultQualifiedName(); 
				groupingTypeAttrQName = ra.getGroupingTypeAttributeQName() != null
					? ra.getGroupingTypeAttributeQName() : new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-internal", getNamespaceManager(), "type");
					
				// insert new construct element
				if (groupingElementName == null)
				{
					groupingElementNode = getDoc().createUpcastElement(intoPar ? "block" : "inline");					
				}
				else
				{
					// this element is going to be used as construct element ...
					groupingElementNode = getDoc().createElementNS(groupingElementName);
				}
				// fixup for blocks
				if (intoPar)
				{
					XNode tmpx = getDoc().getXNode(groupingElementNode);
			
					RtfStyle ps = tmpx.getParagraphStyle();
					if (ps == null) ps = new RtfStyle(getContextComponent() instanceof Module ? 
							((Module)getContextComponent()).getFilter() : (new RtfImporter(getContextComponent().getPipeline())));
					ps.setLeftMargin(0);
					tmpx.setParagraphStyle(ps);
				}
				
				// -----------------------------------------------------------------
				// STORE PROPERTIES FOR POST-PROCESSING ON THE CONSTRUCT NODE
				// -----------------------------------------------------------------				
				
				if ((ra.getActionValue() != null) && (ra.getActionValue().length() > 0))
					getDoc().setAttributeNS(groupingElementNode, groupingTypeAttrQName, ra.getActionValue());
					
				// Action data is kept on the element itself because post-processing walks only
				// groupingElements, and the entry there may later be replaced by a lifted clone or
				// a renamed element.
				getDoc().setUpcastAttribute(groupingElementNode, "markupregexactiontype", ra.getActionType().toString());
				getDoc().setUpcastAttribute(groupingElementNode, "markupregexgroupindex", Integer.toString(ra.getGroupIndex()));
				getDoc().setUpcastAttribute(groupingElementNode, "markupregexmatchindex", Integer.toString(ra.getMatchIndex()));
				// store constructor node for deletion operation later
				groupingElements.add(groupingElementNode);						
	
				// -----------------------------------------------------------------
				// CUT TREES: finish off spanned elements from startNode parents
				// -----------------------------------------------------------------
				
				boolean firstRangeActionStartNodeWasReused = false;
				if (ra.getStartNode() != null)
				{
					// Runs bottom-up over every level except the top one, the child of the common
					// root. Where the start branch has preceding siblings, the parent is cloned
					// shallowly after itself, and the branch plus all following siblings move into
					// the clone. This makes the start branch the first child at every level; for
					// example p(a, b, c) with start b becomes p(a) p'(b, c).
					for (int i = 0; i < ancestorsStartNode.size() - 1; i++)
					{
						Node child = ancestorsStartNode.get(i);
						if (child.getPreviousSibling() != null)
						{
							Node tmp = null;
							Element parent = (Element) child.getParentNode();
							Element newElement = (Element)parent.cloneNode(false);
							// check for firstRangeAction
							if (parent == ra.getEndNode())   				
							{
								ra.setEndNode(newElement); // update endnode to cutted branch (!)
								firstRangeActionStartNodeWasReused = true;
							}
							// remove ID stuff that may have been preserved
							removeIDAttributesFromElement(newElement);
							// copy XNode									
							getXNode(newElement).copyFrom(getXNode(parent));
							// insert the new level right after the parent
							parent.getParentNode().insertBefore(newElement, parent.getNextSibling());
							// update ancestor list
							ancestorsStartNode.set(i + 1, (Node)newElement);
							do
							{
								tmp = child.getNextSibling();
								newElement.appendChild(child);
								child = tmp;
							} while (child != null);
						}
					}
				}
				
				// in case of a splitted element along the ancestor track of the
				// endNode, recompute the ancestor lists due to changed
				// references
				if (firstRangeActionStartNodeWasReused)
				{
					tmpancestor = ra.getStartNode();
					ancestorsStartNode.clear();
					while (tmpancestor != null)
					{
						ancestorsStartNode.add(tmpancestor);
						tmpancestor = tmpancestor.getParentNode();
					}
					ancestorsEndNode.clear();
					tmpancestor = ra.getEndNode();
					while (tmpancestor != null)
					{						
						ancestorsEndNode.add(tmpancestor);
						tmpancestor = tmpancestor.getParentNode();
					}
					commonRootNode = null;
					rangeActionRootReached = false;
					while ((ancestorsStartNode.get(ancestorsStartNode.size() - 1) == ancestorsEndNode.get(ancestorsEndNode.size() - 1)) && (ancestorsStartNode.size() != 1) && (ancestorsEndNode.size() != 1))
					{
						commonRootNode = ancestorsStartNode.get(ancestorsStartNode.size() - 1);
						// remove the last items
						ancestorsStartNode.remove(ancestorsStartNode.size() - 1);
						ancestorsEndNode.remove(ancestorsEndNode.size() - 1);
						// determine whether we reached the customized 'rootContextNodeElement'
						if (commonRootNode == (ra.getMarkupRoot() != null ? ra.getMarkupRoot() : getContextNode()))
							rangeActionRootReached = true;
					}					
				}
							
				// ------- 
				
				if (ra.getEndNode() != null)
				{
					// Mirror of the start cut. The clone goes before the parent and takes the end
					// branch plus all preceding siblings, each prepended in turn so their order is
					// kept. This makes the end branch the last child at every level.
					for (int i = 0; i < ancestorsEndNode.size() - 1; i++)
					{
						Node child = ancestorsEndNode.get(i);
						if (child.getNextSibling() != null)						
						{
							Node tmp = null;
							Element parent = (Element) child.getParentNode();
							// create a new parent where the left tree of the endnode is going to copied into
							Element newElement = (Element)parent.cloneNode(false);
							// remove ID stuff that may have been preserved							
							removeIDAttributesFromElement(newElement);
							// copy XNode									
							getXNode(newElement).copyFrom(getXNode(parent));
							// insert the new level right before the parent
							parent.getParentNode().insertBefore(newElement, parent);
							// update ancestor list
							ancestorsEndNode.set(i + 1, (Node)newElement);
							do
							{
								tmp = child.getPreviousSibling();
								newElement.insertBefore(child, newElement.getFirstChild());
								child = tmp;
							} while (child != null);
						}
					}
				}
	
				
	
				
				// -----------------------------------------------------------------
				// CUT&REWIRE LEAF NODES 
				// -----------------------------------------------------------------
								
				// initialize generic leaf nodes (also used if start and/or endnode are missing)
				Node leafspanStartseg = ra.getStartNode() == null ? ancestorsEndNode.get(ancestorsEndNode.size() - 1) : ((Node)ancestorsStartNode.get(ancestorsStartNode.size() - 1));
				Node leafspanEndseg = ra.getEndNode() == null ? ancestorsStartNode.get(ancestorsStartNode.size() - 1) : (Node)ancestorsEndNode.get(ancestorsEndNode.size() - 1);
				
				// no grouping elements takes place
				if (ra.getStartNode() == null)
				{
					leafspanEndseg = leafspanStartseg = (Node)ancestorsEndNode.get(ancestorsEndNode.size() - 1);
				}
		
				// Without a start, the grouping element goes right after the end segment;
				// otherwise it goes right before the start segment.
				if (ra.getStartNode() == null)
				{
					commonRootNode.insertBefore(groupingElementNode, leafspanEndseg.getNextSibling());
				}
				else
				{
				commonRootNode.insertBefore(groupingElementNode, leafspanStartseg);	
				}
				
				// the span consists of the markup root only
				if ((leafspanStartseg == leafspanEndseg) && (leafspanStartseg == (ra.getMarkupRoot() != null ? ra.getMarkupRoot() : getContextNode())))
				{
					Element upcastGrouperElementNodeClone = groupingElementNode;
				}
				
				// The element is filled only when both endpoints exist. Its following siblings are
				// appended one at a time until the end segment is its last child, which relies on
				// the end segment being a later sibling of the start segment under the common
				// root. A missing endpoint leaves the grouping element empty.
				if ((ra.getStartNode() != null) && (ra.getEndNode() != null))
				{
					do
					{
						Node tmp = groupingElementNode.getNextSibling();
						groupingElementNode.insertBefore(tmp, null);
					} while (!groupingElementNode.getLastChild().equals(leafspanEndseg));
				}
				
				// for deep actions below the range action root, the enclosing
				// grouping element is steered upwards to the markup root
						
				if (rangeActionRootReached)				
				{
					if ((ra.getActionType() == ActionSpec.ActionCategory.GroupDeep)
						|| (ra.getActionType() == ActionSpec.ActionCategory.GroupCustomDeep)
						|| (ra.getActionType() == ActionSpec.ActionCategory.DeleteDeep) 
						|| (ra.getActionType() == ActionSpec.ActionCategory.ReplaceDeep) 
						|| (ra.getActionType() == ActionSpec.ActionCategory.ReplaceCustomDeep))
					{
						Node tmp05 = (Node)groupingElementNode;
						// At each level the parent is split twice, once before and once after the
						// current node, so the node ends up as the only child of a clone of its
						// parent. For example body(p(x, G, y)) becomes body(p(x), p1(G), p2(y)),
						// and p1 is handled next.
						while ((tmp05.getParentNode() != null) && (tmp05.getParentNode() != (ra.getMarkupRoot() != null ? ra.getMarkupRoot() : getContextNode())))
						{
							Node tmp08 = tmp05;
							{
								if (tmp08.getPreviousSibling() != null)
								{
									Node tmp6 = null;
									Element parent = (Element) tmp08.getParentNode();
									Element newElement = (Element)parent.cloneNode(false);
									// remove ID stuff that may have been preserved							
									removeIDAttributesFromElement(newElement);
									// copy XNode
									getXNode(newElement).copyFrom(getXNode(parent));
									// insert the new level right after the parent
									parent.getParentNode().insertBefore(newElement, parent.getNextSibling());
									Node child = tmp08;
									do
									{
										tmp6 = child.getNextSibling();
										newElement.appendChild(child);
										child = tmp6;
									} while (child != null);
								}
							}
		
							tmp08 = tmp05;
							{
								if (tmp08.getNextSibling() != null)
								{
									Node tmpa = null;
									Element parent = (Element) tmp08.getParentNode();
									Element newElement = (Element)parent.cloneNode(false);
									// remove ID stuff that may have been preserved									
									removeIDAttributesFromElement(newElement);
									// copy XNode
									getXNode(newElement).copyFrom(getXNode(parent));
									// insert the new level right before the parent
									parent.getParentNode().insertBefore(newElement, parent);
									Node childa = tmp08;
									do
									{
										tmpa = childa.getPreviousSibling();
										newElement.insertBefore(childa, newElement.getFirstChild());
										childa = tmpa;
									} while (childa != null);
								}
							}
							tmp05 = tmp05.getParentNode(); // prepare modtmp for next loop
						}
						
						// insert an empty clone of the grouping element
						// directly below the markup root
						Element upcastGrouperElementNodeClone2 = (Element)groupingElementNode.cloneNode(false);
						// copy XNode									
						getXNode(upcastGrouperElementNodeClone2).copyFrom(getXNode(groupingElementNode));
						(ra.getMarkupRoot() != null ? ra.getMarkupRoot() : getContextNode()).insertBefore(upcastGrouperElementNodeClone2, tmp05);
						// move the lifted subtree into this new element
						upcastGrouperElementNodeClone2.appendChild(tmp05);
										
						try {
							XMLTools.removeNodeOnly(groupingElementNode);
						} catch(Exception e) {
							e.printStackTrace();
						}
						// replace original node in clonedElements array
						groupingElements.set(groupingElements.size() - 1, upcastGrouperElementNodeClone2);						
					}
				}
	
			} // end of actions loop
		} catch(Exception e) {
			// rethrow such that this propagates to the UPL error handlers
			e.printStackTrace();
			throw e;
		}
		
		// --------------------------------------------------
		// POST-PROCESSING OF ALL GROUPING ELEMENTS
		// --------------------------------------------------

		for (int elementid = 0; elementid < groupingElements.size(); elementid++)
		{			
			Element upcastGrouperElementNode = groupingElements.get(elementid);
			ActionSpec.ActionCategory aatype = ActionSpec.ActionCategory.valueOf(getDoc().getUpcastAttribute(upcastGrouperElementNode, "markupregexactiontype"));
			int groupindex = Integer.parseInt(getDoc().getUpcastAttribute(upcastGrouperElementNode, "markupregexgroupindex"));
			int matchindex = Integer.parseInt(getDoc().getUpcastAttribute(upcastGrouperElementNode, "markupregexmatchindex"));
			// This is an empty string when the type attribute was never set, which happens when
			// the action value was empty.
			String customTypeAttr = upcastGrouperElementNode.getAttributeNS(
				groupingTypeAttrQName.getNamespaceURI(), groupingTypeAttrQName.getLocalName());
			
			switch (aatype)
			{
			case GroupCustomShallow:
			case GroupCustomDeep:
				{
					try
					{
						// the grouping element still contains the value of the
						// grouping type attribute assigned at element creation
						upcastGrouperElementNode.removeAttributeNS(
								groupingTypeAttrQName.getNamespaceURI(), groupingTypeAttrQName.getLocalName());
						// call the custom RangeAction handler and get the return value
						StringBuffer replacement = new StringBuffer();
						String replacementString = "";
						// get the replacement, replacementString
						replacementString = callCustomRangeActionHandler(
								new Context(upcastGrouperElementNode, getContextComponent(), getUPLRunner(), forceCaseInsensitiveMatch),
								namespaceManager, rangeActions, matchindex, groupindex, customTypeAttr,
								functionNameNode,
								funcDefinitions);
						// decode the returned value using the legacy
						// 'group-deep(...)' / 'group-shallow(...)' format
						String legacyreformat = "group-" + ((aatype == ActionSpec.ActionCategory.GroupCustomDeep) ? "deep" : "shallow") + "(" + replacementString + ")"; 
						ActionSpec cas = new ActionSpec(namespaceManager, legacyreformat);
						// set also the grouping type (if fully specified)
						if ((cas.getValue() != null) && !cas.getValue().trim().equals(""))
						{
							if (cas.getAttributeName() != null)
							{
								getDoc().setAttributeNS(upcastGrouperElementNode, cas.getAttributeName(), cas.getValue());
							}
							else
							{
								getDoc().setAttributeNS(upcastGrouperElementNode, groupingTypeAttrQName, cas.getValue());
							}
						}
						// set the new grouping elementname
						if (cas.getElementName() != null)
						{
							// Renaming yields a new element. It replaces the old entry so that the
							// attribute cleanup and cache reset below reach the element that is
							// actually in the tree.
							upcastGrouperElementNode = context.renameElement(upcastGrouperElementNode, cas.getElementName());
							groupingElements.set(elementid, upcastGrouperElementNode);								
						}
					} catch(Exception e) {
						throw new UPLEvalException(e.toString());
					}
				}
				break;
				
			case DeleteDeep:
			case DeleteShallow:
				try {
					// kill the grouping elements
					XMLTools.removeNodeWithSubtree(upcastGrouperElementNode);
				} catch (Exception e) {
					// not much to do here
				}
				break;
			case ReplaceCustomShallow:
			case ReplaceCustomDeep:
				{
					try
					{
						// remove all children (!)
						XMLTools.removeChildren(upcastGrouperElementNode);
						// call the custom RangeAction handler and get the return value
						StringBuffer replacement = new StringBuffer();
						String replacementString = "";
						// get the replacement, replacementString
						replacementString = callCustomRangeActionHandler(
								getContext(),
								namespaceManager, rangeActions, matchindex, groupindex,
								customTypeAttr,
								functionNameNode,
								funcDefinitions);
						// wrap the replacement into a minimal document
						// such that it can be parsed and imported
						// into the document context
						replacement.append("<" + getNamespaceManager().getPrefixForNamespaceCreate("http://www.infinity-loop.de/namespace/2006/upcast-internal", "uci") + ":" + "VirtualRoot");
						// scan for prefix (and paste them into the fake root)
						for (Object prefixKey : getNamespaceManager().getPrefixToNamespaceMappings().keySet())
						{
							String s = prefixKey.toString();
							String ns = getNamespaceManager().getNamespaceForPrefix(s);
							// Prefixes bound to the xmlns namespace cannot be declared in markup,
							// so they are skipped.
							if (s.equals("xlmns") || ns.equals("http://www.w3.org/2000/xmlns/")) continue;
							replacement.append(" xmlns:" + s + "=\"");
							replacement.append(ns);
							replacement.append("\" ");							
						}
						replacement.append(">");
						// append the replacement as (WELL-FORMED!) markup
						replacement.append(replacementString);
						// and we also need to properly close the fake the root element
						replacement.append("</" + getNamespaceManager().getPrefixForNamespace("http://www.infinity-loop.de/namespace/2006/upcast-internal") + 
							":" + "VirtualRoot" + ">");
						// stash the replacement tree into the designated element
						XMLTools.insertUpcastFragmentFromSource(getDoc(),
							UpcastDOMCreatorHandler.BuildingMode.CHILD, upcastGrouperElementNode,
							new InputProxy(new StringReader(replacement.toString())),
							getDoc().getNamespaceManager());
						// kill the grouping elements
						XMLTools.removeNodeOnly(upcastGrouperElementNode);						
					} catch (Exception e) {
						throw new UPLEvalException(e.toString());
					}
				}
				break;
			case ReplaceDeep:
			case ReplaceShallow:
				try
				{
					// remove all children of the grouping element before
					// inserting the replacement
					XMLTools.removeChildren(upcastGrouperElementNode);
					StringBuffer replacement = new StringBuffer();
					// wrap the replacement into a minimal document
					// such that it can be parsed and imported
					// into the originating document
					replacement.append("<" + getNamespaceManager().getPrefixForNamespaceCreate("http://www.infinity-loop.de/namespace/2006/upcast-internal", "uci") + ":" + "VirtualRoot");
			        // scan for prefix (and paste them into the fake root)
					for (Object prefixKey : getNamespaceManager().getPrefixToNamespaceMappings().keySet())
		        	{
		        		String s = prefixKey.toString();
		        		String ns = getNamespaceManager().getNamespaceForPrefix(s);
		        		if (s.equals("xlmns") || ns.equals("http://www.w3.org/2000/xmlns/")) continue;
		        		replacement.append(" xmlns:" + s + "=\"");
		        		replacement.append(ns);
		        		replacement.append("\" ");							
		        	}
		        	replacement.append(">");
				
					// The plain replace actions insert the action value kept in the type attribute
					// as markup, so that value must be well-formed. An empty value leaves the
					// virtual root empty.
					replacement.append(customTypeAttr);
					// we also need to properly close the fake the root element
					replacement.append("</" + getNamespaceManager().getPrefixForNamespace("http://www.infinity-loop.de/namespace/2006/upcast-internal") + 
							":" + "VirtualRoot" + ">");
					// stash the replacement tree into the designated element
					XMLTools.insertUpcastFragmentFromSource(getDoc(),
						UpcastDOMCreatorHandler.BuildingMode.CHILD, upcastGrouperElementNode,
						new InputProxy(new StringReader(replacement.toString())),
						getDoc().getNamespaceManager());
					
					// throw the grouping element away
					XMLTools.removeNodeOnly(upcastGrouperElementNode);
				} catch(Exception e) {
					throw new UPLEvalException(e.toString());
				}
				break;
			default:
				break;
			}
			
			// remove the grouping element artifacts
			getDoc().removeUpcastAttribute(upcastGrouperElementNode, "markupregexactiontype");
			getDoc().removeUpcastAttribute(upcastGrouperElementNode, "markupregexgroupindex");
			getDoc().removeUpcastAttribute(upcastGrouperElementNode, "markupregexmatchindex");
			
			// clear the complete style cache inside the grouping tree
			// such that it will get reloaded
			invalidateStyleCache(upcastGrouperElementNode);
					
		// end of grouping elements postprocessing		
		}
		return performedActions;
	}

	/**
	 * Resets cached style info on the node and on every descendant, text nodes included.
	 */
	private void invalidateStyleCache(Node upcastGrouperElementNode)
	{
		// clear cache for the current grouping node
		getXNode(upcastGrouperElementNode).clearLayout();
		
		// clear the complete style cache inside the grouping tree
		// such that it will get reloaded
		NodeList nl = upcastGrouperElementNode.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++)
		{
			invalidateStyleCache(nl.item(i));
		}
	}
	
	protected Text findTextNodeStartingWithOffsetCreate(Node node, int offset)
	{
		// update the cache
		updateTextOffsetCache(node);
		// offsets start at 1
		offset = Math.max(1, offset);
		// get the entry
		Integer entry = textOffsetMap.floorKey(offset);
		// take the corresponding text node
		Text text = (entry == null) ? null : textOffsetMap.get(entry);
		// return special nodes if necessary
		if (text != null)
		{
			// Inclusive last offset of this node. With the text nodes "ab" and "cde" the map is
			// {1:"ab", 3:"cde"}, so "cde" covers offsets 3 to 5.
			int textNodeEndOffset = entry.intValue() + text.getLength() - 1;
			// indicate that the offset is beyond this textnodes range
			if (textNodeEndOffset < offset)
				return AFTER_TEXT_MARKER;
			// correct: so split node if neccessary
			if (entry.intValue() != offset)
			{
				// offset: absolute document offset
				// entry: node start offset
				// offset2: textnode offset
				int offset2 = (offset - entry.intValue());
				Text tail = getDoc().createTextNode(text.getTextContent().substring(offset2));
				text.setTextContent(text.getTextContent().substring(0, offset2));
				// append the new text node right to the current text node (!)
				text.getParentNode().insertBefore(tail, text.getNextSibling());
				// copy XNode info 
				getXNode(tail).copyFrom(getXNode(text));
				text = tail;
				// append the corresponding entry into the offset map
				textOffsetMap.put(offset, tail);
			}
		}
		else
		{
			return BEFORE_TEXT_MARKER;
		}
		
		return text;
	}

	protected Text findTextNodeEndingWithOffsetCreate(Node node, int offset)
	{
		// update the cache
		updateTextOffsetCache(node);
		// get the entry
		Integer entry = textOffsetMap.floorKey(offset);
		// no match (! differing from start offset matching above !)
		if (entry == null) return null;
		// take the corresponding text node
		Text text = textOffsetMap.get(entry);
		// return special nodes if necessary
		if (text != null)
		{
			int textNodeEndOffset = entry.intValue() + text.getLength() - 1;
			// indicate that the offset is beyond this textnodes range
			if (textNodeEndOffset < offset)
				return AFTER_TEXT_MARKER;
			// correct: so split node if neccessary
			if (textNodeEndOffset != offset)
			{
				// offset: absolute document offset
				// entry: node start offset
				// offset2: textnode offset
				int offset2 = (offset - entry.intValue()) + 1;
				Text tail = getDoc().createTextNode(text.getTextContent().substring(offset2));
				text.setTextContent(text.getTextContent().substring(0, offset2));
				// append the new text node right to the current text node (!)
				text.getParentNode().insertBefore(tail, text.getNextSibling());
				// append the corresponding entry into the offset map
				textOffsetMap.put(offset + 1, tail);
				// copy XNode info 
				getXNode(tail).copyFrom(getXNode(text));
			}
		}
		else
		{
			return BEFORE_TEXT_MARKER;
		}
		
		return text;
	}

	private void updateTextOffsetCache(Node node)
	{
		// textOffsetMap already available?
		if ((textOffsetMap == null) || (textOffsetMapRoot != node))
		{
			// create
			textOffsetMap = new TreeMap<Integer, Text>();
			// cache root node
			textOffsetMapRoot = node;
			// get all text nodes beneath
			List allTextNodes = XMLTools.
				evaluateXPathDOM(getDoc().getNamespaceManager(), getDoc(), node, "descendant-or-self::text()");
			// Offsets are 1-based and count only characters of non-empty text nodes in document
			// order. Each key is the offset of a node's first character.
			int pos = 1;
			for (Text tn : (List<Text>) allTextNodes)
			{
				// ignore null-length(!) strings
				if (tn.getLength() == 0) continue;
				// offset->textnode
				textOffsetMap.put(Integer.valueOf(pos), tn);
				// push offset marker
				pos += tn.getLength();
			}
		}
	}	
	
	/**
	 * Returns the nearest ancestor-or-self that was collected as a range action root, or null if
	 * there is none.
	 */
	protected Node findRangeActionRoot(Node node)
	{
		while (	(node != null) && !rangeActionRoots.contains(node))
		{
			node = node.getParentNode();
		}
		return node;
	}
		
	/**
	 * Calls the custom range action function named by typeAttr with the matched
	 * string of the given group, the group index and all matched strings of the match.
	 *
	 * @return the string value returned by the custom function
	 */
	private String callCustomRangeActionHandler(Context evalContext, NamespaceManager ns, ArrayList<RangeAction> rangeActions, int matchindex, int groupindex, String typeAttr, UPLSymbol functionNameNode, Definitions funcDefinitions)
		throws UPLEvalException
	{
		UPLString first = new UPLString("");
		Arguments arguments = new Arguments();

		// copy reference to all captured group substrings for this match
		for (int k = 0; k < rangeActions.size(); k++)
		{
			if (rangeActions.get(k).getMatchIndex() == matchindex)
			{
				arguments.addArgument(new ValueExpr(new UPLString(rangeActions.get(k).getMatchedString())));
				if 	(rangeActions.get(k).getGroupIndex() == groupindex)
				{
					first = new UPLString(rangeActions.get(k).getMatchedString());
				}
			}
		}
		arguments.eval(evalContext);

		// --- build argument list and call custom functioncall
		UPLList matchingsubstrings = new UPLList();
		for (int k = 0; k < arguments.getArgumentCount(); k++)
			matchingsubstrings.append(arguments.getArgumentValue(k));
		UPLNumeric groupindexA = new UPLNumeric(groupindex, 0);
		// typeAttr is the function name, resolved as an id through the namespace manager.
		QualifiedName functionName = new QualifiedName(ns, typeAttr);
		
		arguments = new Arguments();
		arguments.addArgument(new ValueExpr(first));
		arguments.addArgument(new ValueExpr(groupindexA));
		arguments.addArgument(new ValueExpr(matchingsubstrings));
			
		return new FunctionCall(functionName, functionNameNode, arguments, funcDefinitions).eval(evalContext).getAsString();
	}

}
