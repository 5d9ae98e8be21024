package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.markup.XMLTools;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Maintains (tree) builder state. Parent/Child hierarchies allow for maintaining
 * builder state across several destinations.
 */
public abstract class RTFBuilderHelper {
  /**
   * Parent builder; becomes the current builder again on finish().
   */
  protected RTFBuilderHelper parent = null;
  /**
   * Child builder; can be NULL
   */
  protected RTFBuilderHelper child = null;
  /**
   * My parent tree builder object
   */
  protected RTFTreeBuilder treeBuilder;
  /**
   * where our contents end up on finish()
   */
  protected Node insertionNode = null;

  /**
   * our local contents
   */
  protected DocumentFragment contents;

  // cur* contains current settings not sensible to replicate continuously

  protected int cur_tableNesting = 0;

  protected boolean cur_startListItem = false;

  /**
   * table nesting level taken over from the parent builder
   */
  protected int orig_tableNestingLevel = 0;

  /**
   * DOM synching cursor
   */
  protected Node currentNode = null;

  /**
   * The tree builder is assigned first because setCurrentBuilder() and getLogger() both go through
   * it, and getLogger() throws IllegalStateException while it is null.
   */
  public RTFBuilderHelper( RTFBuilderHelper parent, RTFTreeBuilder tb, Node ins ) {
    if( parent != null )
      parent.child = this;

    this.treeBuilder = tb;

    // This builder becomes the tree builder's single current builder at once; finish() hands that
    // role back to the parent.
    setCurrentBuilder( this );

    getLogger().detail( "Opening " + this.getClass().getName() + " insNode=" + ins );

    this.parent = parent;
    this.insertionNode = ins;

    // NOTE: generally, all RTFBuilderHelpers assume to write into a DocumentFragment whose
    // contents will be appended to the insertionNode on finish()
    contents = treeBuilder.getDoc().createDocumentFragment();
    // All writes land in this fragment until finish(), so nothing reaches the insertion node
    // before then.
    currentNode = contents;

    // see what we have from our parent
    if( parent != null ) {
      // This copies the parent's inherited level, not its cur_tableNesting, so a parent's current
      // table depth is not passed on here.
      this.orig_tableNestingLevel = parent.getOriginalTableNestingLevel();
    } else {
      this.orig_tableNestingLevel = 0;
    }
  }

  /**
   * This leaves treeBuilder and contents null, so getLogger() throws and the DOM helpers fail
   * until a subclass sets them.
   */
  public RTFBuilderHelper() {
  }

  protected LogSource getLogger() {
    if( treeBuilder != null )
      return treeBuilder.getFilter().getLogger();
    else
      throw new IllegalStateException( "unconnected logger!!!" );
  }

  /**
   * examines the current style, which was just pushed or modified, and takes the appropriate
   * action
   */
  public abstract boolean dispatch();

  /**
   * determines if a plain text node gonna be appended to our contents
   */
  public boolean dispatchToTextNode() {
    // By default every plain text node goes into our contents; subclasses can return false to
    // refuse text.
    return true;
  }

  public void finish() {
    // Children are finished first, so the innermost output is appended bottom-up before ours.
    this.finishChild();

    getLogger().detail( "Finishing " + this.getClass().getName()
        + " cont="
        + ( ( contents.getFirstChild() == null ) ? " *NULL!* "
                                                 : contents.getFirstChild().toString() )
        + " insnode=" + insertionNode
        + " parent=" + ( ( parent != null ) ? parent.getClass().getName() : "null" ) );

    // detach from our parent
    if( parent != null )
      parent.child = null;

    // now return to the previous builder in the hierarchy
    setCurrentBuilder( parent );

    if( insertionNode != null && contents != null ) {
      // Appending a DocumentFragment moves its children and leaves it empty, so a second finish()
      // appends nothing more.
      insertionNode.appendChild( contents );
    }
  }

  protected void finishChild() {
    if( child != null ) {
      // before finishing the active child, continue at the child's insertion node
      this.currentNode = child.getInsertionNode();
      child.finish();
    }
    // Also clears the field when there was no child; child.finish() already clears it otherwise.
    child = null;
  }

