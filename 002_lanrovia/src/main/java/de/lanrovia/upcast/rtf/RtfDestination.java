package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.log.LogSource;

/**
 * Base of every RTF destination. A destination receives the tokens of its group through
 * processToken until that returns false (its group has ended). While a child destination is set,
 * tokens are passed on to the child instead; when the child ends it is dropped.
 *
 * Two ways of handing over a token: the single-token dispatch (passToChild, delegate,
 * reprocess, ...) passes one token down the child chain; the group dispatch (dispatch,
 * dispatchToken, processGroup, ...) called on a new destination passes it the opening token and
 * then reads tokens from the importer until the destination's group has ended.
 */
public class RtfDestination {

  private RtfImporter importer = null;
  private RtfDestination child = null;

  /**
   * Group nesting counters of the destinations; the default processToken counts groupDepth.
   */
  protected int groupDepth = 0;
  protected int groupLevel = 0;
  protected int level = 0;
  protected int depth = 0;
  protected int nesting = 0;
  protected int braceDepth = 0;

  public RtfDestination(RtfImporter importer) {
    this.importer = importer;
  }

  /**
   * Handles one token; returns false once the group of this destination has ended. Destinations
   * override this or handleToken.
   */
  public boolean processToken(RtfToken token) throws UpcastException {
    return handleToken(token);
  }

  /**
   * Counts the groups of this destination in groupDepth.
   */
  public boolean handleToken(RtfToken token) throws UpcastException {
    switch (token.getType()) {
      case 4:
        groupDepth++;
        break;
      case 5:
        groupDepth--;
        if (groupDepth < 1) {
          return false;
        }
        break;
      default:
        if (token.isDestination()) {
          groupDepth++;
        }
        break;
    }
    return true;
  }

  /**
   * Passes a token to the child destination if there is one, otherwise handles it here. A child
   * whose group has ended is dropped.
   */
  public boolean passToChild(RtfToken token) throws UpcastException {
    if (child != null) {
      if (!child.passToChild(token)) {
        child = null;
      }
      return true;
    }
    return processToken(token);
  }

  public boolean delegate(RtfToken token) throws UpcastException {
    return passToChild(token);
  }

  public boolean delegateToken(RtfToken token) throws UpcastException {
    return passToChild(token);
  }

  public boolean forwardToken(RtfToken token) throws UpcastException {
    return passToChild(token);
  }

  public boolean passToDestination(RtfToken token) throws UpcastException {
    return passToChild(token);
  }

  public boolean reprocess(RtfToken token) throws UpcastException {
    return passToChild(token);
  }

  public boolean reprocessToken(RtfToken token) throws UpcastException {
    return passToChild(token);
  }

  /** reads the whole group that the token opens, as a destination that skips it */
  public boolean dispatchUnknown(RtfToken token) throws UpcastException {
    return dispatch(token);
  }

  /**
   * Passes the opening token, then reads and passes tokens until this destination's group has
   * ended (false). A group start is held back until the next token shows whether a destination
   * word follows it, which then counts as the group start. Returns true when the input ends
   * first. A child destination set before the call reads only its own group: the call returns
   * true once that child has ended.
   */
  public boolean dispatch(RtfToken token) throws UpcastException {
    boolean pendingGroup = false;
    RtfDestination inner = child;
    if (token != null && !passToChild(token)) {
      return false;
    }
    RtfToken next;
    while ((inner == null || child == inner) && (next = getImporter().getNextTokenNormalized()) != null) {
      if (next.isDestination()) {
        if (!pendingGroup) {
          next.setReprocess(false);
        }
        pendingGroup = false;
        if (!passToChild(next)) {
          return false;
        }
        continue;
      }
      if (next.getType() == 4) {
        if (pendingGroup) {
          passToChild(new RtfToken(4, 0));
        }
        pendingGroup = true;
        continue;
      }
      if (pendingGroup) {
        passToChild(new RtfToken(4, 0));
        pendingGroup = false;
      }
      if (!passToChild(next)) {
        return false;
      }
    }
    return true;
  }

  public boolean dispatchToken(RtfToken token) throws UpcastException {
    return dispatch(token);
  }

  public boolean processGroup(RtfToken token) throws UpcastException {
    return dispatch(token);
  }

  public boolean feedToken(RtfToken token) throws UpcastException {
    return dispatch(token);
  }

  public boolean readDestination(RtfToken token) throws UpcastException {
    return dispatch(token);
  }

  public boolean skipToken(RtfToken token) throws UpcastException {
    return dispatch(token);
  }

  public boolean feed(RtfToken token) throws UpcastException {
    return dispatch(token);
  }

  public boolean parseToken(RtfToken token) throws UpcastException {
    return dispatch(token);
  }

  /**
   * Skips raw tokens up to the end of the current group, whose start has been read; always
   * returns false.
   */
  public boolean skipDestination(RtfToken token) {
    int nest = 1;
    do {
      token = getImporter().getNextTokenRaw();
      if (token == null) {
        break;
      }
      if (token.getType() == 4) {
        nest++;
      }
      else if (token.getType() == 5) {
        nest--;
      }
    }
    while (nest > 0);
    return false;
  }

