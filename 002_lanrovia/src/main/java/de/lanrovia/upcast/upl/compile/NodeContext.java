/*
 * Wraps one DOM node for the UPL interpreter and carries out the node-level operations its
 * programs call. These cover node tests, CSS lookups, variables and realm properties, attribute
 * edits, structural edits, grouping markers, regex-driven text markup, XPath queries, running a
 * module and file system work. The constructor resolves the node's CascadedStyle through
 * ensureStyleData, which builds a style chain down from the nearest ancestor whose markup info
 * already holds one. Methods that change attributes or structure drop cached styles with
 * clearStyleRecursively and some rebuild them afterwards. Many methods evaluate a Statement
 * against new NodeContext instances made for text nodes, siblings or ancestors, sharing this
 * context's component and runner. The context and index stacks let callers push and pop the
 * executing token and a loop index around nested evaluation.
 */
package de.lanrovia.upcast.upl.compile;

import de.lanrovia.common.Constants;
import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.modules.process.grouping.AbstractSaxGenerator;
import de.lanrovia.upcast.modules.process.grouping.CascadedStyle;
import de.lanrovia.upcast.modules.process.grouping.UplExecutionState;
import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.c.d.namespace.UpcastNamespaceContext;
import de.lanrovia.upcast.params.selectors.NodeMarks;
import de.lanrovia.upcast.catalog.VariableReference;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.c.c.resolve.DefaultResolver;
import de.lanrovia.upcast.treeprocessors.XmlLangOptimizer;
import de.lanrovia.upcast.upl.ast.ArgumentList;
import de.lanrovia.upcast.upl.ast.FunctionRegistry;
import de.lanrovia.upcast.upl.ast.Statement;
import de.lanrovia.upcast.upl.ast.UPLExecutionException;
import de.lanrovia.upcast.upl.ast.UPLException;
import de.lanrovia.upcast.upl.ast.UPLFunctionCall;
import de.lanrovia.upcast.upl.ast.ValueStatement;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.util.AttributeNavigator;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLColor;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLNull;
import de.lanrovia.upcast.upl.val.UPLNumeric;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;
import de.lanrovia.util.IntegerCache;
import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.markup.FragmentBuilderHandler;
import de.lanrovia.util.markup.XNode;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.val.CSSAbsLengthValue;
import de.lanrovia.util.style.val.CSSColorValue;
import de.lanrovia.util.style.val.CSSValue;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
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

