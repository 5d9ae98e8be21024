package de.lanrovia.upcast.upl.util;

import de.lanrovia.license.UpcastLicense.LicenseStatus;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.core.AppFacelessLayer;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.impl.ImportModule;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.modules.impl.util.CommandlineHelper;
import de.lanrovia.upcast.modules.impl.util.GroupingState;
import de.lanrovia.upcast.modules.impl.util.NodeStyleContext;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.upcast.treeprocess.TreeProcessor;
import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.prg.Arguments;
import de.lanrovia.upcast.upl.prg.Definitions;
import de.lanrovia.upcast.upl.prg.EvaluationException;
import de.lanrovia.upcast.upl.prg.PrgBase;
import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.prg.VariableDefinition;
import de.lanrovia.upcast.upl.compile.ValueConverter;
import de.lanrovia.upcast.upl.parser.UPLReader;
import de.lanrovia.upcast.upl.util.range.RangeItem;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLColor;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLNull;
import de.lanrovia.upcast.upl.val.UPLNumeric;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;
import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.upcast.params.selectors.NodeMarks;
import de.lanrovia.upcast.util.variable.VariableDescription;
import de.lanrovia.upcast.util.variable.VariableExpander;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.util.variable.resolver.DefaultChainVariableResolver;
import de.lanrovia.upcast.util.variable.resolver.RealmResolver;
import de.lanrovia.upcast.webserver.request.AnalyzedRequest;
import de.lanrovia.upcast.webserver.server.Server;
import de.lanrovia.upcast.webserver.server.ServerComponent;
import de.lanrovia.upcast.webserver.session.Session;
import de.lanrovia.util.BooleanParser;
import de.lanrovia.util.CustomURLEncoder;
import de.lanrovia.util.IntegerCache;
import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.markup.UpcastDOMCreatorHandler;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.markup.XNode;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.val.CSSAbsLengthValue;
import de.lanrovia.util.style.val.CSSColorValue;
import de.lanrovia.util.style.val.CSSValue;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.jaxen.XPathSyntaxException;
import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Holds the currently active node together with its component and runner and
 * processes the UPL invocations on it; the middleware between a UPL
 * expression and the runner.
 *
 */
public class Context {
	
	private Node contextNode = null;
	private AbstractComponent component = null;
	private UPLRunner runner = null;
	private boolean active = true;
	private Stack<UPLSymbol> actionStack = null;
	private Stack<Integer> positionStack = null;
	private boolean topLevel = true;
	private int position = -1;
	private Stack<Integer> savedPositions = null;
	private int secondaryPosition = -1;
	private Stack<Integer> savedSecondaryPositions = null;
	private Stack<Integer> expectedReturnValues = new Stack<Integer>();
	private UPLString rulemode = null;
	private int forEachLast = 0;
	private Stack<Integer> savedForEachLasts = new Stack<Integer>();
	
	public Context(Node nodeParam, AbstractComponent componentParam, UPLRunner runnerParam, boolean topLevelParam) {
		topLevel = topLevelParam;
		contextNode = nodeParam;
		this.component = componentParam;
		this.runner = runnerParam; // store runner
		// Pre-caching reaches runner.getImporter(), so the runner must be assigned before this
		// call and must not be null whenever a node is given.
		if (this.contextNode != null) {
			// pre-cache the style context of the current node
			getNodeContextOf(this.contextNode);
		}
		actionStack = new Stack<UPLSymbol>();
		positionStack = new Stack<Integer>();
		
		savedPositions = new Stack<Integer>();
		savedSecondaryPositions = new Stack<Integer>();
	}
		
	
	/**
	 * Returns the current position.
	 * 
	 * @return the position
	 */
	public final int getPosition() {
		return position;
	}


	/**
	 * Sets the position to a specific value.
	 * 
	 * @param pos
	 * @return the new position
	 */
	public final int setPosition(int pos) {
		this.position = pos;
		return this.position;
	}


	public final void pushPosition() {
		// Every push must be matched by a pop; popping an empty stack throws EmptyStackException.
		savedPositions.push(new Integer(position));
	}
	
	public final void popPosition() {
		position = savedPositions.pop().intValue();
	}
	
	
	/**
	 * Returns the secondary position in a sequence of nodes, which may differ from the
	 * position returned by getPosition().
	 * 
	 * @return the secondary position
	 */
	public final int getSecondaryPosition() {
		return secondaryPosition;
	}


	/**
	 * This will set the secondary position (see getSecondaryPosition()).
	 * 
	 * @param sp
	 * @return the new secondary position
	 */
	public final int setSecondaryPosition(int sp) {
		this.secondaryPosition = sp;
		return this.secondaryPosition;
	}


	public final void pushSecondaryPosition() {
		savedSecondaryPositions.push(new Integer(secondaryPosition));
	}
	
	public final void popSecondaryPosition() {
		secondaryPosition = savedSecondaryPositions.pop().intValue();
	}
	
	
	/**
	 * The for-each loops keep their position in the position of the context (pushed and popped
	 * around each loop) and the length of their list in the for-each last value.
	 */
	public final void pushForEachPositionStack() {
		pushPosition();
	}

	public final void popForEachPositionStack() {
		popPosition();
	}

	public final void setForEachPosition(int pos) {
		setPosition(pos);
	}

	public final void pushForEachLastStack() {
		savedForEachLasts.push(forEachLast);
	}

	public final void popForEachLastStack() {
		forEachLast = savedForEachLasts.pop();
	}

	public final void setForEachLast(int last) {
		forEachLast = last;
	}

	public final int getForEachLast() {
		return forEachLast;
	}


	/**
	 * The rule mode decides what follows a rule: "continue", "break", "exit" or "jump:label".
	 */
	public final UPLString getRulemode() {
		return rulemode;
	}

	public final void setRulemode(UPLString mode) {
		rulemode = mode;
	}


	/**
	 * The value type a return statement must deliver, pushed by the function (its declared
	 * return type) or rule (0, any type) being evaluated and popped when it ends.
	 */
	public final void pushExpectedReturnValue(int type) {
		expectedReturnValues.push(type);
	}

	public final void popExpectedReturnValue() {
		expectedReturnValues.pop();
	}

	/**
	 * @return the innermost expected return type, 0 (any type) outside functions and rules
	 */
	public final int peekExpectedReturnValue() {
		return expectedReturnValues.isEmpty() ? 0 : expectedReturnValues.peek();
	}


	public final boolean isActive() {
		return active;
	}
	
	public final void setActive(boolean flag) {
		this.active = flag;
	}
	
	private XNode getXNode(Node target) {
		try {
			return UpcastDocument.forNode(target).getXNode(target);
		}
		catch (Throwable xxx) {
			xxx.printStackTrace();
			getComponent().issueMessage(-157, new Object[] { xxx.toString() });
			// Never returns null. On failure the error is logged as -157 and a fresh XNode for the
			// pipeline is returned.
			return new XNode(getComponent().getPipeline());
		}
	}
	
	public boolean hasAttribute(QualifiedName qName) throws EvaluationException {
		if (!isElement()) return false;
		return ((Element) contextNode).hasAttributeNS(qName.getNamespaceURI(), qName.getLocalName()); 
	}
	
	public boolean isElementWithName(QualifiedName qName) {
		return contextNode instanceof Element && new QualifiedName((Element) contextNode).matches(qName);
	}

	public boolean isElement() throws EvaluationException {
		return contextNode instanceof Element;
	}
	
	public boolean isText() throws EvaluationException {
		return contextNode instanceof Text;
	}
	
	
	public boolean isProcessingInstruction() throws EvaluationException {
		return contextNode instanceof ProcessingInstruction;
	}

	public boolean isComment() throws EvaluationException {
		return contextNode instanceof Comment;
	}
	