  public RtfDestination getChild() {
    return child;
  }

  /**
   * Sets the child destination; given a style instead, pushes it as the style of a new group.
   */
  public void setChild(Object dest) {
    if (dest instanceof RtfStyle) {
      pushStyle((RtfStyle) dest);
    }
    else {
      child = (RtfDestination) dest;
    }
  }

  public void setActive(Object dest) {
    setChild(dest);
  }

  public void setSubDestination(RtfDestination dest) {
    child = dest;
  }

  public RtfDestination getSubDestination() {
    return child;
  }

  public void setDestination(RtfDestination dest) {
    child = dest;
  }

  public void pushDestination(RtfDestination dest) {
    child = dest;
  }

  public void setNextDestination(RtfDestination dest) {
    child = dest;
  }

  public RtfDestination getCurrentDestination() {
    return child;
  }

  /**
   * Walks the chain of child destinations from the root to this one and returns the nearest one
   * before this whose class name ends with the given name (with null: the one just before this).
   */
  public RtfDestination findAncestor(String className) {
    RtfDestination walk = getImporter().getRootDestination();
    RtfDestination before = null;
    RtfDestination match = null;
    while (walk != null) {
      if (walk == this) {
        return className == null ? before : match;
      }
      if (className != null && walk.getClass().getName().endsWith(className)) {
        match = walk;
      }
      before = walk;
      walk = walk.getChild();
    }
    return match;
  }

  public RtfDestination findChild(String className) {
    return findAncestor(className);
  }

  /**
   * Ends this destination when its group closes. The importer drops a destination once processToken
   * returns false, so there is nothing to release here.
   */
  public void finish() {
  }

  public void close() {
    finish();
  }

  public RtfDestination getParent() {
    return findAncestor(null);
  }

  public RtfImporter getImporter() {
    return importer;
  }

  public RtfImporter getModule() {
    return importer;
  }

  /**
   * The pipeline the import runs in, with its font configuration.
   */
  public Pipeline getEnvironment() {
    return getImporter().getPipeline();
  }

  protected LogSource getLogger() {
    if (importer != null) {
      return importer.getLogger();
    }
    throw new IllegalStateException("unconnected logger!!!");
  }

  protected LogSource getLog() {
    return getLogger();
  }

  public DomHelper getDomHelper() {
    return getImporter().getDoc();
  }

  public DomHelper getDom() {
    return getImporter().getDoc();
  }

  /**
   * The document-level destination with the document's tables.
   */
  public RtfDocumentDest getState() {
    return getImporter().getRootDestination();
  }

  public LayoutContext getImportContext() {
    return getImporter().getTreeBuilder();
  }

  public LayoutContext getStateManager() {
    return getImporter().getTreeBuilder();
  }

  public LayoutContext getOutputHandler() {
    return getImporter().getTreeBuilder();
  }

  public LayoutContext getHandler() {
    return getImporter().getTreeBuilder();
  }

  public LayoutContext getLayout() {
    return getImporter().getTreeBuilder();
  }

  public LayoutContext getLayoutContext() {
    return getImporter().getTreeBuilder();
  }

  /**
   * The styles of the open groups are shared by all destinations, on the importer's style stack.
   */
  protected void pushStyle(RtfStyle style) {
    getImporter().getStyleStack().push(style);
  }

  protected void setStyle(RtfStyle style) {
    pushStyle(style);
  }

  protected void pushGroupStyle(RtfStyle style) {
    pushStyle(style);
  }

  protected RtfStyle getStyle() {
    return (RtfStyle) getImporter().getStyleStack().peek();
  }

  protected RtfStyle getCurrentStyle() {
    return getStyle();
  }

  protected RtfStyle getGroupStyle() {
    return getStyle();
  }

  protected RtfStyle popStyle() {
    return (RtfStyle) getImporter().getStyleStack().pop();
  }

  protected RtfStyle popGroupStyle() {
    return popStyle();
  }

  protected RtfStyle restoreStyle() {
    return popStyle();
  }

  protected RtfStyle closeGroup() {
    return popStyle();
  }

  /**
   * The path of destinations from the root to this one, e.g. "RtfDocumentDest/RtfBodyDest/".
   */
  public String getTokenDescription() {
    String s = "";
    RtfDestination d = this;
    do {
      s = d.getClass().getName().substring(d.getClass().getName().lastIndexOf('.') + 1) + "/" + s;
    }
    while ((d = d.getParent()) != null);
    return s;
  }

  protected void trace(String what) {
    if (getLogger().isDebugEnabled()) {
      getLogger().detail("[" + getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1)
                         + "] " + what + " :: " + getTokenDescription());
    }
  }

  protected void traceGroup(String what) {
    trace(what);
  }

  protected void emit(String what) {
    trace(what);
  }

  protected void debug(String what) {
    trace(what);
  }

  protected void emitText(String what) {
    trace(what);
  }

  protected void addMarker(String what) {
    trace(what);
  }

  protected void writeMarker(String what) {
    trace(what);
  }
}