import javax.xml.XMLConstants;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class NodeContext
{
    /**
     * Style data is resolved only when a node is given, so a context built with null has no
     * CascadedStyle and every CSS lookup that goes through getStyleData needs a real node. Both
     * stacks start empty, and peeking or popping before a push throws
     * java.util.EmptyStackException.
     */
    public NodeContext(Node node, AbstractComponent context, UPLRunner environ, boolean isDescending)
    {
        this.descending = isDescending;
        this.node = node;
        this.context = context;
        this.environment = environ;
        if (this.node != null) {
            this.styleData = ensureStyleData(this.node);
        }
        this.contextStack = new Stack();
        this.indexStack = new Stack();
    }
    /**
     * The flag starts as true and changes only through setEnabled; no method in this class
     * consults it.
     */
    public final boolean isEnabled()
    {
        return this.enabled;
    }
    
    public final void setEnabled(boolean f) {
        this.enabled = f;
    }
    
    /**
     * A failure to read markup info is logged and yields a fresh XNode instead of an
     * exception.
     */
    private XNode getMarkup(Node node) {
        try {
            return getContext().getPipeline().getDomHelper().getUserInfo(node);
        } catch (Throwable t) {
            // The message receives the throwable's string form as its only argument, and callers
            // carry on with the fresh XNode as if it were the node's markup info.
            getContext().issueMessage(-157, new Object[] { t.toString() });
            return new XNode(this.getContext().getPipeline());
        }
    }
    /**
     * Non-element nodes never match. The element's own name is built from its namespace and local
     * name and tested against qname with matchesPattern, so the argument acts as the pattern and
     * the node's name as the candidate.
     */
    public boolean matchesName(QualifiedName qname) 
    throws UPLExecutionException
    {
        if(!isElement()) return false;
        QualifiedName mine = new QualifiedName((Element)node);
        return mine.matchesPattern(qname);
    }
    public boolean isElement() throws UPLExecutionException
    {
        return (this.node instanceof Element);
    }
    public boolean isText() throws UPLExecutionException
    {
        return (this.node instanceof Text);
    }
    public boolean isProcessingInstruction() throws UPLExecutionException
    {
        return (this.node instanceof ProcessingInstruction);
    }
    public boolean isComment() throws UPLExecutionException
    {
        return (this.node instanceof Comment);
    }
    /**
     * Replaces the element with a new one carrying qname, then moves over the children, the markup
     * info and the attributes. A non-element returns UPLBool false and leaves the tree alone,
     * while success returns UPLBool true.
     */
    public UPLValue renameElement(QualifiedName qname)
    throws UPLExecutionException
    {
        if(!isElement()) return new UPLBool(false);
        Element elOld = (Element)node;
        Element el = 
            getDocumentTools().createQualifiedElement(
            qname.getNamespaceUri(),
            qname.getPrefix(),
            qname.getLocalName());
        // Children are moved before the markup info is copied, but both happen before the old
        // element leaves the tree, so nothing is lost while the parent still points at elOld.
        XMLTools.appendChildren(el,elOld);
        this.getMarkup(el).copyFrom(this.getMarkup(elOld));
        NamedNodeMap map = elOld.getAttributes();
        // Only each attribute's namespace URI, local name and value are handed on; the old
        // prefixes are not passed, so DomHelper.setAttribute decides how the copied attributes are
        // qualified.
        for(int i=0;i<map.getLength();i++) {
            getDocumentTools().setAttribute(
                el,
                map.item(i).getNamespaceURI(),
                map.item(i).getLocalName(),
                map.item(i).getNodeValue());
        }
        // The old element must have a parent for replaceChild to work.
        elOld.getParentNode().replaceChild(el,elOld);
        // From here on every call on this context acts on the new element, while elOld is detached
        // but still holds no children.
        this.node = el;
        return new UPLBool(true);
    }
    /**
     * A namespaced node is named with whatever prefix the given context maps to its URI, so an
     * element in a namespace mapped to "h" with local name "p" yields "h:p". Nodes without a
     * namespace give their local name, and nodes created without namespace support, whose local
     * name is null under DOM rules, fall back to the node name.
     */
    public String getQualifiedName(UpcastNamespaceContext context) {       
        String ns = node.getNamespaceURI();
        String local = node.getLocalName();
        if(ns != null) {
            return context.getPrefixForUri(ns) + ":" + local;
        }
        if(local != null) return local;
        return node.getNodeName();
    }
    public String getNodeName()
    {
        return this.node.getNodeName();
    }
    /**
     * A real attribute on the element under qname always wins and comes back as a CSS string
     * value. Otherwise the namespace picks the style layer: the CSS namespace reads the inherited
     * then the effective style, the override namespace reads only the inherited style, and the
     * class namespace reads the table style. Any other namespace, including none, gives null.
     */
    public CSSValue getCssValue(QualifiedName qname) 
    throws UPLExecutionException
    {
        // Any exception here, such as the cast failing because the node is not an element, is
        // swallowed and the lookup falls through to the style layers.
        try {
            if(((Element)node).hasAttributeNS(qname.getNamespaceUri(),qname.getLocalName())) {
                return CSSValue.createString(((Element)node).getAttributeNS(qname.getNamespaceUri(),qname.getLocalName()));
            } else {
                // is not a normal Attribute in any namespace
            }
        } catch(Exception e) {}		
        
        
        if(qname.getNamespaceUri()!= null && 
            qname.getNamespaceUri().equals(
            "http://www.infinity-loop.de/namespace/2006/upcast-css")) {
            String name=qname.getLocalName();
            // Local names beginning "ilx-" get a leading hyphen before translation to a property
            // id, so "ilx-foo" is looked up as "-ilx-foo"; the same rewrite appears in each branch
            // and in hasCssProperty.
            if(name.startsWith("ilx-")) name = "-"+name;
            return resolveCss(CSSProperties.translateToId(name));
        }
        else if(qname.getNamespaceUri()!= null && 
            qname.getNamespaceUri().equals(
            "http://www.infinity-loop.de/namespace/2006/upcast-cssoverride")) 
        {
            String name=qname.getLocalName();
            if(name.startsWith("ilx-")) name = "-"+name;
            return resolveCssOverride(CSSProperties.translateToId(name));
        }
        else if(qname.getNamespaceUri()!= null && 
            qname.getNamespaceUri().equals(
            "http://www.infinity-loop.de/namespace/2006/upcast-cssclass")) 
        {
            String name=qname.getLocalName();
            if(name.startsWith("ilx-")) name = "-"+name;
            return resolveCssDefault(CSSProperties.translateToId(name));
        }
        else {
            return null;
        }
    }
    /**
     * Converts by CSS value type: 3 to a string, 7 to a color from its red, green and blue parts,
     * and 15 to a number via getAsAbsoluteLength(Units.TW). Any other type becomes its CSS text. The
     * result is null when getCssValue finds nothing.
     */
    public UPLValue getCssUplValue(QualifiedName qname) 
    throws UPLExecutionException
    {
        CSSValue cvalue = getCssValue(qname);
        CSSAbsLengthValue lenval = null;
        CSSColorValue colval = null;
        UPLValue value = null;
        if(cvalue==null) return null;
        switch(cvalue.getValueType()) {
        case 3:
            value = new UPLString(cvalue.getAsString());
            break;
        case 7:
            colval = (CSSColorValue)cvalue;
            value = new UPLColor(
                colval.red(), 
                colval.green(), 
                colval.blue());
            break;
        case 15:
            lenval = (CSSAbsLengthValue)cvalue;
            value = new UPLNumeric(
                lenval.getAsAbsoluteLength(Units.TW),
                1);
            break;
        default:
            value = new UPLString(cvalue.toStringCSS());
            break;
        }
        return value;
    }
    /**
     * All of the loop's work, including walking attributes and running the statements, happens
     * inside AttributeHoister.hoist, which receives this context so it can act on the current
     * node.
     */
    public void runLoop(
        UpcastNamespaceContext namespaceContext,
        UPLId id, 
        UPLId dir, 
        UPLId target, 
        UPLList statements)
    throws UPLException
    {
    
        (new AttributeHoister(namespaceContext,this,id,dir,target,statements)).hoist();
    }
    /**
     * Pairs namespaces with style layers on its own terms. The CSS namespace is true when either
     * the local or the direct style has the property. The class namespace checks only the local
     * style, and the override namespace checks only the direct style. Any other namespace,
     * including none, tests for a real attribute, and any exception there, such as a non-element
     * node, gives false.
     */
    public boolean hasCssProperty(QualifiedName qname) 
    throws UPLExecutionException
    {
        String name=qname.getLocalName();
        if(name.startsWith("ilx-")) name = "-"+name;
        if(qname.getNamespaceUri()!=null && 
			qname.getNamespaceUri().equals(
            "http://www.infinity-loop.de/namespace/2006/upcast-css")) 
        {
            Object res = 
                resolveCssInline(CSSProperties.translateToId(name));
            if(res != null) return true;
            res = resolveCssClass(CSSProperties.translateToId(name));
            return (res != null);
        } else if(qname.getNamespaceUri()!=null && 
            qname.getNamespaceUri().equals(
            "http://www.infinity-loop.de/namespace/2006/upcast-cssclass")) 
        {
            Object res = 
                resolveCssInline(CSSProperties.translateToId(name));
            return (res != null);
        } else if(qname.getNamespaceUri()!=null && 
            qname.getNamespaceUri().equals(
            "http://www.infinity-loop.de/namespace/2006/upcast-cssoverride")) 
        {
            Object res = 
                resolveCssClass(CSSProperties.translateToId(name));
            return (res != null);		
        } else {
            try {
                return ((Element)node).hasAttributeNS(qname.getNamespaceUri(),qname.getLocalName());
            } catch(Exception e) {}		
            return false; 
        }
    }
    /**
     * The inherited style is consulted first, so when both layers hold the property the inherited
     * value is returned and the effective one is only a fallback.
     */
    private CSSValue resolveCss(int propertyId) {
        CSSValue value=null;
        value = getStyleData().getInheritedStyle().getCssValue(propertyId);
        if (value != null)	return value;
        value = getStyleData().getEffectiveStyle().getCssValue(propertyId);
        return value;
    }
    /**
     * Unlike resolveCss there is no fallback here: only the inherited layer is read, so a property
     * set only in the effective style gives null.
     */
    private CSSValue resolveCssOverride(int propertyId)
    {
        CSSValue value=null;
        value = getStyleData().getInheritedStyle().getCssValue(propertyId);
        return value;
    }
    /**
     * Reads the direct style layer alone; hasCssProperty uses it for the CSS and override
     * namespaces.
     */
    private CSSValue resolveCssClass(int propertyId) {
        CSSValue value=null;
        value = getStyleData().getDirectStyle().getCssValue(propertyId);
        return value;
    }
    /**
     * Reads the table style layer alone and serves the class namespace in getCssValue.
     */
    private CSSValue resolveCssDefault(int propertyId)
    {
        CSSValue value=null;
        value = getStyleData().getTableStyle().getCssValue(propertyId);
        return value;
    }
    /**
     * Reads the local style layer alone; hasCssProperty uses it for the CSS and class namespaces.
     */
    private CSSValue resolveCssInline(int propertyId) {
        CSSValue value=null;
        value = getStyleData().getLocalStyle().getCssValue(propertyId);
        return value;
    }
    /**
     * Resolves a variable whose namespace URI names a realm and converts the result with
     * ValueConverter.fromJavaValue. A name without namespace, a reference reporting an error, or
     * any exception during resolution all return null.
     */
    public UPLValue getVariableValue(QualifiedName qname)
    {
        // marks a variable that could not be resolved
        Object unresolved = new Object();
        // Comparing against a private sentinel object rather than null lets a variable that
        // resolves to a Java null still reach fromJavaValue instead of being reported as
        // unresolved.
        Object value = unresolved;
        if (qname.getNamespaceUri() != null) {
            try
            {
	            // The realm name comes from the constants table keyed by namespace URI; an
	            // unmapped URI yields a null realm, which is passed on to the resolver unchanged.
	            String realm = (String)
                    Constants.kVarRealmNamespaceNameToRealmNameMapping.get(
                    qname.getNamespaceUri());
		        
		        VariableResolver vres = 
                    new VariableResolver(
                        new DefaultResolver(),
                        this.getContext().getLogger());

		        
		        // The reference carries the realm, an empty map, the local name and null, and
		        // resolve returns the reference to use afterwards, so vref is reassigned rather
		        // than read in place.
		        VariableReference vref = new VariableReference(
		                realm,new HashMap(),qname.getLocalName(),null);
		        
		        vref = vres.resolve(
		                this.getContext().createVariableResolutionContext(),
		                vref);
    			
		        if(vref.hasError()) {
		            value=unresolved;
		       }
		       else               value = vref.getValue();
            } catch(Exception e)
            {
                value=unresolved;
            }
        }
        
        if(value == unresolved) {
        	return null;
        }
        return ValueConverter.fromJavaValue(value);
    }
    /**
     * Mode is compared ignoring case. "workflow", "wf", "pipeline" and "pl" list the pipeline's
     * variables, while "module" and "local" list the component's preferences found for an empty
     * prefix. Any other mode yields an empty UPLList, not an error.
     */
    public UPLList getNodesByScope(String mode)
    throws UPLExecutionException
    {
        List s = new ArrayList();
        if(mode.equalsIgnoreCase("workflow")||
           mode.equalsIgnoreCase("wf")||
           mode.equalsIgnoreCase("pipeline")||
           mode.equalsIgnoreCase("pl")
          ) {
            s = this.getContext().getPipeline().listVariables();
        } else if(mode.equalsIgnoreCase("module") ||
                  mode.equalsIgnoreCase("local")) {
            s = this.getContext().findPreferences("");
        }
        ArgumentList lst = new ArgumentList();
        UPLList list = new UPLList(lst);
        // The lists from the pipeline and the component are treated as lists of strings; each one
        // becomes a constant ValueStatement so that list.eval has nothing but literals to
        // evaluate.
        for(String str : (List<String>)s) {
            UPLString astr = new UPLString(str);
            lst.addArgument(new ValueStatement(astr));
        }
        list.eval(this);
        return list;
    }
    /**
     * The target's namespace URI selects the realm. The pipeline realm sets a pipeline variable
     * and the module realm sets a parameter of the current component, both through
     * ValueConverter.sanitize. The Java property realm sets a system property from the value's
     * string form, and any other namespace, including none, throws.
     */
    public void setRealmValue(QualifiedName qnameTarget, UPLValue value) 
    throws UPLExecutionException
    {
        if(qnameTarget.getNamespaceUri()!=null &&
           qnameTarget.getNamespaceUri().equals(
           		"http://www.infinity-loop.de/namespace/upcast-realm/pipeline"))
		{
			// set a pipeline variable
            this.getContext().getPipeline().setPipelineVariable(
                   qnameTarget.getLocalName()
                   ,ValueConverter.sanitize(value)
               );
		}
		else if(qnameTarget.getNamespaceUri()!=null && 
            qnameTarget.getNamespaceUri().equals("http://www.infinity-loop.de/namespace/upcast-realm/module"))
		{
			// set a module parameter
			this.getContext().setParameter(
				qnameTarget.getLocalName(),
        		ValueConverter.sanitize(value));
		}
		else if(qnameTarget.getNamespaceUri()!=null &&
            qnameTarget.getNamespaceUri().equals("http://www.infinity-loop.de/namespace/upcast-realm/javaproperty"))
        {
            // Unlike the two branches above, the value is not sanitized here; only getAsString is
            // used, so a list or number is stored in its string form.
            System.setProperty(qnameTarget.getLocalName(), value.getAsString());
        }
        else {
            throw new UPLExecutionException("the realm "+qnameTarget.getPrefix()+" ("+qnameTarget.getNamespaceUri()+") does not support setting values.");
        }
    }

    public UPLString getExitMode()
    {
        return this.environment.getExitMode();
    }
    /**
     * The depth comes from the style info in the node's markup info, plus one, so a recorded depth
     * of 2 reports 3. Any exception on the way, including missing style info, reports 0.
     */
    public int getNodeDepth()
    {
        try {
        	return this.getMarkup(this.node).getStyleInfo().getDepth() + 1;
        } catch (Exception e) {
            return 0;
        }
    }
    /**
     * Collects the text of all text nodes below the node; a failure in collection leaves the
     * result as the empty string instead of throwing.
     */
    public String getTextContent()
    {
        String s = "";
        try  {s = XMLTools.collectTextNodesContent(this.node,null);} catch(Exception e) {}
        return s;
    }
    public final Node getNode() { return this.node; }
    /**
     * Returns the share of text characters below the node for which the statement is true. With
     * texts "abc" matching and "de" not, res ends as {3, 5} and the ratio is 0.6. When there is no
     * text at all the total is 0, and 0 is returned instead of dividing.
     */
    public double getMatchRatio(Statement statement) 
    throws UPLValueException
    {
        int[] res = new int[] {0,0};
        countMatches(this.node, res, statement);
        if(res[1] == 0) return (double)0;
        return ((double)res[0])/res[1];
    }
    /**
     * Elements recurse into all children and text nodes are weighed by their length. Comments,
     * processing instructions and other node types add nothing to either count.
     */
    private void countMatches(Node node, int[] resultCounter, Statement statement)
    throws UPLValueException
    {
        switch (node.getNodeType())
        {                   
        	case Node.ELEMENT_NODE:
                boolean recurse = true;
                if (recurse)
                {
                    NodeList children = node.getChildNodes();
                    for (int child = 0; child < children.getLength();
                        child++)
                    {
                        countMatches(children.item(child), resultCounter, statement);
                    }
                }
                break;
            case Node.TEXT_NODE:
                int len = ((Text)node).getData().length();
                // Each text node is judged in its own descending NodeContext that shares this
                // component and runner, so the statement sees the text node as its current node.
                NodeContext context2 = new NodeContext(node,this.getContext(),this.environment, true);
                resultCounter[1] += len;
                UPLValue result;
                try {
               		result = statement.execute(context2);
                }
                catch(UPLExecutionException e)
                {
                    // A statement that fails to execute counts as false, so its characters add to
                    // the total but not to the matches.
                    result=new UPLBool(false);
                }
                if (result.getEffectiveBooleanValue()) resultCounter[0] += len;
                break;                                                            
            default:
                break;
            }
        
        
    }
    /**
     * Splits the text below the node into runs of consecutive text nodes with the same statement
     * result, labelling matching runs s1 and others s2. With texts "ab" and "c" true and "de"
     * false, the list becomes a rule from 0 labelled s1 holding "abc" and a rule from 3 labelled
     * s2 holding "de", ending at 3 and 5.
     */
    public ArrayList<RegexGroupRule> markupRegex(Statement statement, String s1, String s2) 
    throws UPLExecutionException
    {
        ArrayList<RegexGroupRule> list=new ArrayList<RegexGroupRule>();
        // pos[0] is the running character offset, pos[1] the offset where the current run began,
        // and pos[2] the last result as 1 for true, 0 for false and -1 before the first text node.
        int[] pos = new int[] { 0, 0 , -1};
        collectMatches(this.node, pos, list, statement,s1,s2);
        // The last run is still open at -1 after the walk, so it is closed at the total text
        // length.
        if(list.size() > 0) list.get(list.size()-1).setEnd(pos[0]);
        return list;
    }
    /**
     * Unlike countMatches, an exception from the statement is not turned into false here but
     * propagates to markupRegex's caller.
     */
    private void collectMatches(Node node, int[] resultCounter, ArrayList<RegexGroupRule> list, Statement statement, String s1, String s2)
    throws UPLExecutionException
    {
        switch (node.getNodeType())
        {                   
        	case Node.ELEMENT_NODE:
                boolean recurse = true;
                if (recurse)
                {
                    NodeList children = node.getChildNodes();
                    for (int child = 0; child < children.getLength();
                        child++)
                    {
                        collectMatches(children.item(child), resultCounter,list,statement,s1,s2);
                    }
                }
                break;
            case Node.TEXT_NODE:
                int len = ((Text)node).getData().length();
                NodeContext context2 = new NodeContext(node,this.getContext(),this.environment, true);
                UPLValue result;
                result = statement.execute(context2);
                
                // The first text node opens a rule. Later nodes either append to the current rule
                // when their result repeats, or close it at the current offset and open a new one.
                switch(resultCounter[2])
                {
                    case -1:
                    	resultCounter[2] = (result.getEffectiveBooleanValue()) ? 1 : 0;
                    	list.add(new RegexGroupRule(
                    	    resultCounter[0],
                    	    -1,
                    	    0,
                    	    ((result.getEffectiveBooleanValue()) ? s1 : s2),
                    	    0,
                    	    ((Text)node).getData()));
                    	resultCounter[1] = resultCounter[0];
                    	break;
                    default:
                     	if ((result.getEffectiveBooleanValue() ? 1 : 0) != 
                    	    resultCounter[2])
                    	{
                    	    list.get(list.size()-1).setEnd(resultCounter[0]);
                    	    resultCounter[2] = (result.getEffectiveBooleanValue()) ? 1 : 0;
                    	    list.add(new RegexGroupRule (resultCounter[0],
                    	        -1,
                    	        0,
                    	        ((result.getEffectiveBooleanValue()) ? s1 : s2),
                    	        0,
                    	        ((Text)node).getData()));
                    	    resultCounter[1] = resultCounter[0];                    
                    	} 
                    	else 
                    	{
                    	    RegexGroupRule rule = list.get(list.size()-1);
                    	    rule.appendText(((Text)node).getData());
                    	}                    
                }
                // The offset advances only after the rule handling, so a rule opened for this text
                // node starts at the node's own offset.
                resultCounter[0] += len;
               	break;                                                            
            default:
                break;
            }
        
        
    }
    /**
     * Counts how many single-child list levels enclose a paragraph. The node must be a "par"
     * element and the only child of its parent. Each step up then needs an "item" parent and above
     * it a "list" with exactly one child, adding one level. Any break in that pattern returns 0.
     */
    public int getNestingLevel()
    {        
        Node node = this.node;
        if(node.getNodeType() != Node.ELEMENT_NODE) return 0;
        String name = DomHelper.getInternalName(node);
        if(name.equals("par")) {
        	if(node.getParentNode().getChildNodes().getLength() != 1)
        	    return 0;
            int level = 0;
            while(true) {
                try {
                    node = node.getParentNode();
                    if(node.getNodeType() != Node.ELEMENT_NODE) return 0;
                    name = DomHelper.getInternalName(node);
                    if(!name.equals("item")) return 0;
                    node = node.getParentNode();
                    if(node.getNodeType() != Node.ELEMENT_NODE) return 0;
                    name = DomHelper.getInternalName(node);
                    if(!name.equals("list")) return 0;
                    if(node.getChildNodes().getLength()!=1) return 0;
                }
                catch(Exception e) {return 0;}
                level++;
        	    // The climb stops with the current count once the list has no parent or its parent
        	    // is neither "item" nor "list". For body, list, item, par it returns 1, and one
        	    // more single-child list and item pair around that returns 2. A list whose parent
        	    // is a "list" continues the climb, fails the "item" test and returns 0.
        	    if(node.getParentNode() == null) return level;
                if(!getDocumentTools().getInternalName(node.getParentNode()).equals("item") &&
                   !getDocumentTools().getInternalName(node.getParentNode()).equals("list")
                  ) return level;
            }
        } else return 0;
    }
    
    /**
     * Wraps each regex group whose action is not 1 in an internal "block" or "inline" element,
     * then applies the action. The first pass splits text nodes at group starts and ends, and the
     * second finds each group's end node. The third splits ancestors so one wrapper can span the
     * range, and the fourth removes the wrapper or replaces its content. Group offsets count
     * characters from the first text node below this node.
     */
    public void markGroups(UpcastNamespaceContext context, ArrayList groups, Token runner, FunctionRegistry definitions) throws UPLExecutionException {
        ArrayList sources = new ArrayList();
        int pos = 0;
        int nextpos = 0;
        // The first text node in document order at or below the node is the starting point;
        // without any text there is nothing to mark.
        List list = XMLTools.evaluateXPathDOM(getDocumentTools().getNamespaceContext(), node,"descendant-or-self::text()[position()=1]");
        if(list.size() == 0) return;
        Text textNode = (Text)list.get(0);        
        // Each group's search resumes from the previous group's start node and only moves forward,
        // so groups are expected in ascending start order, as markupRegex produces them.
        for(int i=0;i<groups.size();i++)
        {
            RegexGroupRule rule = (RegexGroupRule)groups.get(i);
            // Groups with action 1 are skipped in every pass, and since they never get a wrapper
            // they never reach the fourth pass either.
            if(rule.getAction()!=1)
            {
                int startPos;
	            while(true)
	            {
					// textEnd is the offset just past the current text node; with pos 10 and a
					// five-character node the node covers offsets 10 to 14 and textEnd is 15.
					int textEnd = pos+textNode.getLength();
					// An empty group, where start equals end, lying inside this node is handled
					// first. It is split off at its start unless it sits at the node's first
					// character or the node is empty.
					if(	rule.getStart() == rule.getEnd() && 
					    rule.getStart() >= pos && 
					    rule.getStart() < textEnd)
					{
						if(	rule.getStart() != pos && 
						    textNode.getLength()!=0)
		                {
							// splitText leaves the head in the old node and returns the tail, so
							// textNode becomes the part beginning at the group. With pos 10,
							// "hello" and start 12 the split is at 2, textNode holds "llo", and
							// nextpos becomes 15.
							textNode = textNode.splitText(rule.getStart()-pos);
							startPos = rule.getStart();
							nextpos = startPos+textNode.getLength();
							rule.setStartNode(textNode);
		                } 
		                else  
		                {
		                	rule.setStartNode(textNode);
		                	startPos = rule.getStart();
		                	nextpos = startPos+textNode.getLength();
		                }
		                break;
		            }
					// A non-empty group starting in this node gets the same treatment, except that
					// an empty node is split as well.
					if(rule.getStart() >= pos && rule.getStart() < textEnd)
		            {
						if(rule.getStart() != pos)
		                {
							textNode = textNode.splitText(rule.getStart()-pos);
							startPos = rule.getStart();
							nextpos = startPos+textNode.getLength();
							rule.setStartNode(textNode);
		                } 
		                else 
		                {
		                	rule.setStartNode(textNode);
		                	startPos = rule.getStart();
		                	nextpos = startPos+textNode.getLength();
		                }
		                break;
					} 
	                // Otherwise the search moves to the next text node in document order, and pos
	                // moves to where the current node ended.
	                List following = XMLTools.evaluateXPathDOM(getDocumentTools().getNamespaceContext(), textNode,"following::text()[1]");
	                if(following.size()!=0) {
	                    textNode = (Text)following.get(0);
	                    pos = textEnd;
	                    continue;
	                }
	                // With no text left, only a start exactly at the end of all text is accepted.
	                // Splitting at the node's full length yields an empty trailing text node,
	                // which anchors the group.
	                if(rule.getStart() != textEnd) {
	                    throw new UPLExecutionException("cannot find document text for matching regex group "+rule.toString());
	                }
	                textNode = textNode.splitText(rule.getStart()-pos);
	                startPos = rule.getStart();
	                nextpos = startPos+textNode.getLength();
	                rule.setStartNode(textNode);
	                break;
	            }
	            // The end search starts from the group's start node at its start offset, so it
	            // only ever splits at or after the group's first character.
	            Text endText = textNode;
	            int endPos = startPos;
	            while(true) {
	                int textEnd = endPos+endText.getLength();
	                // For an empty group the split happens in the node where the start was found,
	                // giving the group a node boundary at that offset.
	                if(rule.getStart() == rule.getEnd()) {
	                    if(rule.getEnd() == textEnd) 
	                    {
	                        // an empty group at the end of a text gets its own empty text node
					        if(endText.getLength()==0) endText.splitText(0);
	                    } else endText.splitText(rule.getEnd()-endPos);
	                    break;
	                }
					// A group ending inside this node splits the node there, unless the end
					// coincides with the node's own end, where a boundary already exists.
					if(rule.getEnd() > endPos && rule.getEnd() <= textEnd) {
	                    if(rule.getEnd()!=textEnd)
	                        endText.splitText(rule.getEnd()-endPos);                    
         		     	break;
	                }
	                List following = XMLTools.evaluateXPathDOM(getDocumentTools().getNamespaceContext(), endText,"following::text()[1]");
	                if(following.size()!=0)
	                {
	                    endText = (Text)following.get(0);
	                    endPos = textEnd;
	                    continue;
	                }
	                // Running out of text while looking for the end is accepted only when the end
	                // equals nextpos, the offset just past the start node as it was after the
	                // start split.
	                if(rule.getEnd()!=nextpos)
	                {
	                    throw new UPLExecutionException("cannot find document text for matching regex group "+rule.toString()+" (2)");
	                }
	                break;
	            }
	            // textNode was just shortened by the end split, so resetting to the group's start
	            // node and start offset keeps pos and textNode aligned for the next group's
	            // search.
	            textNode = (Text)rule.getStartNode();
	            pos = rule.getStart();
            }            
        }
        // End nodes are found only after all splitting, because a later group's split can cut the
        // text node that ended an earlier group.
        for(int i=0;i<groups.size();i++)
        {
            RegexGroupRule rule = (RegexGroupRule)groups.get(i);
            if(rule.getAction()!=1)
            {
                Text endText = (Text)rule.getStartNode();
                int endPos = rule.getStart();
	            while(true) {
	                int textEnd = endPos+endText.getLength();
	                // An empty group at the very end of its node ends in that same node.
	                if(rule.getStart() == rule.getEnd() && rule.getEnd() == textEnd) {
	                    rule.setEndNode(endText);
	                    break;
	                }
					// The end node is the first text node whose range contains the end offset,
					// counting both its start and its end as inside.
					if(rule.getEnd() >= endPos && rule.getEnd() <= textEnd) {
	                    rule.setEndNode(endText);
	                    break;
	                }
	                List following = XMLTools.evaluateXPathDOM(getDocumentTools().getNamespaceContext(), endText,"following::text()[1]");
	                if(following.size()==0)
	                {
	                    // Without further text, a group ending at nextpos ends in textNode, the
	                    // start node reached by the last group of the first pass.
	                    if(rule.getEnd()==nextpos)
	                    {
	                        rule.setEndNode(textNode);
	                        break;
	                    }
	                    throw new UPLExecutionException("cannot find document text for matching regex group "+rule.toString()+" (3)");
	                }
	                endText = (Text)following.get(0);
	                endPos = textEnd;
	            }
            }            
        }        
        for(int i=0;i<groups.size();i++)
        {
            RegexGroupRule rule = (RegexGroupRule)groups.get(i);
            boolean needsBlock = false; 
            boolean parBelowNode = false;
            if(rule.getAction()!=1)
            {
                // up holds the start node and all its ancestors up to the document, and down holds
                // the same chain for the end node; both lists run from the text node upward.
                ArrayList up = new ArrayList();
                ArrayList down = new ArrayList();
                Node node = rule.getStartNode();
                while(node!=null)
                {
                    up.add(node);
                    node = node.getParentNode();
                }
                node = rule.getEndNode();
                while(node!=null)
                {
                    down.add(node);
                    node = node.getParentNode();
                }
                Node common = null;
                // set once the common ancestors have passed the context node
                boolean hackFlag=false;
                // The shared top of both chains is stripped away, so common becomes the deepest
                // shared ancestor and up and down keep only the nodes below it. With start text in
                // par1 and end text in par2 under this body, up becomes [t1, par1], down becomes
                // [t2, par2] and common becomes body. A "par" stripped after the context node
                // itself sets parBelowNode.
                while(up.get(up.size()-1) == down.get(down.size()-1) && up.size() != 1 && down.size() != 1) {
                    common = (Node)up.get(up.size()-1);                     
                    up.remove(up.size()-1);
                    down.remove(down.size()-1);
                    if(hackFlag && 
                    	(DomHelper.getInternalName(common)).equals("par")) parBelowNode=true;
                    if(common == this.node)
                    {
                        hackFlag = true;
                    }
                }
                    
                // For most actions a block wrapper is used when either remaining chain contains a
                // "par", meaning the group crosses paragraph boundaries. Actions 4, 5 and 7 decide
                // from parBelowNode instead.
                if(rule.getAction() != 4 && rule.getAction() != 5 && rule.getAction() != 7) {
	                for(int j=0;j<up.size() ;j++) {
	                    Node upNode = (Node)up.get(j);
	                    if(DomHelper.getInternalName(upNode).equals("par")) 
	                         needsBlock = true;
	                }
	                for(int j=0;j<down.size() ;j++) {
	                    Node downNode = (Node)down.get(j);
	                    if(DomHelper.getInternalName(downNode).equals("par")) 
	                        needsBlock = true;
	                }
                }
                else needsBlock = parBelowNode;
                Element edge = 
                    this.getDocumentTools().createElement(
                	   "http://www.infinity-loop.de/namespace/2006/upcast-internal",
                	   needsBlock ? "block" : "inline");
                // The type attribute is written only for a non-empty action parameter. The action
                // and group index go onto the wrapper as internal attributes so the fourth pass
                // can read them back from the element alone.
                if(rule.getActionParam()!=null && rule.getActionParam().length()>0)
                    this.getDocumentTools().setInternalAttribute(edge, "type", rule.getActionParam());
                this.getDocumentTools().setInternalAttribute(edge, "markupregexaction", Integer.toString(rule.getAction()));
                this.getDocumentTools().setInternalAttribute(edge, "markupregexgroupindex", Integer.toString(i));
                sources.add(edge);
                // Splits each start-side ancestor at the branch holding the start. A shallow clone
                // of the parent, with copied markup info, is placed after it and takes the branch
                // and all its later siblings. up is updated to the clone so the next level splits
                // the clone, and the start node ends as the first child of each element on its
                // chain.
                for(int j=0;j<up.size()-1;j++) {                    
                    Node upNode = (Node)up.get(j);
                    if(upNode.getPreviousSibling()!=null) {
                        Element parent = (Element)upNode.getParentNode();
                        Element replacement = (Element)parent.cloneNode(false);
                        registerElement(replacement);
                        this.getMarkup(replacement).copyFrom(this.getMarkup(parent));
                        parent.getParentNode().insertBefore(replacement,parent.getNextSibling());
                        up.set(j+1, replacement);
                        Node next2;
                        do {
                            next2 = upNode.getNextSibling();
                            replacement.appendChild(upNode); 
                            upNode = next2;
                        } while(upNode != null);
                    }
                }
                // Mirrors the start side for the end. The clone goes before the parent and
                // receives the branch and everything before it, so the end node ends as the last
                // child of each element on its chain.
                for(int j=0;j<down.size()-1;j++) {                    
                    Node downNode = (Node)down.get(j);
                    if(downNode.getNextSibling()!=null) {
                        Element parent = (Element)downNode.getParentNode();
                        Element replacement = (Element)parent.cloneNode(false);
                        registerElement(replacement);
                        this.getMarkup(replacement).copyFrom(this.getMarkup(parent));
                        parent.getParentNode().insertBefore(replacement,parent);
                        down.set(j+1,replacement);
                        Node next2;
                        do {
                            next2 = downNode.getPreviousSibling();
                            replacement.insertBefore(downNode,replacement.getFirstChild()); 
                            downNode = next2;
                        } while(downNode != null);
                    }
                }
                // node3 and node4 are now the topmost nodes of each chain, both children of
                // common. The wrapper goes in before node3 and then takes each following sibling
                // until node4 has been moved, so it spans exactly node3 through node4.
                Node node3 = (Node)up.get(up.size()-1);
                Node node4 = (Node)down.get(down.size()-1);
                common.insertBefore(edge, node3);
                if(node3 == node4 && node3 == this.node)
                {
                    Element erase = edge; 
                }
                Node next4;
                // The loop relies on node4 being node3 itself or a later sibling under common.
                do {
                    next4 = edge.getNextSibling(); 
                    edge.appendChild(next4);
                } while(edge.getLastChild()!=node4);
                // For actions 4, 5 and 7, once the shared ancestors have passed this node, the
                // wrapper is lifted so that it becomes a direct child of this node.
                if(hackFlag && (
                    (rule.getAction() == 4 ||
                     rule.getAction() == 5 ||
                     rule.getAction() == 7))
                  )
                {
                    Node node5=edge;
	                // At every level between the wrapper and this node the parent is split before
	                // and after the wrapper's branch, so the branch is alone in its parent. node5
	                // then climbs to the next level until it is a child of this node.
	                while(node5.getParentNode() != null && node5.getParentNode() != this.node) {
						Node node6 = node5;
	                    if(node6.getPreviousSibling()!=null) {
	                        Element parent = (Element)node6.getParentNode();
	                        Element replacement = (Element)parent.cloneNode(false);
	                        registerElement(replacement);
	                        this.getMarkup(replacement).copyFrom(this.getMarkup(parent));
	                        parent.getParentNode().insertBefore(replacement,parent.getNextSibling());
	                        do {
	                            Node next2 = node6.getNextSibling();
	                            replacement.appendChild(node6); 
	                            node6 = next2;
	                        } while(node6 != null);
	                    }
						Node node7 = node5;
	                    if(node7.getNextSibling()!=null) {
	                        Element parent = (Element)node7.getParentNode();
	                        Element replacement = (Element)parent.cloneNode(false);
	                        registerElement(replacement);
	                        this.getMarkup(replacement).copyFrom(this.getMarkup(parent));
	                        parent.getParentNode().insertBefore(replacement,parent);
	                        do {
	                            Node previous = node7.getPreviousSibling();
	                            replacement.insertBefore(node7,replacement.getFirstChild()); 
	                            node7 = previous;
	                        } while(node7 != null);
	                    }
	                    node5 = node5.getParentNode();
                    }
                    
                    // A shallow clone keeps the wrapper's internal attributes, so it wraps the
                    // isolated branch and takes the wrapper's place in sources while the original
                    // wrapper is dissolved.
                    Element go=(Element)edge.cloneNode(false);
                    this.node.insertBefore(go,node5);
                    go.appendChild(node5);
                   	try
                    {
                    	XMLTools.removeNodeOnly(edge);
                    } catch (Exception e)
                    {
                        e.printStackTrace();	
                    }
                    
                    sources.set(sources.size()-1,go);
                }
            }
        }
        // The fourth pass runs only over wrappers built above; the action and group index are read
        // from their internal attributes rather than from the groups list.
        for(int i=0;i<sources.size();i++)
        {
			Element e = (Element)sources.get(i);			
            int action = Integer.parseInt(getDocumentTools().getInternalAttribute(e, "markupregexaction"));
            int groupId = Integer.parseInt(getDocumentTools().getInternalAttribute(e, "markupregexgroupindex"));
            String type = getDocumentTools().getInternalAttribute(e, "type");
            switch(action)
            {
	            // Actions 2 and 5 remove the wrapper together with the matched content, and a
	            // failure in removal is ignored.
	            case 2:
	            case 5:                
	                try {
	                    XMLTools.removeNodeWithSubtree(e);
	                } catch (Exception ex) {}
	                break;
	            	
                // Actions 6 and 7 replace the content with the rule's action parameter parsed as
                // markup inside a VirtualRoot element of the internal namespace. That element
                // declares every prefix of the namespace context, so prefixed names in the markup
                // resolve. The wrapper is then removed with removeNodeOnly.
                case 6:
                case 7:
                	try {
                		XMLTools.removeChildren(e);
	                    StringBuffer sb = new StringBuffer();
	                    // ensurePrefix runs before getPrefixForUri is used for the closing tag, so
	                    // both tags use the same prefix for the internal namespace.
	                    sb.append("<"
	                    	+context.ensurePrefix("http://www.infinity-loop.de/namespace/2006/upcast-internal","uci")
                        	+":"
                        	+"VirtualRoot");
	                    for(Object key : context.getPrefixToUri().keySet()) {
	                        String pfx = key.toString(); 
	                        String uri = context.getUriForPrefix(pfx);
	                        // Prefixes named "xlmns" and prefixes bound to the reserved xmlns
	                        // namespace URI are not redeclared, because XML namespaces forbid
	                        // declaring a prefix for that URI.
	                        if(pfx.equals("xlmns")) continue;
	                        if(uri.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) continue;
	                        sb.append(" xmlns:"+pfx+"=\"");
	                        sb.append(uri);
	                        sb.append("\" ");	                    	
	                    }
            	        sb.append(">");
            	        sb.append(type);
            	        sb.append("</"
        	        			+context.getPrefixForUri("http://www.infinity-loop.de/namespace/2006/upcast-internal")
                        		+":"
                        		+"VirtualRoot"
                        		+">");
            	        XMLTools.insertFragmentFromSource(
            	             FragmentBuilderHandler.InsertPosition.CHILD, 
            	             e, 
            	             new InputProxy(
            	                new StringReader( 
            	                  sb.toString()
            	                ))
            	          ,getDocumentTools().getNamespaceContext());
            	        XMLTools.removeNodeOnly(e);
                	} catch(Exception ex)
                	{
                	    throw new UPLExecutionException(ex.toString());
                	}
                	break;
                
                // Actions 8 and 9 build the same VirtualRoot wrapper, but its content is the
                // string returned by the UPL function named in the action parameter, which is
                // called through evaluateAction.
                case 8:
            	case 9:
                	try {
                		XMLTools.removeChildren(e);
	                    StringBuffer sb = new StringBuffer();
	                    String genText="";
                	    genText = evaluateAction(context, groups, groupId, type, runner, definitions);
	                    sb.append("<"
	                    	+context.ensurePrefix("http://www.infinity-loop.de/namespace/2006/upcast-internal","uci")
                        	+":"
                        	+"VirtualRoot");
	                    for(Object key : context.getPrefixToUri().keySet()) {
	                        String pfx = key.toString(); 
	                        String uri = context.getUriForPrefix(pfx);
	                        if(pfx.equals("xlmns")) continue;
	                        if(uri.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) continue;
	                        sb.append(" xmlns:"+pfx+"=\"");
	                        sb.append(uri);
	                        sb.append("\" ");	                    	
	                    }
            	        sb.append(">");
            	        sb.append(genText);
            	        sb.append("</"
        	        			+context.getPrefixForUri("http://www.infinity-loop.de/namespace/2006/upcast-internal")
                        		+":"
                        		+"VirtualRoot"
                        		+">");
            	        XMLTools.insertFragmentFromSource(
            	             FragmentBuilderHandler.InsertPosition.CHILD, 
            	             e, 
            	             new InputProxy(
            	                new StringReader( 
            	                  sb.toString()
            	                ))
            	          ,getDocumentTools().getNamespaceContext());
            	        XMLTools.removeNodeOnly(e);
                	} catch(Exception ex)
                	{
                	    throw new UPLExecutionException(ex.toString());
                	}
	                break;
	            default:
	                break;
            }    
            // The bookkeeping attributes are removed last, so they are not left on any wrapper
            // that stays in the tree.
            getDocumentTools().removeInternalAttribute(e, "markupregexaction");
            getDocumentTools().removeInternalAttribute(e, "markupregexgroupindex");
        }
        return;
        
    }
    
    /**
     * Every element cloned while splitting passes through the runner's removeFilteredAttributes
     * before it takes children.
     */
    private void registerElement(Element e)
    {
        this.getEnvironment().removeFilteredAttributes(e);
    }
    /**
     * Calls the UPL function named by actionSpec, resolved through the namespace context, with the
     * group's text, the group index and a list of all group texts. With group texts "ab" and "12"
     * and groupId 1, the call is f("12", 1, ("ab", "12")). The result is returned in string form.
     */
    private String evaluateAction(UpcastNamespaceContext namespace, ArrayList groups, int groupId, String actionSpec, Token runner, FunctionRegistry definitions) throws UPLExecutionException
    {
        UPLString match = new UPLString("");
        ArgumentList con = new ArgumentList();
    	for(int i=0;i<groups.size();i++) {
            con.addArgument(
            new ValueStatement(new UPLString(((RegexGroupRule)groups.get(i)).getText())));
            if(i==groupId) {
                match = new UPLString(((RegexGroupRule)groups.get(i)).getText());
            }
        }
        con.execute(this); //evaluate to constant
		UPLList s = new UPLList(con);
        // The index is wrapped as a UPLNumeric with 0 as its second argument, as are the integer
        // XPath results in getXPathResults.
        UPLNumeric groupInt = new UPLNumeric(groupId,0);
        QualifiedName qn = new UPLId(namespace,actionSpec).getQualifiedName();
        con = new ArgumentList();        
        con.addArgument(new ValueStatement(match));
        con.addArgument(new ValueStatement(groupInt));
        con.addArgument(new ValueStatement(s));        
        UPLFunctionCall call = new UPLFunctionCall(qn,runner,con,definitions);
        return call.execute(this).getAsString();
    }
    
    /**
     * Writes into the split instruction of the node's markup info. "before", "after" and "both" OR
     * bits 1, 2 or 3 into the position, so "before" followed by "after" leaves 3. "off" resets it
     * to 0 and any other word leaves it unchanged. The program is always stored; "split" sets
     * limit 1, "below" sets 2, and other modes leave the limit. It always returns true.
     */
    public boolean setBreakMode(UPLId where, Statement statement,UPLId mode) 
    {
        UplExecutionState state = getMarkup(getNode()).getSplitInstruction();
        if (where.getAsString().equalsIgnoreCase("before"))
            state.setPosition(state.getPosition() | 1);
        else if (where.getAsString().equalsIgnoreCase("after"))
            state.setPosition(state.getPosition() | 2);
        else if (where.getAsString().equalsIgnoreCase("both"))
            state.setPosition(state.getPosition() | 3);
        else if (where.getAsString().equalsIgnoreCase("off"))
            state.setPosition(0);
        state.setProgram(statement);
        if (mode.getAsString().equalsIgnoreCase("split"))
            state.setLimit(1);
        else if (mode.getAsString().equalsIgnoreCase("below"))
            state.setLimit(2);
        
        return true;
    }
    
    /**
     * Evaluates the XPath from this node and turns each result into a UPL value. Text nodes give
     * their data, elements and documents their serialized markup, and attributes their value.
     * Booleans become UPLBool, integral and floating numbers become UPLNumeric, and anything else
     * its toString.
     */
    public UPLList getXPathResults(
        UpcastNamespaceContext namespace, 
        String xpath)     
    throws UPLExecutionException
    {
        List setOfResults = selectNodes(namespace, xpath);
        UPLValue resultValue = null;
        UPLList resultList = new UPLList(new ArgumentList());
        for(int i=0;i<setOfResults.size();i++) {
            try {
            	Object val = setOfResults.get(i);
                if(val instanceof Node) {
                    StringWriter sw = new StringWriter();
                	// Node kinds without a case here, such as comments, produce an empty string,
                	// which is still added to the list.
                	switch(((Node)val).getNodeType()) {
                		case Node.TEXT_NODE: sw.write(((Text)val).getData()); break;
                		case Node.DOCUMENT_NODE:
                	    case Node.ELEMENT_NODE:
	    					// Serialization uses no indenting, UTF-8 and no XML declaration, so an
	    					// element comes back as its bare markup.
	    					OutputFormat oformat = 
	    					    new OutputFormat();
	    					oformat.setIndenting(false);
	    					oformat.setPreserveEmptyAttributes(true);
	    					oformat.setEncoding("UTF-8");                        
                            oformat.setOmitXMLDeclaration(true);
	    					XMLSerializer oserializer = 
	    					    new XMLSerializer(sw, oformat);
                            try
                            {
	    					    if(val instanceof Document) oserializer.serialize((Document)val);
	    					    else oserializer.serialize(((Element)val));
                            }
                            catch(IOException e)
                            {
                                // this should not happen;
                            }
                        	break;
                	    case Node.ATTRIBUTE_NODE: sw.write(((Attr)val).getValue()); break;
                	}
               	    resultValue = new UPLString(sw.toString());
        	        // add returns the list to use afterwards, so the result is reassigned on every
        	        // append.
        	        resultList=(UPLList)resultList.add(resultValue);
                } else if(val instanceof AttributeNavigator.AttributeNode) {
                	resultList=(UPLList)resultList.add(new UPLString(((AttributeNavigator.AttributeNode)val).getValue()));
                } else if (val instanceof Boolean) {
                    resultList=(UPLList)resultList.add(new UPLBool(((Boolean)val).booleanValue()));
                } else if (val instanceof Integer) {
                    resultList=(UPLList)resultList.add(new UPLNumeric(((Integer)val).intValue(),0));
                } else if (val instanceof Long) {
                    resultList=(UPLList)resultList.add(new UPLNumeric(((Long)val).longValue(),0));
                } else if (val instanceof Float) {
                    resultList=(UPLList)resultList.add(new UPLNumeric(((Float)val).floatValue(),0));
                } else if (val instanceof Double) {
                    resultList=(UPLList)resultList.add(new UPLNumeric(((Double)val).doubleValue(),0));
                } else {
                	resultList=(UPLList)resultList.add(new UPLString(setOfResults.get(i).toString()));
                }
            }
            catch (UPLValueException e)
            {
            	// A value that cannot be added is logged with message -161 and skipped, so the
            	// list can be shorter than the XPath result.
            	getContext().getLogger().message(
                    -161,
                    new Object[] {"problem while constructing result list after evaluating xpath expression '"+xpath+"': "+e.toString()});
            }
        }
        return resultList;
    }
	/**
	 * True only when the node's markup info has an entry for the name and that entry's selected
	 * flag is set.
	 */
	public boolean hasStyle(String name)
	{
		NodeMarks mark= getMarkup(this.node).getAttributeEntry(name);
		if(mark!=null) return mark.selected;
		return false;			
	}
	/**
	 * Walks the following siblings while the statement is true for each, judged in a context for
	 * that sibling, with exceptions counting as false. Every sibling passed is marked with the
	 * grouping name and the list ["this"], which sets its selected flag. The node itself is never
	 * marked. With siblings a, b and c where only a and b pass, the result is 2.
	 */
	public int markSiblingsAfter(String name, Statement statement, String flag)
	throws UPLValueException
	{
		int cnt=0;
        Node theNext = this.node.getNextSibling();
        NodeContext last=null;
        NodeContext context = null;
   		ArrayList list = new ArrayList();
   		list.add("this");
        while(theNext!=null) {
            context = new NodeContext(theNext,this.getContext(),this.environment, this.isDescending());
			UPLValue result;
            try {
               	result = statement.execute(context);
            }
            catch(UPLExecutionException e)
            {
                result=new UPLBool(false);
            }
            if(!result.getEffectiveBooleanValue()) break;
            context.markGrouping(name,list);
            cnt++;
            last=context;
            theNext = theNext.getNextSibling();
		}		
       	// Only the last sibling marked gets a start or end flag. "START" or "END" pick which,
       	// ignoring case, while "NONE" and any other word set neither.
       	if(cnt>0 && last!=null && !flag.equalsIgnoreCase("NONE")) {
			if(flag.equalsIgnoreCase("START"))
				last.markStart(name);
			else if(flag.equalsIgnoreCase("END"))
				last.markEnd(name);
       	}
       	return cnt;
	}
	/**
	 * Mirror of markSiblingsAfter walking backwards, so the last sibling marked, which receives
	 * the START or END flag, is the one farthest before this node.
	 */
	public int markSiblingsBefore(String name, Statement statement, String flag)
	throws UPLValueException
	{
		int cnt=0;
        Node theNext = this.node.getPreviousSibling();
        NodeContext last=null;
        NodeContext context=null;
   		ArrayList list = new ArrayList();
   		list.add("this");
        while(theNext!=null) {
            context = new NodeContext(theNext,this.getContext(),this.environment, this.isDescending());
			UPLValue result;
            try {
               	result = statement.execute(context);
            }
            catch(UPLExecutionException e)
            {
                result=new UPLBool(false);
            }
            if(!result.getEffectiveBooleanValue()) break;
            context.markGrouping(name,list);
            cnt++;
            last=context;
            theNext = theNext.getPreviousSibling();
		}		
        if(cnt>0 && last!=null && !flag.equalsIgnoreCase("NONE")) {
			if(flag.equalsIgnoreCase("START"))
				last.markStart(name);
			else if(flag.equalsIgnoreCase("END"))
				last.markEnd(name);
       	}
		return cnt;
	}
	/**
	 * Only elements are changed; the flag is written as the internal attribute "is-grouping" with
	 * the text "true" or "false" through the importer's document helper.
	 */
	public void setGrouping(boolean grouping)
	{
        if(node.getNodeType() != Node.ELEMENT_NODE) return;
		this.environment.getImporter().getDoc().setInternalAttribute(((Element)node),"is-grouping", Boolean.toString(grouping));
	}
	/**
	 * The tag is added to the markup entry registered under name, keyed by the namespace URI and
	 * local name of value_qname.
	 */
	public void setNamedValue(String name, QualifiedName value_qname, String value)
	throws UPLExecutionException
	{
		String vns = value_qname.getNamespaceUri();
		getMarkup(this.node).getAttributeEntry(name).addTag(
		    vns,
		    value_qname.getLocalName(),
		    value);
	}

	/**
	 * The value goes into the node's markup info and not into the DOM, and the result is always
	 * true.
	 */
	public boolean setRealmProperty(QualifiedName qname, UPLValue val) 
	{
		this.getMarkup(this.node).putVariable(qname, val);
		return true;
    }
	/**
	 * The XPath is evaluated from this node. No match returns false, and a first result that is
	 * not a node throws. Otherwise the variable is stored in the markup info of each selected
	 * node, logging each one at detail level.
	 */
	public boolean attachValue(
		UpcastNamespaceContext namespaces, 
		String xpath, 
		QualifiedName qname, 
		UPLValue val) 
	throws UPLExecutionException
	{
		List s = selectNodes(namespaces, xpath);
		if(s.size()==0) return false;
		if(!(s.get(0) instanceof Node)) throw new UPLExecutionException("the target for attach-value() is not a node");
		for(int i=0;i<s.size();i++) {
			Node marked = (Node)s.get(i);
			getContext().getLogger().detail("attach-value("+qname.getQualifiedName()+","+val.getAsString()+"): processing "+XMLTools.serializeNodeToString(marked, false));
			this.getMarkup(marked).putVariable(qname, val);
		}
		return true;
	}		
	/**
	 * Reads through removeVariablesMatching on the node's markup info, while getRealmProperty
	 * reads through getVariable.
	 */
	public UPLValue getRealmValue(QualifiedName qname) 
	{
	    return getMarkup(this.node).removeVariablesMatching(qname);
	}
	public UPLValue getRealmProperty(QualifiedName qname)
	{
	    return getMarkup(this.node).getVariable(qname);
	}
	
	public void setRealmValueByName(String namespaceUri, String localName, UPLValue val)
	throws UPLExecutionException
	{
	    // The entry is looked up by the namespace URI, and the variable is set on it under the
	    // bare local name.
	    getMarkup(this.node).getAttributeEntry(namespaceUri).setVariable(localName, val);
	}
	
	/**
	 * Records the subgroups for the name. When the list holds "this" the node's own entry is
	 * selected. The name also joins the pipeline-wide marker set, as it does in every marking
	 * method below.
	 */
	public void markGrouping(String name, ArrayList subgroups)
	{
		getMarkup(this.node).setAttributeValues(name, subgroups);
        if(subgroups.contains("this")) getMarkup(this.node).getAttributeEntry(name).selected=true;
        addMarkerColor(name);
	}
	public void markStart(String name)
	{		
		getMarkup(this.node).getAttributeEntry(name).isStart=true;
        addMarkerColor(name);
	}
	public void markEnd(String name)
	{
		getMarkup(this.node).getAttributeEntry(name).isEnd=true;
        addMarkerColor(name);
	}	
	/**
	 * Marks a run of siblings starting at this node. A positive count goes forward from a start
	 * mark on this node, with the last node reached marked as end. A negative count goes backward
	 * from an end mark, with the last node reached marked as start. Each node passed is selected
	 * and has its entries cleared.
	 */
	public int markRange(String name, int nodes)
	{
		//returns the number of nodes actually attached to the new marker
		int nodesActuallyAttached=0;
		Node theNode=this.node;
		// A count of 0 takes this branch; the node is marked as start but the loop never runs, so
		// nothing is selected and 0 is returned.
		if(nodes>=0)
		{
			markStart(name);
			while((theNode!=null) && (nodes>0))
			{
				NodeMarks m=getMarkup(theNode).getAttributeEntry(name);
				m.selected=true;
				m.entries=null;	// it does not attach any other nodes for this marker
				nodesActuallyAttached++;
				// The end flag falls on the node where the count runs out or on the last sibling,
				// whichever comes first. With a count of 3 and only one following sibling, 2 nodes
				// are attached and the second carries the end flag.
				if(nodes==1) 
					m.isEnd=true;
				else 
					if(theNode.getNextSibling()==null) 
						m.isEnd=true;	
				theNode=theNode.getNextSibling();			
				nodes--;
			}
		}
		else
		{
			markEnd(name);
			int abs=Math.abs(nodes);
			while((theNode!=null) && (abs>0))
			{
				NodeMarks m=getMarkup(theNode).getAttributeEntry(name);
				m.selected=true;
				m.entries=null;	// it does not attach any other nodes for this marker
				nodesActuallyAttached++;
				if(abs==1) 
					m.isStart=true;
				else					
					if(theNode.getPreviousSibling()==null) 
						m.isStart=true;				
				theNode=theNode.getPreviousSibling();						
				abs--;
			}
		}
		addMarkerColor(name);
		return nodesActuallyAttached;
	}
    /**
     * Replaces the whole list structure around a nested paragraph with the paragraph itself. It
     * works only when getNestingLevel is positive and otherwise returns false.
     */
    public boolean unwrapParent()
    {
        if(this.getNestingLevel() > 0) {
            Node node;
            // Climbs while the parent is an "item" or "list". For body, list, item, par the loop
            // stops at the list, and body then gets the paragraph in place of that list.
            for(node = this.node; node.getParentNode() != null; node = node.getParentNode()) {
                if(!getDocumentTools().getInternalName(node.getParentNode()).equals("item") &&
                   !getDocumentTools().getInternalName(node.getParentNode()).equals("list")) break;
            }
            if(node != null) {
                node.getParentNode().replaceChild(this.node, node);
                return true;
            }            
            return false;
        }
        return false;
    }
    /**
     * Lifts the node's children out to just after the node, and only when its parent is an
     * element. The node itself stays in the tree, now empty and marked suppressed in its markup
     * info, and styles of the subtree are cleared first.
     */
    public void unwrapElement() 
    {
        Node n = this.node;
        Node parent = this.node.getParentNode();
        DocumentFragment nw = this.getDocumentTools().createDocumentFragment();
        if(parent!=null && parent.getNodeType() == Node.ELEMENT_NODE) {
            clearStyleRecursively(n);
            while(node.hasChildNodes()) {
                nw.appendChild(node.getFirstChild());
            }
            if(node.getNextSibling() != null) {
                parent.insertBefore(nw, node.getNextSibling());
            } else parent.appendChild(nw);
            getMarkup(this.node).setSuppressed(true);
        }
    }
    /**
     * Inserts a new text node right after the node, which stays in place marked suppressed, when
     * the parent is an element. Style data is then rebuilt for the original node, which remains
     * this context's node.
     */
    public void replaceWithText(String text) 
    {
        Node n = this.getNode();
        Node parent = this.getNode().getParentNode();
        Text nw = this.getDocumentTools().createTextNode(text);
        if(parent!=null && parent.getNodeType() == Node.ELEMENT_NODE) {
            clearStyleRecursively(n);
            if(node.getNextSibling() != null) {
                parent.insertBefore(nw, node.getNextSibling());
            } else parent.appendChild(nw);
            getMarkup(this.node).setSuppressed(true);
        }
        ensureStyleData(this.getNode());
    }
    /**
     * The root element is refused. Any other node stays in the DOM, marked suppressed, with the
     * cached styles of its whole subtree cleared.
     */
    public void deleteNode() 
    throws UPLException
    {
        if(this.node == this.getDocumentTools().getRootElement()) {
            throw new UPLExecutionException("you cannot delete the document root element");
        }
        getMarkup(this.node).setSuppressed(true);
        clearStyleRecursively(this.node);
    }
	private UPLList removeAttributes(Element el, QualifiedName qname) 
	throws UPLExecutionException
	{
		boolean setCodeLang=false;
		UPLList list = new UPLList(new ArgumentList());
		NamedNodeMap nnm = el.getAttributes();
		// The loop runs backwards because removing an attribute shifts the later indices of the
		// live NamedNodeMap.
		for(int i=nnm.getLength()-1;i>=0;i--) {
			Attr attr = (Attr)nnm.item(i);
			// The name is built from the attribute's namespace URI and its qualified name, prefix
			// included, before being matched against the pattern.
			QualifiedName current = new QualifiedName(attr.getNamespaceURI(), attr.getName());
			if(current.matchesPattern(qname)) {
				list.append(new UPLId(current));		
				((Element)el).removeAttributeNode((Attr)nnm.item(i));
				if(current.equals(new QualifiedName(XMLConstants.XML_NS_URI,"xml","lang"))) setCodeLang=true;
			}
		}
		// Removing xml:lang reruns XmlLangOptimizer once, after all removals on this element.
		if(setCodeLang) {
		    new XmlLangOptimizer(
		        getContext().getPipeline(),
		        getEnvironment().getImporter(),
		        getDocumentTools()).run();
		}
		return list;
	}	
	/**
	 * Targets are the XPath results, or just this node when xpath is null; an XPath with no
	 * results yields an empty list. Every target is checked to be an element before any is
	 * changed, so one bad target leaves all of them untouched. The removed names of all targets
	 * are joined into one list.
	 */
	public UPLList removeAttr(UpcastNamespaceContext namespaces, String xpath, QualifiedName qname) throws UPLExecutionException
	{
	    List elements = new ArrayList();
	    UPLList resultList = new UPLList(new ArgumentList());
	    if(xpath!=null) elements = selectNodes(namespaces, xpath);
	    else elements.add(this.getNode());
	    if(elements.size()==0) return resultList;
	    for(int i=0;i<elements.size();i++) {
			if(!(elements.get(i) instanceof Element)) {
				Node n = (Node)elements.get(i);
				throw new UPLExecutionException("target["+i+"] for remove-attr("+(qname==null?"*":qname.toString())+") is not an element, but a "+n.getNodeName()+": "+XMLTools.serializeNodeToString(n, false));
			}
		}
		for(int i=0;i<elements.size();i++) {
			Element node = (Element)elements.get(i);
			getContext().getLogger().detail("remove-attr("+(qname==null?"*":qname.toString())+"): processing "+XMLTools.serializeNodeToString(node, false));
			resultList.appendAll(removeAttributes(node,qname));
	   	}
		return resultList;
	}
		
	/**
	 * Every attribute starts unselected, and each filter rule in turn decides again when it
	 * matches, so the last matching rule wins. EXCLUDE selects the attribute for removal and any
	 * other condition deselects it. With rules (EXCLUDE, a:x) and then (KEEP, a:x), a:x stays.
	 * Selected attributes are removed unless PREVIEW is given.
	 */
	public UPLValue filterAttributes(
	    UpcastNamespaceContext namespaceContext,
	    UPLList filterlist,
	    UPLList modes) 
	throws UPLException
	{
	    UPLList modesLst = modes;
	    if(modesLst == null) modesLst = new UPLList();
	    UPLValue resultValue = null;
	    boolean negativeSearch=false;
	    int i=0, j=0;
	    // The modes are tested by membership: RETURN-REMOVED reports selected attributes and
	    // RETURN-REMAINING reports the others. WITH-VALUES turns each report into a pair of name
	    // and getCssValue result, and PREVIEW suppresses the removal.
	    boolean retRemoved = modesLst.indexOf(new UPLId("RETURN-REMOVED")) >=0;
	    boolean retRemaining = modesLst.indexOf(new UPLId("RETURN-REMAINING")) >=0;
	    boolean laterMissingCond = modesLst.indexOf(new UPLId("PREVIEW")) >=0;
	    boolean retWithVals = modesLst.indexOf(new UPLId("WITH-VALUES")) >=0;
	    
	    UPLList resultList = new UPLList(new ArgumentList());
	    if(this.isElement()) {
		    NamedNodeMap nnm=((Element)node).getAttributes();
			for(i=nnm.getLength()-1;i>=0;i--){				
				// is attribute selected?
				Attr attr = (Attr)nnm.item(i);
				boolean selected=negativeSearch;
				QualifiedName current = new QualifiedName(attr.getNamespaceURI(), attr.getName());
				for(j=0;j<filterlist.getLength();j++) {
					// decide by filter rule list
					UPLList filterrule = (UPLList)filterlist.getValue(j);
					UPLValue conditionToken = filterrule.getValue(0);
					String condition = conditionToken.getAsString();
					UPLValue filterToken = filterrule.getValue(1);
					QualifiedName filterQName = null;
					// A filter given as an identifier uses its qualified name. The string "*"
					// becomes a null pattern, and any other string is resolved as a qualified name
					// through the namespace context.
					if(filterToken.getType() == UPLValue.kTYPE_ID) {
						filterQName = ((UPLId) filterToken).getQualifiedName();
					}
					else {
						if(filterToken.getAsString().equals("*")) 
							filterQName = null;
						else filterQName = new QualifiedName(namespaceContext, filterToken.getAsString());
					}
					boolean positive=condition.equalsIgnoreCase("EXCLUDE");
					if(current.matchesPattern(filterQName)) selected = positive;
				}
				
				if(selected) {
					if(retRemoved) {
						if(retWithVals) {
							ArrayList row = new ArrayList();
							row.add(new UPLId(current));
							row.add(getCssValue(current));
							resultList.append(new UPLList(row));
						} else {
							resultList.append(new UPLId(current));			
						}
					}
					if(!laterMissingCond)
                		nnm.removeNamedItem(attr.getName());
				} else if(retRemaining) {
					if(retWithVals) {
						ArrayList row = new ArrayList();
						row.add(new UPLId(current));
						row.add(getCssValue(current));
						resultList.append(new UPLList(row));
					} else {
						resultList.append(new UPLId(current));
					}
				}
			}  
	    }	
		// Without either return mode the result is a UPLNull carrying the message, even though
		// attributes may still have been removed. A non-element node yields an empty list when a
		// return mode is set.
		if(!retRemaining && !retRemoved) resultValue = new UPLNull("Neither RETURN-REMOVED nor RETURN-REMAINING option set in filter-attrs()");
		else resultValue = resultList;	    
	    return resultValue;    
	}	
	
	public boolean setAttribute(QualifiedName qname, String value)
	throws UPLExecutionException
	{
		return setAttributeOnNode(this.node, qname, value);
	}
	
	/**
	 * Styles of the node's subtree are cleared before anything changes, and style data is rebuilt
	 * at the end. A false result means the style name was not found or the element was neither a
	 * paragraph nor an inline element. Other exceptions are logged rather than thrown, and only
	 * UPLExecutionException reaches the caller.
	 */
	private boolean setAttributeOnNode(Node nodeToProcess, QualifiedName qname, String value)
	throws UPLExecutionException
	{
		boolean success=true;
		clearStyleRecursively(nodeToProcess);
        try {
            // Under a SAX generator context every name is written as a plain namespaced attribute,
            // skipping the class handling and the CSS namespace checks below.
            if (getContext() instanceof AbstractSaxGenerator)
            {
                ((Element)nodeToProcess).setAttributeNS(
                    	qname.getNamespaceUri(), 
                    	qname.toQualifiedName(getDocumentTools().getNamespaceContext()),
                    	value
            	);
            }
			else if(qname.matches("http://www.infinity-loop.de/namespace/2006/upcast-internal","class") ||
               qname.matches("http://www.infinity-loop.de/namespace/2006/upcast-internal","rawclass")) 
			{
			    String inValue = value;
                String outValue = "";
                String inRawValue = value;
                String outRawValue = "";
                
		        if(qname.matches("http://www.infinity-loop.de/namespace/2006/upcast-internal","class")) {		            
					inRawValue = value.replace((char)160, (char)32);
					outValue = inValue;
					outRawValue = inRawValue;
				} else {
					inValue = value.replace((char)32, (char)160);
					outValue = inValue;
					outRawValue = inRawValue;
				}
				
				if(DomHelper.getInternalName(nodeToProcess).equals("par")) {
					// The raw name is looked up in the importer's native style table, with kind 2
					// for paragraphs and 1 below for inline elements. A found id becomes the style
					// info's paragraph or character style before both class attributes are
					// written.
					int styleId = getEnvironment().getImporter().getStyleTableNative().findStyleId(
					    outRawValue, 
					    2);
					if(styleId>=0) {
						XNode markup = this.getMarkup(nodeToProcess);
						markup.getStyleInfo().setParagraphStyle(styleId);
						markup.getStyleInfo().update();
						getDocumentTools().setInternalAttribute((Element)nodeToProcess,"class",outValue);
						getDocumentTools().setInternalAttribute((Element)nodeToProcess,"rawclass",outRawValue);
					} else {
						getContext().getLogger().message(
							-153,
							new Object[] {
					   		"set-attribute( "+qname.getQualifiedName()+", \""+value+"\")",
						   	this.toString(),
							"no paragraph style named '"+value+"' was found in the style table of the document and therefore can not be set"});			   
               		success=false;
					}
				} else if(DomHelper.getInternalName(nodeToProcess).equals("inline")) {
					int styleId = getEnvironment().getImporter().getStyleTableNative().findStyleId(
					    outRawValue, 
					    1);
					if(styleId>=0) {
						XNode markup = this.getMarkup(nodeToProcess);
						markup.getStyleInfo().setCharacterStyle(styleId);
						markup.getStyleInfo().update();
						getDocumentTools().setInternalAttribute((Element)nodeToProcess,"class",outValue);
						getDocumentTools().setInternalAttribute((Element)nodeToProcess,"rawclass",outRawValue);
					} else {
						getContext().getLogger().message(
							-153,
							new Object[] {
					   		"set-attribute( "+qname.getQualifiedName()+", \""+value+"\")",
						   	this.toString(),
							"no character style named '"+value+"' was found in the style table of the document and therefore can not be set"});			   
               		success=false;
					}
				} else {
					// On any other element the attribute is still written as given, but the result
					// is false and a message with -153 is logged.
					getContext().getLogger().message(
						-153,
						new Object[] {
				   		"set-attribute( "+qname.getQualifiedName()+", \""+value+"\")",
					   	this.toString(),
						"action should only be applied to a <par> or <inline> element, but not a "+DomHelper.getInternalName(nodeToProcess)});			   
					((Element)nodeToProcess).setAttributeNS(
                    	qname.getNamespaceUri(), 
                    	qname.toQualifiedName(getDocumentTools().getNamespaceContext()),
                    	value);
               		success=false;
					}	
			}
            else if(qname.getNamespaceUri()!= null)
            {
                if(qname.getNamespaceUri().equals(
                    "http://www.infinity-loop.de/namespace/2006/upcast-cssoverride")) 
                {
                	((Element)nodeToProcess).setAttributeNS(
                    	qname.getNamespaceUri(), 
                    	qname.toQualifiedName(getDocumentTools().getNamespaceContext()),
                    	value
						);
        	    }
                else
                {
                    if(qname.getNamespaceUri().equals(
                        "http://www.infinity-loop.de/namespace/2006/upcast-css") ||
            		    qname.getNamespaceUri().equals(
            				"http://www.infinity-loop.de/namespace/2006/upcast-cssclass")) 
			        {
            	        // Both the CSS namespace and the class namespace refuse writes with an
            	        // exception, while the override namespace above is written as a plain
            	        // attribute.
            	        throw new UPLExecutionException(new LogEvent(
            			    -153,
            			    new Object[]
            			          {
            			    "set-attribute( "+qname.getQualifiedName()+", \""+value+"\")",
                            this.toString(),
                            "setting attributes in this CSS properties namespace (URI: http://www.infinity-loop.de/namespace/2006/upcast-css) is not supported"
            		    }));				
        	        }
                	((Element)nodeToProcess).setAttributeNS(
                    	qname.getNamespaceUri(), 
                    	qname.toQualifiedName(getDocumentTools().getNamespaceContext()),
                    	value
						);
                }
            }
			else {				
				// simply set as a normal attribute
				((Element)nodeToProcess).setAttributeNS(
                	qname.getNamespaceUri(), 
                	qname.toQualifiedName(getDocumentTools().getNamespaceContext()),
                	value
					);					
			}
		}	// end try
		catch(UPLExecutionException e) 
		{
			// Rethrown so that the refusal for the CSS namespaces reaches the caller instead of
			// landing in the generic handler below.
			throw e;
		}
		catch(Exception e) 
		{
			e.printStackTrace();
            getContext().getLogger().message(
                -161,
                new Object[] {
                "set-attribute( "+qname.getQualifiedName()+", \""+value+"\")"+
                ": "+this.peekContext().getPosition()+
                ": action could not be performed because an exception occurred, "+
                e.toString()}
            );
		}	// end catch
		// Style data is rebuilt for this context's node, whichever node was changed, and an
		// xml:lang change reruns the XmlLangOptimizer.
		ensureStyleData(getNode());
		if(qname.equals(new QualifiedName(XMLConstants.XML_NS_URI,"xml","lang"))) {
		    new XmlLangOptimizer(
		        getContext().getPipeline(),
		        getEnvironment().getImporter(),
		        getDocumentTools()).run();
		}
		return success;
	}
		
	/**
	 * All targets are checked to be elements first, and no match returns false.
	 */
	public boolean setAttributes(UpcastNamespaceContext namespaces, String xpath, QualifiedName qname, String value) throws UPLExecutionException
	{
		boolean success=true;
		List s = selectNodes(namespaces, xpath);
		if(s.size()==0) return false;
		for(int i=0;i<s.size();i++) {
			if(!(s.get(i) instanceof Element)) {
				Node n = (Node)s.get(i);
				throw new UPLExecutionException("target["+i+"] for set-attr("+qname.getQualifiedName()+","+value+") is not an element, but a "+n.getNodeName()+": "+XMLTools.serializeNodeToString(n, false));
			}
		}
		for(int i=0;i<s.size();i++) {			
			Element node = (Element)s.get(i);
			getContext().getLogger().detail("set-attr("+qname.getQualifiedName()+","+value+"): processing "+XMLTools.serializeNodeToString(node, false));
			// Because && short-circuits, once one node fails the remaining nodes are not passed to
			// setAttributeOnNode.
			success = success && setAttributeOnNode(node, qname, value);
		}		
		return success;
	}
	/**
	 * The value is appended to a realm property. For a list (kTYPE_LIST) it goes through add;
	 * otherwise the texts are joined with mode between them, so "a" plus "b" with "," gives "a,b".
	 * A missing property starts empty, so the first append gives ",b". A null value returns the
	 * property unchanged. A value of type kTYPE_NULL leaves the text as it is, though it is still stored.
	 */
	public UPLValue appendAttributeValue(QualifiedName targetId, UPLValue value, String mode) throws UPLExecutionException, UPLValueException {
	    UPLValue existingValue = getRealmProperty(targetId);
	    if(value == null) ; // ignore
	    else {
	        if(existingValue == null) existingValue = new UPLString("");
	        // A stored list takes the value through add whatever the value's type, including
	        // kTYPE_NULL.
	        if(existingValue.getType() == UPLValue.kTYPE_LIST) {
	            existingValue = existingValue.add(value);
	        }
	        else if(value.getType() != UPLValue.kTYPE_NULL) {
	            String val = existingValue.getAsString() + mode + value.getAsString();
	        	existingValue = new UPLString(val);
	        }
	        setRealmProperty(targetId, existingValue);
	    }
	    return existingValue;
	}
	public void setHeadingLevel(int headingLevel)
	{
		boolean success=true;
		Element node = (Element)this.node;		
		if(success) 
		{
			// The level is written as its decimal text, so 2 becomes "2"; the node is cast to
			// Element, so it has to be an element.
			getDocumentTools().setInternalAttribute(node,"heading-level",""+headingLevel);
		}
	}
    /**
     * Appends text to the text flow of the calling environment.
     * @param text Text to append
     */
    public void appendString(UPLString text) {
        // The text becomes the runner's exit mode, which getExitMode then returns.
        this.environment.setExitMode(text);
    }
    /**
     * The markup text is wrapped in a VirtualRoot element of the internal namespace that declares
     * every prefix of the namespace context, and the result is parsed again for each target. The
     * XPath is evaluated from this node. Any exception, including an unknown mode, comes out as a
     * UPLExecutionException carrying the original's string form.
     */
    public boolean insertNode(
            UpcastNamespaceContext namespaces,
	        String xpath, 
	        String where, 
	        String node) 
	throws UPLExecutionException
	{
		try {
		    StringBuffer sb = new StringBuffer();
		    sb.append("<"
		        	+namespaces.ensurePrefix("http://www.infinity-loop.de/namespace/2006/upcast-internal","uci")
			        +":"
			        +"VirtualRoot");
		    for(Object key : namespaces.getPrefixToUri().keySet()) {
		        String pfx = key.toString();
		        String uri = namespaces.getUriForPrefix(pfx);
		        // "xlmns" prefixes and prefixes bound to the reserved xmlns namespace URI are
		        // skipped, because XML namespaces forbid declaring a prefix for that URI.
		        if(pfx.equals("xlmns")) continue;
		        if(uri.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) continue;
		        sb.append(" xmlns:"+pfx+"=\"");
		        sb.append(uri);
		        sb.append("\" ");
		    }
		    sb.append(">");
		    sb.append(node);
		    sb.append("</"
        			+namespaces.getPrefixForUri("http://www.infinity-loop.de/namespace/2006/upcast-internal")
            		+":"
            		+"VirtualRoot"
            		+">");
			List s = selectNodes(namespaces, xpath);
			// With no targets it returns false before the mode is looked at, so an unknown mode
			// goes unnoticed.
			if(s.size()==0) return false;
			if(!(s.get(0) instanceof Node)) throw new UPLExecutionException("the target for insert-node() is not a node");
			for(int i=0;i<s.size();i++) {
				Node marked = (Node)s.get(i);
				getContext().getLogger().detail("insert-nodes("+where.toString()+"): processing "+XMLTools.serializeNodeToString(marked, false));				
				// BEFORE and AFTER insert as siblings of the target, FIRST-CHILD and LAST-CHILD as
				// its children, all compared ignoring case.
				if(where.equalsIgnoreCase("BEFORE")) {
				    XMLTools.insertFragmentFromSource(
				        FragmentBuilderHandler.InsertPosition.BEFORE, 
				        marked, 
				        new InputProxy(new StringReader(sb.toString())),
				        getDocumentTools().getNamespaceContext());
				}				
				else if(where.equalsIgnoreCase("AFTER")) {
				    XMLTools.insertFragmentFromSource(
				        FragmentBuilderHandler.InsertPosition.AFTER, 
				        marked, 
				        new InputProxy(new StringReader(sb.toString())),
				        getDocumentTools().getNamespaceContext());
				}
				else if(where.equalsIgnoreCase("FIRST-CHILD")) {
				    XMLTools.insertFragmentFromSource(
				        FragmentBuilderHandler.InsertPosition.FIRST_CHILD, 
				        marked, 
				        new InputProxy(new StringReader(sb.toString())),
				        getDocumentTools().getNamespaceContext());
				}
				else if(where.equalsIgnoreCase("LAST-CHILD")) {
				    XMLTools.insertFragmentFromSource(
				        FragmentBuilderHandler.InsertPosition.LAST_CHILD, 
				        marked, 
				        new InputProxy(new StringReader(sb.toString())),
				        getDocumentTools().getNamespaceContext());
				}				
				else throw new UPLExecutionException("the mode \""+where+"\" is not a valid mode for insert-node()");
			}		
		}
		catch (Exception e)
		{
			throw new UPLExecutionException(e.toString());
		}
		
		return true;		
	}
    
    public final CascadedStyle getStyleData() {
        return styleData;
    }
    
	
    private List selectNodes(UpcastNamespaceContext namespaces,String xpath) 
    throws UPLExecutionException 
    {
        return selectNodesFrom(namespaces, getNode(), xpath);
    }
    private List selectNodesFrom(UpcastNamespaceContext namespaces, Node n, String xpath)
    throws UPLExecutionException
    {
        return evaluateXPath(namespaces, n,xpath,null);
    }
    /**
     * The expression is wrapped in a NamespacePrefixXPath built from this context, optional
     * variables are bound by name, and evaluation starts at n. Every caller in this class passes
     * null for vars. Failures are printed and rethrown with the original message.
     */
    private List evaluateXPath(UpcastNamespaceContext namespaces, Node n, String xpath, Map vars)
    throws UPLExecutionException
    {
        try {
	        NamespacePrefixXPath pathcontext = new NamespacePrefixXPath(this, xpath);
	        if(vars!=null) {
	            for(Object keyObject : vars.keySet()) {
	                String key = keyObject.toString();
	                Object value = vars.get(key);
	                pathcontext.setVariable(key,value);
	            }
	        }
		    return XMLTools.evaluateXPathCustom(namespaces, pathcontext, n);
        } catch(Exception e) {
            e.printStackTrace();
            throw new UPLExecutionException(e.getMessage());
        }
    }
    
    
    /**
     * A node whose markup info already holds a layout returns it at once. Otherwise the node and
     * its ancestors are stacked up to the first one that has a layout, and a fresh root
     * CascadedStyle is made when none has one. The stack is then popped from the top down, each
     * node getting a CascadedStyle chained to its parent's.
     */
    private CascadedStyle ensureStyleData(Node node) {
        RtfImporter document = this.environment.getImporter();
        CascadedStyle cs=null;
        Node n = node;
        Stack stack = new Stack();
        if((cs = getMarkup(node).getLayout())!=null) return cs;
        do { 
            stack.push(n);
            n = n.getParentNode();
        } while(n!=null && ((cs = getMarkup(n).getLayout())==null));

        if (cs == null) {
            // create a new root styledata element
            cs = CascadedStyle.create(
                this.getContext().getPipeline(), 
                document);
        }
        
        // For body with a style and par and inline without one, a call for inline stacks [inline,
        // par]. It then creates par's style on body's and inline's style on par's, and returns
        // inline's.
        while(!stack.empty()) {
            n = (Node)stack.pop();
            cs = new CascadedStyle(n,cs);
            getMarkup(n).setLayout(cs);
        }
        return cs;
    }
    
    /**
     * Clears the cached layout of the node and every descendant, while ancestors keep theirs, so
     * the next ensureStyleData call rebuilds the chain from the nearest styled ancestor.
     */
    private void clearStyleRecursively(Node node)
    {   
        getMarkup(node).clearLayout();
        NodeList nl = node.getChildNodes();
        for(int i=0;i<nl.getLength();i++) {
            Node n = nl.item(i);
            clearStyleRecursively(n);
        }
    }

    private Node node;									// current node
    private AbstractComponent context; 				// current transformation context
    private UPLRunner environment;				// (passed) calling environment    
    private boolean enabled = true;						// current enabling state
    private CascadedStyle styleData = null;				// styledata corresponding to current node
   	/**
   	 * Holds tokens pushed through pushContext; setAttributeOnNode reads the top one for the
   	 * position in its error message.
   	 */
   	private Stack contextStack = null;
    private Stack indexStack = null;



    /**
     * Fixed by the constructor. The contexts made for text nodes and ancestors are created
     * descending, and the ones made for siblings copy this context's value.
     */
    private boolean descending = true;
    
	/**
	 * An element shows its qualified name around at most 10 characters of its text, so an element
	 * p with "Hello world!" prints as "<p>Hello worl...</p>". Other nodes print their node name.
	 */
	@Override
	public String toString()
	{
		if(node.getNodeType()==Node.ELEMENT_NODE) {
			String nodeText =XMLTools.collectTextNodesContent(node,null);
			if(nodeText.length()>10) nodeText = nodeText.substring(0,10)+"...";
			return 
				"<"+(new QualifiedName((Element)node)).getQualifiedName()+">"+nodeText+
		  		"</"+(new QualifiedName((Element)node)).getQualifiedName()+">";
		}
		else return this.node.getNodeName();
	}
	/**
	 * The marker set lives in the pipeline variable "grouper:MarkerColors", and a new TreeSet
	 * stands in when the variable is missing.
	 */
	private final TreeSet getMarkerColors()
	{		
		return (TreeSet)getContext().getPipelineVariable("grouper:MarkerColors", new TreeSet());
	}
	/**
	 * The set is written back after each addition, so the pipeline variable exists even after the
	 * first marker. Being a TreeSet, it keeps names sorted and collapses duplicates.
	 */
	private final void addMarkerColor(String color)
	{
		TreeSet ts = getMarkerColors();
		ts.add(color);
		getContext().setPipelineVariable("grouper:MarkerColors", ts);
	}
    /**
     * The token stack and the index stack are separate, so each push here needs its own matching
     * pop.
     */
    public void pushContext(Token context) {
        this.contextStack.push(context);
    }
    public Token peekContext() {
        return (Token)this.contextStack.peek();
    }
    public Token popContext() {
        return (Token)this.contextStack.pop();
    }
    /**
     * Indexes are boxed as Integer objects; peeking or popping an empty stack throws
     * EmptyStackException.
     */
    public void pushIndex(int index) {
        this.indexStack.push(new Integer(index));
    }
    public int peekIndex() {
        return ((Integer)this.indexStack.peek()).intValue();
    }
    public int popIndex() {
        return ((Integer)this.indexStack.pop()).intValue();
    }
    /**
     * The registry is taken from the runner's current program each time rather than cached.
     */
    public FunctionRegistry getRealmContext() {
        return this.environment.getProgram().getFunctions();
    }
    private DomHelper getDocumentTools() 
    {
        return getContext().getPipeline().getDomHelper();
    }
    
    
    /**
     * Runs a module by id in a duplicate of the current pipeline, so its variables and modules
     * stay out of the running one. An unknown id throws with -85, and a missing license feature
     * throws with -40. Each row of attrlist is a key and a value, set as a sanitized parameter.
     */
    public final UPLValue runModule(UPLId id, UPLList attrlist) throws UPLException
    {
        Pipeline pipeline = null;
        Module module = null;
        try
        {
            pipeline = getContext().getPipeline().duplicate(getContext());
        }
        catch (Exception e)
        {
            throw new UpcastException(e);
        }
        module = Pipeline.instantiateModule(id.getAsString());
        
        if (module == null)
        {
            throw new UPLExecutionException(new LogEvent(-85,new Object[]{id.getAsString()}));
        }
        
        if (module.getLicensingState(pipeline.getEffectiveLicense(),pipeline.getRunMode()) == UpcastLicense.LicenseStatus.Unlicensed)
        {
            throw new UPLExecutionException(new LogEvent(-40,new Object[]{
                    "the supplied license does not include the required (API-) feature(s) for the module '"+module.getDisplayedComponentClassName()+"'"
            }));
        }
        
        pipeline.addModule(module,"upl:run-module("+module.getDisplayedComponentClassName()+")");
        // The module is read back from index 0 of the duplicated pipeline, so the instance
        // configured and run is the one the pipeline holds.
        module = (Module)pipeline.getModules().get(0);   
        module.updateConfiguration();
        
        for (int i = 0; i < attrlist.getLength(); i++)
        {
            UPLList row = (UPLList)attrlist.getValue(i);
            String key = row.getValue(0).getAsString();
            UPLValue v = row.getValue(1);
            
        	module.setParameter(key,ValueConverter.sanitize(v));
        }
        
        // Configuration is updated a second time after the parameters are set, and the logical
        // parent is set before init.
        module.updateConfiguration();
        module.setLogicalParent(getContext());
        module.init();
        // cleanup is reached only when execute returns normally.
        AbstractComponent.ExecutionResult result = module.execute();
        module.cleanup();
        if(result == AbstractComponent.ExecutionResult.CONTINUE)
        {
        	// On CONTINUE the result is the duplicated pipeline's "ModuleResult" variable,
        	// defaulting to 0, and any other outcome throws.
        	return ValueConverter.fromJavaValue(pipeline.getPipelineVariable("ModuleResult",IntegerCache.valueOf(0)));
        }
        
        throw new UPLExecutionException("run-module(): '"+module.getInternalComponentClassName()+"' requests pipeline execution termination");
    }
    public final boolean isDescending() {
        return descending;
    }
    public final boolean isNotDescending() {
        return !isDescending();
    }
    public final UPLRunner getEnvironment()
    {
        return environment;
    }
    public final AbstractComponent getContext()
    {
        return context;
    }
    
    /**
     * Moves text matched by a regex from one side of this node. The scope is the nearest ancestor
     * for which the statement is true, or the root element. For actions 100, 102 and 105 the text
     * outside the node on that side is searched, and for 101, 103 and 104 the node's own text. The
     * matched characters are cut out and placed by action, while 104 and 105 only remove them. It
     * always returns true.
     */
    public boolean moveMatchedText(String side, String spec, String regex, Statement statement)
    throws UPLExecutionException
    {
        // "START" and "LEFT" pick direction 1, ignoring case, and every other word picks direction
        // 2.
        int direction = (!side.equalsIgnoreCase("START") && !side.equalsIgnoreCase("LEFT")) ? 2 : 1;
        RegexGroupRule rule = RegexGroupRule.parseAction(new RegexGroupRule(0, 0, 1, 0, ""), spec);
        ArrayList ancestors = new ArrayList();
        // Ancestors are listed nearest first, so the first one passing the statement is the
        // innermost match.
        for(Node parent = getNode().getParentNode(); parent != null; parent = parent.getParentNode()) {
            ancestors.add(parent);
        }
        // the nearest ancestor matching the statement is the scope of the text search
        Node scope = null;
        int index = 0;
        while(index < ancestors.size()) {
            NodeContext ancestorContext = new NodeContext((Node)ancestors.get(index), getContext(), getEnvironment(), true);
            UPLValue result;
            try {
                result = statement.execute(ancestorContext);
            }
            catch(UPLExecutionException e)
            {
                // An ancestor whose statement fails to execute is treated as not matching and the
                // search moves outward.
                result = new UPLBool(false);
            }
            if(!result.getEffectiveBooleanValue()) {
                index++;
                continue;
            }
            try {
                scope = (Node)ancestors.get(index);
            } catch(Exception e) {
                scope = null;
            }
            break;
        }
        if(scope == null) scope = getDocumentTools().getRootElement();
        TextRange range = new TextRange();
        collectTextRange(scope, getNode(), range);
        Text firstText = range.firstText;
        Text lastText = range.lastText;
        List allTexts = range.allTexts;
        Text textBeforeMatch = range.textBeforeMatch;
        Text textAfterMatch = range.textAfterMatch;
        List matchTexts = range.matchTexts;
        StringBuffer sb = new StringBuffer();
        List texts = new ArrayList();
        // On the start side the search text joins every text node from the scope's first text up
        // to textBeforeMatch, the last text before this node. Without text before the node nothing
        // is collected.
        if(direction == 1) {
            switch(rule.getAction()) {
            case 100:
            case 102:
            case 105:
                if(textBeforeMatch != null) {
                    int textIndex = 0;
                    boolean done = false;
                    Text text = firstText;
                    do {
                        sb.append(text.getData());
                        texts.add(text);
                        if(textBeforeMatch != text) {
                            textIndex++;
                            text = (Text)allTexts.get(textIndex);
                        } else {
                            done = true;
                        }
                    } while(!done);
                }
                break;
            case 101:
            case 103:
            case 104:
                // For the node's own text the string is its text content and the list its text
                // nodes in document order, so offsets in the string map onto those nodes in order.
                texts = matchTexts;
                sb.append(getTextContent());
                break;
            default:
                break;
            }
        } else {
            switch(rule.getAction()) {
            case 100:
            case 102:
            case 105:
                // On the end side the text nodes from textAfterMatch, the first text after this
                // node, to the scope's last text are gathered by prepending, which keeps them in
                // document order.
                if(textAfterMatch != null) {
                    int textIndex = allTexts.size() - 1;
                    boolean done = false;
                    Text text = lastText;
                    do {
                        sb.insert(0, text.getData());
                        texts.add(0, text);
                        if(textAfterMatch != text) {
                            textIndex--;
                            text = (Text)allTexts.get(textIndex);
                        } else {
                            done = true;
                        }
                    } while(!done);
                }
                break;
            case 101:
            case 103:
            case 104:
                texts = matchTexts;
                sb.append(getTextContent());
                break;
            default:
                break;
            }
        }
        Node insert = null;
        boolean needsBlock = false;
        for(int i = 0; i < ancestors.size(); i++) {
            if(DomHelper.getInternalName((Node)ancestors.get(i)).equals("par")) {
                needsBlock = false;
            }
        }
        // Only an action parameter gives a wrapper element carrying it as its type; otherwise the
        // moved text node is inserted bare.
        if(rule.getActionParam() != null) {
            insert = getDocumentTools().createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", needsBlock ? "block" : "inline");
            this.environment.getImporter().getDoc().setInternalAttribute((Element)insert, "type", rule.getActionParam());
        }
        // The moved text starts empty, and pieces are prepended or appended so it keeps the
        // characters' original order.
        Text moved = getDocumentTools().createTextNode("");
        if(insert != null) {
            insert.appendChild(moved);
        } else {
            insert = moved;
        }
        if(direction == 1) {
            switch(rule.getAction()) {
            case 100:
            case 102:
            case 105:
                {
                    // moves a match at the end of the collected text
                    Pattern pattern = Pattern.compile(regex);
                    String str = sb.toString();
                    Matcher matcher = pattern.matcher(str);
                    while(matcher.find()) {
                        // Only the first match that ends at the very end of the string is used;
                        // earlier matches are skipped.
                        if(matcher.end() != str.length()) continue;
                        int remaining = matcher.end() - matcher.start();
                        int textIndex = texts.size() - 1;
                        // The match is cut from the end, one text node at a time. With texts "ab"
                        // and "cdef" and a five-character match, all four characters of "cdef" are
                        // taken, emptying and removing that node, and then "b" from "ab", so moved
                        // holds "bcdef" and "a" remains.
                        while(remaining > 0) {
                            Text text = (Text)texts.get(textIndex);
                            int count = Math.min(remaining, text.getData().length());
                            String part = text.getData().substring(text.getData().length() - count);
                            moved.setData(part + moved.getData());
                            text.setData(text.getData().substring(0, text.getData().length() - count));
                            remaining -= count;
                            if(text.getData().length() == 0) {
                                DomHelper.removeChild(text.getParentNode(), text);
                            }
                            textIndex--;
                        }
                        break;
                    }
                    // Nothing is inserted when no match was cut. With a match on the start side,
                    // 100 puts it as the node's first child and 102 just before the node.
                    if(moved.getData().length() > 0) {
                        switch(rule.getAction()) {
                        case 100:
                            getNode().insertBefore(insert, getNode().getFirstChild());
                            break;
                        case 102:
                            getNode().getParentNode().insertBefore(insert, getNode());
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                }
            case 101:
            case 103:
            case 104:
                {
                    // moves a match at the start of the collected text
                    Matcher matcher = Pattern.compile(regex).matcher(sb.toString());
                    while(matcher.find()) {
                        // Only a match beginning at the first character is used, and its
                        // characters are cut from the front of the text nodes in order.
                        if(matcher.start() != 0) continue;
                        int remaining = matcher.end() - matcher.start();
                        int textIndex = 0;
                        while(remaining > 0) {
                            Text text = (Text)texts.get(textIndex);
                            int count = Math.min(remaining, text.getData().length());
                            String part = text.getData().substring(0, count);
                            moved.setData(moved.getData() + part);
                            text.setData(text.getData().substring(count));
                            remaining -= count;
                            if(text.getData().length() == 0) {
                                DomHelper.removeChild(text.getParentNode(), text);
                            }
                            textIndex++;
                        }
                        break;
                    }
                    // A match cut from the start of the node's own text goes before the node for
                    // 101 or becomes its first child for 103.
                    if(moved.getData().length() > 0) {
                        switch(rule.getAction()) {
                        case 101:
                            getNode().getParentNode().insertBefore(insert, getNode());
                            break;
                        case 103:
                            getNode().insertBefore(insert, getNode().getFirstChild());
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
        } else {
            switch(rule.getAction()) {
            case 100:
            case 102:
            case 105:
                {
                    // moves a match at the start of the collected text
                    Matcher matcher = Pattern.compile(regex).matcher(sb.toString());
                    while(matcher.find()) {
                        if(matcher.start() != 0) continue;
                        int remaining = matcher.end() - matcher.start();
                        int textIndex = 0;
                        while(remaining > 0) {
                            Text text = (Text)texts.get(textIndex);
                            int count = Math.min(remaining, text.getData().length());
                            String part = text.getData().substring(0, count);
                            moved.setData(moved.getData() + part);
                            text.setData(text.getData().substring(count));
                            remaining -= count;
                            if(text.getData().length() == 0) {
                                DomHelper.removeChild(text.getParentNode(), text);
                            }
                            textIndex++;
                        }
                        break;
                    }
                    // Text cut from after the node becomes its last child for 100 or its next
                    // sibling for 102.
                    if(moved.getData().length() > 0) {
                        switch(rule.getAction()) {
                        case 100:
                            getNode().appendChild(insert);
                            break;
                        case 102:
                            getNode().getParentNode().insertBefore(insert, getNode().getNextSibling());
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                }
            case 101:
            case 103:
            case 104:
                {
                    // moves a match at the end of the collected text
                    Pattern pattern = Pattern.compile(regex);
                    String str = sb.toString();
                    Matcher matcher = pattern.matcher(str);
                    while(matcher.find()) {
                        if(matcher.end() != str.length()) continue;
                        int remaining = matcher.end() - matcher.start();
                        int textIndex = texts.size() - 1;
                        while(remaining > 0) {
                            Text text = (Text)texts.get(textIndex);
                            int count = Math.min(remaining, text.getData().length());
                            String part = text.getData().substring(text.getData().length() - count);
                            moved.setData(part + moved.getData());
                            text.setData(text.getData().substring(0, text.getData().length() - count));
                            remaining -= count;
                            if(text.getData().length() == 0) {
                                DomHelper.removeChild(text.getParentNode(), text);
                            }
                            textIndex--;
                        }
                        break;
                    }
                    // A match cut from the end of the node's own text goes right after the node
                    // for 101 or becomes its last child for 103.
                    if(moved.getData().length() > 0) {
                        switch(rule.getAction()) {
                        case 101:
                            getNode().getParentNode().insertBefore(insert, getNode().getNextSibling());
                            break;
                        case 103:
                            getNode().appendChild(insert);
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
    
	/**
	 * Holds everything one collectTextRange walk learns. inMatch is true while the walk is inside
	 * the end node's subtree, and the text fields split the scope's text into before, inside and
	 * after that node.
	 */
	private class TextRange
	{
		public ArrayList allTexts = new ArrayList();
		public ArrayList matchTexts = new ArrayList();
		
		boolean inMatch=false;
		public Text firstText=null;
		public Text lastText=null;
		public Text textBeforeMatch=null;
		public Text firstMatchText=null;
		public Text lastMatchText=null;
		public Text textAfterMatch=null;
	}
	
	/**
	 * Walks the subtree in document order. With scope texts "a", then "b" and "c" inside the end
	 * node, then "d", the walk gives allTexts a, b, c, d and matchTexts b, c. It also gives
	 * textBeforeMatch a, textAfterMatch d, firstText a and lastText d.
	 */
	private void collectTextRange(Node node, Node end, TextRange rng)
	{
		if(node==null) return;
		if(node==end) rng.inMatch = true;
		if(node instanceof Text) 
		{
			if(rng.firstText == null)
				rng.firstText=(Text) node;
			rng.lastText = (Text) node;
			rng.allTexts.add(node);
			if(rng.inMatch)
			{
				rng.matchTexts.add(node);
				if(rng.firstMatchText==null)
					rng.firstMatchText = (Text) node;
				rng.lastMatchText = (Text) node;
			}
			else
			{
				// textBeforeMatch keeps moving until the first text inside the end node is seen,
				// so it ends as the last text before that node.
				if(rng.firstMatchText == null)
					rng.textBeforeMatch = (Text) node;
				// textAfterMatch is set once, at the first text after the match has been entered
				// and left.
				if((rng.textAfterMatch == null) && (rng.lastMatchText!=null))
					rng.textAfterMatch = (Text) node;
			}
		}
		if (node.hasChildNodes())
		{
			NodeList children = node.getChildNodes();
			int lastLen = children.getLength();
			for (int i=0; i < lastLen; i++) 
			{
				Node fcPart = children.item(i);
				collectTextRange(fcPart,end,rng);			
			}
		}	
		// inMatch is switched off only after the end node's children are walked, so its whole
		// subtree counts as inside.
		if(node == end) rng.inMatch = false;
	}
	
    /**
     * The mode is compared in upper case. "SELF" or "THIS" deletes a folder recursively or a file
     * directly, and "CONTENTS" empties a folder while keeping it. Any other mode returns false
     * without touching the file system. Exceptions are printed and rethrown with their string
     * form.
     */
    public boolean deleteFile(String mode, String filename) throws UPLExecutionException
    {
        mode = mode.toUpperCase();
        boolean result = false;
        try {
            DiskFile df = new DiskFile(filename);
            if(mode.equals("SELF") || mode.equals("THIS")) {
                if(df.isFolder())
                    result = df.deleteRecursively(null);
                else result = df.delete();
            }
            else if(mode.equals("CONTENTS")) {
                result = df.deleteContentsRecursively();
            }
            else return false;
            return result;
        } catch(Exception e) {
            e.printStackTrace();
            throw new UPLExecutionException(e.toString());
        }
    }
    /**
     * "FOLDER" and "FILE" call create(false), while the "-REPLACE" forms of both call
     * create(true). Other modes return false, and exceptions are printed and rethrown with their
     * string form.
     */
    public boolean createFile(String mode, String filename) throws UPLExecutionException
    {
        mode = mode.toUpperCase();
        boolean result = false;
        try {
            if(mode.equals("FOLDER")) {
                DiskFile df = new DiskFile(filename,true);
                result = df.create(false);
            }
            else if(mode.equals("FILE")) {
                DiskFile df = new DiskFile(filename,false);
                result = df.create(false);                
            }
            else if(mode.equals("FOLDER-REPLACE")) {
                DiskFile df = new DiskFile(filename,true);
                result = df.create(true);
            }
            else if(mode.equals("FILE-REPLACE")) {
                DiskFile df = new DiskFile(filename,false);
                result = df.create(true);                
            }
            else return false;
            
            return result;
        } catch(Exception e) {
            e.printStackTrace();
            throw new UPLExecutionException(e.toString());
        }
    }
    /**
     * Only "SYMLINK" is accepted; its own exception for other modes is caught by the handler below
     * and rethrown with the exception's string form.
     */
    public boolean createSymlink(String mode, String linktarget, String file) throws UPLExecutionException
    {
        mode = mode.toUpperCase();
        try {
            if(mode.equals("SYMLINK")) {
                DiskFile df = new DiskFile(file);
                DiskFile target = new DiskFile(linktarget);
                return df.createSymbolicLink(target);
            }
            else throw new UPLExecutionException("unsupported mode in fs-create(): "+mode);
        } catch(Exception e) {
            throw new UPLExecutionException(e.toString());
        }
    }
    /**
     * "FILE-TO-FILE" replaces an existing target file, and "FILE-TO-FOLDER" copies under the
     * source's URL-encoded name inside the target. "FOLDER-TO-FOLDER" copies the folder itself as
     * a subfolder, replacing an old one. "CONTENTS-TO-FOLDER" copies the folder's entries straight
     * into the target. For folder /a/b and target /c, the third gives /c/b and the fourth puts b's
     * entries in /c.
     */
    public boolean fileOperation(String mode, String source, String target) throws UPLExecutionException
    {
        mode = mode.toUpperCase();
        boolean result = false;
        try {
            DiskFile sourcedf = new DiskFile(source);
            DiskFile targetdf = new DiskFile(target);
            if(mode.equals("FILE-TO-FILE")) {
                if(!sourcedf.exists()) return false;
                // A missing source or a target that is a folder returns false before anything is
                // changed; both folder modes return true whatever copyFiles reports.
                if(targetdf.isFolder()) return false;
                if(targetdf.exists()) targetdf.delete();
                return DiskFile.copyFile(sourcedf.getFile(), targetdf.getFile());
            }
            else if(mode.equals("FILE-TO-FOLDER")) {
                if(!sourcedf.exists()) return false;
                // The target may be a folder or absent but not an existing file; ensurePath
                // creates the folder before the copy.
                if(!targetdf.isFolder() && targetdf.exists()) return false;
                targetdf.ensurePath();
                DiskFile newTarget = new DiskFile(targetdf.toURLStringNoTrailingSeparator()+"/"+sourcedf.getNameURLEncoded());
                if(newTarget.exists()) newTarget.delete();
                return DiskFile.copyFile(sourcedf.getFile(), newTarget.getFile());                
            }
            else if(mode.equals("FOLDER-TO-FOLDER")) {
                if(sourcedf.exists() && sourcedf.isFolder()) {
                    if(!targetdf.isFolder() && targetdf.exists()) return false;
                    DiskFile newTarget = new DiskFile(targetdf.toURLStringNoTrailingSeparator()+"/"+sourcedf.getNameURLEncoded(),true);
                    if(newTarget.exists()) newTarget.deleteRecursively(null);
                    newTarget.ensurePath();
                    DiskFile.copyFiles(sourcedf.getFile(), newTarget.getFile(), null);
                    return true;
                }
                else return false;
             }
            else if(mode.equals("CONTENTS-TO-FOLDER")) {
                if(sourcedf.exists() && sourcedf.isFolder()) {
                    if(!targetdf.isFolder() && targetdf.exists()) return false;
                    targetdf.ensurePath();
                    DiskFile.copyFiles(sourcedf.getFile(), targetdf.getFile(), null);
                    return true;
                }
                else return false;
            }
            else return false;
        } catch(Exception e) {
            e.printStackTrace();
            throw new UPLExecutionException(e.toString());
        }
    }
    /**
     * Uses the same modes and checks as fileOperation, then deletes the source only when the copy
     * reports success. For the folder modes the copyFiles result is returned when it is false.
     */
    public boolean moveFile(String mode, String source, String target) throws UPLExecutionException
    {
        mode = mode.toUpperCase();
        boolean result = false;
        try {
            DiskFile sourcedf = new DiskFile(source);
            DiskFile targetdf = new DiskFile(target);
            if(mode.equals("FILE-TO-FILE")) {
                if(!sourcedf.exists()) return false;
                if(targetdf.isFolder()) return false;
                if(targetdf.exists()) targetdf.delete();
                result = DiskFile.copyFile(sourcedf.getFile(), targetdf.getFile());
                if(result == true) {
                    return sourcedf.delete();
                }
                else return false;
            }
            else if(mode.equals("FILE-TO-FOLDER")) {
                if(!sourcedf.exists()) return false;
                if(!targetdf.isFolder() && targetdf.exists()) return false;
                targetdf.ensurePath();
                DiskFile newTarget = new DiskFile(targetdf.toURLStringNoTrailingSeparator()+"/"+sourcedf.getNameURLEncoded());
                if(newTarget.exists()) newTarget.delete();
                result = DiskFile.copyFile(sourcedf.getFile(), newTarget.getFile());         
                if(result == true) {
                    return sourcedf.delete();
                }
                else return false;
            }
            else if(mode.equals("FOLDER-TO-FOLDER")) {
                if(sourcedf.exists() && sourcedf.isFolder()) {
                    if(!targetdf.isFolder() && targetdf.exists()) return false;
                    DiskFile newTarget = new DiskFile(targetdf.toURLStringNoTrailingSeparator()+"/"+sourcedf.getNameURLEncoded(),true);
                    if(newTarget.exists()) newTarget.deleteRecursively(null);
                    newTarget.ensurePath();
                    result = DiskFile.copyFiles(sourcedf.getFile(), newTarget.getFile(), null);
                    if(result == true) 
                        return sourcedf.deleteRecursively(null);                        
                    else return result;
                }
                else return false;
            }
            else if(mode.equals("CONTENTS-TO-FOLDER")) {
                if(sourcedf.exists() && sourcedf.isFolder()) {
                    if(!targetdf.isFolder() && targetdf.exists()) return false;
                    targetdf.ensurePath();
                    result = DiskFile.copyFiles(sourcedf.getFile(), targetdf.getFile(), null);
                    if(result == true) 
                        return sourcedf.deleteContentsRecursively();                        
                    else return result;
                }
                else return false;
            }
            else return false;
        } catch(Exception e) {
            throw new UPLExecutionException(e.toString());
        }
    }

    /**
     * Returns the advance width of the string in the given font, converted back into the unit of
     * _size. The size is converted from Units.TW to Units.PT and rounded to a whole number before the
     * font is built, so fractional sizes lose precision. A null or empty string gives 0.
     */
    public int measureTextWidth(UPLString _string, UPLString _face, UPLNumeric _size, UPLBool _italic, UPLBool _bold)
    {
    	if((_string == null) || (_string.getAsString().length()==0)) return 0;

		BufferedImage onscreen = new BufferedImage(1024, 400, BufferedImage.TYPE_INT_RGB);
		onscreen.createGraphics();
		// The style bits are combined with OR, so italic and bold together give Font.ITALIC |
		// Font.BOLD and neither gives 0, the plain style. The size is converted from Units.TW to
		// Units.PT and rounded before the font is built.
		Font f = new Font(_face.getAsString(), (_italic.getEffectiveBooleanValue()?Font.ITALIC:0)|(_bold.getEffectiveBooleanValue()?Font.BOLD:0) , (int)Math.round(this.getContext().getPipeline().getUnitConverter().convert(_size.getValue(), Units.TW, Units.PT)));
		// The render context uses a fivefold scale with antialiasing and fractional metrics
		// switched on.
		TextLayout layout = new TextLayout(_string.getAsString(),f,new FontRenderContext(AffineTransform.getScaleInstance(5, 5), true, true));
		// The layout's advance is taken as points and converted back to Units.TW, then rounded to
		// a whole number.
		return (int)Math.round(this.getContext().getPipeline().getUnitConverter().convert(layout.getAdvance(), Units.PT, Units.TW));
    }
}