	/**
	 * This ensures that the context node is an element with the given name; the element
	 * is renamed if needed. Non-elements yield false.
	 * 
	 * @param qName
	 * @return
	 * @throws EvaluationException
	 */
	public UPLValue ensureElement(QualifiedName qName) throws EvaluationException {
		if (!isElement()) return new UPLBool(false);
		Element newElement = renameElement((Element) contextNode, qName);
		// The context node follows the rename, because the old element is no longer in the tree.
		if (newElement != null) this.contextNode = newElement;
		return new UPLBool(newElement != null);
	}

	
	/**
	 * Renames the element and returns the new one.
	 * 
	 * @param currentElement
	 * @param qName
	 * @return
	 */
	public Element renameElement(Element currentElement, QualifiedName qName) {
		Element newElement = getDocument().createQualifiedElement(qName.getNamespaceURI(), qName.getPrefix(), qName.getLocalName());
		XMLTools.appendChildren(newElement, currentElement);
		// The XNode data is copied so that the layout and markers carry over to the new element.
		getXNode(newElement).copyFrom(getXNode(currentElement));
		NamedNodeMap attrs = currentElement.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			getDocument()
				.setElementAttribute(newElement, attrs.item(i).getNamespaceURI(), 
						attrs.item(i).getLocalName(), attrs.item(i).getNodeValue());
		}
		// The old element must have a parent. It is detached afterwards, so callers must continue
		// with the returned element.
		currentElement.getParentNode().replaceChild(newElement, currentElement);
		return newElement;
	}

	
	/**
	 * This will return the qualified name of the current node, provided the latter is an element (which is
	 * not checked). The prefix will be that specified in the namespace manager.
	 *  
	 * @param nsManager
	 * @return
	 */
	public String getPrefixedName(NamespaceManager nsManager) {
		String ns = contextNode.getNamespaceURI();
		String nm = contextNode.getLocalName();
		if (ns != null) {
			return nsManager.getPrefix(ns) + ":" + nm;
		}
		// there is no namespace
		if (nm != null) {
			return nm;
		}
        // assume it is the node name
		return contextNode.getNodeName(); 
	}
	
	public String getNodeName() {
		return contextNode.getNodeName();
	}
	
	/**
	 * Returns the local name of the context node.
	 * @return
	 */
	public String getLocalName() {
		return contextNode.getLocalName();
	}
	
	
	/**
	 * This will get the CSS value for the current node.
	 * @param qName
	 * @return
	 */
	public CSSValue getCssValue(QualifiedName qName) throws EvaluationException {
		// check - there is a special treatment if the attribute is set on a node
		try {
			// A real attribute of that name takes precedence over every CSS lookup. On a
			// non-element the cast fails silently and the lookup goes on.
			if (((Element) contextNode).hasAttributeNS(qName.getNamespaceURI(), qName.getLocalName())) {
				return CSSValue.createString(((Element) contextNode)
						.getAttributeNS(qName.getNamespaceURI(), qName.getLocalName()));
			}
		}
		catch (Exception xxx) {
		}
		// SPECIAL HANDLING: there is a pseudo namespace for internal node ids
		if (qName.getNamespaceURI() != null && qName.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-internal") && qName.getLocalName().equals("node-id")) {
			// The internal node-id pseudo attribute yields the node's id as a string.
			UpcastDocument.getDocumentOf(getContextNode());
			return CSSValue.createString(UpcastDocument.getNodeId(contextNode));
		}
		// A leading "ilx-" becomes "-ilx-", e.g. "ilx-foo" becomes "-ilx-foo". Override values
		// take precedence over computed values.
		if ((qName.getNamespaceURI() != null && qName.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-css"))) {
			String propName = qName.getLocalName();
			// SPECIAL HANDLING: we assume that ilx-* is an alias for vendor-specific -ilx*
			if (propName.startsWith("ilx-")) propName = "-" + propName;
			return findCssValue(CSSProperties.translateToId(propName));
		}
		if ((qName.getNamespaceURI() != null && qName.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-cssoverride"))) {
			String propName = qName.getLocalName();
			// SPECIAL HANDLING: we assume that ilx-* is an alias for vendor-specific -ilx*
			if (propName.startsWith("ilx-")) propName = "-" + propName;
			return findCssOverride(CSSProperties.translateToId(propName));
		}
		if ((qName.getNamespaceURI() != null && qName.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-cssclass"))) {
			String propName = qName.getLocalName();
			// SPECIAL HANDLING: we assume that ilx-* is an alias for vendor-specific -ilx*
			if (propName.startsWith("ilx-")) propName = "-" + propName;
			return findCssClass(CSSProperties.translateToId(propName));
		}
		// Any other namespace without a real attribute yields null.
		return null;
	}
	
	
	private UPLValue getAttributeValue(Node elem, QualifiedName UName) throws EvaluationException {
		Context context = this;
		// Another node gets its own temporary top-level Context, so the CSS lookup uses that
		// node's style context.
		if (elem != null && elem != getContextNode()) {
			context = new Context(elem, getComponent(), getRunner(), true);
		}
		CSSValue value = context.getCssValue(UName);
		UPLValue retValue = null;
		if (value != null) {
			// Value types 3, 7 and 15 map to string, color and numeric. Every other type is
			// returned as its CSS text.
			switch (value.getValueType()) {
			case 3: // string
				retValue = new UPLString(value.getAsString());
				break;
			case 7: // color
				CSSColorValue colorValue = (CSSColorValue) value;
				retValue = new UPLColor(colorValue.red(), colorValue.green(),
						colorValue.blue());
				break;
			case 15: // absolute length
				CSSAbsLengthValue measureValue = (CSSAbsLengthValue) value;
				retValue = new UPLNumeric(measureValue.getAsAbsoluteLength(Units.TW), 1);
				break;
			default:
				retValue = new UPLString(value.toStringCSS());
				break;
			}
		}
		return retValue;
	}
	
	
	/**
	 * This will return a value for a node selected by XPath as an attribute or property (the
	 * terms are used synonymously). Without an XPath, the context node is used.
	 * 
	 * @param nsManager
	 * @param xPath
	 * @param qName
	 * @return
	 * @throws EvaluationException
	 */
	public UPLValue getAttributeByXPath(NamespaceManager nsManager, String xPath, QualifiedName qName) throws EvaluationException {
		Node elem = getContextNode();
		// A null or empty xPath reads from the context node.
		if (xPath != null && xPath.length() > 0) {
			List nodes = selectNodes(nsManager, xPath);
			// No selection yields null; more than one node is an error.
			if (nodes.size() == 0) return null;
			if (nodes.size() > 1) {
				throw new EvaluationException("the XPath expression " + xPath + " selects more than a single node: " 
						+ nodes.toString());
			} 
			elem = (Node) nodes.get(0);
		}
		getComponent().getLogger().detail("get-attr( \"" + xPath, "\", " 
				+ qName.toString() + "): processing " + ((elem != null) ? elem.getNodeName()
						: "#null"));
		return getAttributeValue(elem, qName);
	}
	
	
	public void runLoop(NamespaceManager nsManager, UPLId variable, UPLId from, UPLId to, UPLList block) throws PrgBase {
		(new AttributeHoister(nsManager, this, variable, from, to, block)).hoist();
	}


	/**
	 * Returns true if a CSS attribute or naked attribute exists; This recognizes ilx-foo for -ilx-foo.
	 * @param qName
	 * @return
	 */
	public boolean hasCssOrAttribute(QualifiedName qName) throws EvaluationException {
		String propName = qName.getLocalName();
		// SPECIAL HANDLING: we assume that ilx-* is an alias for vendor-specific -ilx*
		if (propName.startsWith("ilx-")) propName = "-" + propName;
		// The "ilx-" alias applies to the CSS namespaces only. The attribute check below uses the
		// unchanged local name.
		if ((qName.getNamespaceURI() != null && qName.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-css"))) {
			return (findCssDeclaration(CSSProperties.translateToId(propName)) != null) 
			|| (findCssProperty(CSSProperties.translateToId(propName)) != null);
		}
		if ((qName.getNamespaceURI() != null && qName.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-cssclass"))) {
			return (findCssDeclaration(CSSProperties.translateToId(propName)) != null);
		}
		if ((qName.getNamespaceURI() != null && qName.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-cssoverride"))) {
			return (findCssProperty(CSSProperties.translateToId(propName)) != null);
		}
		try {
			return ((Element) contextNode).hasAttributeNS(qName.getNamespaceURI(), qName.getLocalName());
		}
		catch (Exception xxx) {
			return false;
		}
	}
	
	/**
	 * This will get the CSS value associated with the context node, irrespectively of
	 * a normal attribute with the same value.
	 *
	 */
	private CSSValue findCssValue(int cssId) {
		CSSValue value = null;
		// Unlike the other find methods, this one lets lookup failures propagate.
		value = (CSSValue) getNodeContext().getOverrideValues().get(CSSProperties.translateToName(cssId));
		if (value != null) return value;
		return (CSSValue) getNodeContext().getComputedValues().get(CSSProperties.translateToName(cssId));
	}
	
	
	/**
	 * This will get the overriding CSS value associated with the context node, irrespectively of
	 * a normal attribute with the same value.
	 *
	 */
	private CSSValue findCssOverride(int cssId) {
		CSSValue value = null;
		try {
			value = (CSSValue) getNodeContext().getOverrideValues().get(CSSProperties.translateToName(cssId));
		} catch (Exception e) {
		}
		return value;
	}
	
	
	private CSSValue findCssProperty(int cssId) {
		CSSValue value = null;
		try {
			value = getNodeContext().getOverrideDeclaration().getCssValue(cssId);
		} catch (Exception e) {
		}
		return value;
	}
	
	
	private CSSValue findCssClass(int cssId) {
		CSSValue value = null;
		try {
			value = (CSSValue) getNodeContext().getClassValues().get(CSSProperties.translateToName(cssId));
		} catch (Exception e) {
		}
		return value;
	}	
	
	private CSSValue findCssDeclaration(int cssId) {
		CSSValue value = null;
		try {
			value = getNodeContext().getClassDeclaration().getCssValue(cssId);
		} catch (Exception e) {
		}
		return value;
	}		
	
	
	/**
	 * This will resolve a variable from the preference set of the component or other realm; the variable descriptor
	 * must contain the qualified realm name. An undefined variable will result in null.
	 *  
	 * @param UName
	 * @return
	 */
	public UPLValue resolveVariable(QualifiedName UName) {
		// marker object for "not resolved"
		Object notFound = new Object();
		// The sentinel distinguishes "not found" from a variable that resolves to null.
		Object value = notFound;
		// A name without a namespace never resolves and yields null.
		if (UName.getNamespaceURI() != null) {
			try {
				VariableDescription var = new VariableDescription(UName, null, new HashMap());
				VariableExpander expander = new VariableExpander(new RealmResolver(), getComponent().getLogger());
				var = expander.resolve(createVariableResolutionContext(), var, false); 
				if (var.getErrorFlag()) {
					value = notFound;
				}
				else {
					value = var.getResolvedValue();
				}
			}
			catch (Exception xxx) {
				value = notFound;
			}
		}
		if (value == notFound) return null;
		return ValueConverter.fromJavaValue(value);
	}
	
	
	/**
	 * This will list realm entries as a list; the realm can be one of pipeline, pl, workflow, wf,
	 * module, local, java or javaproperty.
	 * 
	 * @param realm
	 * @return a list with the variable names (without prefix)
	 */
	public UPLList listRealmEntries(String realm) throws EvaluationException {
		// An unknown realm yields an empty list.
		List names = new ArrayList(); 
		if (realm.equalsIgnoreCase("workflow") || realm.equalsIgnoreCase("wf") 
				|| realm.equalsIgnoreCase("pipeline") || realm.equalsIgnoreCase("pl")) {
			names = getComponent().getPipeline().listVariables();
		}
		else if (realm.equalsIgnoreCase("module") || realm.equalsIgnoreCase("local")) {
			names = getComponent().findPreferences("");
		}
		else if (realm.equalsIgnoreCase("javaproperty") || realm.equalsIgnoreCase("java")) {
			names = Utility.convertSetToArrayList(System.getProperties().keySet());
		}
		UPLList list = new UPLList();
		try {
			for (String name: (List<String>) names) 
				list.append(new UPLString(name));
		}
		catch (UPLValueException e) {
			throw new EvaluationException(e.getMessage());
		}
		return list;
	}
	
	
	/**
	 * This will set the realm value; the realm must exist and accept values.
	 * 
	 * @param UName
	 * @param value
	 */
	public void setRealmValue(QualifiedName UName, UPLValue value) throws EvaluationException {
		// Only the pipeline, module and javaproperty realms accept values. A name without a
		// namespace always fails.
		if (UName.getNamespaceURI() != null) {
			if (UName.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/upcast-realm/pipeline")) {
				if (getComponent() != null && getComponent().getPipeline() != null) {
					getComponent().getPipeline().setPipelineVariable(UName.getLocalName(), ValueConverter.toJavaValue(value));
					return;
				}
				throw new EvaluationException("No pipeline variables available.");
			}
			if (UName.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/upcast-realm/module")) {
				try {
					getComponent().setParameter(UName.getLocalName(), ValueConverter.toJavaValue(value));
					return;
				}
				catch (Exception xxx) {
					throw new EvaluationException("No module variables available.");
				}
			}
			if (UName.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/upcast-realm/javaproperty")) {
				try {
					// Java properties store the value's string form.
					System.setProperty(UName.getLocalName(), value.getAsString());
					return;
				}
				catch (Exception xxx) {
					throw new EvaluationException("Could not set javaproperty.");
				}
			}
		}
		// no other realm accepts values
		throw new EvaluationException("the realm " + UName.getPrefix() + " (" + UName.getNamespaceURI() + ") does not support setting values.");
	}
	
	
	/**
	 * This will see if a variable exists in the given storage.
	 * 
	 * @param st
	 * @param UName
	 * @return
	 */
	public boolean existsVariable(VariableDefinition.StorageType st, QualifiedName UName) throws EvaluationException {
		boolean _return = false;
		// Each storage requires its owner, otherwise EvaluationException. LOCAL always throws.
		switch (st) {
		case APPLICATION:
			if (getAppLayer() == null) 
				throw new EvaluationException("No application variables available.");
			_return = getAppLayer().existsUPLVariable(UName);
			break;
		case PIPELINE:
			if (getComponent().getPipeline() == null) 
				throw new EvaluationException("No pipeline variables available.");
			_return = getComponent().getPipeline().existsUPLVariable(UName);
			break;
		case MODULE:
			if (getModule() == null) 
				throw new EvaluationException("No module variables available.");
			_return = getModule().existsUPLVariable(UName);
			break;
		case RUN:
			if (getComponent().getPipeline() == null) 
				throw new EvaluationException("No run variables available.");
			// RUN variables live on the root pipeline, so every sub-pipeline of a run sees the
			// same ones.
			_return = getComponent().getPipeline().getRootPipeline().existsUPLVariable(UName);
			break;
		case SERVER:
			if (getServer() == null) 
				throw new EvaluationException("No server variables available.");
			_return = getServer().existsVariable(UName);
			break;
		case SESSION:
			if (getSession() == null) 
				throw new EvaluationException("No session variables available.");
			_return = getSession().existsVariable(UName);
			break;
		case REQUEST:
			if (getAnalyzedRequest() == null) 
				throw new EvaluationException("No request variables available.");
			_return = getAnalyzedRequest().existsVariable(UName);
			break;
		case LOCAL:
			throw new EvaluationException("No local variables implemented.");
		default:
			throw new EvaluationException("Store type for variable not implemented.");
		}
		return _return;
	}


	/**
	 * This will get the variable type for a variable if available
	 */
	public int getVariableType(VariableDefinition.StorageType st, QualifiedName UName) throws EvaluationException {
		int _return;
		try {
		switch (st) {
		case APPLICATION:
			if (getAppLayer() == null) 
				throw new EvaluationException("No application variables available.");
			_return = getAppLayer().getUPLVariableAssociatedType(UName);
			break;
		case PIPELINE:
			if (getComponent().getPipeline() == null) 
				throw new EvaluationException("No pipeline variables available.");
			_return = getComponent().getPipeline().getUPLVariableAssociatedType(UName);
			break;
		case MODULE:
			if (getModule() == null) 
				throw new EvaluationException("No module variables available.");
			_return = getModule().getUPLVariableAssociatedType(UName);
			break;
		case RUN:
			if (getComponent().getPipeline() == null) 
				throw new EvaluationException("No run variables available.");
			_return = getComponent().getPipeline().getRootPipeline().getUPLVariableAssociatedType(UName);
			break;
		case SERVER:
			if (getServer() == null) 
				throw new EvaluationException("No server variables available.");
			_return = getServer().getVariableType(UName);
			break;
		case SESSION:
			if (getSession() == null) 
				throw new EvaluationException("No session variables available.");
			_return = getSession().getVariableType(UName);
			break;
		case REQUEST:
			if (getAnalyzedRequest() == null) 
				throw new EvaluationException("No request variables available.");
			_return = getAnalyzedRequest().getVariableType(UName);
			break;
		case LOCAL:
			throw new EvaluationException("No local variables implemented.");
		default:
			throw new EvaluationException("Store type for variable not implemented.");
		}
		}
		catch (EvaluationException e) {
			throw e;
		}
		catch (UPLException e) {
			throw new EvaluationException(e.getMessage());
		}
		return _return;
	}


	/**
	 * Sets the value of a variable in the given storage.
	 * 
	 * @param st
	 * @param UName
	 * @param tt
	 * @param value
	 */
	public void setVariableValue(VariableDefinition.StorageType st, QualifiedName UName, int tt, UPLValue value) throws EvaluationException {
		try {
		switch (st) {
		case APPLICATION:
			if (getAppLayer() == null) 
				throw new EvaluationException("No application variables available.");
			getAppLayer().setUPLVariableValue(UName, tt, value);
			break;
		case PIPELINE:
			if (getComponent().getPipeline() == null) 
				throw new EvaluationException("No pipeline variables available.");
			getComponent().getPipeline().setUPLVariableValue(UName, tt, value);
			break;
		case MODULE:
			if (getModule() == null) 
				throw new EvaluationException("No module variables available.");
			getModule().setUPLVariableValue(UName, tt, value);
			break;
		case RUN:
			if (getComponent().getPipeline() == null) 
				throw new EvaluationException("No run variables available.");
			getComponent().getPipeline().getRootPipeline().setUPLVariableValue(UName, tt, value);
			break;
		case SERVER:
			if (getServer() == null) 
				throw new EvaluationException("No server variables available.");
			getServer().setVariableValue(UName, tt, value);
			break;
		case SESSION:
			if (getSession() == null) 
				throw new EvaluationException("No session variables available.");
			getSession().setVariableValue(UName, tt, value);
			break;
		case REQUEST:
			if (getAnalyzedRequest() == null) 
				throw new EvaluationException("No request variables available.");
			getAnalyzedRequest().setVariableValue(UName, tt, value);
			break;
		case LOCAL:
			throw new EvaluationException("No local variables implemented.");
		default:
			throw new EvaluationException("Store type " + st.name() + " for variable " + UName.toQName() 
					+ " not implemented.");
		}			
		}
		catch (EvaluationException e) {
			throw e;
		}
		catch (UPLException e) {
			throw new EvaluationException(e.getMessage());
		}
	}
	
	
	public UPLValue getVariableValue(VariableDefinition.StorageType st, QualifiedName UName) throws EvaluationException {
		UPLValue _return = null;
		switch (st) {
		case APPLICATION:
			if (getAppLayer() == null) 
				throw new EvaluationException("No application variables available.");
			_return = getAppLayer().getUPLVariableValue(UName);
			break;
		case PIPELINE:
			if (getComponent().getPipeline() == null) 
				throw new EvaluationException("No pipeline variables available.");
			_return = getComponent().getPipeline().getUPLVariableValue(UName);
			break;
		case MODULE:
			if (getModule() == null) 
				throw new EvaluationException("No module variables available.");
			_return = getModule().getUPLVariableValue(UName);
			break;
		case RUN:
			if (getComponent().getPipeline() == null) 
				throw new EvaluationException("No run variables available.");
			_return = getComponent().getPipeline().getRootPipeline().getUPLVariableValue(UName);
			break;
		case SERVER:
			if (getServer() == null) 
				throw new EvaluationException("No server variables available.");
			_return = getServer().getVariableValue(UName);
			break;
		case SESSION:
			if (getSession() == null) 
				throw new EvaluationException("No session variables available.");
			_return = getSession().getVariableValue(UName);
			break;
		case REQUEST:
			if (getAnalyzedRequest() == null) 
				throw new EvaluationException("No request variables available.");
			_return = getAnalyzedRequest().getVariableValue(UName);
			break;
		case LOCAL:
			throw new EvaluationException("No local variables implemented.");
		default:
			throw new EvaluationException("Store type for variable not implemented.");
		}
		return _return;
	}


	
	public boolean existsUPLVariable(VariableDefinition.StorageType st, QualifiedName UName) throws EvaluationException {
		return existsVariable(st, UName);
	}

	public int getUPLVariableType(VariableDefinition.StorageType st, QualifiedName UName) throws EvaluationException {
		return getVariableType(st, UName);
	}

	public UPLValue getUPLVariable(VariableDefinition.StorageType st, QualifiedName UName) throws EvaluationException {
		return getVariableValue(st, UName);
	}

	public void setUPLVariable(VariableDefinition.StorageType st, QualifiedName UName, int tt, UPLValue value) throws EvaluationException {
		setVariableValue(st, UName, tt, value);
	}

	/**
	 * The value of a realm variable (name in a realm namespace); null if it has none.
	 */
	public UPLValue getRealmVariable(QualifiedName UName) {
		return resolveVariable(UName);
	}

	public void setRealmVariable(QualifiedName UName, UPLValue value) throws EvaluationException {
		setRealmValue(UName, value);
	}


	/**
	 * This will obtain the runner results.
	 * @return
	 */
	public UPLString getRunnerString() {
		return runner.getResultString();
	}


	/**
	 * This will get the nesting depth of the paragraph style of the context node plus one;
	 * 0 if it cannot be determined.
	 * @return
	 */
	public int getNodeDepth() {
		try {
			// 0 means the depth could not be determined. Otherwise the result is at least 1, e.g.
			// nesting depth 2 gives 3.
			return (getXNode(contextNode)).getParagraphStyle().getNestingLevel() + 1;
		} catch (Exception xxx) {
			return 0;
		}
	}
	
	
	public String getTextNodesContent() {
		String content = "";
		try {
			content = XMLTools.collectTextNodesContent(contextNode, null);
		} catch (Exception xxx) {
		}
		return content;
	}


	public final Node getContextNode() { return contextNode; }


	public final void setContextNode(Node node) { this.contextNode = node; }

	
	/**
	 * This will get the total length of the text which matches a condition; these are evaluated
	 * using a separate Context with the current node being the current text node. The result
	 * is in the range [0,1].
	 * @param expr
	 * @return
	 */
	public double getMatchingTextRatio(Prg expr) throws UPLValueException {
		
		// Index 0 holds the matching length, index 1 the total length.
		int[] matchLength = new int[2]; 
		matchLength[1] = 0; // total text length
		matchLength[0] = 0; // length of the matching text
		
		countMatchingText(contextNode, matchLength, expr);
		
		// A tree without text yields 0 instead of dividing by zero. Example: "abc" matching and
		// "defgh" not gives 3/8 = 0.375.
		if (matchLength[1] == 0) return 0.0;
		return (((double) matchLength[0]) / matchLength[1]);
	}
	
	
	/**
	 * This will walk down the text nodes in a tree in order and check each text node
	 * against a particular condition, adding its length to the totals.
	 * 
	 * @param node
	 * @param matchInfo
	 * @param condition
	 */
	private void countMatchingText(Node node, int[] matchInfo, Prg condition) throws UPLValueException {
		
		// Only elements are descended into and only text nodes are counted. Comments, processing
		// instructions and CDATA sections are skipped.
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE: {
			// scan the children for elements or text nodes
			NodeList children = node.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				countMatchingText(children.item(i), matchInfo, condition);
			}
			break;
		}
		case Node.TEXT_NODE: {
			int size = ((Text) node).getData().length();
			Context context = new Context(node, getComponent(),
					this.runner, true);
			// A text node's length counts toward the total even when its condition fails to
			// evaluate.
			matchInfo[1] += size;
			UPLValue value;
			try {
				value = condition.eval(context);
			} catch (UPLEvalException xxx) {
				value = new UPLBool(false);
			}
			if (value.getEffectiveBooleanValue()) {
				matchInfo[0] += size;
			}
			break;
		}
		default:
			break;
		}
	}
	
	
	/**
	 * This will get the depth of the surrounding lists. The context node must be a par node that
	 * is the only child of an item, which must be the only child of a list; this is repeated
	 * upwards as long as lists or items follow. Otherwise 0 is returned.
	 * 
	 * @return
	 */
	public int getListDepth() {
		int depth = 0;
		Node target = contextNode;
		// Only applies to a par element that is the only child of its parent. Any other node
		// yields 0.
		if (target.getNodeType() == Node.ELEMENT_NODE 
				&& UpcastDocument.getLocalNameOf(target).equals("par")
				&& target.getParentNode().getChildNodes().getLength() == 1) {
			// Each pass needs an item parent and a list grandparent with exactly one child, and
			// adds one level. Example: par, item, list, item, list gives 2.
			while (true) {
				try {
					Node parent = target.getParentNode();
					if (parent.getNodeType() != Node.ELEMENT_NODE 
							|| !UpcastDocument.getLocalNameOf(parent).equals("item")) return 0;
					target = parent.getParentNode();
					if (target.getNodeType() != Node.ELEMENT_NODE
							|| !UpcastDocument.getLocalNameOf(target).equals("list")
							|| target.getChildNodes().getLength() != 1) return 0;
				}
				catch (Exception xxx) {
					return 0;
				}
				depth = depth + 1;
				if (target.getParentNode() == null) return depth;
				// The climb stops once the list's parent is neither an item nor a list.
				if (!(UpcastDocument.getLocalNameOf(target.getParentNode()).equals("item")
						|| UpcastDocument.getLocalNameOf(target.getParentNode()).equals("list"))) return depth;
			}
		}
		
		return depth;	
	}
	
	
	/**
	 * This is used to define the grouping for the context node: the label mode, the
	 * group name and the strip mode.
	 * 
	 * @param mode
	 * @param gName
	 * @param stripMode
	 * @param labelArgs
	 */
	public boolean applyGrouping(UPLId mode, Prg gName, UPLId stripMode, 
			UPLValue labelArgs) {
		
		GroupingState gr = getXNode(getContextNode()).getShading();
		// The label mode is a bit set, and modes are ORed into it, so repeated calls accumulate.
		// before sets 1, after 2, both 3, hoist 7.
		if (mode.getAsString().equalsIgnoreCase("before")) {
			gr.setLabelMode(gr.getLabelMode() | 1);
			gr.setLabelBefore(labelArgs);
		}
		else if (mode.getAsString().equalsIgnoreCase("after")) {
			gr.setLabelMode(gr.getLabelMode() | 2);
			gr.setLabelAfter(labelArgs);
		}
		else if (mode.getAsString().equalsIgnoreCase("both")) {
			gr.setLabelMode(gr.getLabelMode() | 3);
			gr.setLabelBefore(labelArgs);
			gr.setLabelAfter(labelArgs);
		}
		else if (mode.getAsString().equalsIgnoreCase("hoist")) {
			gr.setLabelMode(gr.getLabelMode() | 7);
			gr.setLabelBefore(labelArgs);
			gr.setLabelAfter(labelArgs);
		}
		else if (mode.getAsString().equalsIgnoreCase("off")) {
			// off is the only mode that clears the bits and the labels. An unknown mode changes
			// neither.
			gr.setLabelMode(0);
			gr.setLabelBefore(null);
			gr.setLabelAfter(null);
		}
		gr.setGroupName(gName);
		// split sets strip mode 1 and below sets 2. Any other value leaves the strip mode as it
		// was.
		if (stripMode.getAsString().equalsIgnoreCase("split")) {
			gr.setStripMode(1);
		}
		else if (stripMode.getAsString().equalsIgnoreCase("below")) {
			gr.setStripMode(2);
		}
		return true;
	}
	

	/**
	 * This will select all nodes matching a particular expression and return their
	 * values as a list; with asText, only the text content is used.
	 * 
	 * @return
	 * @throws EvaluationException
	 */
	public UPLList selectValues(NamespaceManager nsManager, String xPath, boolean asText) throws EvaluationException {
		List nodes = selectNodes(nsManager, xPath);
		UPLList listParam = new UPLList();
		// asText gives string values. Elements and the document contribute their text content, and
		// other node types contribute "".
		if (asText) {
			// just add to the string
			for (int i = 0; i < nodes.size(); i++) {
				try {
					Object obj = nodes.get(i);
					if (obj instanceof Node) {
						StringWriter sWriter = new StringWriter();
						switch (((Node) obj).getNodeType()) {
						case Node.ATTRIBUTE_NODE:
							sWriter.write(((Attr) obj).getValue());
							break;
						case Node.TEXT_NODE:
							sWriter.write(((Text) obj).getData());
							break;
						case Node.ELEMENT_NODE:
							sWriter.write(((Element) obj).getTextContent());
							break;
						case Node.DOCUMENT_NODE:
							sWriter.write(((Document) obj).getDocumentElement().getTextContent());
							break;
						default:
							break;
						}
						// add returns the list to use from then on, so the result is reassigned
						// each time.
						listParam = (UPLList) listParam.add(new UPLString(
								sWriter.toString())); // here we get the value!
					} 
					else if (obj instanceof AttributeNavigator.AttributeNode) {
						listParam = (UPLList) listParam.add(new UPLString(
								((AttributeNavigator.AttributeNode) obj).getValue()));
					} 
					else listParam = (UPLList) listParam.add(new UPLString(
							nodes.get(i).toString()));
				} catch (UPLValueException xxx) {
					// the list elements have illegal values
					getComponent().getLogger().message(
							-161,
							new Object[] { "problem while constructing result list after evaluating xpath expression '"						
							+ xPath + "': " + xxx.toString() });
				}
			} // for
		}
		else {
			for (int i = 0; i < nodes.size(); i++) {
				try {
					Object obj = nodes.get(i);
					if (obj instanceof Node) {
						StringWriter sWriter = new StringWriter();
						switch (((Node) obj).getNodeType()) {
						case Node.ATTRIBUTE_NODE:
							sWriter.write(((Attr) obj).getValue());
							break;
						case Node.TEXT_NODE:
							sWriter.write(((Text) obj).getData());
							break;
						case Node.DOCUMENT_NODE:
						case Node.ELEMENT_NODE:
							// Elements and documents are serialized without declaration or
							// indentation and with namespaces. An IOException leaves the string
							// empty.
							OutputFormat of = new OutputFormat();
							of.setIndenting(false);
							of.setPreserveEmptyAttributes(true);
							of.setEncoding("UTF-8");
							of.setOmitXMLDeclaration(true);
							try {
								XMLSerializer serializer = new XMLSerializer(sWriter, of);
								serializer.setNamespaces(true);
								if (obj instanceof Document) {
									serializer.serialize((Document) obj);
								}
								else {
									serializer.serialize((Element) obj);
								}
							} catch (IOException xxx) {
							}
							break;
						default:
							break;
						}
						// other node types contribute an empty string
						listParam = (UPLList) listParam.add(new UPLString(
								sWriter.toString())); // here we get the value!
					} 
					else if (obj instanceof AttributeNavigator.AttributeNode) {
						listParam = (UPLList) listParam.add(new UPLString(
								((AttributeNavigator.AttributeNode) obj).getValue()));
					} 
					else if (obj instanceof Boolean) {
						listParam = (UPLList) listParam.add(new UPLBool((((Boolean) obj)
								.booleanValue())));
					}
					else if (obj instanceof Integer) {
						// Numeric XPath results become UPLNumeric and booleans become UPLBool. Any
						// other object is added as its toString().
						listParam = (UPLList) listParam.add(new UPLNumeric((((Integer) obj)
								.intValue()), 0));
					}
					else if (obj instanceof Long) {
						listParam = (UPLList) listParam.add(
								new UPLNumeric((((Long) obj)
								.longValue()), 0));
					}
					else if (obj instanceof Float) {
						listParam = (UPLList) listParam.add(new UPLNumeric((((Float) obj)
								.floatValue()), 0));
					}
					else if (obj instanceof Double) {
						listParam = (UPLList) listParam.add(new UPLNumeric((((Double) obj)
								.doubleValue()), 0));
					}
					else {
						listParam = (UPLList) listParam.add(
								new UPLString(nodes.get(i).toString()));
					}
				} catch (UPLValueException xxx) {
					// the list elements have illegal values
					getComponent().getLogger().message(
							-161,
							new Object[] { "problem while constructing result list after evaluating xpath expression '"
							+ xPath + "': " + xxx.toString() });
				}
			} // for
		}
		
		return listParam;
	}
	
	
	/**
	 * Evaluates an effective boolean expression. This will check if a particular node 
	 * complies with an XPath test.
	 * 
	 * <p>
	 * Note that a node will only comply if the test returns a boolean itself - otherwise,
	 * false is returned.
	 * </p>
	 * 
	 * @param xPath the XPath expression with an effective boolean value 
	 * @return the result as a boolean value
	 * @throws EvaluationException if the expression does not compile
	 */
	public UPLBool evaluateBoolean(NamespaceManager nsManager, String xPath) throws EvaluationException {
		UPLBool retBool = new UPLBool(false);
		// Wrapping as "(expr) and true()" forces XPath boolean conversion, so the result is one
		// Boolean. Example: "//par" gives true when any par exists, and "count(x)" gives true when
		// the count is not zero.
		List nodes = selectNodes(nsManager, "(" + xPath + ") and true()"); // here we force-cast
		try {
			// A result that is not a Boolean is logged as -161 and the method answers false.
			// Syntax errors instead throw from selectNodes.
			Object obj = nodes.get(0);
			if (obj instanceof Boolean) {
				retBool = new UPLBool(((Boolean) obj).booleanValue());
			}
			else throw new UPLValueException("result value is not of the expected boolean type, but "
					+ obj.getClass().getName());
		} catch (UPLValueException xxx) {
			// the list elements have illegal values
			getComponent().getLogger().message(
					-161,
					new Object[] { "problem while calculating effective boolean value from xpath expression '"
					+ xPath + "': " + xxx.toString() });
		}
		return retBool;
	}
	

	/**
	 * This will check whether a particular node has a marker for a given group id.
	 * If there is none, false will be returned.
	 * 
	 * @return
	 */
	public boolean hasMarker(String value) {
		NodeMarks marker = getXNode(contextNode).getAttributeEntry(value);
		return (marker != null) ? marker.selected : false;
	}
	
	
	/**
	 * This will mark all directly following siblings that match the condition with the supplied
	 * value. The last marked node is labelled as START or END, if requested.
	 * 
	 * @param value the value to set
	 * @param cond the effective boolean value of this expression must be true
	 * @param labelPosition one of NONE, START or END
	 */
	public int markFollowingSiblings(String value, Prg cond, String labelPosition)
	throws UPLValueException {
		int counter = 0; // how many are matched (excluding the current node)
		Node node = contextNode.getNextSibling();
		List assoc = new ArrayList();
		Context lastContext = null;
		// Every marked sibling shares this list. Because it holds "this", each sibling becomes a
		// group member.
		assoc.add("this");
		while (node != null) {
			Context context = new Context(node, getComponent(),
					this.runner, this.isTopLevel());
			UPLValue result;
			try {
				result = cond.eval(context);
			} catch (UPLEvalException xxx) {
				// A condition that fails to evaluate counts as false and ends the run.
				result = new UPLBool(false);
			}
			if (result.getEffectiveBooleanValue()) {
				context.addGroupMember(value, (ArrayList) assoc);
				counter++;
				lastContext = context;
			} else {
				// Only an unbroken run of matching siblings is marked. The first non-matching
				// sibling stops the walk.
				break;
			}
			node = node.getNextSibling();
		}
		// The label goes on the last node marked, the one farthest from the context node. Example:
		// siblings A, B and C, with A and B matching, give 2 and label B.
		if (counter > 0 && lastContext != null 
				&& !labelPosition.equalsIgnoreCase("NONE")) {
			if (labelPosition.equalsIgnoreCase("START")) {
				lastContext.markStart(value);
			}
			else if (labelPosition.equalsIgnoreCase("END")) {
				lastContext.markEnd(value);
			}
		}
		return counter;
	}
	
	
	/**
	 * This will mark all directly preceding siblings that match the condition with the supplied
	 * value. The last marked node is labelled as START or END, if requested.
	 * 
	 * @param value the value to set
	 * @param cond the effective boolean value of this expression must be true
	 * @param labelPosition one of NONE, START or END
	 */
	public int markPrecedingSiblings(String value, Prg cond, String labelPosition) 
	throws UPLValueException {
		int counter = 0; // how many are matched (excluding the current node)
		Node node = contextNode.getPreviousSibling();
		List assoc = new ArrayList();
		Context lastContext = null;
		assoc.add("this");
		while (node != null) {
			Context context = new Context(node, getComponent(),
					this.runner, this.isTopLevel());
			UPLValue result;
			try {
				result = cond.eval(context);
			} catch (UPLEvalException xxx) {
				result = new UPLBool(false);
			}
			if (result.getEffectiveBooleanValue()) {
				context.addGroupMember(value, (ArrayList) assoc);
				counter++;
				lastContext = context;
			} else {
				break;
			}
			// Walking backwards, so the last node marked is the earliest matching sibling in
			// document order.
			node = node.getPreviousSibling();
		}
		if (counter > 0 && lastContext != null 
				&& !labelPosition.equalsIgnoreCase("NONE")) {
			if (labelPosition.equalsIgnoreCase("START")) {
				lastContext.markStart(value);
			}
			else if (labelPosition.equalsIgnoreCase("END")) {
				lastContext.markEnd(value);
			}
		}
		return counter;
	}
	
	
	/**
	 * This will set the grouping flag for this element (only for elements).
	 * @param groupFlag
	 */
	public void setGroupingFlag(boolean groupFlag) {
		if (contextNode.getNodeType() == Node.ELEMENT_NODE) {
			String value = Boolean.toString(groupFlag);
			runner.getImporter().getDoc().setInternalAttribute(
					(Element) contextNode, "is-grouping", value);
		}
	}
	
	
	/**
	 * This will add a tracked attribute to the XNode of the context node.
	 * 
	 * @param value the new value
	 * @param qName the qualified name of the attribute
	 * @param oldValue the previous value
	 */
	public void setTrackedAttribute(String value, QualifiedName qName, String oldValue)
		throws EvaluationException {
		
		String nsURI = qName.getNamespaceURI();
		XNode xNode = getXNode(contextNode);
		xNode.addAttribute(value, nsURI, qName.getLocalName(), oldValue);
	}

	
	/**
	 * This sets a tracked attribute on all nodes selected by the XPath expression.
	 * 
	 * @param nsManager
	 * @param xPath
	 * @param value
	 * @param qName
	 * @param oldValue
	 * @return the number of selected nodes
	 * @throws EvaluationException
	 */
	public int setAttributeOnSelected(NamespaceManager nsManager, String xPath,
			String value, QualifiedName qName, String oldValue) throws EvaluationException {
		List nodes = selectNodes(nsManager, xPath);
		for (int i = 0; i < nodes.size(); i++) {
			Node node = (Node) nodes.get(i);
			new Context(node, getComponent(), getRunner(), true).setTrackedAttribute(value, qName, oldValue);
		}
		return nodes.size();
	}

	
	/**
	 * This will attach a value to the XNode of the context node.
	 * 
	 * @param qName
	 * @param value
	 * @return
	 */
	public boolean attachValue(QualifiedName qName, UPLValue value) {
		getXNode(contextNode).putVariable(qName, value);
		return true;
	}
	
	
	/**
	 * This will add a value to all the nodes selected by the XPath expression.
	 * 
	 * @param nsManager
	 * @param xPath
	 * @param qName
	 * @param value
	 * @return
	 * @throws EvaluationException
	 */
	public boolean attachValueToSelected(NamespaceManager nsManager, String xPath,
			QualifiedName qName, UPLValue value) throws EvaluationException {
		List nodes = selectNodes(nsManager, xPath);
		if (nodes.size() == 0) return false;
		// Only the first item's type is checked. An empty selection returns false.
		if (!(nodes.get(0) instanceof Node)) {
			throw new EvaluationException("the target for attach-value() is not a node");
		}
		for (int i = 0; i < nodes.size(); i++) {
			Node node = (Node) nodes.get(i);
			getComponent().getLogger().detail("attach-value(" + qName.toQName() + "," + value.getAsString() + "): processing " 
					+ XMLTools.serializeNodeToString(node, false));
			
			getXNode(node).putVariable(qName, value);
		}
		return true;
	}
	
	
	/**
	 * This will remove an attached value (and return the value).
	 * @param qName
	 * @return
	 */
	public UPLValue getAttachedValue(QualifiedName qName) {
		// Reading removes the value; getFlaggedValue reads without removing.
		return getXNode(contextNode).removeVariablesMatching(qName);
	}
	
	
	/**
	 * This will get the attached values matching the name; all are returned.
	 * 
	 * @param qName
	 * @return value(s)
	 */
	public UPLValue getCachedValue(QualifiedName qName) {
		return getXNode(contextNode).listVariablesMatching(qName);
	}
	
	
	/**
	 * This will obtain an attached value by its name, without removing it.
	 * @param qName
	 * @return
	 */
	public UPLValue getFlaggedValue(QualifiedName qName) {
		return getXNode(contextNode).getVariable(qName);
	}
	
	
	/**
	 * This will assign an attached value to the current node.
	 * 
	 * @param cValue
	 * @param key
	 * @param uplValue
	 */
	public void setAttachedValue(String cValue, String key, 
			UPLValue uplValue) throws EvaluationException {
		getXNode(contextNode).putAttributeValue(cValue, key, uplValue);
	}

	
	public int setAttachedValueOnSelected(NamespaceManager nsManager, 
			String xPath, String value, String label, UPLValue valueParam) throws EvaluationException {
		List nodes = selectNodes(nsManager, xPath);
		for (int i = 0; i < nodes.size(); i++) {
			Node node = (Node) nodes.get(i);
			new Context(node, getComponent(), getRunner(),
					true).setAttachedValue(value, label, valueParam);
		}
		return nodes.size();
	}

	
	public void addGroupMember(String groupId, ArrayList associationList) {
		getXNode(contextNode).setAttributeValues(groupId, associationList);
		// Membership is only set when the association list contains "this".
		if (associationList.contains("this")) {
			getXNode(contextNode).getAttributeEntry(groupId).selected = true;
		}
		addMarkerColor(groupId);
	}
	
	public int addGroupMembersOnSelected(NamespaceManager nsManager, String xPath, 
			String value, ArrayList associationList) throws EvaluationException {
		List nodes = selectNodes(nsManager, xPath);
		for (int i = 0; i < nodes.size(); i++) {
			Node node = (Node) nodes.get(i);
			new Context(node, getComponent(), getRunner(), true)
					.addGroupMember(value, associationList);
		}
		return nodes.size();
	}
		
	
	public void markStart(String value) {
		getXNode(contextNode).getAttributeEntry(value).isStart = true;
		addMarkerColor(value);
	}
	
	
	public int markStartOnSelected(NamespaceManager nsManager, String xPath, String value) throws EvaluationException {
		List nodes = selectNodes(nsManager, xPath);
		for (int i = 0; i < nodes.size(); i++) {
			Node node = (Node) nodes.get(i);
			new Context(node, getComponent(), getRunner(), true).markStart(value);
		}
		return nodes.size();
	}
	
	
	public void markEnd(String value) {
		getXNode(contextNode).getAttributeEntry(value).isEnd = true;
		addMarkerColor(value);
	}
	
	public int markEndOnSelected(NamespaceManager nsManager, String xPath, String value) throws EvaluationException {
		List nodes = selectNodes(nsManager, xPath);
		for (int i = 0; i < nodes.size(); i++) {
			Node node = (Node) nodes.get(i);
			new Context(node, getComponent(), getRunner(),
					true).markEnd(value);
		}
		return nodes.size();
	}

	
	/**
	 * This will mark a range of sibling nodes with the group value.
	 * 
	 * @param value
	 * @param nodeCount the number of nodes; >= 0 for following siblings, else preceding ones
	 * @return the number of nodes effectively marked (which is different from the range size)
	 */
	public int markSiblingRange(String value, int nodeCount) {
		Node currentNode = contextNode;
		int effectiveCount = 0;
		if (nodeCount >= 0) {
			// The start mark goes on the context node, which itself counts as the first node of
			// the range.
			markStart(value);
			// The loop marks up to nodeCount nodes and stops early at the last sibling. Example:
			// nodeCount 3 with only one following sibling marks 2 nodes and returns 2. nodeCount 0
			// sets only the start mark and returns 0.
			while (currentNode != null && nodeCount > 0) {
				NodeMarks marker = getXNode(currentNode).getAttributeEntry(value);
				// Earlier associations for this value are discarded; only membership and the range
				// marks remain.
				marker.selected = true; marker.entries = null; // simply override previous association!
				effectiveCount++;
				// The end mark goes on the last node reached, either the nodeCount-th node or the
				// last sibling.
				if (nodeCount == 1 || currentNode.getNextSibling() == null) marker.isEnd = true;
				currentNode = currentNode.getNextSibling();
				nodeCount--;
			}
		}
		else {
			// For negative counts the context node is the end and the range grows backwards.
			// Example: -2 marks the context node and its previous sibling, with start on the
			// sibling.
			markEnd(value); int revEnd = Math.abs(nodeCount);
			while (currentNode != null && revEnd > 0) {
				NodeMarks marker = getXNode(currentNode).getAttributeEntry(value);
				marker.selected = true; marker.entries = null; // simply override previous association!
				effectiveCount++;
				// The start mark goes on the earliest node reached.
				if (revEnd == 1 || currentNode.getPreviousSibling() == null) marker.isStart = true;
				currentNode = currentNode.getPreviousSibling();
				revEnd--;
			}
		}
		addMarkerColor(value);
		return effectiveCount;
	}
	
	
	/**
	 * If the context node lies within a list, this replaces the outermost chain of enclosing
	 * items and lists with the context node.
	 */
	public boolean unwrapListItem() {
		
		int listLevel = getListDepth();
		if (listLevel > 0) {
			Node node = contextNode;
			// we need to move up as long as the parents are all list items or lists 
			while (node.getParentNode() != null) {
				// Climbs while the parent is an item or a list, so node ends as the outermost item
				// or list of the chain.
				if (!(UpcastDocument.getLocalNameOf(node.getParentNode()).equals("item")
						|| UpcastDocument.getLocalNameOf(node.getParentNode()).equals("list"))) break;
				node = node.getParentNode();
			}
			if (node != null) {
				// replaceChild moves the context node into the outermost wrapper's place, so the
				// wrappers and any other content they held leave the tree.
				node.getParentNode().replaceChild(contextNode, node);
				return true;
			}
			return false;
		}

		return false;
		
	}
	
	
	/**
	 * This will move all children of the current node to its parent node, right after the
	 * current node, and flag the current node.
	 */
	public void unwrapNode() {
		
		// since moving the child nodes will result in a loop, 
		// we need a temporary fragment
		Node currentNode = contextNode;
		
		Node parentNode = contextNode.getParentNode();
		
		DocumentFragment tempFragment = 
			getDocument().createFragment();
		
		if (parentNode != null && parentNode.getNodeType() == Node.ELEMENT_NODE) {
			// The children's inherited styles change with their new parent, so their layouts are
			// dropped first.
			resetNodeTree(currentNode);
			// The children are moved into a fragment first. Inserting the fragment then places
			// them after the context node in their original order.
			while (contextNode.hasChildNodes()) {
				tempFragment.appendChild(contextNode.getFirstChild());		
			}
			if (contextNode.getNextSibling() != null) {
				parentNode.insertBefore(tempFragment, contextNode.getNextSibling());
			} else {
				parentNode.appendChild(tempFragment);
			}
			// The context node stays in the tree, now empty, and is only flagged. Nothing happens
			// if the parent is not an element.
			getXNode(contextNode).setHasContent(true);
		}
	}
	
	
	public void replaceWithText(String replString) {
		
		Node currentNode = getContextNode();
		Node parentNode = getContextNode().getParentNode();
		
		Text textNode = getDocument().createText(
				replString);
		
		if (parentNode != null && parentNode.getNodeType() == Node.ELEMENT_NODE) {
			resetNodeTree(currentNode);
			// The text goes in front of the context node. The context node is kept and flagged,
			// not removed.
			parentNode.insertBefore(textNode, contextNode);
			getXNode(contextNode).setHasContent(true);
		}
		// Rebuilds the layout that was reset above.
		getNodeContextOf(getContextNode());
	}
	
	

	/**
	 * This will delete the context node: its XNode is flagged and its layout is forgotten.
	 * The root element cannot be deleted.
	 * 
	 * @return
	 * @throws PrgBase
	 */
	public UPLBool deleteContextNode() throws PrgBase {
		if (contextNode == getDocument().getRootElement()) {
			throw new EvaluationException("you cannot delete the document root element");
		}
		// The node is not detached; it stays in the tree, flagged, with its layout cleared.
		getXNode(contextNode).setHasContent(true);
		resetNodeTree(contextNode);
		return UPLBool.TRUE;
	}
	
	
	/**
	 * This will evaluate the XPath expression and delete all returned nodes. If
	 * one of them is the context node or one of its ancestors, this is an error.
	 * 
	 * @param nsManager
	 * @param xPath
	 * @throws PrgBase
	 */
	public UPLBool deleteSelectedNodes(NamespaceManager nsManager, String xPath) throws PrgBase {
		List nodes = new ArrayList();
		nodes = selectNodes(nsManager, xPath);
		// An empty selection is not an error; it yields FALSE and changes nothing.
		if (nodes.size() == 0) return UPLBool.FALSE;
		// first run: ensure that all selected nodes may be deleted
		for (int i = 0; i < nodes.size(); i++) {
			// The first pass only validates. Because any rejected node throws before the second
			// pass, a failing selection leaves the tree untouched.
			Object obj = nodes.get(i);
			if (!(obj instanceof Node)) {
				throw new EvaluationException("the XPath " + xPath + " must only select Nodes, but selects a " 
						+ obj.getClass().getName() + " (=" + obj.toString() + ")");
			}
			if (obj instanceof AttributeNavigator.AttributeNode) {
				throw new EvaluationException("the XPath " + xPath + 
						" must not select attributes (use remove-attrs() to delete attributes)");
			}
			Node targetNode = (Node) obj;
			
			if (targetNode == getDocument().getRootElement()) { 
				throw new EvaluationException("you cannot delete the document root element");
			}
			if (targetNode == this.contextNode) {
				throw new EvaluationException("you cannot delete the context node: " 
						+ XMLTools.serializeNodeToString(targetNode, false));
			}
			// The bits describe targetNode relative to the context node. CONTAINS is set when
			// targetNode is an ancestor of the context node, and deleting it would take the
			// context node with it.
			short position = contextNode.compareDocumentPosition(targetNode);
			if ((position & Node.DOCUMENT_POSITION_CONTAINS) == Node.DOCUMENT_POSITION_CONTAINS) {
				throw new EvaluationException("you cannot delete a node that has" 
						+ " the context node as its descendant: " 
						+ XMLTools.serializeNodeToString(targetNode, false));
			}
						
		}
		// second run: remove all selected nodes
		for (int i = 0; i < nodes.size(); i++) {
			// Layouts are reset before removal, while the subtree is still attached.
			Node targetNode = (Node) nodes.get(i);
			resetNodeTree(targetNode);
			targetNode.getParentNode().removeChild(targetNode);
		}
		return UPLBool.TRUE;
	}

	
	private UPLList removeMatchingAttributes(Element elem, 
			QualifiedName attrUName) throws EvaluationException, UPLValueException {
		
		UPLList removed = new UPLList();
		QualifiedName domUName;
		boolean processingNeeded = false;
		NamedNodeMap attrs = elem.getAttributes();
		// Runs backwards because removing from the live NamedNodeMap shifts later indexes.
		for (int i = attrs.getLength() - 1; i >= 0; i--) {
			Attr attr = (Attr) attrs.item(i);
			// getName() is the qualified name, so any prefix is part of the name being matched.
			domUName = new QualifiedName(attr.getNamespaceURI(), 
					attr.getName());
			if (domUName.matches(attrUName)) {
				removed.append(new UPLId(domUName.toEngineName()));
				elem.removeAttributeNode((Attr) attrs.item(i));
				if (domUName.equals(
						new QualifiedName(
								"http://www.w3.org/XML/1998/namespace" 
								, "xml", "lang"))) {
					// The tree is reprocessed once after all removals, not once per attribute
					// removed.
					processingNeeded = true;
				}
			}
		}
		// the language has changed, so the tree is processed again
		if (processingNeeded) {
			new LayoutResetProcessor(this).process();
		}
		return removed;
	}
	
	
	/**
	 * This removes matching attributes. Without an XPath, the context node is used, else
	 * the selected target nodes. A null name matches all attributes.
	 * 
	 * @param nsManager
	 * @param xPath
	 * @param attrUName
	 * @return the list of removed attributes
	 * @throws EvaluationException
	 */
	public UPLList removeAttributes(NamespaceManager nsManager, String xPath, 
			QualifiedName attrUName) throws EvaluationException, UPLValueException {
		
		List nodes = new ArrayList();
		UPLList removed = new UPLList();
		// A null xPath targets the context node. An xPath that selects nothing yields an empty
		// list.
		if (xPath != null) {
			nodes = selectNodes(nsManager, xPath);
		}
		else {
			nodes.add(getContextNode());
		}
		
		if (nodes.size() == 0) return removed; // just return an empty list
		
		// first run ensures that targets are elements
		for (int i = 0; i < nodes.size(); i++) {
			// All targets are checked as elements before any attribute is removed.
			if (!(nodes.get(i) instanceof Element)) {
				Node targetNode = (Node) nodes.get(i);
				throw new EvaluationException("target[" + i + "] for remove-attr(" + 
				((attrUName == null) ? "*" : attrUName) + ") is not an element, but a " 
				+ targetNode.getNodeName() + ": " 
				+ XMLTools.serializeNodeToString(targetNode, false));
			}
		}
		
		for (int i = 0; i < nodes.size(); i++) {
			Element elem = (Element) nodes.get(i);
			getComponent().getLogger().detail("remove-attr(" + 
					((attrUName == null) ? "*" : attrUName) + "): processing " 
					+ XMLTools.serializeNodeToString(elem, false));
			removed.appendAll(removeMatchingAttributes(elem, attrUName));
			
		}
		
		return removed;
	}
	
	
	/**
	 * This will keep or exclude attributes of the context node matching the filters. Each filter is
	 * a list: the 1st element is 'keep' or 'exclude', the 2nd element can be '*' for any or an
	 * attribute specification; the last matching filter decides. The options RETURN-REMOVED,
	 * RETURN-REMAINING, PREVIEW and WITH-VALUES control the result and whether attributes are removed.
	 * 
	 * @param nsManager
	 * @param filters a list of filters that determine if an attribute is removed or not
	 * @param options options to the function
	 * @return
	 * @throws PrgBase
	 */
	public UPLValue filterAttributes(NamespaceManager nsManager, UPLList filters, 
			UPLList options) throws PrgBase {
		
		if (options == null ) {
			options = new UPLList();
		}
		
		UPLList removed = new UPLList();
		
		UPLList filterList;
		boolean returnRemoved, returnPreserved, previewOnly, asCssValue;
		UPLValue currentValue;
		
		QualifiedName currentName;
		QualifiedName filterUName;
		boolean exclude = false;
		boolean ok = true;
		
		// Options are matched as identifiers. RETURN-REMAINING and RETURN-REMOVED both feed the
		// same result list, and PREVIEW suppresses removal only.
		returnPreserved = (options.indexOf(new UPLId("RETURN-REMAINING")) >= 0);
		returnRemoved = (options.indexOf(new UPLId("RETURN-REMOVED")) >= 0);
		previewOnly = (options.indexOf(new UPLId("PREVIEW")) >= 0);
		asCssValue = (options.indexOf(new UPLId("WITH-VALUES")) >= 0);
		
		
		// only elements have attributes to filter
		if (isElement()) {
			NamedNodeMap attrs = ((Element) contextNode).getAttributes();
			// Runs backwards because removing an attribute from the live NamedNodeMap shifts the
			// indexes of the ones after it.
			for (int i = attrs.getLength() - 1; i >= 0; i--) {
				Attr attr = (Attr) attrs.item(i);
				exclude = false;
				currentName = new QualifiedName(attr.getNamespaceURI(), attr.getName());
				// Every filter is tested, and each match overwrites exclude, so the last matching
				// filter decides. Example: (exclude *) then (keep id) keeps id and drops all
				// others.
				for (int j = 0; j < filters.getLength(); j++) {
					filterList = (UPLList) filters.getValue(j);
					currentValue = filterList.getValue(0);
					String keepExclude = currentValue.getAsString();
					currentValue = filterList.getValue(1);
					// An identifier's qualified name is used directly. A string
					// other than "*" is resolved through the namespace manager, and "*" becomes
					// null, the any-name filter.
					if (currentValue.getType() == UPLValue.kTYPE_ID) {
						filterUName = QualifiedName.fromEngineName(((UPLId) currentValue).getQualifiedName());
					}
					else if (!currentValue.getAsString().equals("*")) {
						filterUName = new QualifiedName(nsManager, currentValue.getAsString());
					}
					else filterUName = null;
					ok = keepExclude.equalsIgnoreCase("EXCLUDE") ? true : false;
					if (currentName.matches(filterUName)) exclude = ok;
				} // j = 0 .. size
				
				if (exclude) { // if removed
					if (returnRemoved) {
						if (asCssValue) {
							ArrayList dataList = new ArrayList();

							dataList.add(new UPLId(currentName.toEngineName()));
							dataList.add(getCssValue(currentName));
							removed.append(new UPLList(dataList));
						}
						else {
							removed.append(new UPLId(currentName.toEngineName()));
						}
					}
					if (!previewOnly) { // if not preview only
						// Removed by qualified name, prefix included, as getName() returns it.
						attrs.removeNamedItem(attr.getName());
					} // else do nothing
				}
				else { // if kept
					if (returnPreserved) {
						if (asCssValue) {
							ArrayList dataList = new ArrayList();

							dataList.add(new UPLId(currentName.toEngineName()));
							dataList.add(getCssValue(currentName));
							// Remaining attributes are appended to the same list as removed ones.
							// With both options set, the result mixes the two.
							removed.append(new UPLList(dataList));
						}
						else {
							removed.append(new UPLId(currentName.toEngineName()));
						}
					}
				}
			}
		}
		// Without either RETURN option, a UPLNull is returned even though attributes may already
		// have been removed.
		if (!(returnPreserved || returnRemoved)) {
			return new UPLNull("Neither RETURN-REMOVED nor RETURN-REMAINING option set in filter-attrs()");
		}
		return removed; 
	}
	
	
	/**
	 * This will append to the value of an attribute of an element given by 'node'. If the attribute does
	 * not exist, it will be set. If that action succeeded, true will be returned.
	 *  
	 * @param node
	 * @param attrUName
	 * @param suffix
	 * @param separator
	 * @return
	 * @throws EvaluationException
	 */
	public boolean appendToAttribute(Node node, QualifiedName attrUName, String suffix, String separator) throws EvaluationException {
		// The value is read through the CSS-aware lookup, so a CSS value also counts as existing.
		UPLValue value = getAttributeValue(node, attrUName);
		String strValue;
		if (value == null) {
			return setAttributeOnNode(node, attrUName, suffix);
		}
		strValue = value.getAsString();
		// A blank value is replaced, and its whitespace is dropped. Otherwise the suffix is
		// appended: "a b" with separator " " and suffix "c" gives "a b c".
		if (strValue.trim().equals("")) {
			strValue = suffix;
		}
		else {
			strValue += separator + suffix;
		}
		return setAttributeOnNode(node, attrUName, strValue);
	}
	
	
	/**
	 * This will prepend to the value of an attribute of an element given by 'node'. If the attribute does
	 * not exist, it will be set. If that action succeeded, true will be returned.
	 *  
	 * @param node
	 * @param attrUName
	 * @param prefix
	 * @param separator
	 * @return
	 * @throws EvaluationException
	 */
	public boolean prependToAttribute(Node node, QualifiedName attrUName, String prefix, String separator) throws EvaluationException {
		UPLValue value = getAttributeValue(node, attrUName);
		String strValue;
		if (value == null) {
			return setAttributeOnNode(node, attrUName, prefix);
		}
		strValue = value.getAsString();
		// Mirrors appendToAttribute, with the prefix going in front of the existing value.
		if (strValue.trim().equals("")) {
			strValue = prefix;
		}
		else {
			strValue = prefix + separator + strValue;
		}
		return setAttributeOnNode(node, attrUName, strValue);
	}
	
	
	public boolean setAttribute(QualifiedName qName, String value) throws EvaluationException {
		return setAttributeOnNode(contextNode, qName, value);
	}

	
	/**
	 * This will set an attribute value for a particular node; it is the basic function
	 * without XPath evaluation. For the class of a <par> node, it will set the paragraph style,
	 * for an <inline> node the character style, and for a <table> node the table style.
	 * 
	 * @param node
	 * @param qName
	 * @param value
	 * @return success
	 */
	private boolean setAttributeOnNode(Node node, QualifiedName qName, String value) throws EvaluationException {
		boolean success = true;
		
		// The old layout of the subtree is dropped before the change. It is rebuilt at the end via
		// getNodeContextOf.
		resetNodeTree(node);
		try {
			// For import modules the attribute is written as is; the style handling for class and
			// rawclass below does not apply there.
			if (getComponent() instanceof ImportModule) {
				((Element) node).setAttributeNS(qName.getNamespaceURI(), 
						qName.toPrefixedName(getDocument().getNamespaces()), value);
			}
			else {
				if (qName.matchesName("http://www.infinity-loop.de/namespace/2006/upcast-internal", 
						"class") || qName.matchesName("http://www.infinity-loop.de/namespace/2006/upcast-internal", 
								"rawclass")) {
					int type = 0;
					String _value = ""; String _rawValue = "";
					if (qName.matchesName("http://www.infinity-loop.de/namespace/2006/upcast-internal", 
					"class")) {
						_value = value;
						_rawValue = value.replace('\u00a0', ' ');
					}
					else {
						_value = value.replace(' ', '\u00a0');
						_rawValue = value;
					}
					// Ensures that the node has a cached layout before its styles are changed.
					getNodeContextOf(node);
					if (UpcastDocument.getLocalNameOf(node).equals("par")) {
						type = 2; // paragraph style
						// The lookup always uses the raw name with plain spaces. Type 2 is a
						// paragraph style, 1 a character style and 4 a table style. A negative
						// result means no such style.
						int value2 = runner.getImporter().getStyleTableNative().findStyleId(_rawValue, type);
						if (value2 >= 0) {
							XNode markup = getXNode(node);
							RtfStyle paragraphStyle = markup.getParagraphStyle() == null 
								? new RtfStyle(runner.getImporter()) 
										: markup.getParagraphStyle();	
							RtfStyle characterStyle = markup.getCharacterStyle() == null 
								? new RtfStyle(runner.getImporter()) 
										: markup.getCharacterStyle();
							// On a par element, the paragraph style and the character style both
							// get the new index, and each is updated before it is stored back.
							paragraphStyle.setStyleIndex(value2);
							paragraphStyle.setParagraphId(value2);
							markup.setParagraphStyle(paragraphStyle); 
							characterStyle.setStyleIndex(value2);
							characterStyle.setParagraphId(value2); // UPDATE style context
							markup.setCharacterStyle(characterStyle);
							getDocument().setInternalAttribute((Element) node, "class", 
									_value);
							getDocument().setInternalAttribute((Element) node, "rawclass", 
									_rawValue);

						}
						else {
							getComponent().getLogger().message(
									-153,
									new Object[] { "set-attribute( " + qName.toQName() + ", \"" + value + "\")", toString(), "no paragraph style named '" + value + "' was found in the style table of the document and therefore can not be set" });	
							success = false;
						}
					}
					else if (UpcastDocument.getLocalNameOf(node).equals("inline")) {
						type = 1; // character style
						int value2 = runner.getImporter().getStyleTableNative().findStyleId(_rawValue, type);
						if (value2 >= 0) {
							XNode markup = getXNode(node);
							RtfStyle paragraphStyle = markup.getParagraphStyle() == null 
								? new RtfStyle(runner.getImporter()) 
										: markup.getParagraphStyle();	
							RtfStyle characterStyle = markup.getCharacterStyle() == null 
								? new RtfStyle(runner.getImporter()) 
								: markup.getCharacterStyle();
							
							// On an inline element, the paragraph style only changes its character
							// style index.
							paragraphStyle.setCharacterId(value2);
							markup.setParagraphStyle(paragraphStyle);
							characterStyle.setStyleIndex(value2);
							characterStyle.setCharacterId(value2); // UPDATE style context
							markup.setCharacterStyle(characterStyle);
							getDocument().setInternalAttribute((Element) node, "class", 
									_value);
							getDocument().setInternalAttribute((Element) node, "rawclass", 
									_rawValue);
						}
						else {
							getComponent().getLogger().message(
									-153,
									new Object[] { "set-attribute( " + qName.toQName() + ", \"" + value + "\")", toString(), "no character style named '" + value + "' was found in the style table of the document and therefore can not be set" });	
							success = false;
						}
					}
					else if (UpcastDocument.getLocalNameOf(node).equals("table")) {
						// Table styles are only checked for existence; no XNode style is touched.
						type = 4; // table style
						int value2 = runner.getImporter().getStyleTableNative().findStyleId(_rawValue, type);
						if (value2 >= 0) {
							getDocument().setInternalAttribute((Element) node, "class", 
									_value);
							getDocument().setInternalAttribute((Element) node, "rawclass", 
									_rawValue);
						}
						else {
							getComponent().getLogger().message(
									-153,
									new Object[] { "set-attribute( " + qName.toQName() + ", \"" + value + "\")", toString(), "no table style named '" + value + "' was found in the style table of the document and therefore can not be set" });	
							success = false;
						}
					}
					else {
						// For any other element the attribute is still written, but the call
						// reports failure.
						getComponent().getLogger().message(
								-153,
								new Object[] { "set-attribute( " + qName.toQName() + ", \"" + value + "\")", toString(), "action should only be applied to a <par> or <inline> element, but not a " + UpcastDocument.getLocalNameOf(node) });			
						((Element) node).setAttributeNS(qName
								.getNamespaceURI(), qName.toPrefixedName(getDocument().getNamespaces()), value);
						success = false;
					}
				}
				else if ((qName.getNamespaceURI() != null && qName.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-cssoverride"))) {
					((Element) node).setAttributeNS(qName
							.getNamespaceURI(), qName.toPrefixedName(getDocument().getNamespaces()), value);					
				}
				else if ((qName.getNamespaceURI() != null && (qName.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-css") 
						|| qName.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-cssclass")))) {
					// Attributes in the upcast-css and upcast-cssclass namespaces cannot be set
					// this way; only upcast-cssoverride is writable.
					throw new EvaluationException(new LogEvent(-153,
							new Object[] {
								"set-attribute( " + qName.toQName() + ", \"" + value + "\")", toString(), "setting attributes in this CSS properties " +
								"namespace (URI: http://www.infinity-loop.de/namespace/2006/upcast-css) is not supported" }));
				}
				else {
					((Element) node).setAttributeNS(qName
							.getNamespaceURI(), qName.toPrefixedName(getDocument().getNamespaces()), value);
				}
			}			
		}
		catch (EvaluationException xxx) {
			// Rethrown as is so that it is not swallowed by the general handler below.
			throw xxx;
		}
		catch (DOMException xxx) {
			throw new EvaluationException(xxx.toString());
		}
		catch (Exception xxx) {
			// Any other failure is logged and reported as false. The message reads the top of the
			// action stack, so an action must have been pushed.
			getComponent().getLogger().message(
					-1,
					new Object[] { "set-attribute( " + qName.toQName() + ", \"" + value + "\") on " 
					+ ((node != null) ? node.getNodeName() : "[null]") + ": " 
					+ this.peekSymbol().getFunctionAndPosition() + ": action could not be performed " 
					+ "because an exception occurred: " + xxx.toString() });			
			success = false;
		}
				
		// Runs even after a failure, so the node's layout always reflects its current attributes.
		getXNode(node).clearLayout();
		getNodeContextOf(node);
		// the language has changed, so the tree is processed again
		if (qName.equals(new QualifiedName("http://www.w3.org/XML/1998/namespace",
				"xml", "lang"))) {
			// Changing xml:lang reprocesses the whole document tree, which costs far more than a
			// normal attribute change.
			new LayoutResetProcessor(this).process();
		}
		
		return success;
	}
	
	
	/**
	 * Sets an attribute value on the elements selected by the XPath expression.
	 * 
	 * @param nsManager
	 * @param xPath
	 * @param qName
	 * @param value
	 * @return false if nothing is selected, else true
	 */
	public boolean setAttributes(NamespaceManager nsManager, String xPath, QualifiedName qName, String value) throws EvaluationException {
		boolean success = true;
		List nodes = selectNodes(nsManager, xPath);
		if (nodes.size() == 0) return false;
		// before processing, check if we get what we want!
		for (int i = 0; i < nodes.size(); i++) {
			// Every selected item is checked before any attribute is changed.
			if (!(nodes.get(i) instanceof org.w3c.dom.Element)) {
				Node targetNode = (Node) nodes.get(i);
				throw new EvaluationException("target[" + i + "] for set-attr(" + qName.toQName() + "," + value + ") is not an element, but a " 
						+ targetNode.getNodeName() + ": " 
						+ XMLTools.serializeNodeToString(targetNode, false));
			}
		}
		// process it!
		for (int i = 0; i < nodes.size(); i++) {
			Element elem = (Element) nodes.get(i);
			getComponent().getLogger().detail("set-attr(" + qName.toQName() + "," + value + "): processing " 
					+ XMLTools.serializeNodeToString(elem, false));
			success = (success != false && setAttributeOnNode(elem, qName, value)) ? true : false;
		}
		// True whenever something was selected, whatever the per-node results were.
		return true;
	}

	
	public boolean appendAttributes(NamespaceManager nsManager, String xPath,
			QualifiedName qName, String value, String separator) throws EvaluationException {
		boolean success = true;
		List nodes = selectNodes(nsManager, xPath);
		if (nodes.size() == 0) return false;
		// before processing, check if we get what we want!
		for (int i = 0; i < nodes.size(); i++) {
			if (!(nodes.get(i) instanceof org.w3c.dom.Element)) {
				Node targetNode = (Node) nodes.get(i);
				throw new EvaluationException("target[" + i + "] for append-attr(" + qName.toQName() + "," + value + ") is not an element, but a "
						+ targetNode.getNodeName() + ": " 
						+ XMLTools.serializeNodeToString(targetNode, false));
			}
		}
		// process it!
		for (int i = 0; i < nodes.size(); i++) {
			Element elem = (Element) nodes.get(i);
			getComponent().getLogger().detail("append-attr(" + qName.toQName() + "," + value + "): processing " 
					+ XMLTools.serializeNodeToString(elem, false));
			success = (success != false && appendToAttribute(elem, qName, value, separator)) ? true : false;
		}
		return true;
	}

	
	public boolean prependAttributes(NamespaceManager nsManager, String xPath,
			QualifiedName qName, String value, String separator) throws EvaluationException {
		boolean success = true;
		List nodes = selectNodes(nsManager, xPath);
		if (nodes.size() == 0) return false;
		// before processing, check if we get what we want!
		for (int i = 0; i < nodes.size(); i++) {
			if (!(nodes.get(i) instanceof org.w3c.dom.Element)) {
				Node targetNode = (Node) nodes.get(i);
				throw new EvaluationException("target[" + i + "] for prepend-attr(" + qName.toQName() + "," + value + ") is not an element, but a "
						+ targetNode.getNodeName() + ": " 
						+ XMLTools.serializeNodeToString(targetNode, false));
			}
		}
		// process it!
		for (int i = 0; i < nodes.size(); i++) {
			Element elem = (Element) nodes.get(i);
			getComponent().getLogger().detail("prepend-attr(" + qName.toQName() + "," + value + "): processing " 
					+ XMLTools.serializeNodeToString(elem, false));
			success = (success != false && prependToAttribute(elem, qName, value, separator)) ? true : false;
		}
		return true;
	}

	
	/**
	 * This will append a value to the attached value of the given name: lists get the value
	 * added, other values are concatenated with the separator if the new value is not a string.
	 * The result is attached again.
	 *  
	 * @param qName
	 * @param valueParam
	 * @param separator
	 * @return
	 */
	public UPLValue appendValue(QualifiedName qName,
			UPLValue valueParam, String separator) throws EvaluationException, UPLValueException {
		
		UPLValue list = getFlaggedValue(qName);
		if (valueParam != null) {
			if (list == null) {
				list = new UPLString("");
			}
			// A list gets the value added to it. A non-null value is joined to the
			// existing one with the separator.
			if (list.getType() == UPLValue.kTYPE_LIST) {
				list = list.add(valueParam);
			}
			else if (valueParam.getType() != UPLValue.kTYPE_NULL) {
				list = new UPLString(list.getAsString()
						+ separator + valueParam.getAsString());
			}
			
			attachValue(qName, list);
		}
		return list;
	}
		
		
	/**
	 * This will set the heading level attribute of the context element.
	 * 
	 * @param level
	 */
	public void setHeadingLevel(int level) {
		Element elem = (Element) contextNode;
		String levelStr = "" + level;
		boolean success = true;
		if (success) {
			getDocument().setInternalAttribute(elem, "heading-level", levelStr);
		}
	}

	
	/**
	 * This will append text to the runner results.
	 * 
	 * @param text
	 */
	public void setRunnerString(UPLString text) {
		runner.appendResult(text);
	}
	
	
	/**
	 * This will insert string-encoded XML at a given position relative to each node
	 * selected by the target expression, in the mode provided.
	 * 
	 * @param nsManager
	 * @param target
	 * @param mode
	 * @param source
	 * @return
	 * @throws EvaluationException
	 */
	public boolean insertNodes(NamespaceManager nsManager, String target, 
			String mode, String source) throws EvaluationException {

		boolean success = true;
		
		try {
			// The source is wrapped in a VirtualRoot element in the internal namespace that
			// declares every known prefix, so the fragment may use them freely. Example: prefix h
			// gives <uci:VirtualRoot xmlns:h="..." >source</uci:VirtualRoot>.
			StringBuffer textBuffer = new StringBuffer();
			// Automatic processing of namespace declarations	
			textBuffer.append("<" +
				nsManager.getPrefixOrDefault("http://www.infinity-loop.de/namespace/2006/upcast-internal", "uci") +
				":" + "VirtualRoot");
			for (Object key : nsManager.getPrefixMap().keySet()) {
				String prefix_ = key.toString();
				String uri_ = nsManager.getNamespaceURI(prefix_);
				if (prefix_.equals("xlmns") ||  uri_.equals("http://www.w3.org/2000/xmlns/")) {
					continue;
				}
				else {
					textBuffer.append(" " +
						"xmlns:" + prefix_ + "=\"");
					textBuffer.append(uri_);
					textBuffer.append("\" ");
				}
			}
			textBuffer.append(">");
			// End of automatic processing of namespace declarations
			textBuffer.append(source);
			textBuffer.append("</" +
					nsManager.getPrefix("http://www.infinity-loop.de/namespace/2006/upcast-internal") +
					":" + "VirtualRoot" + ">");
			
			// An empty selection returns false before anything is parsed.
			List nodes = selectNodes(nsManager, target);
			if (nodes.size() == 0) return false;
			
			// Only the first item's type is checked; all items are then cast to Node.
			if (!(nodes.get(0) instanceof org.w3c.dom.Node)) {
				throw new EvaluationException("the target for insert-node() must be a DOM Node, but is of type " 
						+ nodes.get(0).getClass().getName());
			}
			
			
			for (int i = 0; i < nodes.size(); i++) {
				
				Node node = (Node) nodes.get(i);
				
				getComponent().getLogger().detail("insert-nodes(" + mode.toString() + "): processing "
						+ XMLTools.serializeNodeToString(node, false));
	
				// The source is parsed again for each target, so each target gets its own copy of
				// the fragment.
				if (mode.equalsIgnoreCase("BEFORE")) {
					XMLTools.insertUpcastFragmentFromSource(getDocument(),
							UpcastDOMCreatorHandler.BuildingMode.BEFORE,
							node,  
							new InputProxy(new StringReader(textBuffer.toString())),
							getDocument().getNamespaces());
				}
				else if (mode.equalsIgnoreCase("AFTER")) {
					XMLTools.insertUpcastFragmentFromSource(getDocument(),
							UpcastDOMCreatorHandler.BuildingMode.AFTER,
							node,  
							new InputProxy(new StringReader(textBuffer.toString())),
							getDocument().getNamespaces());
				}
				else if (mode.equalsIgnoreCase("FIRST-CHILD")) {
					XMLTools.insertUpcastFragmentFromSource(getDocument(),
							UpcastDOMCreatorHandler.BuildingMode.FIRST_CHILD,
							node,  
							new InputProxy(new StringReader(textBuffer.toString())),
							getDocument().getNamespaces());
				}
				else if (mode.equalsIgnoreCase("LAST-CHILD")) {
					XMLTools.insertUpcastFragmentFromSource(getDocument(),
							UpcastDOMCreatorHandler.BuildingMode.LAST_CHILD, 
							node,  
							new InputProxy(new StringReader(textBuffer.toString())),
							getDocument().getNamespaces());
				}
				else {
					throw new EvaluationException("the mode \"" + mode + "\" is not a valid mode for insert-node()");
				}
	
				
			}
		} catch (Exception iox) {
			// Every failure, including the invalid-mode error above, comes out as a new
			// EvaluationException that carries only the text of the original.
			iox.printStackTrace();
			throw new EvaluationException(iox.toString());
		}
		
		return success;
	}
	
	
	/**
	 * This will move the source nodes to the target node in the mode specified. The target
	 * expression must select exactly one node, and the context node must not be among the
	 * source nodes.
	 * 
	 * @param nsManager the namespace manager to use
	 * @param source the source nodes to move
	 * @param target the target for insertion
	 * @param mode one of (AFTER | BEFORE | FIRST-CHILD | LAST-CHILD)
	 * @param wrapper the name of an element that is inserted and that contains all the nodes
	 * @return
	 * @throws EvaluationException
	 */
	public boolean moveNodes(NamespaceManager nsManager, String source, 
			String target, String mode, QualifiedName wrapper) throws EvaluationException {
		
		try {
			List targetNodeList = selectNodes(nsManager, target); 
			List nodes = selectNodes(nsManager, source);
			if (nodes.size() == 0) return false;
			if (targetNodeList.size() == 0) return false;
			if (!(targetNodeList.get(0) instanceof org.w3c.dom.Node)) {
				throw new EvaluationException("the target for move-nodes() is not a DOM Node, but of type " 
						+ targetNodeList.get(0).getClass().getName());
			}
			// The target must be exactly one node, but the source may select many.
			if (targetNodeList.size() > 1) {
				throw new EvaluationException("the target XPath expression for move-nodes() must select exactly one node. \"" 
						+ target + "\" is however returning " + targetNodeList.size() + " nodes.");
			}
			// We check if the current node is among the list of nodes to move
			for (int i = 0; i < nodes.size(); i++) {
				// The context node must stay in place, so it may not be among the sources.
				Node currNode = (Node) nodes.get(i);
				if (currNode == getContextNode()) {
					throw new EvaluationException("the current context node is a member of the source nodes selected by '"
							+ source + "', which is not allowed: the current context node cannot be moved");
				}
			}
			Node targetNode = ((Node) targetNodeList.get(0));
			DocumentFragment docFrag = 
				getDocument().createFragment();
			Node candidateNode = docFrag;
			getComponent().getLogger().detail("move-nodes(): moving... ");
			for (int i = 0; i < nodes.size(); i++) {
				Node currNode = (Node) nodes.get(i);
				// appendChild detaches each source from its old place. The nodes keep their
				// selection order.
				docFrag.appendChild(currNode);
				resetNodeTree(currNode);
				
				getComponent().getLogger().detail("  [" + i + "] " + XMLTools.serializeNodeToString(currNode, false));
				
			}
			getComponent().getLogger().detail("    ..." + mode + " " + XMLTools.serializeNodeToString(targetNode, false));
			// With a wrapper, the fragment's nodes become the wrapper's children, and the wrapper
			// alone is inserted.
			if (wrapper != null) {
				Element node = getDocument().createQualifiedElement(wrapper.getNamespaceURI(), wrapper.getPrefix(), wrapper.getLocalName());
				node.appendChild(docFrag);
				candidateNode = node;
			}
			if (mode.equalsIgnoreCase("BEFORE")) {
				targetNode.getParentNode().insertBefore(candidateNode, targetNode);
			}
			else if (mode.equalsIgnoreCase("AFTER")) {
				// insertBefore with a null reference appends, so AFTER also works on a last child.
				targetNode.getParentNode().insertBefore(candidateNode, targetNode.getNextSibling());
			}
			else if (mode.equalsIgnoreCase("FIRST-CHILD")) {
				// On a node with no children, FIRST-CHILD appends as well.
				targetNode.insertBefore(candidateNode, targetNode.getFirstChild());
			}
			else if (mode.equalsIgnoreCase("LAST-CHILD")) {
				targetNode.appendChild(candidateNode);
			}
			else {
				throw new EvaluationException("the mode \"" + mode + "\" is not a valid mode for move-node()");
			}
		} catch (Exception iox) {
			throw new EvaluationException(iox.toString());
		}
		return true;
	}
	
	
	/**
	 * This will get the node context of the context node, that is, its style information.
	 * 
	 * @return
	 */
	public final NodeStyleContext getNodeContext() {
		return getNodeContextOf(getContextNode());
	}
	
	/**
	 * This will evaluate an XPath expression relative to the context node and return
	 * the resulting list.
	 * 
	 * @return
	 * @throws EvaluationException
	 */	
	public List selectNodes(NamespaceManager nsManager, String xPath) throws EvaluationException {
		return evaluateXPath(new XMLProcessingConfiguration(
				getComponent().getPipeline().getResolver()), 
				nsManager, getContextNode(), xPath);
		
	}
	
	/**
	 * This will evaluate an XPath expression relative to the given node.
	 * @param processConfig
	 * @param xPath
	 * @return
	 * @throws EvaluationException
	 */
	private List evaluateXPath(XMLProcessingConfiguration processConfig, NamespaceManager nsManager,
			Node currentNode, String xPath) throws EvaluationException {
		return evaluateXPathWithVariables(processConfig, nsManager, currentNode, xPath, null);
	}

	private List evaluateXPathWithVariables(XMLProcessingConfiguration processConfig, NamespaceManager nsManager,
			Node currentNode, String xPath, Map paramVariables) throws EvaluationException {
		try {	
			UpcastXPath xpath = new UpcastXPath(this, xPath);
			// The variables are bound before evaluation so that the expression can refer to them.
			if (paramVariables != null) {
				for (Object key : paramVariables.keySet()) {
					String var = key.toString();
					xpath.setVariable(var, paramVariables.get(var));
				}
			}
			List nodes = 
				XMLTools.evaluateXPathCustom(processConfig, nsManager, getDocument(), xpath, currentNode);
			return nodes;
		}
		catch (XPathSyntaxException sxx) {
			// Syntax errors report the position within the XPath expression.
			throw new EvaluationException(sxx.getMessage() + " at position " + sxx.getPosition() + " in xpath");
		}
		catch (Exception xxx) {
			xxx.printStackTrace();
			throw new EvaluationException(xxx.getMessage());
		}
	}
	
	
	/**
	 * This will search for the closest style information up the tree (using the caches of all
	 * nodes involved) and create and cache all missing contexts on the way down again.
	 *
	 */
	private NodeStyleContext getNodeContextOf(Node node) {
		NodeStyleContext context = null;
		RtfImporter rtfImporter = runner.getImporter();
		Node topNode = null;
		Node tmpNode = node;
		Stack styleStack = new Stack();
		// find the closest node with a cached context; a plain cascaded style (cached by the
		// upl.compile engine, or cloned by XNode.copyFrom) is not one and is built again
		while ((context = getXNode(tmpNode).getLayout() instanceof NodeStyleContext ? (NodeStyleContext) getXNode(tmpNode).getLayout() : null) == null) {
			// Climbs until a node whose XNode has a cached layout. Each uncached node is pushed on
			// the way, so the top of the stack is the node nearest to the cached ancestor.
			styleStack.push(tmpNode);
			if ((tmpNode = tmpNode.getParentNode()) == null) {
				break;
			}
		}
		// The walk went past the root without finding a cached layout, so a fresh root context
		// from the pipeline becomes the starting point.
		if (context == null) {
			context = NodeStyleContext.createRoot(getComponent().getPipeline(), rtfImporter);
		}
		while (!styleStack.empty()) {
			// Pops from the outermost uncached node down to the requested one. Each new context is
			// built from its parent's, so styles are inherited top-down, and each is cached so the
			// next lookup stops there.
			topNode = tmpNode;
			tmpNode = (Node) styleStack.pop();
			// pass the context so that we can calculate everything
			context = new NodeStyleContext(tmpNode, context, topNode);
			// save context in the respective XNode
			getXNode(tmpNode).setLayout(context);
		}
		return context;
	}
	
	
	/**
	 * Recursively traverses the sub-graph of the node and "forgets" the node layout. 
	 *  
	 */
	private void resetNodeTree(Node elem) {

		// Cached layouts become stale whenever a node moves or its attributes change. Every edit
		// in this class therefore resets the subtree before getNodeContextOf rebuilds it.
		getXNode(elem).clearLayout();
		NodeList children = elem.getChildNodes(); 
		for (int i=0; i < children.getLength(); i++) {
			resetNodeTree(children.item(i));
		}
		
	}
	

	@Override
	public String toString() {
		// shows start and end tag plus first 10 chars of content, if existent
		if (contextNode != null) {
			if (contextNode.getNodeType() == Node.ELEMENT_NODE) {
				String content = XMLTools.collectTextNodesContent(contextNode, null);
				// Example: text "abcdefghijklm" is shown as "abcdefghij...".
				if (content.length() > 10) content = content.substring(0, 10) + "...";
				return "<" + new QualifiedName((Element) contextNode).toQName() + ">"
					+ content 
					+ "</" + new QualifiedName((Element) contextNode).toQName() + ">";
			}
			else {
				return contextNode.getNodeName();
			}
		}
		return "no contextNode set";
			
	}
	
	
	private final TreeSet getMarkerColors() {
		// The marker values live in the pipeline variable "grouper:MarkerColors". A new empty set
		// is the default when the variable does not exist yet.
		return (TreeSet) getComponent().getPipelineVariable("grouper:MarkerColors", new TreeSet());
	}
	
	private final void addMarkerColor(String value ) {
		// add value to MarkerColors and set the variable
		TreeSet mset = getMarkerColors();
		mset.add(value);
		// Stored back so that a set created as the default becomes visible to later calls. Being a
		// TreeSet, it ignores duplicates and keeps values sorted.
		getComponent().setPipelineVariable("grouper:MarkerColors", mset);
	}	
	


	// symbols of the function calls being evaluated

	public void pushSymbol(UPLSymbol symbol) {
		actionStack.push(symbol);
	}

	public UPLSymbol peekSymbol() {
		return actionStack.peek();
	}

	public UPLSymbol popSymbol() {
		return actionStack.pop();
	}


	/**
	 * Stores the index for the actual action block list.
	 * @param index
	 */
	public void pushIndex(int index) {
		positionStack.push(new Integer(index));
	}

	/**
	 * Retrieves the index of the currently executing action block list. The return value
	 * is not removed from the stack, thus continued calls yield the same result.
	 * @return
	 */
	public int peekIndex() {
		// Throws EmptyStackException when no index was pushed.
		return ((Integer) positionStack.peek()).intValue();
	}

	/**
	 * 
	 * Retrieves the index of the currently executing action block list. The return value
	 * is removed from the stack.
	 * @return
	 */
	public int popIndex() {
		return ((Integer) positionStack.pop()).intValue();
	}	

	/**
	 * This will request the runner to retrieve definitions (functions and variables).
	 * 
	 * @return the definitions that must have been registered with the runner
	 */
	public Definitions getDefinitions() {
		// The runner must already hold a program.
		return this.runner.getProgram().getDefinitions();
	}


	/**
	 * Returns the document of the context node, or null if it cannot be determined.
	 */
	public UpcastDocument getDocument() {
		try {
			return UpcastDocument.forNode(getContextNode());
		} catch (Exception xxx) { }
		return null;
	}


	/**
	 * This runs an external module in a sub-pipeline with the given parameters and returns
	 * its "ModuleResult" pipeline variable.
	 * 
	 * @param moduleRef
	 * @param pvList
	 * @return
	 * @throws PrgBase
	 */
	public final UPLValue runModule(UPLId moduleRef, UPLList pvList) throws PrgBase {

		UPLValue value = null;
		AbstractComponent.ExecutionResult result = null;
		Pipeline pipeline = null;
		try {
			// The module runs in its own sub-pipeline, created for this component.
			pipeline = getComponent().getPipeline().duplicate(getComponent());
		} catch (Exception xxx) {
			throw new UpcastException(xxx);
		}
		// An unknown module name gives message -85, and a missing license feature gives message
		// -40.
		Module module = Pipeline.instantiateModule(moduleRef.getAsString());
		if (module == null) {
			throw new EvaluationException(
					new LogEvent(-85, new Object[]{ moduleRef.getAsString() })); 
		}
		if (module.getLicensingState(
				pipeline.getEffectiveLicense(), pipeline.getRunMode()) 
				== LicenseStatus.Unlicensed) {
			throw new EvaluationException(
					new LogEvent(-40, new Object[]{ "the supplied license does not include" +
							" the required (API-) feature(s) for the module '" 
							+ module.getDisplayedComponentClassName() + "'"})); 
		}
		pipeline.addModule(module, "upl:run-module(" + module.getDisplayedComponentClassName() + ")");			
		// The module just added is expected at index 0 of the new sub-pipeline.
		module = (Module) pipeline.getModules().get(0); // retrieves the active module
		// The configuration is reset before the parameters are applied and read again after. Each
		// pvList entry is a list of [name, value].
		module.updateConfiguration(); // will reset the config params
		for (int i = 0; i < pvList.getLength(); i++){
			UPLList paramValue = (UPLList) pvList.getValue(i);
			module.setParameter(paramValue.getValue(0).getAsString(), 
					ValueConverter.toJavaValue(paramValue.getValue(1)));
		}
		module.updateConfiguration();
		// Makes the calling component the module's logical parent.
		module.setLogicalParent(getComponent());

		module.init();
		result = module.execute();
		module.cleanup();
		// The result is the sub-pipeline's "ModuleResult" variable, 0 if the module did not set
		// it. Any result other than CONTINUE becomes an error.
		if (result == AbstractComponent.ExecutionResult.CONTINUE) {
			value = ValueConverter.fromJavaValue(
					pipeline.getPipelineVariable(
							"ModuleResult", IntegerCache.valueOf(0)));
		}
		else {
			throw new EvaluationException("run-module(): '" + module.getInternalComponentClassName() 
					+ "' requests pipeline execution termination");	
		}
		return value;
	}


	public final boolean isTopLevel() {
		return topLevel;
	}


	public final boolean isNotTopLevel() {
		return !isTopLevel();
	}


	public final UPLRunner getRunner() {
		return runner;
	}


	/**
	 * This will transfer the text at the start or end of the context node (or next to it) into
	 * a new text node, optionally wrapped in an element of the range type. The text is selected
	 * by a regular expression matched against the collected text, and the affected text nodes
	 * are shortened accordingly. The scope of the collected text is the closest ancestor
	 * fulfilling the condition, or the document root element.
	 * 
	 * @param edge START or LEFT for the start, else the end
	 * @param qName the range specification
	 * @param text the regex to use for testing
	 * @param cond the condition the scope ancestor must fulfil
	 * @return true
	 */
	public boolean transferText(NamespaceManager nsManager, String edge, String qName, String text, Prg cond) throws UPLEvalException {
		
		// Only "START" or "LEFT", in any case, select the start edge; every other value, including
		// an unknown one, selects the end.
		boolean direction = edge.equalsIgnoreCase("START") || edge.equalsIgnoreCase("LEFT");
		
		// The range has the context node at both ends, so it is a point; below, only its mode and
		// its type are read.
		RangeItem range = new RangeItem(getContextNode(), // is a "point"
				getContextNode(), nsManager, qName, 0, 0, "");
		
		
		// first, check if a scope node is present (an ancestor fulfilling the condition)
		ArrayList ancestors = new ArrayList();
		Node tempNode = getContextNode().getParentNode();
		// fills the collection of all ancestor nodes
		while (tempNode != null) {
			ancestors.add(tempNode);
			tempNode = tempNode.getParentNode();
		}
		
		Node startNode = null;
		int j = 0;
		// Ancestors were collected nearest first, so the innermost ancestor for which cond holds
		// becomes the scope. An evaluation error counts as false and the search goes on upwards.
		while (j < ancestors.size()) {
			Context lookAheadContext = new Context((Node) ancestors.get(j),
					getComponent(), getRunner(), true);
			UPLValue result;
			try {
				result = cond.eval(lookAheadContext);
			} catch (EvaluationException xxx) {
				result = new UPLBool(false);
			}
			if (result.getEffectiveBooleanValue()) {
				try {
					startNode = (Node) ancestors.get(j);
				}
				catch (Exception xxx) {
					startNode = null; // since there is an exception
				}
				break;
			}
			j++;
		}
		// If no ancestor qualifies, the scope is the whole document below the root element.
		if (startNode == null) startNode = getDocument().getRootElement();
		List allTextNodes, contextTextNodes;
		Text first, last, contextLeft, contextRight, contextFirst, contextLast;
		
		TextRangeCollector collector = new TextRangeCollector();
		// A single walk over the scope fills every field of the collector in document order; the
		// text selected below is taken from these lists.
		collectTextNodes(startNode, getContextNode(), collector);
		first = collector.firstText;
		last = collector.lastText;
		allTextNodes = collector.allTextNodes;
		contextLeft = collector.contextLeft;
		contextRight = collector.contextRight;
		contextFirst = collector.contextFirst;
		contextLast = collector.contextLast;
		contextTextNodes = collector.contextTextNodes;
		
		StringBuffer textCollector = new StringBuffer();
		List transferNodes = new ArrayList();
		Text test = null;
		if (direction) {
			switch (range.getCategory()) {
			case PullText:
			case DeleteTextOutside:
			case MarkupTextOutside:
				// collect the text from the first text node up to the one left of the context node
				if (contextLeft != null) {
					// i tracks the index of test in allTextNodes. That holds because first is
					// always allTextNodes.get(0), and the loop ends on contextLeft, the last text
					// node before the context node's own text.
					int i = 0;
					boolean stop = false;
					test = first;
					do {
						textCollector.append(test.getData());
						transferNodes.add(test);
						if (contextLeft == test) {
							stop = true;
						} else {
							i++;
							test = (Text)allTextNodes.get(i);
						}
					} while (!stop);
				}
				break;
			case PushText:
			case DeleteTextInside:
			case MarkupTextInside:
				// The inside modes work on the context node's own text nodes. The cutting loops
				// below map offsets in textCollector onto these nodes one after another, so the
				// string and the list must line up character for character.
				transferNodes = contextTextNodes;
				String addText = getTextNodesContent();
				textCollector.append(addText);
				break;
			default:
				break;
			}
		}
		else {
			switch (range.getCategory()) {
			case PullText:
			case DeleteTextOutside:
			case MarkupTextOutside:
				// collect the text from the last text node back to the one right of the context node
				if (contextRight != null) {
					// Walking backwards from last, whose index is size - 1. Inserting at index 0
					// keeps both the string and transferNodes in document order.
					int i = allTextNodes.size() - 1 ;
					boolean stop = false;
					test = last;
					do {
						textCollector.insert(0, test.getData());
						transferNodes.add(0, test);
						if (contextRight == test) {
							stop = true;
						} else {
							i = i - 1;
							test = (Text)allTextNodes.get(i);
						}
					} while (!stop);
				}
				break;				
			case PushText:
			case DeleteTextInside:
			case MarkupTextInside:
				transferNodes = contextTextNodes;
				String addText = getTextNodesContent();
				textCollector.append(addText);
				break;
			default:
				break;
			}
		}
		Node addNode = null;
		Text textNode;
		Node fragNode;
		boolean isBlock = true;
		
		for (int i = 0; i < ancestors.size(); i++) {
			if (UpcastDocument.getLocalNameOf(
					(Node) ancestors.get(i)).equals("par")) isBlock = false;
		}
		if (range.getActionName() != null) { // wrap into an element for a specific range type
			addNode = getDocument().createElementInNamespace("http://www.infinity-loop.de/namespace/2006/upcast-internal",
					 (isBlock) ? "block" : "inline"); 
			this.runner.getImporter().getDoc().setInternalAttribute(
					(Element) addNode, "type", range.getActionName());
		}
		// The transferred text collects in this empty node. It is only inserted into the tree if
		// something was cut.
		textNode = getDocument().createText("");
		if (addNode != null) {
			addNode.appendChild(textNode);
			fragNode = addNode;
		}
		else {
			fragNode = textNode;
			addNode = textNode;
		}
		if (direction) {
			switch (range.getCategory()) {
			case PullText:
			case DeleteTextOutside:
			case MarkupTextOutside: {
				// The regex is compiled on every call. An invalid pattern throws
				// PatternSyntaxException, which this method does not catch.
				Pattern patt = Pattern.compile(text); 
				String context = textCollector.toString();
				Matcher m = patt.matcher(context);
				// only a match that ends at the end of the collected text is transferred
				while (m.find()) {
					// Only a match that ends exactly at the end of the collected text is used, and
					// only the first such match. Example: "see 12" with "\d+" matches 4..6; 6
					// equals the length, so 2 characters are cut.
					if (m.end() == context.length()) {
						int matched = m.end() - m.start();
						int offset = 0;
						// cut off from the end of the collected text nodes, right to left
						while (matched > 0) {
							// Cuts from the last transfer node towards the first. Example with
							// nodes "ab", "c1", "2" and matched = 2: the first pass takes "2" and
							// empties that node; the second takes "1" from "c1", leaving "c", and
							// textNode becomes "12".
							test = (Text) transferNodes.get(transferNodes.size() - 1 - offset);
							int copySize = (test.getData().length() < matched)
								? test.getData().length()
								: matched;
							int rest = test.getData().length() - copySize;
							String insertString = test.getData().substring(rest);
							textNode.setData(insertString + textNode.getData()); // insert in front !
							test.setData(test.getData().substring(0, rest));
							matched = matched - copySize;
							// An emptied text node is removed from the tree but stays in
							// transferNodes. offset moves past it, so it is never visited again.
							if (test.getData().length() == 0) UpcastDocument.removeNode(test.getParentNode(), test);
							offset++;
						}
						break;
					}
				}
				// When nothing was cut, nothing is inserted. DeleteTextOutside has no insertion
				// case at all, so for that mode the cut text is simply dropped.
				if (textNode.getData().length() > 0) {
					switch (range.getCategory()) {
					case PullText:
						// PullText at the start puts the cut text in front of the context node's
						// first child.
						getContextNode().insertBefore(fragNode, getContextNode().getFirstChild());
						break;
					case MarkupTextOutside:
						// MarkupTextOutside puts the cut text, wrapped if a range type was given,
						// just before the context node.
						getContextNode().getParentNode().insertBefore(
								fragNode, 
								getContextNode());
						break;
					default:
						break;
					}
				}
				break;
			}
			case PushText:
			case DeleteTextInside:
			case MarkupTextInside: {
				Matcher m = Pattern.compile(text).matcher(textCollector.toString());
				// only a match that starts at the beginning of the collected text is transferred
				while (m.find()) {
					// find() scans from left to right, so a match starting at 0 can only come from
					// the first successful find. A pattern that does not match at the very start
					// transfers nothing.
					if (m.start() == 0) {
						int matched = m.end() - m.start();
						int offset = 0;
						// cut off from the start of the collected text nodes, left to right
						while (matched > 0) {
							// Cuts from the first transfer node forwards. Example with nodes "ab",
							// "cd" and matched = 3: "ab" is taken whole and removed, then "c" is
							// taken, and textNode becomes "abc".
							test = (Text) transferNodes.get(offset);
							int copySize = (test.getData().length() < matched)
								? test.getData().length()
								: matched;
							String insertString = test.getData().substring(0, copySize);
							textNode.setData(textNode.getData() + insertString);
							test.setData(test.getData().substring(copySize));
							matched = matched - copySize;
							if (test.getData().length() == 0) UpcastDocument.removeNode(test.getParentNode(), test);
							offset++;
						}
						break;
					}
				}
				if (textNode.getData().length() > 0) {
					switch (range.getCategory()) {
					case PushText:
						getContextNode().getParentNode().insertBefore(fragNode, getContextNode());
						break;
					case MarkupTextInside:
						getContextNode().insertBefore(fragNode, getContextNode().getFirstChild());
						break;
					default:
						break;
					}
				}
				break;
			}
			default:
				break;
			}			
		}
		else {
			switch (range.getCategory()) {
			case PullText:
			case DeleteTextOutside:
			case MarkupTextOutside: {
				Matcher m = Pattern.compile(text).matcher(textCollector.toString());
				// only a match that starts at the beginning of the collected text is transferred
				while (m.find()) {
					// At the end edge, the outside modes collect the text after the context node,
					// so the match has to begin at that text's start.
					if (m.start() == 0) {
						int matched = m.end() - m.start();
						int offset = 0;
						// cut off from the start of the collected text nodes, left to right
						while (matched > 0) {
							test = (Text) transferNodes.get(offset);
							int copySize = (test.getData().length() < matched)
								? test.getData().length()
								: matched;
							String insertString = test.getData().substring(0, copySize);
							textNode.setData(textNode.getData() + insertString);
							test.setData(test.getData().substring(copySize));
							matched = matched - copySize;
							if (test.getData().length() == 0) UpcastDocument.removeNode(test.getParentNode(), test);
							offset++;
						}
						break;
					}
				}
				if (textNode.getData().length() > 0) {
					switch (range.getCategory()) {
					case PullText:
						// PullText at the end appends the cut text as the context node's last
						// child.
						getContextNode().appendChild(fragNode);
						break;
					case MarkupTextOutside:
						// insertBefore with a null next sibling appends, so this also works when
						// the context node is the last child.
						getContextNode().getParentNode().insertBefore(
								fragNode, 
								getContextNode().getNextSibling());
						break;
					default:
						break;
					}
				}
				break;
			}
			case PushText:
			case DeleteTextInside:
			case MarkupTextInside: {
				Pattern patt = Pattern.compile(text);
				String context = textCollector.toString();
				Matcher m = patt.matcher(context);
				// only a match that ends at the end of the collected text is transferred
				while (m.find()) {
					// At the end edge, the inside modes take the match that ends the context
					// node's own text.
					if (m.end() == context.length()) {
						int matched = m.end() - m.start();
						int offset = 0;
						// cut off from the end of the collected text nodes, right to left
						while (matched > 0) {
							test = (Text) transferNodes.get(transferNodes.size() - 1 - offset);
							int copySize = (test.getData().length() < matched)
								? test.getData().length()
								: matched;
							int rest = test.getData().length() - copySize;
							String insertString = test.getData().substring(rest);
							textNode.setData(insertString + textNode.getData()); // insert in front !
							test.setData(test.getData().substring(0, rest));
							matched = matched - copySize;
							if (test.getData().length() == 0) UpcastDocument.removeNode(test.getParentNode(), test);
							offset++;
						}
						break;
					}
				}
				if (textNode.getData().length() > 0) {
					switch (range.getCategory()) {
					case PushText:
						// PushText at the end moves the trailing text out to become the context
						// node's next sibling.
						getContextNode().getParentNode().insertBefore(fragNode, getContextNode().getNextSibling());
						break;
					case MarkupTextInside:
						getContextNode().appendChild(fragNode);
						break;
					default:
						break;
					}
				}
				break;
			}
			default:
				break;
			}
		}
		
		return true;
	}

	
	private class ProcessAdjacentCollector {

		public ArrayList descendantTextNodes = new ArrayList();
		public ArrayList contextTextNodes = new ArrayList();
		boolean beneathContextNode = false;
		public Text first = null;
		public Text last = null;
		public Text contextLeft = null;
		public Text contextFirst = null;
		public Text contextLast = null;
		public Text contextRight = null;
	}
	
	/**
	 * Holds the results of one collectTextNodes walk. The lists are in document order, and the
	 * context* fields describe the text just around and inside the context node.
	 */
	private class TextRangeCollector {

		public ArrayList allTextNodes = new ArrayList();
		public ArrayList contextTextNodes = new ArrayList();

		boolean beneathContextNode = false;
		public Text firstText = null;
		public Text lastText = null;
		public Text contextLeft = null;
		public Text contextFirst = null;
		public Text contextLast = null;
		public Text contextRight = null;
	}
	
	/**
	 * This recursively collects all text nodes for any sub-graph (that is, it finds text nodes to
	 * the left and right of the context node, plus anything beneath).
	 * 
	 * @param node the node to start the collection from
	 * @param collector a class that collects texts (see definition of TextRangeCollector)
	 */
	private void collectTextNodes(Node node, Node contextNode, 
			TextRangeCollector collector) {
		
		// A null scope contributes no text nodes.
		if (node == null) return;
		
		// The flag is raised on entering the context node and cleared again after its subtree (see
		// below), so it is true exactly for the context node's descendants.
		if (node == contextNode) collector.beneathContextNode = true; 
		
		if (node instanceof Text) {
			// firstText is set once; lastText is overwritten until the walk ends. The two end up
			// as the scope's first and last text nodes.
			if (collector.firstText == null) collector.firstText = (Text) node;
			collector.lastText = (Text) node;
			collector.allTextNodes.add(node);
			if (collector.beneathContextNode) {
				collector.contextTextNodes.add(node);
				if (collector.contextFirst == null)
					collector.contextFirst = (Text) node;
				collector.contextLast = (Text) node;
			}
			else {
				// contextLeft is overwritten until the context node's first text node has been
				// seen. It ends as the last text node before that text.
				if (collector.contextFirst == null)
					collector.contextLeft = (Text) node;
				// contextRight is set once, on the first text node after the context text has been
				// seen, and is never overwritten.
				if (collector.contextRight == null && collector.contextLast != null) {
					collector.contextRight = (Text) node;
				}
			}
		}
		
		if (node.hasChildNodes()) {
			NodeList nodelist = node.getChildNodes();
			int numChild = nodelist.getLength();
			for (int i = 0; i < numChild; i++) {
				collectTextNodes(nodelist.item(i), contextNode,
						collector);
			}
		}
		
		// Cleared after the children, so text nodes that follow the context node count as outside.
		if (node == contextNode) collector.beneathContextNode = false; 
		
	}
	
	
	public boolean copyPath(String copyMode, String source, String target) throws EvaluationException {
		String cMode = copyMode.toUpperCase();
		boolean result = false;
		try {
			DiskFile f1 = new DiskFile(source);
			DiskFile f2 = new DiskFile(target);
			if (cMode.equals("FILE-TO-FILE")) {
				// Copying a file onto itself succeeds without touching it.
				if (f1.equals(f2)) {
					return true;
				}
				if (!f1.exists()) return false;
				if (f2.isFolder()) return false; // folder vs. content
				// An existing target file is deleted before the copy.
				if (f2.exists()) f2.delete();
				return DiskFile.copyFile(f1.getInputStream(true), f2.getFile()); 
			}
			else if (cMode.equals("FILE-TO-FOLDER")) {
				if (!f1.exists()) return false;
				if (!f2.isFolder() && f2.exists()) return false;
				f2.ensurePath();
				// The copy keeps the source's name, URL-encoded, inside the target folder, which
				// is created if missing.
				DiskFile f3 = new DiskFile(f2.toURLStringNoTrailingSeparator() + "/" + 
						f1.getNameURLEncoded());
				if (f3.equals(f1)) {
					return true;
				}
				if (f3.exists()) f3.delete();
				result = DiskFile.copyFile(f1.getInputStream(true), f3.getFile());
			}
			else if (cMode.equals("FOLDER-TO-FOLDER")) {
				if (!(!f1.exists() || !f1.isFolder())) {
				
					// test if directory exists
					if (!f2.isFolder() && f2.exists()) return false;
					
					// FOLDER-TO-FOLDER copies the source folder as a subfolder of the target,
					// replacing any folder of that name.
					f2 = new DiskFile(f2.toURLStringNoTrailingSeparator() + "/" +
							f1.getNameURLEncoded(), true);
	    
					if (f1.equals(f2)) {
						return true;
					}
					
					if (f2.exists()) f2.deleteRecursively(null);
					f2.ensurePath();
									
					DiskFile.copyFiles(f1.getFile(), f2.getFile(), null);
					return true;
				}
			}
			else if (cMode.equals("CONTENTS-TO-FOLDER")) {
				// CONTENTS-TO-FOLDER copies only what the folder holds into the target. A missing
				// source or a source that is not a folder yields false.
				if (!(!f1.exists() || !f1.isFolder())) {
				
					// test if directory exists
					if (!f2.isFolder() && f2.exists()) return false;
					f2.ensurePath();
					if (f1.equals(f2)) {
						return true;
					}
					DiskFile.copyFiles(f1.getFile(), f2.getFile(), null);
					return true;
				}					
					
			}
		} catch (Exception xxx) {
			xxx.printStackTrace();
			throw new EvaluationException(xxx.toString());
		}
		// An unknown mode yields false.
		return result;
	}

	
	public boolean movePath(String moveMode, String source, String target) throws EvaluationException {
		String mMode = moveMode.toUpperCase();
		boolean result = false;
		try {
			DiskFile f1 = new DiskFile(source);
			DiskFile f2 = new DiskFile(target);
			DiskFile f3;
			if (mMode.equals("FILE-TO-FILE")) {
				if (f1.equals(f2)) return true;
				if (!f1.exists()) return false;
				if (f2.isFolder()) return false; // folder vs. content
				if (f2.exists()) f2.delete();
				// A move is a copy followed by deleting the source. The result of that deletion is
				// what is returned.
				if (DiskFile.copyFile(f1.getFile(), f2.getFile())) return f1.delete();
				return false;
			}
			else if (mMode.equals("FILE-TO-FOLDER")) {
				if (!f1.exists()) return false;
				if (!f2.isFolder() && f2.exists()) return false;
				f2.ensurePath();
				f3 = new DiskFile(f2.toURLStringNoTrailingSeparator() + "/" + f1.getNameURLEncoded());
				if (f3.equals(f1)) return true;
				if (f3.exists()) f3.delete();
				if (DiskFile.copyFile(f1.getFile(), f3.getFile())) return f1.delete();
				return false;
			}
			else if (mMode.equals("FOLDER-TO-FOLDER")) {
				if (!f1.exists() || !f1.isFolder()) return false;
				// test if directory exists
				if (!f2.isFolder() && f2.exists()) return false;
				f3 = new DiskFile(f2.toURLStringNoTrailingSeparator() + "/" 
						+ f1.getNameURLEncoded(), true);
				if (f3.exists()) f3.deleteRecursively(null);
				f3.ensurePath();
				result = DiskFile.copyFiles(f1.getFile(), f3.getFile(), null);
				if (result) return f1.deleteRecursively(null);
			}
			else if (mMode.equals("CONTENTS-TO-FOLDER")) {
				if (!f1.exists() || !f1.isFolder()) return false;
				if (!f2.isFolder() && f2.exists()) return false;
				f2.ensurePath();
				result = DiskFile.copyFiles(f1.getFile(), f2.getFile(), null);
				// The source folder itself remains; only its contents are deleted, and only after
				// a successful copy.
				if (result) f1.deleteContentsRecursively();
			}
		} catch (Exception xxx) {
			throw new EvaluationException(xxx.toString());
		}
		return result;
	}
	
	public boolean deletePath(String deleteMode, String target) throws EvaluationException {
		String dMode = deleteMode.toUpperCase();
		boolean result = false;
		try {
			DiskFile f1 = new DiskFile(target);
			// SELF and THIS are synonyms; a folder is deleted with everything in it.
			if (dMode.equals("SELF") || dMode.equals("THIS")) {
				if (f1.isFolder()) {
					return f1.deleteRecursively(null);
				}
				else return f1.delete();
			}
			else if (dMode.equals("CONTENTS")) {
				// CONTENTS keeps the folder itself. Any other mode yields false.
				result = f1.deleteContentsRecursively();
			}
			else return false;
		} catch (Exception xxx) {
			xxx.printStackTrace();
			throw new EvaluationException(xxx.toString());
		}
		return result;
	}
	

	public boolean createPath(String createMode, String target) throws EvaluationException {
		String mode = createMode.toUpperCase();
		try {
			boolean result = false;
			if (mode.equals("FOLDER")) {
				DiskFile folder = new DiskFile(target, true);
				result = folder.create(false);
			}
			else if (mode.equals("FILE")) {
				DiskFile folder = new DiskFile(target, false);
				result = folder.create(false);
			}
			else if (mode.equals("FOLDER-REPLACE")) {
				DiskFile folder = new DiskFile(target, true);
				// The *-REPLACE modes pass true to create; the plain modes pass false.
				result = folder.create(true);
			}
			else if (mode.equals("FILE-REPLACE")) {
				DiskFile folder = new DiskFile(target, false);
				result = folder.create(true);
			}
			
			return result;
		} catch (Exception xxx) {
			xxx.printStackTrace();
			throw new EvaluationException(xxx.toString());
		}

	}

	
	public boolean createSymlink(String mode, String target, String linkPath)
			throws EvaluationException {
		mode = mode.toUpperCase();
		try {
			boolean result = false;
			if (mode.equals("SYMLINK")) {
				result = new DiskFile(linkPath).createSymbolicLink(
						new DiskFile(target));
			} else {
				// This error is caught below and wrapped again in a new EvaluationException.
				throw new EvaluationException("unsupported mode in fs-create(): " 
						+ mode);
			}
			return result;
		} catch (Exception xxx) {
			throw new EvaluationException(xxx.toString());
		}

	}

	public UPLList excludeOrKeep(UPLId option, UPLList source, UPLList list) throws EvaluationException, UPLValueException {
		
		UPLList result = null;
		
		if (option.getAsString().equalsIgnoreCase("EXCLUDE")) {
			result = source.exclude(list);
		}
		else if (option.getAsString().equalsIgnoreCase("KEEP")) {
			result = source.keep(list);
		}
		// Any option other than EXCLUDE or KEEP yields null.
		return result;
	}
	
	
	public final AbstractComponent getComponent() {
		return component;
	}

	// The application variables are held by the faceless application layer.
	private AppFacelessLayer getAppLayer() {
		return component.getAppObject() instanceof AppFacelessLayer ? (AppFacelessLayer) component.getAppObject() : null;
	}

	// The variable resolvers read the component's resolver context under their own name.
	private VariableResolutionContext createVariableResolutionContext() {
		ResolverContext rc = getComponent().createVariableResolutionContext();
		if (rc instanceof VariableResolutionContext) return (VariableResolutionContext) rc;
		return new VariableResolutionContext(rc.getApplication(), rc.getPipeline(), rc.getModule(), rc.getParameters());
	}

	/**
	 * Drops the cached layouts of the whole document, so they are built again from the changed
	 * attributes when next needed.
	 */
	private static class LayoutResetProcessor extends TreeProcessor {
		private final Context context;

		LayoutResetProcessor(Context context) {
			super(context.getComponent().getPipeline(), context.getRunner().getImporter(), context.getDocument());
			this.context = context;
		}

		protected void visit(Node node) throws UpcastException {
			context.resetNodeTree(node);
		}
	}

	// The module whose variables the module realm holds: the component itself, the server's module or
	// the module a pipeline is running.
	private Module getModule() {
		if (component instanceof Module)
			return (Module) component;
		if (component instanceof ServerComponent)
			return ((ServerComponent) component).getModule();
		return component instanceof Pipeline ? ((Pipeline) component).getGuiModule() : null;
	}

	// The web server hands UPL a ServerComponent; other components have no server, session or request.
	private Server getServer() {
		return component instanceof ServerComponent ? ((ServerComponent) component).getServer() : null;
	}

	private Session getSession() {
		return component instanceof ServerComponent ? ((ServerComponent) component).getSession() : null;
	}

	private AnalyzedRequest getAnalyzedRequest() {
		return component instanceof ServerComponent ? ((ServerComponent) component).getAnalyzedRequest() : null;
	}

	/**
	 * Measures the advance width of a text in the given font and style; the nominal size
	 * and the result are converted by the unit converter of the pipeline.
	 * 
	 * @param text
	 * @param fontType
	 * @return
	 */
	public int measureTextWidth(UPLString text, UPLString fontType, UPLNumeric nominalSize, UPLBool italic, UPLBool bold) {
		int rv = 0;
		// Null or empty text measures 0 without creating a font.
		if (text == null || text.getAsString().length() == 0) return 0;
		BufferedImage bufImage = new BufferedImage(1024, 400, BufferedImage.TYPE_INT_RGB);
		bufImage.createGraphics();
		
		int style = 0;
		if (italic.getEffectiveBooleanValue()) {
			style |= Font.ITALIC;
		}
		if (bold.getEffectiveBooleanValue()) {
			style |= Font.BOLD;
		}
		
		double pointSize = getComponent().getPipeline().getUnitConverter()
			.convert(nominalSize.getValue(), Units.TW, Units.PT);
		// Font takes a whole point size, so the converted size is rounded. Example: 11.6 becomes
		// 12.
		int textDimension = (int) Math.round(pointSize);
		Font font = new Font(fontType.getAsString(), style, textDimension);
		
		TextLayout layout = new TextLayout(text.getAsString(), 
				font, new FontRenderContext(AffineTransform
						.getScaleInstance(5.0, 5.0), true, true));
		
		rv = (int) Math.round(getComponent().getPipeline().getUnitConverter().convert(
				layout.getAdvance(), Units.PT, Units.TW));
		
		return rv;
	}


	public UPLCodeSource resolveSource(String resourceSpec, String htmlType,
			String baseEncoding, String parserOptions) {
		String type = "as-code";
		String encoding = baseEncoding;
		// A spec without a colon is taken as a pipeline variable. Example: "script.upl" becomes
		// "pipeline:script.upl".
		if (resourceSpec.indexOf(':') < 0) {
			resourceSpec = "pipeline:" + resourceSpec.trim();
		}
		try {
			// The text after the last '#' picks the mode. Only "as-file", in any case, reads a
			// file; everything else reads code. Without '#', substring(-1) throws, which means
			// there is no fragment.
			type = resourceSpec.substring(resourceSpec.lastIndexOf("#")).substring(1);
			if (!type.equalsIgnoreCase("AS-FILE")) type = "as-code";
			resourceSpec = resourceSpec.substring(0, resourceSpec.lastIndexOf("#"));
		}
		catch (IndexOutOfBoundsException xxx) {
			// then there is no fragment!
			type = "as-code";
		}
		try {
			VariableDescription varDescr = VariableDescription.makeVariableDescription(resourceSpec);
			VariableExpander expander = new VariableExpander(new DefaultChainVariableResolver(), getComponent().getLogger());
			varDescr = expander.resolve(createVariableResolutionContext(), varDescr, true);
			// A resolution error is logged and yields null. Any other exception also yields null.
			if (varDescr.getErrorFlag()) {
				getComponent().getLogger().message(-1, varDescr.getErrorMessage());
				return null;
			}
			// In as-code mode the resolved value is the source text itself. The base location with
			// the encoded spec as fragment only names it.
			if (type.equalsIgnoreCase("as-code")) {
				return new UPLCodeSource(getComponent().getPipeline().getPipelineBase().toURLString()
						+ "#" + CustomURLEncoder.encodeFragment(resourceSpec), new BufferedReader(new StringReader(varDescr.getResolvedValue().toString())));
			}
			else {
				return new UPLCodeSource(new DiskFile(varDescr.getResolvedValue().toString()).toURLString(),
						UPLReader.reader(new DiskFile(varDescr.getResolvedValue().toString()).toURLString(), encoding, null));
			}
		} catch (Exception xxx) {
			return null;
		}
		
	}

	public UPLList splitString(UPLString stringValue, UPLString stringValue1) throws UPLValueException {
		String string1 = stringValue.getAsString();
		UPLList list = new UPLList();
		// Needed because String.split on "" would return one empty element.
		if (string1.length() == 0) return list; // return an empty list
		// The separator is a regular expression, and trailing empty parts are dropped. Example:
		// "a,b,," split on "," gives ["a", "b"], while "." would split on every character.
		for (String s: stringValue.getAsString().split(stringValue1.getAsString())) {
			list.append(new UPLString(s));
		}
		return list; 
	}


	public int runCommand(String command, ArrayList strings, Map listable) throws Exception {
		int rv = -1;
		CommandlineHelper helper = new CommandlineHelper(getComponent());
		// The caller's list is modified; the command is inserted as its first element.
		strings.add(0, command); // the command goes first
		// Defaults: env "", wait true, timeout 300, inactivity-timeout 0. Timeouts are parsed as
		// doubles and truncated, so "2.9" becomes 2. A redirect takes precedence over a copy, and
		// a copy target is passed with a "<" prefix.
		rv = helper.runCommand(strings,
				(listable.get("env") != null) ? listable.get("env").toString() : "", (listable.get("wait") != null) ? BooleanParser.parseBoolean(listable.get("wait").toString()).booleanValue() 
						: true, (listable.get("timeout") != null) ? (long) Double.parseDouble(listable.get("timeout").toString()) : 300L,
				(listable.get("stdout-redirect") != null) ? listable.get("stdout-redirect").toString() : ((listable.get("stdout-copy") != null) ? "<" + listable.get("stdout-copy").toString()
						: ""),
				(listable.get("stderr-redirect") != null) ? listable.get("stderr-redirect").toString() : ((listable.get("stderr-copy") != null) ? "<" + listable.get("stderr-copy").toString()
						: ""),
				(listable.get("inactivity-timeout") != null) ? (long) Double.parseDouble(
						listable.get("inactivity-timeout").toString()) : 0L);
		return rv;
	}
}
