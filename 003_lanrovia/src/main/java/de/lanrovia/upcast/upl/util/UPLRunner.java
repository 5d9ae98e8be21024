package de.lanrovia.upcast.upl.util;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.modules.impl.util.ElementSplitter;
import de.lanrovia.upcast.modules.impl.util.Grouper;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.upcast.upl.parser.UPLParsingException;
import de.lanrovia.upcast.upl.prg.FunctionCall;
import de.lanrovia.upcast.upl.prg.Statements;
import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.prg.UPLRunException;
import de.lanrovia.upcast.upl.prg.UPLSheet;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;
import de.lanrovia.upcast.upl.val.UPLVoid;
import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogEventCollector;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.markup.XNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.URIResolver;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class implements UPL program execution. Programs can be run by creating a UPLRunner
 * object and subsequent calls to runProgram.
 * 
 * <p>
 * The {@link UPLRunner} keeps its associated program (which can be obtained by calling
 * {@link #getProgram()}), the run state ({@link #getRunState()}), the parameter bindings
 * and the log event collectors of a run.
 */
public class UPLRunner {
    
    /** the UPL program that is associated and under the control of this UPLRunner object */
    protected UPLSheet program = null;

    /** the current scope depth */
    private int scopeDepth = 0;

    /** record of the current execution state -- NULL if no program has been run by this UPLRunner object */
    private RunState runState = null;

    /** runtime parameter bindings for the program that will be run */
    private Hashtable<String, UPLValue> parameters = null;

    /**
     * this stack contains the current 'active' style (= the one attached to the parent of the current block node)
     * as maintained by the framework
     */
    private Stack<RtfStyle> styleStack = null;

    /** break mode of the runner (see {@link #getBreakMode()} for details) */
    private UPLString breakMode = null;

    /** specifies whether an early error- or exit-finalize has to be executed i.e. the rest of the program
     * shall not be executed; an "exit" from the program sets 'exiting' to true */
    private boolean exiting = false;

    /** specifies whether a program execution failed; if true,
     * runErrorFinalize() will be called instead of runFinalize() */
    private boolean failed = false;
    
    /** source file that is currently running a uplProcessor */
    private DiskFile sourceFile;
    /** resolver for referenced locations */
    private URIResolver resolver = null;
    /** logger for this uplProcessor */
    private LogSource logSource;
    
    /** RTF importer */
    private RtfImporter rtfImporter = null;

    /** registered log event collectors, keyed by "scopeDepth#name" */
    private HashMap<String , LogEventCollector> collectors = new HashMap<String , LogEventCollector>();

    /** variable which can be used by modules to ensure a sequence of ascending numbers (e.g. ol) */
    private int sequence = 1;
    
    /** depth limit */
    private int depthLimit = 0;

    /** parameter frames of the running program (global, function and block parameters) */
    private ParameterStack parameterStack = null;

    /** text the program appended to the runner results */
    private StringBuffer result = new StringBuffer();

    /**
     * creates a new UPLRunner instance associated with a specific UPL resource
     * 
     * @param sourceFile upl-sourceFile
     * @param resolver resolver to find references in UPL source
     * @param rtfImporter The RTF Importer of the module
     * @param ls log source to be used for UPL messages
     */
    public UPLRunner(DiskFile sourceFile, URIResolver resolver, RtfImporter rtfImporter, LogSource ls) {
        // The program stays null until runProgram has run, so the execute, finalize and wrapper
        // methods must not be called before it. Parameters start empty and stay across runs.
        this.resolver = resolver;
        this.sourceFile = sourceFile;
        this.rtfImporter = rtfImporter;
        this.logSource = ls;
        parameters = new Hashtable<String, UPLValue>();
    }
    
    /**
     * This function parses a given UPL program
     * @param s the source of the upl program to parse
     * @param c Context for the parsed program
     * @throws UPLRunException
     */
    public void runProgram(String s, Context c) throws UPLRunException {
        // init runner state
        runState = new RunState(this);
        parameterStack = new ParameterStack(this);

        // Each run starts with the break mode reset to "break".
        breakMode = new UPLString("break");

        // Clearing both flags keeps a new run from starting in exiting mode or being finalized as
        // failed because of an earlier run.
        exiting = failed = false;
        // The style stack is rebuilt on every run. A base style is pushed only when an importer
        // was given, so with a null importer the stack starts empty.
        styleStack  = new Stack<RtfStyle>();
        if(rtfImporter != null){
            styleStack.push(new RtfStyle(rtfImporter));
        }

        exiting = failed = false;
        // sourceFile must not be null here; its URL string and the resolver are passed to the
        // parser along with the context.
        program = (new UPLTranslator()).translateSheet(s, sourceFile.toURLString(), resolver, c);
        program.pushGlobalParamameters(c);
    }
    
    /**
     * This function sets a parameter for the upl runner
     * @param k Id of the parameter
     * @param v The value the parameter should have
     */
    public void setParameter(String k, UPLValue v) {
        // Overwriting a parameter is allowed and only reported at info level. Hashtable rejects
        // null keys and values, so k and v must not be null.
        if (parameters.containsKey(k)) {
            getLogSource().info("Value for parameter '" + k + "' was already provided (" + parameters.get(k).getAsUPL() + ") and will now be overwritten (" + v.getAsUPL() + ").");
        }
        parameters.put(k, v);
    }
    
    
    /**
     * Returns the logger for this uplRunner instance.
     * @return the log source given to the constructor
     */
    public final LogSource getLogSource() {
        return this.logSource;
    }
    /**
     * This function executes the given program.
     * @param c It defined the node which should be processed
     * @return The value of the execution of the program
     * @throws UPLRunException
     */
    public UPLValue executeProgram(Context c) throws UPLRunException {
        try {
            // Every execution starts in the program's "defaultRuleMode", whatever mode an earlier
            // execution left in its own context.
            c.setRulemode(new UPLString(program.getDefinitions().getSetValue("defaultRuleMode").getAsString()));
            return program.eval(c);
        } catch (UPLRunException e) {
            // failed stays true until the next runProgram; runUplProcessor uses it to choose
            // error-finalize over finalize.
            failed = true;
            throw e;
        }
    }
    
    /**
     * This function processes the given node
     * @param cc Component which calls the function processNode
     * @param r Node which should be processed
     * @throws UpcastException
     */
    public Node processNode(AbstractComponent cc, Node r) throws UpcastException {
        // Once exiting is set, nodes come back unprocessed, so the rest of the walk does nothing.
        if (isExiting()) return r;
        
        cc.getPipeline().getUpcastDocument().getXNode(r);
        // true marks the enter pass; the leave pass below builds its context with false.
        Context c = new Context(r, cc, this, true);
        if (getLogSource().isDebugEnabled()) {
            cc.issueDetail("PPL @ {0}: style={1}", new Object[] {
                r.getNodeName().intern(), c.getNodeContext().toString().intern()
            });
        }
        XNode xr;
        try {
            executeProgram(c);
            // allows dynamic switching of nodes
            r = c.getContextNode();
            xr = cc.getPipeline().getUpcastDocument().getXNode(r);
            xr.setSuppressed(true);
            
            // An "exit" control flow stops the whole walk: the children, the leave pass and all
            // remaining nodes are skipped.
            if (c.getRulemode().equals(new UPLString("exit"))) {
                setExiting(true);
            }
            if (isExiting()) return r;
            // An aborted pipeline is raised as UpcastException, which reaches the caller, while
            // UPL errors are handled below.
            if (cc.getPipeline().isAborted()) {
                throw new UpcastException(cc.issueMessage(-142, null));
            }
        } catch (UPLRunException e) {
            cc.issueMessage(-158, new Object[] {
                e.toString()
            });
            setExiting(true);
            return r;
        } catch (UpcastException e) {
            throw e;
        }
        // Children are visited only if the node was not marked removed and the program did not
        // turn off child processing.
        if (!xr.isHasContent() && c.isActive()) {
            processChildren(cc, r);
        }
        // The leave pass runs on the context's current node, which the enter pass may have
        // switched.
        Node rNew = c.getContextNode();
        boolean leaveEvents = false;
        try {
            leaveEvents = c.getDefinitions().getSetValue("leaveEvents").getEffectiveBooleanValue();
        } catch (Exception ex) {
            // a missing or unusable "leaveEvents" setting counts as false
        }
        // The leave pass runs only when the configuration enables "leaveEvents"; otherwise the
        // node from the enter pass is returned.
        if (leaveEvents) {
            cc.getPipeline().getUpcastDocument().getXNode(rNew);
            c = new Context(rNew, cc, this, false);
            try {
                executeProgram(c);
                // allows dynamic switching of nodes
                rNew = c.getContextNode();
                xr = cc.getPipeline().getUpcastDocument().getXNode(rNew);
                xr.setFinished(true);
                
                if (c.getRulemode().equals(new UPLString("exit"))) {
                    setExiting(true);
                }
                if (isExiting()) return rNew;
                if (cc.getPipeline().isAborted()) {
                    throw new UpcastException(cc.issueMessage(-142, null));
                }
            } catch (UPLRunException e) {
                cc.issueMessage(-158, new Object[] {
                    e.toString()
                });
                setExiting(true);
                return rNew;
            } catch (UpcastException e) {
                throw e;
            }
        }
        // The caller continues with this node's next sibling, so the returned node must still be
        // in the tree.
        return rNew;
    }
    
    
    
    /**
     * This function processes all children of the given node
     * @param cc
     * @param r
     * @throws UpcastException
     */
    protected void processChildren(AbstractComponent cc, Node r)
            throws UpcastException {
        if (r.hasChildNodes()) {
            // The next sibling is read from the node processNode returned, not from rChild, so a
            // replaced node does not break the iteration.
            for (Node rChild = r.getFirstChild(); rChild != null;) {
                Node rNext = processNode(cc, rChild);
                rChild = rNext.getNextSibling();
                // Removal is deferred until after the next sibling has been read; a node marked
                // removed is detached by its parent's loop here.
                if ((cc.getPipeline()
                        .getUpcastDocument()
                        .getXNode(rNext)
                        .isHasContent()))
                    UpcastDocument.removeChild((rNext.getParentNode()), rNext);
            }
        }
    }
    
    /**
     * This function is used to check if the runner is in exiting mode. If the user calls the exit function (or something else) from uplProcessor, further executions of the program must be stopped (aka exiting) 
     * @return exiting
     */
    public final boolean isExiting() {
        return exiting;
    }

    /**
     * This function is used to set the exiting mode of the runner to true or false.
     * @param exiting
     */
    public final void setExiting(boolean exiting) {
        this.exiting = exiting;
    }
    
    /**
     * This function returns the current mode of breaks
     * @return breakMode
     */
    public UPLString getBreakMode() {
        return this.breakMode;
    }
    
    /**
     * The function is used to set the break mode of the runner.
     * @param ids
     */
    public void setBreakMode(UPLString ids) {
        this.breakMode = ids;
    }
    
    /**
     * The function is used to request the current state of the uplProcessor
     * @return runState
     */
    public RunState getRunState() {
        return runState;
    }
    
    /**
     * The function returns the parameters with which the program is initialized.
     * @return parameters
     */
    public Hashtable<String, UPLValue> getParameters() {
        return parameters;
    }
    
    /**
     * The function returns the actually running program.
     * @return program
     */
    public final UPLSheet getProgram() {
        return program;
    }
    
    /**
     * The function indicates if the running of the program has failed.
     * @return failed
     */
    public final boolean hasFailed() {
        return failed;
    }
    

    /**
     * The function returns the rtfImporter of the module executing the uplProcessor
     * @return rtfImporter
     */
    public final RtfImporter getImporter() {
        return rtfImporter;
    }
    

    

    // STATIC METHODS FOR RUNNING UPL PROCESSORS //////////////
    
    /**
     * @param cc
     * @return Returns a rtfImporter (unique to the pipeline), created and stored in the pipeline on first use
     */
    public static final RtfImporter importerFor(AbstractComponent cc) {
        // With no component, each call returns a new, unshared importer. Otherwise one importer is
        // stored under "rtfimport:ImporterObject" and reused for the whole pipeline.
        if (cc == null) return new RtfImporter();
        RtfImporter rtfImporter = (RtfImporter)cc.getPipeline().getPipelineVariable("rtfimport:ImporterObject", null);
        if (rtfImporter == null) {
            cc.getPipeline().setPipelineVariable("rtfimport:ImporterObject", new RtfImporter(cc.getPipeline()));
            // The recursive call reads the stored importer back, so every caller gets the instance
            // held in the pipeline.
            return importerFor(cc);
        } else {
            return rtfImporter;
        }
    }
    
    
    /**
     * @param pipe
     * @return Returns a rtfImporter unique to the pipeline
     */
    public static final RtfImporter importerForPipeline(Pipeline pipe) {
        // Same sharing rule as importerFor, keyed by the pipeline itself; a null pipeline gives a
        // new importer on each call.
        if (pipe == null) return new RtfImporter();
        RtfImporter rtfImporter = (RtfImporter)pipe.getPipelineVariable("rtfimport:ImporterObject", null);
        if (rtfImporter == null) {
            pipe.setPipelineVariable("rtfimport:ImporterObject", new RtfImporter(pipe));
            return importerForPipeline(pipe);
        } else {
            return rtfImporter;
        }
    }
    

    /**
     * The function serves as wrapper for initializeModule in the program.
     * @param c
     * @return the value returned by program.initializeModule
     * @throws UPLRunException
     */
    public AbstractComponent.ActionMode initializeModule(Context c) throws UPLRunException {
        return program.initializeModule(c);
    }
    
    /**
     * The function serves as wrapper for finalizeModule in the program.
     * @param c
     * @param infos
     * @return The value returned by program.finalizeModule
     * @throws UPLRunException
     */
    public AbstractComponent.ExecutionResult finalizeModule(Context c, AbstractComponent.ExecutionResult infos) throws UPLRunException {
        // This returns the program's finalize result for the given action infos.
        return program.finalizeModule(c, infos);
    }
    
    
    
    
    /**
     * The function serves as wrapper for errorFinalize in the program.
     * @param c
     * @return the value returned by program.errorFinalize
     * @throws UPLException
     */
    public UPLValue runErrorFinalize(Context c) throws UPLException {
        return program.errorFinalize(c);
    }
    
    /**
     * The function serves as wrapper for finalize in the program.
     * @param c
     * @return the value returned by program.finalize
     * @throws UPLException
     */
    public UPLValue runFinalize(Context c) throws UPLException {
        return program.finalize(c);
    }
    
    /**
     * The function serves as wrapper for initialize in the program.
     * @param c
     * @return the value returned by program.initialize
     * @throws UPLException
     */
    public UPLValue runMain(Context c) throws UPLException {
        // This runs the program's initialize section; runUplProcessor uses its value to decide
        // whether to walk the tree.
        return program.initialize(c);
    }
    
    /**
     * The function serves as wrapper for main in the program.
     * @param c
     * @return the value returned by program.main
     * @throws UPLException
     */
    public UPLValue runPreamble(Context c) throws UPLException {
        // This runs the program's main section.
        return program.main(c);
    }
    
    /**
     * The function serves as wrapper for executeFunction in the program.
     * @param c
     * @param functionName
     * @return The value returned by the called function (program.executeFunction)
     * @throws UPLException
     */
    public UPLValue callFunctionByName(Context c, String functionName)
            throws UPLException {
        return program.executeFunction(c, functionName);
    }
    
    /**
     * The function serves as wrapper for executeFunctionCall in the program.
     * @param c
     * @param fc
     * @return the value returned by program.executeFunctionCall
     * @throws UPLException
     */
    public UPLValue evaluateFunctionCall(Context c,
            FunctionCall fc) throws UPLException {
        return program.executeFunctionCall(c, fc);
    }
    
    /**
     * The function serves as wrapper for executeStatementsGroup in the program.
     * @param c
     * @param ucb
     * @return The value returned by program.executeStatementsGroup
     * @throws UPLException
     */
    public UPLValue evaluateUplCall(Context c, Statements ucb)
            throws UPLException {
        return program.executeStatementsGroup(c, ucb);
    }
    
    /**
     * The function serves as wrapper for 'messageText' in the program.
     * @param c
     * @return the String value returned by program.messageText, or null if it is empty
     * @throws UPLException
     */
    public String evaluateOptionalString(Context c) throws UPLException {
        // An empty message text is returned as null, so callers need only one check.
        String s = program.messageText(c).getAsString();
        if (s.equals("")) return null;
        else return s;
    }
    
    /**
     * The function can be used to check if there are any pending blocks in the program.
     * @return true, if there are pending blocks in(!) the program body
     */
    public boolean hasPendingBlocks() {
        return (program.getRules().size() > 0);
    }
    
    
    /**
     * Sets the current scope depth.
     * @param scopeDepth
     */
    public void setScopeDepth(int scopeDepth) {
        this.scopeDepth = scopeDepth;
    }
    
    /**
     * Enters the given scope depth; collectors registered at deeper scopes are unregistered.
     * @param depth
     */
    public void enterScope(int depth) {
        // Collectors registered deeper than depth are dropped. For example, enterScope(2) removes
        // "3#x" but keeps "2#y" and "0#z".
        unregisterCollectorsFrom(depth + 1);
        this.scopeDepth = depth;
    }
    
    /**
     * Keys must have the form "<int>#name", or parseInt fails. Removing through the iterator keeps
     * the loop valid while entries are deleted.
     */
    private void unregisterCollectorsFrom(int depth) {
      Iterator<String> it = collectors.keySet().iterator();
      LogEventCollector lec;
      while(it.hasNext()){
          String k = it.next().toString();
          if(Integer.parseInt( k.substring(0,k.indexOf('#')) )>=depth){
              lec = collectors.get(k);
              it.remove();
              // Each dropped collector is also unregistered from everything it listens to, not
              // just removed from the map.
              lec.unregisterFromAll();
          }
      }
    }
    
    /**
     * Names are unique across all depths: a name already registered at any depth returns false and
     * the existing collector is kept. New entries are stored under the current scope depth.
     */
    public boolean registerCollector(String name, LogEventCollector lec){
        Iterator<String> it = collectors.keySet().iterator();
        while(it.hasNext()){
            String k = it.next().toString();
            if( k.substring(k.indexOf('#')+1).equals(name)){
                return false;
            }
        }
        collectors.put(scopeDepth+"#"+name, lec);
        return true;
    }
    
    /**
     * Because registerCollector keeps names unique, at most one key can match. Returns null when
     * none does.
     */
    public LogEventCollector findCollector(String name){
        Iterator<String> it = collectors.keySet().iterator();
        while(it.hasNext()){
            String k = it.next().toString();
            if( k.substring(k.indexOf('#')+1).equals(name)){
                return  collectors.get(k);
            }
        }
        return null;
    }
    
    
    /**
     * This function removes all attributes from 'input' that are specified in the 'filter'-block
     * of the PPL preamble.
     * @param input The element to be filtered.
     */
    public void removeFilteredAttributes(Element input) {
        NamedNodeMap nnm = input.getAttributes();
        // The loop runs backwards because removing an attribute shifts the indices of the live
        // NamedNodeMap.
        for(int i = nnm.getLength()-1; i >= 0; i--) {
            if (getProgram().getDefinitions().isFilteredAttribute((Attr)nnm.item(i)))
            {
                input.removeAttributeNode((Attr)nnm.item(i));
            }
        }
    }
    
    /**
     * The function gives acces to the default qualified name.
     * @return The default qualified name belonging to the actual program
     */
    public final QualifiedName getDefaultQualifiedName() {
        return getProgram().getDefinitions().getDefaultQualifiedName();
    }

    /**
     * @return Variable which can be used by modules to ensure a sequence of
     *         ascending numbers (e.g. ol)
     */
    public int getSequence() {
        return this.sequence;
    }

    /**
     * Sets the sequence variable
     * 
     * @param sequence
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * The parameter frames of the running program; a new stack is made by each runProgram.
     */
    public ParameterStack getParameterStack() {
        return parameterStack;
    }

    /**
     * The parameter values provided before the run, keyed by the expanded parameter name.
     */
    public Hashtable<String, UPLValue> getProvidedParameterValues() {
        return parameters;
    }

    /**
     * Appends text to the runner results.
     */
    public void appendResult(UPLString text) {
        result.append(text.getAsString());
    }

    /**
     * @return the text appended to the runner results so far
     */
    public UPLString getResultString() {
        return new UPLString(result.toString());
    }

    /**
     * Sets the step mode of the run state to the exit code of the debugger dialog (1 resume,
     * 3 step, 4 next line) chosen on the given line.
     */
    public void setDebuggerMode(int mode, int line) {
        runState.setStepMode(mode, line);
    }

    /**
     * The function returns the depth limit.
     */
    public int getDepthLimit() {
        return depthLimit;
    }

    /**
     * The function is used to set the depth limit.
     */
    public void setDepthLimit(int limit) {
        depthLimit = limit;
    }
    

    /**
     * This function provides a method to run uplProcessor for the server.
     * 
     * 
     * @param uplCall
     *      a UPL block (starting with "{") or a function call
     * @param fc
     *      a function call, used if uplCall is null
     * @param ftn
     *      a function name, used if uplCall and fc are null
     * @param generateId
     *      generate id of node to query
     * @param cc
     *      AbstractComponent from the calling component
     * @param ls
     *      LogSource for PPL messages
     * @param parameters
     *      parameter bindings for the PPL program
     * @param uplProgram
     *      source of the PPL program
     * @param uplSourceFile
     *      source file of the PPL program
     * @return
     *      the result of the call and the output values of the run state
     * @throws UPLRunException
     */
    public static Pair<UPLValue, Map<QualifiedName, UPLValue>> runUplForServer(String uplCall, String fc, String ftn, String generateId, AbstractComponent cc, LogSource ls, Map<String, UPLValue> parameters, String uplProgram, DiskFile uplSourceFile) throws UPLRunException{

        // A null log source falls back to the static logger. cc, in contrast, must not be null,
        // since its resolver and pipeline are read directly.
        if(ls == null)
        {
            ls = StaticLogger.getLogger();
        }
        
        // create a new runner and use uplFile as source
        UPLRunner uplRunner = new UPLRunner(uplSourceFile, cc.getPipeline().getResolver(), importerForPipeline(cc.getPipeline()), ls);
        // will be initialized with the root of the TVT of pipeline
        Context runnerContext = null;
        //PPL will be executed on the node specified by generateId. If no node was specified, the document root will be used
        Node contextNode = null;
        // A given generate-id has to match exactly one node in the pipeline's DOM, or the call
        // fails before the program is parsed.
        if(generateId != null){
            // get the node specified by generateId
            NamespaceManager nsm = new NamespaceManager();
            nsm.addNamespace("uci", "http://www.infinity-loop.de/namespace/2006/upcast-internal");
            // generated ids never contain quotes; such an id matches no node and is not put into the XPath
            List contextNodes = generateId.indexOf('\'') >= 0 ? Collections.emptyList() : XMLTools.evaluateXPathDOM(nsm, cc.getPipeline().getUpcastDocument(), cc.getPipeline().getDomDocument(), "//node()[generate-id()='" + generateId + "']");
            if(contextNodes.size() == 1){
                contextNode = (Node) contextNodes.get(0);
            }else
            {
                throw new UPLEvalException("Query for uci:node-id '" + generateId + "' did not result in exectly one node (found " + contextNodes.size() + " nodes).");
            }
        }else
        {
            // Without a pipeline and without an id, the program runs with a null context node.
            if(cc.getPipeline() != null){
                contextNode = cc.getPipeline().getDomDocument();
            }
        }
        if(generateId != null)
        {
            ls.detail("static:runUPLProcessorForServer (for element with generate-id()='" + generateId + "')");
        }else
        {
            if(contextNode!=null){
                ls.detail("static:runUPLProcessorForServer (for root element)");
            }else{
                ls.detail("static:runUPLProcessorForServer (for no root element)");
            }  
        }
        runnerContext = new Context(contextNode, cc, uplRunner, true);
        
        //set the parameter bindings
        if (parameters != null) {
            // Parameters are bound before runProgram so that declareGlobalParameters can see them.
            Iterator<String> keys = parameters.keySet().iterator();
            while(keys.hasNext()){
                String key = keys.next();
                uplRunner.setParameter(key, parameters.get(key));
            }
        }
        
        //reset runState for each run request
	uplRunner.runProgram(uplProgram, runnerContext);
        UPLValue output;
        
        //depending on the period called by call = uplCall the programm will parse the script either into a PPL-Call object or into a function
        if(uplCall != null){
            // Precedence is uplCall, then fc, then ftn. A uplCall starting with "{" is parsed as
            // an action block; anything else is parsed as a function call.
            if(uplCall.trim().startsWith("{")){
                //call is a upl command
                Statements ucb = null;
                try{
            	    ucb = new UPLTranslator().translateStatementsGroup(uplCall, uplRunner.program.getDefinitions(), null, null, null);
                }catch(UPLParsingException ee)
                {
                    throw new UPLEvalException("Exception while parsing uplCall: " + ee.getMessage() + " for uplCall: '" + uplCall + "'");
                }
                output = uplRunner.evaluateUplCall(runnerContext,ucb);
            } else {
                //uplCall is a function call
                output = runFunctionCall(uplCall, uplRunner, runnerContext);
            }
        } else if (fc != null){
            //fc is a function call
            output = runFunctionCall(fc, uplRunner, runnerContext);
        } else {
            output = null;
            try {
                // ftn must not be null when uplCall and fc are both null. Parentheses are rejected
                // so a call expression cannot pass as a plain name.
                if( ftn.contains("(") | ftn.contains(")") ){
                    throw new UPLValueException("the functionName '" + ftn + "' may not contain the characters '(' and ')'.");
                }
                output = uplRunner.callFunctionByName(runnerContext, ftn);
            }catch(UPLException e){
                // Every UPLException here, including the check above, is rethrown as
                // UPLValueException carrying the original text.
                throw new UPLValueException("Error while processing upl call on server for request:functionName: " + e.toString());
            }
        }
        // If the call marked the context node as removed, it is detached from its parent before
        // the result is returned.
        if (cc.getPipeline() != null && cc.getPipeline().getUpcastDocument().getXNode(contextNode).isHasContent()) {
            UpcastDocument.removeChild((contextNode.getParentNode()), contextNode);
            
        }
        // The result pairs the call's value with the output values collected in the run state.
        Pair<UPLValue, Map<QualifiedName, UPLValue>> result = new Pair<UPLValue, Map<QualifiedName, UPLValue>>(output, uplRunner.runState.getOutputValues());
    
        return result;
    }
     
    public static UPLValue runFunctionCall(String fc, UPLRunner uplRunner, Context runnerContext) throws UPLRunException
    {
        FunctionCall functionCall= null;
        try {
    	    // Parse errors are rethrown as UPLException that includes the source of the call.
    	    functionCall = new UPLTranslator().translateFunctionCall(fc, uplRunner.program.getDefinitions(), null, null, null);
        } catch(UPLParsingException ee) {
            throw new UPLEvalException("Exception while parsing functionCall: " + ee.getMessage() + " for functionCall: '" + fc + "'");
        }
        return uplRunner.evaluateFunctionCall(runnerContext,functionCall);
    }


   


    /**
     * The function is used to call the uplProcessor. It executes the given source code of a uplProcessor.
     * 
     * @param CC The component using the uplProcessor
     * @param cfg log source for UPL messages
     * @param uplSource The string with the code of the uplProcessor
     * @param startNode the node on which the uplProcessor has to be executed
     * @param groupNodes if true the nodes are grouped after the tree has been processed
     * @param splitElements if true the elements are split after the tree has been processed
     * @return the value of the finalize or error-finalize section, or null for an empty source
     */
    public static UPLValue runUplProcessor(AbstractComponent CC, LogSource cfg, String uplSource, Node startNode, boolean groupNodes, boolean splitElements) {
        UPLRunner uplRunner = null;
        Context c = null;
        UPLValue v = null;
        UPLValue retval = null;
        // A blank source returns null without creating a runner, so no finalize section runs.
        if(uplSource.trim().length() == 0)
        {
            return retval;
        }
        // Evaluate Parameters
        uplSource = CC.expandVariables(uplSource);
        CC.issueDebug(7, uplSource);
        try {
            // A Module uses its own filter as the importer; other components share the
            // pipeline's importer.
            uplRunner = new UPLRunner((CC.getPipeline().getPipelineBase()), (CC.getPipeline().getResolver()), CC instanceof Module ? ((Module)CC).getFilter() : importerFor(CC), cfg);
            c = new Context((CC.getPipeline().getDomDocument()), CC, uplRunner, true);
            try {
                uplRunner.runProgram(uplSource, c);
            } catch (UPLRunException e) {
                throw new UpcastException(new LogEvent(-154, new Object[] {
                    e.toString()
                }));
            }
        } catch (UpcastException e) {
            e.flushToLogger(cfg);
        } catch (Exception e) {
            e.printStackTrace();
            (new UpcastException(e)).flushToLogger(cfg);
        }
        // A program that could not be parsed has been reported above; nothing of it runs.
        if (uplRunner == null || uplRunner.getProgram() == null) {
            return retval;
        }
        try {
            // The enter and leave flags are cleared on the whole tree below the context node
            // before initialize runs.
            uplRunner.clearNodeFlags(c.getContextNode());
            v = uplRunner.runMain(c);
            retval = v;
        } catch (UPLException e) {
            CC.issueMessage(-158, new Object[] {
                e.toString()
            });
            v = null;
            try {
                retval = uplRunner.runErrorFinalize(c);
            } catch (UPLException e2) {
                CC.issueMessage(-158, new Object[] {
                    e2.toString()
                });
                // An error inside error-finalize is reported, and its text is returned as a void
                // value instead of being thrown.
                retval = new UPLVoid("exception occurred in error-finalize: " + e2.toString());
            }
            return retval;
        }
        // use initialize result to decide whether to process further or not
        try {
            // A false effective value means continue. For example, initialize returning 0 leads to
            // the tree walk; any value that counts as true skips it.
            if (!v.getEffectiveBooleanValue()) {
                // startNode may be null; a document without a document element only logs a note.
                if (startNode != null && startNode.getOwnerDocument().getDocumentElement() != null) {
                    // The tree is walked only if the program body has blocks; grouping and
                    // splitting still run without it.
                    if (uplRunner.hasPendingBlocks()) {
                        uplRunner.processNode(CC, startNode);
                    }
                    // Grouping runs before splitting, and both run only after the walk and only
                    // for a Module.
                    if (groupNodes && CC instanceof Module) {
                        (new Grouper((Module)CC, uplRunner.getDefaultQualifiedName())).run();
                    }
                    if (splitElements && CC instanceof Module) {
                        (new ElementSplitter((Module)CC, uplRunner)).run();
                    }
                } else {
                    CC.issueDebug(1, "NOTE: running UPL processor on empty document");
                }
            } else // => !v.asBoolean
            {
                CC.issueInfo("skipping UPL tree processing since initialize() returned a value != 0: " + v.toString());
            }
        } catch (UPLRunException e) {
            CC.issueMessage(-158, new Object[] {
                e.toString()
            });
            // This replaced value is not returned; finalize below still runs and chooses its
            // branch by hasFailed().
            v = new UPLVoid("exception occurred while processing initialize() or traversing tree: " + e.toString());
        }
        // request final state
        try {
            // failed was set by executeProgram if any node's run threw during the walk.
            if (!uplRunner.hasFailed()) {
                retval = uplRunner.runFinalize(c);
            } else {
                retval = uplRunner.runErrorFinalize(c);
            }
        } catch (UPLException e) {
            CC.issueMessage(-158, new Object[] {
                e.toString()
            });
            // Finalize errors are not thrown; the caller gets a void value carrying the message.
            retval = new UPLVoid("exception occured in finalize or error-finalize: " + e.toString());
        }
        return retval;
    }

    /**
     * The recursion depth equals the tree depth. Getting the XNode here does not need a pipeline.
     */
    public void clearNodeFlags(Node node) {
        UpcastDocument.getXNodeNoPipeline(node).setSuppressed(false);
        UpcastDocument.getXNodeNoPipeline(node).setFinished(false);
        NodeList nl = node.getChildNodes();
        for(int i = 0; i < nl.getLength(); i++){
            clearNodeFlags(nl.item(i));
        }
    }
    
}
