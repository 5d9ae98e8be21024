package de.lanrovia.upcast.upl.util.range;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.upl.prg.EvaluationException;
import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.util.markup.TraversalEvent;
import de.lanrovia.util.markup.XMLTools;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

// RangeGrouping macht zweistufig die Gruppierung: Zuerst wird der Teilbaum ermittelt,
// der den spezifizierten Range aufspannt, und anschließend werden die darin
// ermittelten Gruppen als Pseudo-Groups zurückgegeben.

public class RangeGrouping extends RangeGroupBase
{

  private String styleName;
  
  private Node startNode = null;
  private int startOffset = 0;
  private Node endNode = null;
  private int endOffset = -1;
  
  private Node resolvedStart = null;
  private Node resolvedEnd = null;
  
  public RangeGrouping ( Context ctx, NamespaceManager nsmgr, Prg subprg, String uplCodeFragment,     
             Node startNode, int startOffset,
             Node endNode, int endOffset, String styleName )
    throws EvaluationException
  {
    super( ctx, nsmgr, subprg, uplCodeFragment );
    this.styleName = styleName;
    this.startNode = startNode;
    this.startOffset = startOffset;
    this.endNode = endNode;
    this.endOffset = endOffset;
  }
  
  /**
   * Resolves start and end to concrete nodes from their offsets, then walks the traversal events
   * below the deepest shared ancestor and starts a new group whenever the reference node changes.
   * Returns an empty list when the range lies outside the document or is empty.
   */
  public ArrayList<RangeGroup> computeGroups()
    throws EvaluationException
  {
    ArrayList<RangeGroup> groupReturnSet = new ArrayList<RangeGroup>();
    
    // Ermittle Start-Node
    if ( startOffset != 0 && startOffset != -1 )
    {
      // Wird auf Text-Node mit Offset zeigen
      Node pointerNode = textAtStartOffset( startNode, startOffset );
      if ( pointerNode == textStartMarker ){ // Offset am Textanfang -> beginne beim Start-Knoten
        resolvedStart = startNode;
      } else if ( pointerNode == textEndMarker ){ // Offset am Textende -> beginne beim Folgeknoten
        // following::node()[1] is the first node after startNode in document order. The range then
        // starts there, not inside startNode.
        List following = XMLTools.evaluateXPathDOM( getDocument().getNamespaceManager(), getDocument(), startNode, "following::node()[1]" );
        if ( following.size() == 0 ){
          getLog().warn( getLabel()+ ": range start specification (nodeid="+getDocument().getNodeId(startNode)+
              ", offs="+startOffset+") is located beyond document end -> no grouping performed" );
          return groupReturnSet;
        }
        resolvedStart = ( Node )following.get( 0 );
      }
      else {
        resolvedStart = pointerNode;
      }
    } else if ( startOffset == 0 ) {
      // Beginne das Grouping beim Start-Knoten
      resolvedStart = startNode;
    } else if ( startOffset == -1 ) {
      // Beginne das Grouping beim Folgeknoten
      List following = XMLTools.evaluateXPathDOM( getDocument().getNamespaceManager(), getDocument(), startNode, "following::node()[1]" );
      if ( following.size() == 0 ){
        getLog().warn( getLabel()+ ": range start specification (nodeid="+getDocument().getNodeId(startNode)+
            ", offs="+startOffset+") is located beyond document end -> no grouping performed" );
        return groupReturnSet;
      }
      resolvedStart = ( Node )following.get( 0 );
    }
    
    // Ermittle End-Node
    if ( endOffset != 0 && endOffset != -1 ){
      // Wird auf Text-Node mit Offset zeigen
      new Context( endNode, getComponent(), getScope(), true );
      Node pointerNode = textAtEndOffset( endNode, endOffset );
      if ( pointerNode == textEndMarker ){ // Offset am Textende -> beende beim End-Knoten
        resolvedEnd = endNode;
      } else if ( pointerNode == textStartMarker ){ // Offset am Textanfang -> beende beim Vorgänger
        List preceding = XMLTools.evaluateXPathDOM( getDocument().getNamespaceManager(), getDocument(), endNode, "preceding::node()[1]" );
        if ( preceding.size() == 0 ) {
          getLog().warn( getLabel()+ ": range end specification (nodeid="+getDocument().getNodeId(endNode)+
              ", offs="+endOffset+") is located before document start -> no grouping performed" );
          return groupReturnSet;
        }
        resolvedEnd = ( Node )preceding.get( 0 );
      } else {
        resolvedEnd = pointerNode;
      }
    }
    else if ( endOffset == -1 ){
      // Beende am Endknoten (der wird aber noch prozessiert)
      resolvedEnd = endNode;
    }
    else if ( endOffset == 0 ){
      // Beende das Grouping beim Vorgänger
      List preceding = XMLTools.evaluateXPathDOM( getDocument().getNamespaceManager(), getDocument(), endNode, "preceding::node()[1]" );
      if ( preceding.size() == 0 ) {
        getLog().warn( getLabel()+ ": range end specification (nodeid="+getDocument().getNodeId(endNode)+
            ", offs="+endOffset+") is located before document start -> no grouping performed" );
        return groupReturnSet;
      }
      resolvedEnd = ( Node )preceding.get( 0 );
    }
    
   
    boolean resolvedEndIsParent = false;
    // Only with endOffset -1 is endNode itself processed. So only then may resolvedEnd be an
    // ancestor of resolvedStart and still enclose a non-empty range.
    if ( endOffset == -1 ){
      resolvedEndIsParent = XMLTools.isDescendantOf( resolvedStart, resolvedEnd );
      // Wenn resolvedEnd ein Vorfahre von resolvedStart ist, ist der Bereich ebenfalls nicht leer.
    }
    // The FOLLOWING bit means resolvedEnd comes after resolvedStart. An ancestor reports CONTAINS
    // and PRECEDING instead, so it needs the separate check above.
    boolean startPrecedesEnd = 
      ( resolvedStart.compareDocumentPosition( resolvedEnd ) & Node.DOCUMENT_POSITION_FOLLOWING ) == 
        Node.DOCUMENT_POSITION_FOLLOWING;
    // resolvedStart == resolvedEnd passes as a one-node range.
    if ( !( startPrecedesEnd | resolvedEndIsParent ) && (resolvedStart != resolvedEnd ) ){ 
      // start node == end node bezeichnet, in Kombination mit einem Offset,
      // einen erlaubten leeren Bereich
      callContext.getComponent().getLogger().debug( getLabel()+ ": node range is empty, no action taken" );
      return groupReturnSet;
    }
    
    // Gemeinsamer Vorfahre suchen. Dieser Knoten spannt den Teilbaum auf.
    ArrayList<Node> ancestorSetLeft = new ArrayList<Node>();
    ArrayList<Node> ancestorSetRight = new ArrayList<Node>();
    Node nd = resolvedStart;
    while ( nd != null ){
      ancestorSetLeft.add( nd );
      nd = nd.getParentNode();
    }
    nd = resolvedEnd;
    while ( nd != null ){
      ancestorSetRight.add( nd );
      nd = nd.getParentNode();
    }
    Node commonAncestor = null;
    // Strips shared ancestors from the root downward while each list keeps at least one entry.
    // commonAncestor becomes the last stripped node, which is the parent of the first differing
    // nodes, or the parent of the shallower node when one contains the other. It stays null if
    // either list starts with a single entry.
    while ( ancestorSetLeft.get( ancestorSetLeft.size()-1 ) == 
      ancestorSetRight.get( ancestorSetRight.size()-1 ) &&
      ancestorSetLeft.size() != 1 && ancestorSetRight.size() != 1
    ){
      commonAncestor = ancestorSetLeft.get( ancestorSetLeft.size()-1 );
      ancestorSetLeft.remove( ancestorSetLeft.size()-1 );
      ancestorSetRight.remove( ancestorSetRight.size()-1 );
    }
    
    commonAncestors.add( commonAncestor );
    
    XMLTools.evaluateXPathDOM( getDocument().getNamespaceManager(), getDocument(), commonAncestor,
          "descendant-or-self::node()[not(self::*) or count(node())=0]" );
    
    // Matche den bestmöglichen Anchor-Point für den jeweiligen Knoten...
    XMLTools.evaluateXPathDOM( getDocument().getNamespaceManager(), getDocument(), commonAncestor,
      "descendant-or-self::node()"
    );
    // Finds resolvedStart by its node id. Unless startOffset is 0, the anchor moves to its first
    // leaf: a non-element node or an empty element.
    List<Node> leftAnchor = XMLTools.evaluateXPathDOM( getDocument().getNamespaceManager(), getDocument(), commonAncestor,
      "descendant-or-self::node()[generate-id()='"+getDocument().getNodeId( resolvedStart )+"']"+
      (startOffset == 0 ? "" : // bei Offset = 0 wird der Knoten selbst verwendet
        "/descendant-or-self::node()[not(self::*) or count(node())=0][1]"
      )
    );
    // Mirrors the left anchor, using the last leaf unless endOffset is -1.
    List<Node> rightAnchor = XMLTools.evaluateXPathDOM( getDocument().getNamespaceManager(), getDocument(), commonAncestor,
      "descendant-or-self::node()[generate-id()='"+getDocument().getNodeId( resolvedEnd )+"']"+
      (endOffset == -1 ? "" : // bei Offset = -1 wird der Knoten selbst verwendet
        "/descendant-or-self::node()[not(self::*) or count(node())=0][position()=last()]"
      )
    );
        
    // 1 is never used; only -1, 0 and 2 occur.
    int lastKnownBuildPosition = -1; // -1=vor dem Bereich, 0=im Bereich, 2=nach dem Bereich
    Node referenceNode = null;
    RangeGroup activeGroup = null;
    
    List<TraversalEvent> traversalEvents = XMLTools.collectTraversalEvents( commonAncestor, true );
    for ( TraversalEvent te: traversalEvents ){
      // Linken Anker überprüfen: Wenn vorgefunden, dann neue Gruppe für
      // resolvedStart öffnen
      if ( te.getNode() == leftAnchor.get( 0 ) && te.isStart() ){
        lastKnownBuildPosition = 0;
        // Öffne Knoten als Platzhalter der ersten akkumulierten Sub-Gruppe
        referenceNode = referenceNodeOf( te.getNode() );
        // The group first spans only this node; later end events of the same reference node extend
        // it.
        activeGroup = new RangeGroup( te.getNode(), te.getNode(), getSubProgram(), styleName, 0, 0, "" );
        activeGroup.setParentNode( referenceNode );
        groupReturnSet.add( activeGroup );
      }
      
      if ( lastKnownBuildPosition == 0 ){
        // Ein Wechsel des Referenzknotens beginnt eine neue Sub-Gruppe.
        Node nextReferenceNode = referenceNodeOf( te.getNode() );
        // A change of reference node closes the previous group by starting a new one; its end node
        // stays where it was last set.
        if ( nextReferenceNode != referenceNode ){
          // Neue Sub-Gruppe. Übernimm Start- und Endanker; Rest wird akkumuliert.
          activeGroup = new RangeGroup( te.getNode(), te.getNode(), getSubProgram(), styleName, 0, 0, "" );
          groupReturnSet.add( activeGroup );
          referenceNode = nextReferenceNode;
          activeGroup.setParentNode( referenceNode );
        }
        else if ( te.isEnd() ){
          // Behandle auftretende Kindknoten akkumulierend; gehören also alle zu "activeGroup"
          activeGroup.setEndNode( te.getNode() );
        }
      }
            
      // Rechter Anker beendet den Bereich.
      if ( te.getNode() == rightAnchor.get( 0 ) && te.isEnd() ){
        lastKnownBuildPosition = 2;
      }
    }
    
    return groupReturnSet;
  }
  
}
