package de.lanrovia.upcast.treeprocess;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.rtf.RTFStyle;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Takes a document tree and collects information about paper dimensions from "part" elements.
 * Adds corresponding page rules to the RtfImporter.
 */
public class PageDimensionsCollector extends TreeProcessor {
  
  /**
   * Set only by run(), and only when the importer is an RtfImporter; visit() does nothing while it
   * is null.
   */
  private RtfImporter rtfImporter = null;
  
  public PageDimensionsCollector (Pipeline pipeline,
                                  RtfImporter importer,
                                  UpcastDocument document) {
    super ( pipeline, importer, document );
  }
  
  /**
   * Returns false without walking the tree for any other importer type.
   */
  @Override
  public boolean run () throws UpcastException {
    getLogger().verbose("running page dimensions collector");
    
    if ( importer instanceof RtfImporter ) {
      rtfImporter = (RtfImporter)importer;
      return super.run();
    }
    else
      return false;
  }
  
  @Override
  protected void visit(Node n) throws UpcastException {
    if ( rtfImporter == null )
      return;
    
    switch(n.getNodeType()) {
    case Node.ELEMENT_NODE:
      Element element = (Element)n;
      updateProgress();
      // The subtree of a "part" element is not visited, so a "part" nested inside another is never
      // collected. A part without a page style adds no page rule.
      if( UpcastDocument.getLocalName(element).equals("part") ) {
        RTFStyle style = getPipeline().getPropertyStore().getProperties(element).getPageStyle();
        if(style != null)
          rtfImporter.addPageRule(style);
      }
      else
        visitChildren(n);
      break;
    default:
      visitChildren(n);
      break;
    }
  }
}
