/*
 * Wraps a DOM document with the per-document state a pipeline needs: a namespace manager for
 * prefixes, a two-way map between nodes and string ids, and a node count. The wrapper is attached
 * to its DOM document as user data under "uD", so static helpers can recover it from any node
 * through getUpcastDocument and forNode. The DOM document and the namespace manager are created
 * lazily by init when first asked for. Element and attribute factories put names in the internal
 * namespace and turn its "node-id" attribute into an id registration. Per-node XNode style objects
 * live in Xerces user data under "uC" and are released when subtrees are removed.
 */
package de.lanrovia.upcast.core;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.markup.XNode;

import java.util.WeakHashMap;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.NodeImpl;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class UpcastDocument {
	private Pipeline pipeline;
	private Document document = null;
	private NamespaceManager namespaceManager;
	/**
	 * Cached result of updateNodeCount; it stays 0 until that method succeeds.
	 */
	private long nodeCount = 0;

	/**
	 * Both maps are filled together by getNodeId and registerNodeId, so an id found in one
	 * normally has its node in the other; init empties both.
	 */
	private WeakHashMap<Node, String> idsByNode;
	private WeakHashMap<String, Node> nodesById;
	/**
	 * Counter for generated "idN" ids. init does not reset it, so ids generated after a re-init
	 * keep counting upward.
	 */
	private long nextId = 1;

	public UpcastDocument(Pipeline pipeline) {
		super();
		this.idsByNode = new WeakHashMap<Node, String>();
		this.nodesById = new WeakHashMap<String, Node>();
		this.pipeline = pipeline;
		this.idsByNode.clear();
		this.nodesById.clear();
	}

	/**
	 * Creates the UpcastDocument of an existing DOM document and binds it to that document.
	 */
	public UpcastDocument(Pipeline pipeline, Document document) {
		// Unlike the pipeline-only constructor, this one creates the namespace manager at once,
		// because init never runs for a document supplied from outside.
		this(pipeline);
		this.document = document;
		this.namespaceManager = new NamespaceManager();
		UpcastDocument.bindDocument(document, this);
	}

	/**
	 * The UpcastDocument bound to the node's document; one without pipeline is bound when there is
	 * none yet.
	 */
	public static UpcastDocument forNode(Node node) {
		// A wrapper created here has no pipeline, so registerNodeId skips its log message and
		// getLogger must not be used on it. The constructor binds it, so later calls for nodes of
		// the same document find the same wrapper.
		UpcastDocument doc = UpcastDocument.getUpcastDocument(node);
		if (doc == null) {
			doc = new UpcastDocument(null, node instanceof Document ? (Document) node : node.getOwnerDocument());
		}
		return doc;
	}

	public Document getDocument() {
		// Lazy creation: a wrapper built with only a pipeline gets a fresh Xerces DocumentImpl on
		// first access.
		if (this.document == null) {
			this.init();
		}
		return this.document;
	}

	final public Pipeline getPipeline() {
		return this.pipeline;
	}

	/**
	 * Static and synchronized, so it locks the class and serializes id generation across all
	 * documents. A node that already has an id gets it back; otherwise it takes the next free
	 * "idN". Example: nextId is 1 and "id1" was registered explicitly, so the loop raises nextId
	 * to 2, "id2" is stored in both maps and nextId ends at 3. A node whose document has no bound
	 * wrapper gets a fixed error string instead of an id.
	 */
	public synchronized static final String getNodeId(Node node) {
		UpcastDocument uDoc = UpcastDocument.getUpcastDocument(node);
		if (uDoc != null) {
			if (uDoc.idsByNode.containsKey(node)) {
				return uDoc.idsByNode.get(node);
			} else {
				// skip ids that were already registered explicitly
				while (uDoc.nodesById.containsKey("id" + uDoc.nextId))
					uDoc.nextId++;
				String id = "id" + uDoc.nextId;
				uDoc.idsByNode.put(node, id);
				uDoc.nodesById.put(id, node);
				uDoc.nextId++;
				return uDoc.idsByNode.get(node);
			}
		} else {
			return "generate-id_UNSUPPORTED_ERROR";
		}
	}

	public void init() {
		// Replaces the document and the namespace manager together and empties both id maps, so
		// ids registered against the old tree are dropped. Rebinding puts "uD" on the new
		// document.
		this.document = new DocumentImpl();
		this.namespaceManager = new NamespaceManager();
		this.idsByNode.clear();
		this.nodesById.clear();
		UpcastDocument.bindDocument(this.document, this);
	}

	// the owning UpcastDocument is stored as user data "uD" on the DOM document
	public static void bindDocument(Node node, UpcastDocument doc) {
		// A non-document node stores the binding on its owner document, so binding any node binds
		// its whole document.
		if (node instanceof Document) {
			((Document) node).setUserData("uD", doc, null);
		} else {
			node.getOwnerDocument().setUserData("uD", doc, null);
		}
	}

	public static UpcastDocument getUpcastDocument(Node node) {
		// Returns null when nothing was bound; forNode, getNodeId and registerNodeId check for
		// that.
		if (node instanceof Document) {
			return (UpcastDocument) ((Document) node).getUserData("uD");
		} else {
			return (UpcastDocument) node.getOwnerDocument().getUserData("uD");
		}
	}

	public NamespaceManager getNamespaceManager() {
		// Same lazy path as getDocument, so asking for the manager first also creates the DOM
		// document.
		if (this.namespaceManager == null)
			this.init();
		return this.namespaceManager;
	}

	public Text createTextNode(String text) {
		return this.getDocument().createTextNode(text);
	}

	public CDATASection createCDataSection(String text) {
		return this.getDocument().createCDATASection(text);
	}

	public ProcessingInstruction createProcessingInstruction(String name, String content) {
		return this.getDocument().createProcessingInstruction(name, content);
	}

	public Comment createComment(String comment) {
		return this.getDocument().createComment(comment);
	}

	public Element getRootElement() {
		if (this.getDocument() == null)
			return null;
		return this.getDocument().getDocumentElement();
	}

	public DocumentFragment createDocumentFragment() {
		return this.getDocument().createDocumentFragment();
	}

	public Element createElement(String ns, String name) {
		return this.createNamespacedElement(ns, null, name);
	}

	public Element createQualifiedElement(QualifiedName name) {
		return this.createNamespacedElement(name.getNamespaceUri(), name.getPrefix(), name.getLocalName());
	}

	public Element createNamespacedElement(String ns, String prefix, String name) {
		// A null or empty namespace gives an unprefixed element with no namespace. Otherwise the
		// prefix comes from findOrAddPrefix with the suggested prefix, which may be null.
		// getDocument is evaluated before the argument, so a lazy init has already set
		// namespaceManager by the time it is read.
		if (ns == null || ns.length() == 0) {
			return this.getDocument().createElementNS(null, name);
		} else {
			return this.getDocument().createElementNS(ns,
					this.namespaceManager.findOrAddPrefix(ns, prefix) + ":" + name);
		}
	}

	public Element createInternalElement(String name) {
		// Uses findPrefix, not findOrAddPrefix, so the namespace manager must already know a
		// prefix for the internal namespace.
		return this.getDocument().createElementNS("http://www.infinity-loop.de/namespace/2006/upcast-internal",
				this.namespaceManager.findPrefix("http://www.infinity-loop.de/namespace/2006/upcast-internal") + ":"
						+ name);
	}

	public void setAttribute(Element element, String ns, String name, String value) {
		// An empty namespace is treated as null before anything else. namespaceManager is read
		// directly, without going through getDocument, so this relies on an earlier init or the
		// document constructor having created it. Values are interned, so equal attribute strings
		// share one instance.
		if (ns != null && ns.length() == 0)
			ns = null;
		// An internal "node-id" attribute stops here. It is registered as the element's id and is
		// never written to the element.
		if (handleNodeIdAttributeNS(element, ns, name, value))
			return;
		if (ns == null) {
			element.setAttributeNS(null, name, value.intern());
		} else {
			element.setAttributeNS(ns, this.namespaceManager.findPrefix(ns) + ":" + name, value.intern());
		}
		// Internal "id" and "rawtarget" attributes are declared as DOM ID attributes, so
		// Document.getElementById can find the element by their values.
		if (ns != null && ns.equals("http://www.infinity-loop.de/namespace/2006/upcast-internal")
				&& (name.equals("id") || name.equals("rawtarget"))) {
			element.setIdAttributeNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", name, true);
		}
	}

	public void setQualifiedAttribute(Element element, QualifiedName name, String value) {
		String ns = name.getNamespaceUri();
		if (ns != null && ns.length() == 0)
			ns = null;
		if (handleNodeIdAttribute(element, name, value))
			return;
		if (ns == null) {
			element.setAttributeNS(null, name.getLocalName(), value.intern());
		} else {
			// Unlike setAttribute, this path uses findOrAddPrefix with the name's own prefix, so a
			// namespace not yet known to the manager gets a prefix.
			element.setAttributeNS(ns,
					this.namespaceManager.findOrAddPrefix(ns, name.getPrefix()) + ":" + name.getLocalName(),
					value.intern());
		}
		if (ns != null && ns.equals("http://www.infinity-loop.de/namespace/2006/upcast-internal")
				&& (name.getLocalName().equals("id") || name.getLocalName().equals("rawtarget"))) {
			element.setIdAttributeNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", name.getLocalName(),
					true);
		}
	}

	/**
	 * Returns false if the document has no wrapper or the id already belongs to another node. In
	 * that case the existing mapping is kept and, when a pipeline exists, message -225 is logged
	 * with the id and the serialized node that holds it. Registering the same id for the same node
	 * again returns true without change. A new id is added to both maps.
	 */
	public static boolean registerNodeId(Node node, String id) {
		UpcastDocument uDoc = UpcastDocument.getUpcastDocument(node);
		if (uDoc != null) {
			if (uDoc.nodesById.containsKey(id)) {
				if (uDoc.nodesById.get(id) != node) {
					if (uDoc.getPipeline() != null)
						uDoc.getLogger().message(-225, id, XMLTools.serializeNodeToString(uDoc.nodesById.get(id), false));
					return false;
				}
			} else {
				uDoc.idsByNode.put(node, id);
				uDoc.nodesById.put(id, node);
			}
			return true;
		} else {
			return false;
		}
	}

	private boolean handleNodeIdAttribute(Element element, QualifiedName name, String value) {
		return this.handleNodeIdAttributeNS(element, name.getNamespaceUri(), name.getLocalName(), value);
	}

	// an internal "node-id" attribute is not stored but registers the element's id
	private boolean handleNodeIdAttributeNS(Element element, String ns, String name, String value) {
		if (ns != null && ns.equals("http://www.infinity-loop.de/namespace/2006/upcast-internal")
				&& (name.equals("node-id"))) {
			// The result of registerNodeId is not used, so the attribute is left unwritten even
			// when the id could not be registered.
			UpcastDocument.registerNodeId((Node) element, value);
			return true;
		}
		return false;
	}

	public void setInternalAttribute(Element element, String name, String value) {
		this.setAttribute(element, "http://www.infinity-loop.de/namespace/2006/upcast-internal", name, value);
	}

	public void setShapeAttribute(Element element, String name, String value) {
		this.setAttribute(element, "http://www.infinity-loop.de/namespace/upcast-shape", name, value);
	}

	public static boolean hasInternalAttribute(Element element, String name) {
		return element.hasAttributeNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", name);
	}

	public static String getInternalAttribute(Element element, String name) {
		return element.getAttributeNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", name);
	}

	public static String getInternalAttributeOrDefault(Element element, String name, String defaultValue) {
		// Checks presence first because getAttributeNS returns an empty string for a missing
		// attribute, which would hide the default.
		if (!UpcastDocument.hasInternalAttribute(element, name)) {
			return defaultValue;
		}
		return element.getAttributeNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", name);
	}

	public static void removeInternalAttribute(Element element, String name) {
		element.removeAttributeNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", name);
	}

	public static void removeChild(Node parent, Node node) {
		// The node is detached first; releaseTree then clears the XNode style data in the removed
		// subtree.
		parent.removeChild(node);
		UpcastDocument.releaseTree(node);
	}

	public static String getInternalNodeName(Node n) {
		// Elements outside the internal namespace give "", internal elements give their local
		// name, and any other node gives its DOM node name, such as "#text".
		if (n instanceof Element) {
			String ns = ((Element) n).getNamespaceURI();
			if (ns == null || !ns.equals("http://www.infinity-loop.de/namespace/2006/upcast-internal")) {
				return "";
			} else {
				return ((Element) n).getLocalName();
			}
		} else {
			return n.getNodeName();
		}
	}

	public static void releaseXNode(Node node) {
		XNode xNode = null;
		// Only nodes that already carry an XNode are touched, so releasing never creates one. The
		// XNode's styles are cleared, then the "uC" slot is emptied, with the single-slot Xerces
		// setUserData as fallback. If both fail, an UpcastException with event -157 carries the
		// first error.
		if (UpcastDocument.hasXNode(node)) {
			xNode = UpcastDocument.getXNodeNoPipeline(node);
		}
		if (xNode != null) {
			xNode.clearStyles();
			try {
				((NodeImpl) node).setUserData("uC", null, null);
			} catch (Throwable e1) {
				try {
					((NodeImpl) node).setUserData(null);
				} catch (Throwable e2) {
					e2.printStackTrace();
					throw new UpcastException(new LogEvent(-157, new Object[] { e1.toString() }));
				}
			}
		}
	}

	public static void releaseTree(Node node) {
		NodeList nl = node.getChildNodes();
		int length = nl.getLength();
		// Preorder: the node is released before its children. The child count is read once, before
		// any release.
		UpcastDocument.releaseXNode(node);
		for (int i = 0; i < length; i++) {
			UpcastDocument.releaseTree(nl.item(i));
		}
	}

	// falls back to the old single-slot user data API if the DOM level 3 one fails
	public XNode getXNode(Node node) throws UpcastException {
		// Creates an XNode bound to this wrapper's pipeline on first request and stores it, so
		// later calls return the same object. Nodes that are not Xerces NodeImpl make both casts
		// fail and end in an UpcastException.
		try {
			Object obj = ((NodeImpl) node).getUserData("uC");
			if (obj == null) {
				obj = new XNode(this.getPipeline());
				((NodeImpl) node).setUserData("uC", obj, null);
			}
			return (XNode) obj;
		} catch (Throwable e1) {
			try {
				Object obj = ((NodeImpl) node).getUserData();
				if (obj == null) {
					obj = new XNode(this.getPipeline());
					((NodeImpl) node).setUserData(obj);
				}
				return (XNode) obj;
			} catch (Throwable e2) {
				e2.printStackTrace();
				throw new UpcastException(new LogEvent(-157, new Object[] { e1.toString() }));
			}
		}
	}

	public static XNode getXNodeNoPipeline(Node node) throws UpcastException {
		// Same lookup as getXNode but needs no wrapper; a newly made XNode gets a null pipeline.
		try {
			Object obj = ((NodeImpl) node).getUserData("uC");
			if (obj == null) {
				obj = new XNode(null);
				((NodeImpl) node).setUserData("uC", obj, null);
			}
			return (XNode) obj;
		} catch (Throwable e1) {
			try {
				Object obj = ((NodeImpl) node).getUserData();
				if (obj == null) {
					obj = new XNode(null);
					((NodeImpl) node).setUserData(obj);
				}
				return (XNode) obj;
			} catch (Throwable e2) {
				e2.printStackTrace();
				throw new UpcastException(new LogEvent(-157, new Object[] { e1.toString() }));
			}
		}
	}

	public static boolean hasXNode(Node node) throws UpcastException {
		// Read-only check, used by releaseXNode so that releasing does not create an XNode.
		try {
			Object obj = ((NodeImpl) node).getUserData("uC");
			return (obj != null);
		} catch (Throwable e1) {
			try {
				Object obj = ((NodeImpl) node).getUserData();
				return (obj != null);
			} catch (Throwable e2) {
				e2.printStackTrace();
				throw new UpcastException(new LogEvent(-157, new Object[] { e1.toString() }));
			}
		}
	}

	public final long getNodeCount() {
		return this.nodeCount;
	}

	public LogSource getLogger() {
		// Requires a pipeline; wrappers created by forNode without one have none.
		return this.getPipeline().getLogger();
	}

	private long countNodes(Node node) {
		// Counts the node itself plus all descendants of every type, recursively. Example: a root
		// element holding one text node and one child element with its own text gives 1 + 1 + (1 +
		// 1) = 4.
		long count = 1;
		if (node.hasChildNodes()) {
			NodeList children = node.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				count += this.countNodes(children.item(i));
			}
		}
		return count;
	}

	public long updateNodeCount() {
		long count = 0;
		try {
			// Counting starts at the document element, so the Document node and nodes beside the
			// root element, such as top-level comments, are not counted. If counting throws, for
			// example because there is no root element, 0 is returned and the cached nodeCount
			// keeps its old value.
			count = this.countNodes(this.getDocument().getDocumentElement());
			this.nodeCount = count;
		} catch (Exception e) {
			return 0;
		}
		return count;
	}

	// The members below are mostly further names for the members above.

	public void setUpcastAttribute(Element element, String name, String value) {
		this.setInternalAttribute(element, name, value);
	}

	public void setAttribute(Element element, String name, String value) {
		// Despite the generic name, this three-argument overload writes into the internal
		// namespace, whereas the four-argument setAttribute takes an explicit namespace.
		this.setInternalAttribute(element, name, value);
	}

	public void addPlainAttribute(Element element, String name, String value) {
		this.setInternalAttribute(element, name, value);
	}

	public void setUpcastShapeAttribute(Element element, String name, String value) {
		this.setShapeAttribute(element, name, value);
	}

	public void setAttributeNS(Element element, String ns, String name, String value) {
		this.setAttribute(element, ns, name, value);
	}

	public void setElementAttribute(Element element, String ns, String name, String value) {
		this.setAttribute(element, ns, name, value);
	}

	public void setAttributeNS(Element element, QualifiedName name, String value) {
		this.setQualifiedAttribute(element, name, value);
	}

	public static String getUpcastAttribute(Element element, String name) {
		return UpcastDocument.getInternalAttribute(element, name);
	}

	public static String getAttribute(Element element, String name) {
		return UpcastDocument.getInternalAttribute(element, name);
	}

	public static String getElementAttribute(Element element, String name) {
		return UpcastDocument.getInternalAttribute(element, name);
	}

	public static String getAttributeOrDefault(Element element, String name, String defaultValue) {
		return UpcastDocument.getInternalAttributeOrDefault(element, name, defaultValue);
	}

	public static boolean hasUpcastAttribute(Element element, String name) {
		return UpcastDocument.hasInternalAttribute(element, name);
	}

	public static void removeUpcastAttribute(Element element, String name) {
		UpcastDocument.removeInternalAttribute(element, name);
	}

	public static void removeAttribute(Element element, String name) {
		UpcastDocument.removeInternalAttribute(element, name);
	}

	public Element createUpcastElement(String name) {
		return this.createInternalElement(name);
	}

	public Element newElement(String name) {
		return this.createInternalElement(name);
	}

	public Element createElement(String name) {
		// Like the overloads above, createElement with one argument creates an element in the
		// internal namespace, not an unqualified one.
		return this.createInternalElement(name);
	}

	public Element createElementNS(String ns, String name) {
		return this.createElement(ns, name);
	}

	public Element createQualifiedElement(String ns, String prefix, String name) {
		return this.createNamespacedElement(ns, prefix, name);
	}

	public Element createElementInNamespace(String ns, String name) {
		return this.createElement(ns, name);
	}

	public Element createElementNS(QualifiedName name) {
		return this.createQualifiedElement(name);
	}

	public Text createText(String text) {
		return this.createTextNode(text);
	}

	public CDATASection createCDATASection(String text) {
		return this.createCDataSection(text);
	}

	public CDATASection createCData(String text) {
		return this.createCDataSection(text);
	}

	public DocumentFragment createFragment() {
		return this.createDocumentFragment();
	}

	public Document getDOMDoc() {
		return this.getDocument();
	}

	public Document getDOMDocument() {
		return this.getDocument();
	}

	public Document getDocumentNode() {
		return this.getDocument();
	}

	public Element getDocumentElement() {
		return this.getRootElement();
	}

	public Element getRootNode() {
		return this.getRootElement();
	}

	public Element getContentRoot() {
		return this.getRootElement();
	}

	public Pipeline getConfiguration() {
		return this.getPipeline();
	}

	public NamespaceManager getNamespaceMap() {
		return this.getNamespaceManager();
	}

	public NamespaceManager getNamespaceContext() {
		return this.getNamespaceManager();
	}

	public NamespaceManager getNamespaces() {
		return this.getNamespaceManager();
	}

	// a fresh, empty DOM document
	public void reset() {
		this.init();
	}

	public void createDocument() {
		// The pipeline's own document (Pipeline.getUpcastDocument) is renewed in the pipeline's state.
		boolean pipelineDocument = this.pipeline != null && this.document == this.pipeline.getDocument();
		// The comparison has to run before init, because init replaces this.document and the
		// comparison would then fail. Afterwards the DocumentImpl made by init is replaced by the
		// pipeline's renewed document, while the cleared id maps and the new namespace manager
		// stay.
		this.init();
		if (pipelineDocument) {
			this.pipeline.getPipelineState().initDocument();
			this.document = this.pipeline.getDocument();
			UpcastDocument.bindDocument(this.document, this);
		}
	}

	public static String getUpcastNodeName(Node n) {
		return UpcastDocument.getInternalNodeName(n);
	}

	public static String getElementName(Node n) {
		return UpcastDocument.getInternalNodeName(n);
	}

	public static String getLocalNameOf(Node n) {
		return UpcastDocument.getInternalNodeName(n);
	}

	public static String getLocalName(Node n) {
		return UpcastDocument.getInternalNodeName(n);
	}

	public static String getTagName(Node n) {
		return UpcastDocument.getInternalNodeName(n);
	}

	public static String generateID(Node node) {
		return UpcastDocument.getNodeId(node);
	}

	public static String generateId(Node node) {
		return UpcastDocument.getNodeId(node);
	}

	public static String ensureNodeId(Node node) {
		// Returns an existing id unchanged and only generates one for a node that has none.
		return UpcastDocument.getNodeId(node);
	}

	public static boolean setNodeId(Node node, String id) {
		return UpcastDocument.registerNodeId(node, id);
	}

	public static boolean prepopulateNodeId(Node node, String id) {
		// Like setNodeId, returns false when the id is already held by another node.
		return UpcastDocument.registerNodeId(node, id);
	}

	public static UpcastDocument getDocumentOf(Node node) {
		return UpcastDocument.getUpcastDocument(node);
	}

	public static UpcastDocument getAssociatedUpcastDocument(Node node) {
		return UpcastDocument.getUpcastDocument(node);
	}

	public static XNode getXNodeStatic(Node node) throws UpcastException {
		return UpcastDocument.getXNodeNoPipeline(node);
	}

	public static XNode getSearchXNode(Node node) throws UpcastException {
		return UpcastDocument.getXNodeNoPipeline(node);
	}

	public XNode getStyleInfo(Node node) throws UpcastException {
		return this.getXNode(node);
	}

	public static void removeNode(Node parent, Node node) {
		UpcastDocument.removeChild(parent, node);
	}

	public static void disposeNode(Node node) {
		// Releases the XNode data in the subtree without detaching it from its parent.
		UpcastDocument.releaseTree(node);
	}

}
