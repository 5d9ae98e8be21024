package de.lanrovia.upcast.upl.util.range;

import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.util.namespace.NamespaceManager;
import de.lanrovia.util.markup.XMLTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Creates groups of contiguous text nodes for which the CONDITION Prg object
 * yields the same result within the same range parent. Each group gets
 * "trueStyle" or "falseStyle" depending on that result.
 */
public class ContiguousStyleGroups extends RangeGroupBase
{
  private Prg condition;
  private String trueStyle;
  private String falseStyle;
  
  /**
   * State shared through the recursive visit. activeState is -1 before the first text node, then 1
   * or 0 for the last condition result. charOffset counts the characters of all text nodes visited
   * so far.
   */
  class GroupState {
    public int charOffset = 0;
    public int groupStartOffset = 0;
    public int activeState = -1;
    public Node groupParent;
    public Node lastTextNode = null;
  }
  
  public ContiguousStyleGroups ( Context context, NamespaceManager nsmgr,
                                 Prg subprg, String uplCodeFragment,
                                 Prg condition, String trueStyle, String falseStyle
            ) throws UPLException
  {
    super( context, nsmgr, subprg, uplCodeFragment );
    // Putting the context node into the range nodes makes the parent walk in step 1 stop there at
    // the latest for every text descendant.
    getMatchedNodes().add( getNode() );
    
    this.condition = condition;
    this.trueStyle = trueStyle;
    this.falseStyle = falseStyle;
  }
  
  @Override
  public ArrayList<RangeItem> computeGroups()
    throws UPLException
  {
    return collectContiguousStyleGroups();
  }

  private ArrayList<RangeItem> collectContiguousStyleGroups()
    throws UPLException
  {
    // 1) Collect all text nodes in visitation order.
    // Determine a suitable parent node for each of them, i.e, one of those allowed
    // parent nodes which were specified as ranges.
    
    HashMap<Text, Node> parentNodeOfText = new HashMap<Text, Node>(); 
    
    List<Text> textChildren = (List<Text>) XMLTools.evaluateXPathDOM( getDocument().getNamespaceManager(), getDocument(), getNode(),
      "descendant-or-self::text()" );
    for ( Text txtNode: textChildren ){
      Node textParentNode = txtNode.getParentNode();
      // Walks up to the nearest ancestor that is one of the range nodes.
      while ( textParentNode != null && !getMatchedNodes().contains( textParentNode ) ){
        textParentNode = textParentNode.getParentNode();
      }
      // Reached only when no ancestor is a range node, as when the context node itself is a text
      // node.
      if ( textParentNode == null ){
        // No parent node found.
        // Fallback to context node of scanner invocation.
        getComponentCore().getLogger().message( -161, "collectContigousStyleGroups(): no markup parent was found for text node with contents \""+
            txtNode.getTextContent()+"\", using call context node as fallback"
        );
        textParentNode = getNode();
        parentNodeOfText.put( txtNode, textParentNode );
        continue;
      }
      
      parentNodeOfText.put( txtNode, textParentNode );
    }
    
    ArrayList<RangeItem> groupReturnSet = new ArrayList<RangeItem>();
    // 2) Process text nodes recursively; setup desired group structure
    GroupState state = new GroupState();
    // Child iteration visits text nodes in the same document order as the XPath above.
    visitNode( getNode(), state, groupReturnSet, parentNodeOfText );
    
    // Close the last group at the last text node.
    if ( groupReturnSet.size() > 0 ){
      // End nodes are set only at transitions, so the last group is closed here.
      groupReturnSet.get( groupReturnSet.size()-1 ).setEndNode( state.lastTextNode );
    }
    
    return groupReturnSet;
  }
  
  private void visitNode( Node nd, GroupState gs, 
    ArrayList<RangeItem> groupList,
    HashMap<Text, Node> parents ) 
    throws UPLException
  {
    switch ( nd.getNodeType() ){
    case Node.TEXT_NODE:{
      int txtLen  = ((Text)nd).getData().length();
      Context context = new Context( nd, getComponentCore(), getRunner(), true );
      // The condition is evaluated once per text node, with that node as context.
      boolean test =  condition.eval( context ).getEffectiveBooleanValue();
      
      switch ( gs.activeState ){
      case -1: // First text node
        // The end node is the start node until the next transition or the final close. The group index is
        // its position in the list.
        RangeItem rg = new RangeItem( nd, null,
          getNamespaceManager(), 
          test ? trueStyle : falseStyle, 
          groupList.size(), 0, 
          ((Text)nd).getData() );
        rg.setParentNode( parents.get( nd ) );
        groupList.add( rg );
        
        gs.activeState = test ? 1 : 0; 
        gs.groupStartOffset = gs.charOffset; // Set offset to the beginning of the group
        gs.groupParent = parents.get( nd ); // Set parent to the range parent of this text node
        break;

      default:
        // Text merges only when both the condition result and the range parent match. A parent
        // change splits the group even when the style is the same.
        if ( test == ( gs.activeState == 1 ) && gs.groupParent == parents.get( nd ) ){
          // Same state, within same parent
          groupList.get( groupList.size()-1 ).appendText( ((Text)nd).getData() );
        }
        else {
          // Mode transition detected
          RangeItem rg2 = groupList.get( groupList.size()-1 );
          rg2.setEndNode( gs.lastTextNode );
          
          rg2 = new RangeItem( nd, null,
              getNamespaceManager(), 
              test ? trueStyle : falseStyle, 
              groupList.size(), 0, 
              ((Text)nd).getData() );
          
          rg2.setParentNode( parents.get( nd ) );
          groupList.add( rg2 );
        
          gs.activeState = test ? 1 : 0;
          gs.groupParent = parents.get( nd ); // Set parent to the current parent
          gs.groupStartOffset = gs.charOffset; // Set offset to the beginning of the current group
        }
      } 
      gs.lastTextNode = nd;
      
      gs.charOffset += txtLen;
      break;
    }
    // Only elements are descended into. A Document or fragment passed as context node therefore
    // yields no groups.
    case Node.ELEMENT_NODE:
      boolean descend = true;
      if ( descend ){
        NodeList children = nd.getChildNodes();
        for ( int i = 0; i < children.getLength(); i++ ){
          visitNode( children.item( i ), gs, groupList, parents );
        }
      }
    default:
      // Do nothing
    }
  }
}
