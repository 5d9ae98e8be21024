package de.lanrovia.upcast.upl.compile;

import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.modules.process.grouping.ColorGrouper;
import de.lanrovia.upcast.modules.process.grouping.ElementSplitter;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.upcast.upl.ast.UPLSheet;
import de.lanrovia.upcast.upl.ast.UPLException;
import de.lanrovia.upcast.upl.ast.UPLExecutionException;
import de.lanrovia.upcast.upl.core.TokenStream;
import de.lanrovia.upcast.upl.core.UplParser;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogEventCollector;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.markup.XNode;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A class to perform UPL processing tasks on an ``upl:rules`` script.
 * An instance of this class is used to control a single
 *  program run on one or more nodes.
 */
public class UPLRunner {
  /**
   * Set by execute() and required by every other method that runs the program. Calling them before
   * execute() has succeeded reaches a null program.
   */
  protected UPLSheet program = null;
  private int level = 0;
  private ParameterStack parameterStack = null;
  private Hashtable parameters = null;
  private java.util.Stack contextStack = null;
  private UPLString exitMode = null;
  private boolean stopped = false;
  private boolean failed = false;
  private DiskFile file;
  private LogSource logSource;
  private RtfImporter importer = null;
  /**
   * Keys have the form "level#scope", for example "3#errors" for scope "errors" registered at
   * level 3. Values are LogEventCollector objects.
   */
  private HashMap collectors = new HashMap();
  /**
   * Starts at 1, not 0.
   */
  private int nodeIndex = 1;
  private int errorCount = 0;
  /**
   * Debugger state: the last choice of the debug dialog (3 step into, 4 step over the line) and
   * the line that step over leaves.
   */
  private int stepMode = 0;
  private int stepLine = 0;
  
  
  /** Creates a new UPL Script Execution Object.
   * @param src (DiskFile) The UPL Script file to execute.
   * @param logSource (LogSource) The logging facility that the runner may log messages to.
   */
  public UPLRunner(DiskFile src, RtfImporter importer, LogSource logSource) {    
    this.file = src;
    this.importer = importer;
    this.parameters = new Hashtable();
    this.logSource = logSource;
  }
  
  /**
   * Prepares a UPL Program and a UPL Runner Object for execution.
   * <ul>
   * <li> creates ParameterStack object
   * <li> sets the default Exit Mode to 'break'
   * <li> sets up the context stack
   * <li> parses and prepares the program
   * </ul>
   * @throws UPLException
   * @see #addParameter 
   */
  public void execute(String script, NodeContext context) throws UPLException {
    /* create the parameter stack but leave the parameters table empty for
     * client methods to stuff values into it.  
     */
    this.parameterStack = new ParameterStack(this);
    
    /* init some flags */
    this.exitMode = new UPLString("break");
    this.stopped = false;
    this.failed = false;
    this.contextStack = new java.util.Stack();
    // The context stack always starts with a base style built from the importer, so the first
    // lookup never finds it empty.
    contextStack.push(new RtfStyle(importer));
    // Flags are reset on every execute(), so a runner reused for another script starts neither
    // stopped nor failed.
    this.stopped = false;
    this.failed = false;

    /* parse script */
    this.program = new UplParser(new TokenStream(script, this.file.getPathOnly().toURLStringNoTrailingSeparator())).parseProgram();
    // The program is prepared before it is bound to the context.
    this.program.setSettings(new BreakpointManager());
    this.program.applySettings();
    this.program.bindParameters(context);
    return;
  }

  /** Adds a parameter to this run. An already provided value is overwritten.
   * @param key
   * @param value
   */
  public void addParameter(String key, UPLValue value) {
    // Overwriting is allowed and only logged. Hashtable rejects a null key or value.
    if(parameters.containsKey(key))
      this.getLogSource().info("Value for parameter '" + key + "' was already provided (" + ((UPLValue)parameters.get(key)).getAsUPL() + ") and will now be overwritten (" + value.getAsUPL() + ").");
    parameters.put(key, value);
  }

  /**
   * Gets the LogSource configured for this UPLRunner.
   * @return The associated UPLRunner's LogSource.
   */
  public final LogSource getLogSource() {
    return this.logSource;
  }
  
  /** Evaluates the UPL Program on a single node context. If evaluation fails,
   * the runner is marked as failed.
   *
   * @param context
   * @return whatever the program returned
   * @see #getStringValue
   */
  public UPLValue evaluate(NodeContext context) throws UPLException {
    try {
        // The defaultRuleMode option is appended to the context before every evaluation, not once
        // per run.
        context.appendString(new UPLString(program.getFunctions().getSetValue("defaultRuleMode").getAsString()));
        return this.program.execute(context);
    } catch (UPLException ex) {
        // Once set, failed stays true for the rest of the run. runUpl uses it to choose
        // error-finalize over finalize.
        failed = true;
        throw ex;
    }
  }
  
