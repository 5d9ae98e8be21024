package de.lanrovia.upcast.rtf;

import de.lanrovia.util.log.LogSource;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.modules.process.grouping.AbstractSaxGenerator;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * RTFHandler is an abstract class that enables the XML markup
 * generator to receive an incoming token, and act upon it.<br/>
 *
 * Each handler collects its output in a document fragment, which is
 * appended to the insert node when the handler is finished.<br/>
 */
public abstract class RtfHandler {
    /**
     * layout context this handler is connected to
     */
    protected LayoutContext context;

    /** node the fragment is appended to when finishing */
    protected Node insertNode = null;

    /** fragment collecting the content of this handler */
    protected DocumentFragment fragment;

    /**
     * The constructor links this handler as its parent's child, and finish() unlinks it again.
     */
    protected RtfHandler parent = null;
    protected RtfHandler child = null;

    /**
     * Destination nesting level of the RTF character stream when the
     * RTFHandler is entered.
     */
    protected int savedLevel = 0;

    /** whether state tracking is active */
    protected boolean trackedState = false;

    /** current depth into the token tree */
    protected int depth = 0;

    /**
     * the node new content is currently added to
     */
    protected Node currentNode = null;

    /** base class constructor
     * @param parent the enclosing handler, or null
     * @param context the layout context
     * @param insertNode the node the collected content is appended to */
    public RtfHandler(RtfHandler parent, LayoutContext context, Node insertNode) {
        if (parent != null) {
            // This replaces any child the parent already had, without finishing it.
            parent.child = this;
        }

        this.context = context;
        // The new handler becomes the context's active handler at once. finish() hands that role
        // back to the parent.
        setActive(this);

        // getLogger() needs context, so this call must come after context is assigned.
        getLogger().detail("Opening " + getClass().getName() + " insNode=" + insertNode);
        this.parent = parent;
        this.insertNode = insertNode;
        fragment = this.context.getDomHelper().createDocumentFragment();

        // Content collects in the fragment and reaches insertNode only in finish().
        currentNode = fragment;

        if (parent != null) {
            // Depth starts at the parent's depth, or 0 without a parent.
            depth = parent.getDepth();
        }
        else {
            depth = 0;
        }
    }


    /* creates an unconnected handler */
    public RtfHandler() {
    }


    protected LogSource getLogger() {
        if (context != null) {
            return context.getModule().getLogger();
        }
        else {
            // safety net
            throw new IllegalStateException("unconnected logger!!!");
        }
    }

    /**check if this destination wants to be ended by the parser
     * @return true if this handler should be ended */
    public abstract boolean shouldEnd();

    /**
     * finish the current destination obj. closes the child and appends
     * the collected content to the insert node */
    public void finish() {
        // The child finishes first, so its content is placed before this fragment is moved.
        closeChild();
        getLogger().detail("Finishing " + getClass().getName() +
                " cont=" + (fragment.getFirstChild() == null ? " *NULL!* " : fragment.getFirstChild().toString()) + " insnode=" + insertNode + " parent=" +
                (parent != null ? parent.getClass().getName() : "null"));
        if (parent != null) {
            parent.child = null;
        }
        // With no parent, no handler is active afterwards.
        setActive(parent);
        if (insertNode != null && fragment != null) {
            // Appending a DocumentFragment moves its children and leaves it empty, so a second
            // finish() appends nothing.
            insertNode.appendChild(fragment);
        }
    }


    protected void closeChild() {
        if (child != null) {
            // Content after the child continues at the child's insert node.
            currentNode = child.getInsertNode();
            child.finish();
        }
        child = null;
    }


    public void handleCommand(int command, Object theChunk, Object mark) {
        switch (command) {
        case 18:
        case 35:
            // Pending output is flushed first, so the node is placed after that output.
            getContext().flush();
            // A node that is neither an Element nor a fragment cannot take children here, so
            // insertion moves up to its parent.
            if (!(currentNode instanceof Element) && !(currentNode instanceof DocumentFragment)) {
                currentNode = currentNode.getParentNode();
            }
            if (getLogger().isDebugEnabled()) {
                getLogger().detail("adding node " + theChunk + " to " + currentNode);
            }
            currentNode.appendChild((Node) theChunk);
            break;

        default:
            // let other handlers ignore the error
            break;
        }
    }

