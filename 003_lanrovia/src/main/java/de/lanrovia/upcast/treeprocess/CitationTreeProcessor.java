package de.lanrovia.upcast.treeprocess;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.markup.XMLTools;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Subclass of TreeProcessor for processing citations. Replaces the paragraphs
 * inside a citation by citation-text elements.
 */
public class CitationTreeProcessor extends TreeProcessor
{

  boolean insideCitation = false;

  /**
   * Constructor.
   * 
   * @param pipeline Actual pipeline
   * @param importer Importer module that initialized this tree walker
   * @param upcastDocument Actual UpCast document currently being processed
   */
  public CitationTreeProcessor(Pipeline pipeline, RtfImporter importer, UpcastDocument upcastDocument)
  {
    super(pipeline, importer, upcastDocument);
  }

  /**
   * Visits a tree node. This method is reentrant, so pay attention when
   * adding instance variables!
   * 
   * @param node Actual tree node to be visited
   * @throws UpcastException Anything goes
   */
  @Override
  protected void visit(Node node) throws UpcastException
  {
    if (getImporter() == null)
      return;
    Element element;
    switch (node.getNodeType()) {

      case Node.ELEMENT_NODE:
        element = (Element) node;
        String name = UpcastDocument.getInternalNodeName(element);

        if (name.equals("citation")) {
          insideCitation = true;
          visitChildren(node);
          insideCitation = false;

        }
        else if (insideCitation && name.equals("par")) {
          Element citationText = getUpcastDocument().createInternalElement("citation-text");
          node.getParentNode().insertBefore(citationText, node);

          try {
            XMLTools.moveChildren(node, citationText);
            XMLTools.removeNodeWithSubtree(node);
          }
          catch (Exception e) {
            getLogger().message(-15, e.toString());
          }
          visitChildren(citationText);

        }
        else {
          visitChildren(node);
        }

        break;

      default:
        visitChildren(node);

    }
  }

}