  /** Runs the UPL rule set on a Node and, if enabled, on its children. This method does not carry out any
   * optimizations like color grouping, but just properly runs the UPL program. The runner returns
   * immediately if it is stopped, i.e. if the UPL program called the exit-action. */
  public Node processNode(AbstractComponent client, Node mNode) throws UpcastException {
    if(isStopped())
      return mNode; /* runner aborted, return immediately */

    client.getPipeline().getDomHelper().getUserInfo(mNode);
    NodeContext context = new NodeContext(mNode, client, this, true);
    if(this.getLogSource().isDebugEnabled()) client.issueDetail("PPL @ {0}: style={1}", new Object[]{
      mNode.getNodeName().intern(), context.getStyleData().toString().intern()});
    XNode markup;
    try {
      this.evaluate(context);
      // The program may have replaced the node, so the node is re-read from the context before its
      // markup is looked up.
      mNode = context.getNode();
      markup = client.getPipeline().getDomHelper().getUserInfo(mNode);
      // A document name of "exit" is how the program requests a stop. Later calls then return at
      // once through isStopped().
      if (context.getExitMode().getAsString().equals("exit")) {
        this.setStopped(true);
      }
      if (this.isStopped()) {
        return mNode;
      }

      if (client.getPipeline().isAborted()) {
        // Cancellation is not a UPLException, so it escapes the handler below and aborts the whole
        // traversal.
        throw new UpcastException(client.issueMessage(-142, (Object[])null)); /* cancel run permanently */
      }
    } catch (UPLException e) {
      // A UPL error does not propagate. It is logged and the runner is stopped, so every remaining
      // sibling and ancestor returns unprocessed.
      client.issueMessage(-158, new Object[]{e.toString()});
      this.setStopped(true);
      return mNode;
    } catch (UpcastException e) {
      throw e;
    }

    // Children of a deleted node, or of a node whose context disables descent, are skipped.
    if(!markup.isSuppressed() && context.isEnabled()) { 
      processChildren(client, mNode);
    }


    /* If leave-events are enabled, the rules are evaluated once more after the children were processed. */
    Node nxtNode = context.getNode();
    int numfu = 0;
    boolean ok = false;
    // A missing or unreadable leaveEvents option counts as false. Any exception is swallowed here.
    try {
        UPLValue testBoolean = context.getRealmContext().getSetValue("leaveEvents");
        ok = testBoolean.getEffectiveBooleanValue();
    } catch (Exception e) {
    }
    if (ok) {
      client.getPipeline().getDomHelper().getUserInfo(nxtNode);
      // The leave pass builds its context with false where the entry pass uses true.
      NodeContext context2 = new NodeContext(nxtNode, client, this, false);
      try {
        this.evaluate(context2);

        nxtNode = context2.getNode();
        if (context2.getExitMode().getAsString().equals("exit")) {
          this.setStopped(true);
        }
        if (this.isStopped()) {
          return nxtNode;
        }
        
        if (client.getPipeline().isAborted()) {
          throw new UpcastException(client.issueMessage(-142, (Object[]) null)); /* cancel run permanently */
        }
        
        return nxtNode;
      } catch (UPLException e) {
        client.issueMessage(-158, new Object[]{e.toString()});
        this.setStopped(true);
        return nxtNode;
      } catch (UpcastException e) {
        throw e;
      }
    }
    else
    {
    return nxtNode;
    }
  }


  /* Processes the children of a node; a child whose markup is marked as deleted is removed. */
  protected void processChildren(AbstractComponent client, Node mNode) throws UpcastException {
    if(mNode.hasChildNodes()) {
      Node nxtNode = mNode.getFirstChild();
      Node passNode = null;
      while(nxtNode != null) {
          // processNode may return a different node than it was given. Iteration continues from
          // the returned node.
          Node procedNode = processNode(client, nxtNode);
          passNode = procedNode;
          // The next sibling must be read before the removal below, because a removed node no
          // longer has a sibling.
          nxtNode = procedNode.getNextSibling();
          if(client.getPipeline().getDomHelper().getUserInfo(passNode).isSuppressed()) {
            DomHelper.removeChild(passNode.getParentNode(), passNode);
          }
      }
    }
  }
  
  public final boolean isStopped() {
    return stopped;
  }
  
  public final void setStopped(boolean val) {
    this.stopped = val;
  }
  
  public UPLString getExitMode() {
    return exitMode;
  }
  
  public void setExitMode(UPLString exitMode) {
    this.exitMode = exitMode;
  }
  
  public ParameterStack getParameterStack() {
    return parameterStack;
  }

  public java.util.Hashtable getParameters() {
    return parameters;
  }
  
  public final UPLSheet getProgram() {
    return program;
  }
  