    void updateState() {
        // the current translation layer stack position
        savedLevel = context.getProperties().getTableDepth();
        // trackedState changes only while tracking is enabled. Otherwise it keeps its earlier
        // value.
        if (getContext().getTracker().isEnabled()) {
            if (getContext().blockDepth > 0) {
                trackedState = getContext().getTracker().isEnabled();
            }
            else {
                trackedState = false;
            }
        }
    }


    /** get the output document fragment used by this handler */
    public DocumentFragment getFragment() {
        return fragment;
    }


    /**
     * check if this handler was filled with text somehow
     * @return true if visible characters were emitted, or false if at most ignorable
     *          whitespace or nothing at all was emitted to the fragment of this
     *          destination.
     */
    public boolean hasVisualContent() {
        return AbstractSaxGenerator.hasVisualContent(getFragment(), true, true);
    }

    public boolean hasParagraphAncestor(Node theChunk) {
        return getParagraphAncestor(theChunk) != null;
    }

    public boolean isInParagraph(Node theChunk) {
        while (theChunk != null) {
            if (theChunk instanceof Element) {
                Element element = (Element) theChunk;

                // Walks upwards. A "par" returns true, but a "floater" reached first stops the
                // search with false.
                if (DomHelper.getInternalName(element).equals("par")) {
                    return true;
                }
                else if (DomHelper.getInternalName(element).equals("floater")) {
                    // Floaters aren't in paragraphs...
                    return false;
                }
            }
            theChunk = theChunk.getParentNode();
        }
        return false;
    }

    /**
     * finds the first ancestor of this chunk that is a paragraph
     */
    public Element getParagraphAncestor(Node theChunk) {
        while (theChunk != null) {
            if (theChunk instanceof Element) {
                Element element = (Element) theChunk;
                if (DomHelper.getInternalName(element).equals("par")) {
                    return element;
                }
            }
            theChunk = theChunk.getParentNode();
        }
        return null;
    }

    /**
     * find the first ancestor of this chunk that is a block container
     */
    public Node getContainerAncestor(Node theChunk) {
        // Returns the nearest "par", "floater", "section" or "part" element, or the fragment the
        // walk reaches first; null when there is neither.
        while (theChunk != null && !(theChunk instanceof DocumentFragment)) {
            if (theChunk instanceof Element) {
                Element element = (Element) theChunk;

                if (!DomHelper.getInternalName(element).equals("par")) {
                    if (!DomHelper.getInternalName(element).equals("floater")) {
                        if (!DomHelper.getInternalName(element).equals("section")) {
                            if (!DomHelper.getInternalName(element).equals("part")) {
                                // another level up!
                                theChunk = theChunk.getParentNode();
                                continue;
                            }
                        }
                    }
                }
                return element;
            }
            theChunk = theChunk.getParentNode();
        }
        return theChunk;
    }


    /**
     * get my LayoutContext
     */
    protected LayoutContext getContext() {
        return context;
    }

    protected RtfImporter getModule() {
        return context.getModule();
    }


    /**
     * get the DomHelper used by this context
     */
    protected DomHelper getConfig() {
        return context.getDomHelper();
    }


    /**
     * get the node new content is currently added to
     */
    public Node getCurrentNode() {
        return currentNode;
    }


    /**
     * get the node the collected content is appended to.
     * value is being initialized when the inheriting constructor succeeds
     */
    public Node getInsertNode() {
        return insertNode;
    }


    /**
     * get parent destination which encloses this object's scope
     */
    public RtfHandler getParent() {
        return parent;
    }


    /**
     * get the child destination, if any
     */
    public RtfHandler getChild() {
        return child;
    }


    /**
     * get current tree depth
     */
    public int getDepth() {
        return depth;
    }


    /**
     * get the output associated with this handler's context
     */

    public Pipeline getOutput() {
        return getContext().getPipeline();
    }

    /**
     * get the currently active destination
     */
    public RtfHandler getActive() {
        // The active handler is the context's current builder, so all handlers of one context share a single
        // active handler.
        return getContext().currentBuilder;
    }


    /**
     * change the currently active destination
     */
    public void setActive(RtfHandler d) {
        getContext().currentBuilder = d;
    }

}
