/*
 * Merges each run of adjacent text nodes into the first node of the run, walking the tree through
 * TreeProcessor's visit and visitChildren. Text nodes are merged in place, and any other node only
 * has its children visited.
 */
package de.lanrovia.upcast.treeprocess;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class MergeAdjacentTextNodesProcessor extends TreeProcessor
{
  public MergeAdjacentTextNodesProcessor (Pipeline converter, RtfImporter rtfp, UpcastDocument doc)
  {
    super (converter, rtfp, doc);
  }

  protected void visit (Node n) throws UpcastException
  {
    // Each node is handled in process.
    process(n);
  }

  protected void process (Node n) throws UpcastException
  {
    switch (n.getNodeType())
    {
      case Node.TEXT_NODE:
        Text text = (Text)n;
        Text prevText = text;
        
        // Begins with the first node's content; each following text sibling is appended and then
        // removed, so getNextSibling on the unchanged first node yields the next candidate.
        StringBuffer mergeData = new StringBuffer(n.getTextContent());
        
        while (true)
        {
          Node next = text.getNextSibling();
  
          if (next == null || next.getNodeType() != Node.TEXT_NODE)
          {
            break;
          }
          
          mergeData.append (((Text)next).getTextContent());
          UpcastDocument.removeChild (next.getParentNode(), next);
        }
  
        // Written back once the run ends; a lone text node is rewritten with its own content.
        text.setTextContent (mergeData.toString());
        break;
      
      default:
        visitChildren(n);
    }
  }
}