  public final boolean isFailed() {
    return failed;
  }
  
  public final RtfImporter getImporter() {
    return importer;
  }
  
  public AbstractComponent.ActionMode findRule(NodeContext context) throws UPLException {
      return this.program.getInitializeAction(context);
  }
  
  public AbstractComponent.ExecutionResult runFinalize(NodeContext context, AbstractComponent.ExecutionResult executionResult) throws UPLException {
      return this.program.runFinalize(context, executionResult);
  }
  
  public UPLValue errorFinalize(NodeContext context) throws UPLExecutionException {
      return this.program.runErrorFinalize(context);
  }
  
  public UPLValue finalize(NodeContext context) throws UPLExecutionException {
    return this.program.runFinalizeCode(context);
  }
  
  public UPLValue initialize(NodeContext context) throws UPLExecutionException {
    return this.program.runInitialize(context);
  }
  
  public UPLValue evaluateMain(NodeContext context) throws UPLExecutionException {
    return this.program.runMain(context);
  }
  
  public String getStringValue(NodeContext context) throws UPLExecutionException {
    String val = this.program.runMessageText(context).getAsString();
    // An empty message text is reported as null, never as "".
    return (val.equals("")) ? null : val;
  }

  public boolean hasActiveStructures() {
    // Tree traversal in runUpl is skipped entirely when the program body is empty.
    return (this.program.getBody().getRuleCount() > 0);
  }

  public void setDepth(int size) {
    this.level = size;
  }
  
  public void popToDepth(int endLevel) {
    // Collectors registered deeper than endLevel are discarded. For example, popping to 2 removes
    // "3#x" and "4#y" but keeps "2#z".
    this.unregisterCollectorsFrom(endLevel+1);
    this.level = endLevel;
  }
  
  private void unregisterCollectorsFrom(int level) {
    for(Iterator iter = this.collectors.keySet().iterator(); iter.hasNext();) {
      String scopedName = iter.next().toString();
      int index = scopedName.indexOf( '#' );
      // The depth is the part before the first '#'. A scope name may itself contain '#'.
      int depth = Integer.parseInt(scopedName.substring(0, index));
      if(depth >= level) {
        LogEventCollector collector = (LogEventCollector)this.collectors.get(scopedName);
        // Removal goes through the iterator so the key set is not changed under a live iteration.
        iter.remove();
        collector.unregisterFromAll();
      }
    }
  }
  
  /**
   * Registers a new collector.
   * @param targetScope The address at which the collector's content may be polled.
   * @param collector The Collector to register.
   * @return True if no previous collector registered with the same name exists, false if such a collector is
   * already registered.
   */
  public boolean registerCollector(String targetScope, LogEventCollector collector) {
    // Scope names must be unique across all levels, not just the current one. A duplicate name is
    // rejected even at a different depth.
    for(Iterator iter = this.collectors.keySet().iterator(); iter.hasNext();) {
      String scopedName = iter.next().toString();
      int index = scopedName.indexOf( '#' );
      String collectorName = scopedName.substring(index+1);
      if(collectorName.equals(targetScope)) {
        return false;
      }
    }
    // The key records the current level, which popToDepth later uses to discard this collector.
    this.collectors.put(this.level + "#" + targetScope, collector);
    return true;
  }
  
  /**
   *
   * @param targetScope The collector identifier (i.e. the 'scope')
   * @return The collector registered under the given scope or null if there is no matching collector.
   */
  public LogEventCollector getCollector(String targetScope) {
    // Registration rejects duplicate scope names, so at most one entry can match.
    for(Iterator iter = this.collectors.keySet().iterator(); iter.hasNext();) {
      String scopedName = iter.next().toString();
      int index = scopedName.indexOf( '#' );
      String collectorName = scopedName.substring(index+1);
      if(collectorName.equals(targetScope)) {
        return (LogEventCollector)this.collectors.get(scopedName);
      }
    }
    return null;
  }

  public void removeFilteredAttributes(Element mElement) {
    final org.w3c.dom.NamedNodeMap namedNodeMap = mElement.getAttributes();
    // The NamedNodeMap is live, and removing an attribute shifts later indexes down. Walking
    // backwards keeps every unvisited attribute at its index.
    for (int x = namedNodeMap.getLength()-1; x >= 0; x--) {
      if (this.getProgram().getFunctions().isId((org.w3c.dom.Attr)
                                              namedNodeMap.item(x))) {
        mElement.removeAttributeNode((org.w3c.dom.Attr)namedNodeMap.item(x));
      }
    }
  }

  public int getStepMode() {
    return stepMode;
  }

  public int getStepLine() {
    return stepLine;
  }

  public void setBreakLine(int line) {
    this.stepLine = line;
  }

  public void applyDebugResult(int result) {
    this.stepMode = result;
  }

  public int getNodeIndex() {
    return nodeIndex;
  }