  public void tell( int action, Object node, Object wyntender ) {
    // Only actions 18 and 35 do anything; any other action is ignored.
    switch( action ) {
      case 18:
      case 35:

        // Pending text is flushed first so it comes before the new node in document order.
        getTreeBuilder().finalizeString(); // send off old stuff

        // text nodes cannot take children: step up to the parent
        if( !( ( (Node)currentNode ) instanceof Element )
            && !( ( (Node)currentNode ) instanceof DocumentFragment ) ) {
          getLogger().detail( "BuilderHelper(" + action +
               "): found we need to step up to parent from "
              + currentNode + " to " + currentNode.getParentNode() );

          // This steps up only one level, which is enough because a text node's parent is an
          // element or fragment.
          currentNode = currentNode.getParentNode();
        }

        if (getLogger().isDebugEnabled()) {
          getLogger().detail("adding node " + node + " to " + currentNode );
        }
        // Throws ClassCastException if node is not a DOM Node.
        currentNode.appendChild( (Node)node );

        break;
    }
  }

  void updateCurrentStateInformation() {
    cur_tableNesting = treeBuilder.getCurrentStyle().getTableNestingLevel();

    // While no list item is requested, cur_startListItem keeps its previous value.
    if( getTreeBuilder().getCurrentBuilderState().getMustStartListItem() ) {
      // only ACTIVATE list item settings if we actually find that the current list code is not
      // zero
      if( getTreeBuilder().getCurrentStyle().getListOverrideId() > 0 ) {
        // A list override id of 0 or below never starts a list item.
        cur_startListItem = getTreeBuilder().getCurrentBuilderState().getMustStartListItem();
      } else {
        cur_startListItem = false;
      }
    }
  }

  public DocumentFragment getContents() {
    return contents;
  }

  public boolean hasVisualContent() {
    return XMLTools.hasVisualContent( getContents(), true, true );
  }

  public boolean isInParagraph( Node node ) {
    return getEnclosingParagraph( node ) != null;
  }

  public boolean isInline( Node node ) {
    // The nearest "par" or "floater" ancestor decides. A par inside a floater counts as inline, a
    // floater inside a par does not, and neither one gives false.
    while( node != null ) {
      if( node instanceof Element ) {
        Element curElem = (Element)node;
        if( getDoc().getUpcastNodeName( curElem ).equals( "par" ) ) {
          return true;
        } else if( getDoc().getUpcastNodeName( curElem ).equals( "floater" ) ) {
          return false;
        }
      }

      node = node.getParentNode();
    }

    return false;
  }

  public Element getEnclosingParagraph( Node node ) {
    // The node itself is checked first, so a "par" element is its own enclosing paragraph.
    while( node != null ) {
      if( node instanceof Element ) {
        Element curElem = (Element)node;
        if( getDoc().getUpcastNodeName( curElem ).equals( "par" ) ) {
          return (Element)node;
        }
      }

      node = node.getParentNode();
    }

    return null;
  }

  public Node getNearestInsertionPositionWithinPar( Node node ) {
    // Returns the node itself or its nearest ancestor named par, floater, section or part.
    while( node != null ) {
      if( node instanceof DocumentFragment ) {
        break;
      }

      if( node instanceof Element ) {
        Element curElem = (Element)node;
        if( getDoc().getUpcastNodeName( curElem ).equals( "par" )
          || getDoc().getUpcastNodeName( curElem ).equals( "floater" )
          || getDoc().getUpcastNodeName( curElem ).equals( "section" )
          || getDoc().getUpcastNodeName( curElem ).equals( "part" ) ) {
          return (Node)curElem;
        }
      }

      node = node.getParentNode();
    }

    // When the walk runs past the root, null is returned.
    return node;
  }


  /**
   * convenience methods
   */
  protected RTFTreeBuilder getTreeBuilder() {
    return treeBuilder;
  }

  protected RtfImporter getFilter() {
    return treeBuilder.getFilter();
  }

  protected UpcastDocument getDoc() {
    return treeBuilder.getDoc();
  }

  // getters/setters from here on.

  public Node getInternalCurrentNode() {
    return currentNode;
  }

  public Node getInsertionNode() {
    return insertionNode;
  }

  public RTFBuilderHelper getParent() {
    return parent;
  }

  public RTFBuilderHelper getChild() {
    return child;
  }

  public int getOriginalTableNestingLevel() {
    return orig_tableNestingLevel;
  }

  public Pipeline getConverterParent() {
    return getTreeBuilder().getConverterParent();
  }


  public RTFBuilderHelper getCurrentBuilder() {
    // Every helper of one tree builder shares this single field.
    return getTreeBuilder().currentBuilder;
  }

  public void setCurrentBuilder( RTFBuilderHelper currentBuilder ) {
    getTreeBuilder().currentBuilder = currentBuilder;
  }
}