  public void setNodeIndex(int nodeIndex) {
    this.nodeIndex = nodeIndex;
  }

  public int getErrorCount() {
    return errorCount;
  }

  public void setErrorCount(int errorCount) {
    this.errorCount = errorCount;
  }
  
  /**
   * A function to run the UPL Processor on a specific sheet and for a certain node.
   *
   * @param client
   * @param logSink
   * @param sheet
   * @param node
   */
  public static UPLValue runUpl(AbstractComponent client, LogSource logSink,
                                                String sheet, final Node node,
                                                boolean doColorGrouping, boolean doElementSplit) {
    UPLValue uresult = null;
    UPLRunner runner = null;
    String val = null;
    NodeContext context = null;
    // A blank sheet returns null before any runner is created.
    if(sheet.trim().length() == 0) return null;
    // Variables are expanded before parsing, and the expanded text is what gets executed.
    val = client.expandVariables(sheet);
    client.issueDebug(7, val);
    try {
      // A Module supplies its own filter as importer. Other components share the importer stored
      // in the pipeline.
      runner = new UPLRunner(client.getPipeline().getPipelineBase(),
                             (client instanceof Module) ?
                              ((Module)client).getFilter():
                              getOrCreateImporter(client), logSink);
      context = new NodeContext(client.getPipeline().getDocument(), client, runner, true);
      try {
        runner.execute(val, context);
      } catch (UPLException UPLException) {
        throw new UpcastException(new LogEvent(-154,
                                              new Object[] {UPLException.toString()}));
      }
    } catch(UpcastException upex) {
      // Setup and parse failures are written to the log instead of being thrown to the caller.
      upex.flushToLogger(logSink);
      return null;
    } catch(Exception exc) {
      exc.printStackTrace();
      (new UpcastException(exc)).flushToLogger(logSink);
      return null;
    }
    try {
        uresult = null;
        uresult = runner.initialize(context);
    } catch (UPLExecutionException UPLExecutionException) {
      // If initialize fails, error-finalize runs and its value is returned at once. Both the tree
      // traversal and finalize are skipped.
      client.issueMessage(-158, new Object[]{UPLExecutionException.toString()});
      try {
        uresult = runner.errorFinalize(context);
      } catch (UPLExecutionException UPLExecutionException1) {
        client.issueMessage(-158, new Object[]{UPLExecutionException1.toString()});
        uresult = new UPLVoid("exception occurred in error-finalize: " + UPLExecutionException1.toString());
      }
      return uresult;
    }
    try {
      // Only an initialize result whose effective boolean value is false lets the tree be
      // processed. Any true value skips it.
      if (uresult.getEffectiveBooleanValue() == false) {
        if (node == null ||
            node.getOwnerDocument().getDocumentElement() == null) {
          client.issueDebug(1, "NOTE: running UPL processor on empty document");
        }
        else {
          if (runner.hasActiveStructures()) {
            runner.processNode(client, node);
          }
          // Grouping and splitting run after the traversal, even if the program stopped it early,
          // and only for Module clients.
          if (doColorGrouping && client instanceof Module) {
            (new ColorGrouper( (Module) client)).group();
          }
          if (doElementSplit && client instanceof Module) {
            (new ElementSplitter( (Module) client, runner)).process();
          }
        }
      }
      else {
        client.issueInfo("skipping UPL tree processing since initialize() returned a value != 0: " + uresult.toString());
      }
    }
    catch(UPLException uple) {
      client.issueMessage(-158, new Object[]{uple.toString()});
      // The traversal error replaces the result, but finalize or error-finalize below still runs.
      uresult = new UPLVoid("exception occurred while processing initialize() "
                            + "or traversing tree: " + uple.toString());
    }
    try {
      // failed is set only by evaluate(). A UPL error during traversal therefore leads here to
      // error-finalize.
      if (!runner.isFailed()) {
        uresult = runner.finalize(context);
      }
      else {
        uresult = runner.errorFinalize(context);
      }
    } catch (UPLExecutionException UPLExecutionException2) {
        client.issueMessage(-158, new Object[]{UPLExecutionException2.toString()});
        uresult = new UPLVoid("exception occured in finalize or error-finalize: "
                              + UPLExecutionException2.toString());
      }
    return uresult;
  }
  
  public static final RtfImporter getOrCreateImporter(AbstractComponent context) {
    // The importer is cached as a pipeline variable. After storing a new one, the method re-reads
    // it so the returned instance is always the stored one.
    RtfImporter importer = (RtfImporter) context.getPipeline().getPipelineVariable("rtfimport:ImporterObject", null);
    if(importer == null) {
      context.getPipeline().setPipelineVariable("rtfimport:ImporterObject", new RtfImporter(context.getPipeline()));
      return getOrCreateImporter(context);
    }
    return importer;
  }
}
