package de.lanrovia.upcast.treeprocess;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.rtf.RTFStyle;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.markup.XMLTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Subclass of TreeProcessor for processing footnote references. Links the
 * references to the footnote floater of their target anchor, removes the
 * matched target anchors and reports references without a target.
 */
public class FootnoteTreeProcessor extends TreeProcessor
{

  /* Innere Klasse fuer eine Fussnotenreferenz */
  private class FootnoteGroup extends Pair<ArrayList<Element>, Element>
  {
    public FootnoteGroup()
    {
      super();
    }

    public void addReference(Element element)
    {
      if (first() == null) {
        setFirst(new ArrayList<Element>());
      }
      first().add(element);
    }

    public void setTarget(Element element)
    {
      setSecond(element);
    }

    public Element getTarget()
    {
      return second();
    }

    public ArrayList<Element> getReferences()
    {
      return first();
    }
  }

  // RtfImporter this processor runs for
  private RtfImporter importer2 = null;

  private HashMap<String, FootnoteGroup> footnoteGroups = new HashMap<String, FootnoteGroup>();
  private int phase = 0;

  // Target and end target anchors marked for removal
  private ArrayList<Element> deletedNodes = new ArrayList<Element>();

  /**
   * Constructor.
   * 
   * @param pipeline Actual pipeline
   * @param importer Importer module that initialized this tree walker
   * @param upcastDocument Actual UpCast document currently being processed
   */
  public FootnoteTreeProcessor(Pipeline pipeline, RtfImporter importer, UpcastDocument upcastDocument)
  {
    super(pipeline, importer, upcastDocument);
  }

  /**
   * Collects the footnote references, then links them to their targets.
   * 
   * @throws UpcastException Anything goes
   */
  @Override
  public boolean process() throws UpcastException
  {
    getLogger().verbose("running footnote optimizer");
    if (importer instanceof RtfImporter) {
      importer2 = importer;
      phase = 1;
      super.process();
      phase = 2;
      super.process();

      // Delete the anchor that we marked for deletion
      for (int i = 0; i < deletedNodes.size(); i++) {
        try {
          XMLTools.removeNodeOnly(deletedNodes.get(i));
        }
        catch (Exception e) {
          getLogger().warn("FootnoteRefProcessor: could not delete node marked for deletion [" + e.getMessage() + "]");
        }
      }

      // Associate the reference to the target that was found.
      // Report the reference if no footnote target has been found.
      for (FootnoteGroup fnGroup : this.footnoteGroups.values()) {
        for (Element inline : fnGroup.getReferences()) {
          RTFStyle RTFStyle = getPipeline().getMetadataProcessor().getMetadata(inline).getInlineStyle();
          String fnId = RTFStyle.getProperty(RTFStyle.getInlineProperties(), "_ref");
          if (fnGroup.getTarget() == null) {
            getLogger().message(-223, Utility.getMangledComponent(0, fnId), XMLTools.collectTextNodesContent(inline, null));
          }
          else {
            String targetId = UpcastDocument.getInternalAttribute(fnGroup.getTarget(), "id");
            RTFStyle.setProperty(RTFStyle.getInlineProperties(), "_ref", Utility.setMangledComponent(
                fnId, 0, targetId));
          }
        }
      }
      return true;
    }
    return false;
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
    if (node.getNodeType() != Node.ELEMENT_NODE) {
      visitChildren(node);
      return;
    }
    Element element = (Element) node;
    
    switch (phase) {

      /*
       * PHASE 1: collect the footnote references
       */
      case 1:
        if (getUpcastDocument().getInternalNodeName(element).equals("inline")) {
          Map<?, ?> inlineMap = getPipeline().getMetadataProcessor().getMetadata(element).getInlineStyle()
              .getInlineProperties();
          if (inlineMap.containsKey("_ref")) {
            String ref = inlineMap.get("_ref").toString();
            String anchor = Utility.getMangledComponent(0, ref);
            if (Utility.getMangledComponent(1, ref).indexOf("notenumber") >= 0) {
              if (footnoteGroups.get(anchor) == null) {
                footnoteGroups.put(anchor, new FootnoteGroup());
              }
              footnoteGroups.get(anchor).addReference(element);
            }
          }
        }
        visitChildren(node);
        break;

        /*
         * PHASE 2: find the targets
         */
      case 2:
        // For an RTF target that footnote references point to, find its footnote floater
        if (getUpcastDocument().getInternalNodeName(element).equals("target")) {
          String id = UpcastDocument.getInternalAttribute(element, "id");
          if (footnoteGroups.containsKey(id)) {
            
            String prefix = getUpcastDocument().getNamespaceManager().getPrefix(
                "http://www.infinity-loop.de/namespace/2006/upcast-internal") + ":";

            // Try to find an enclosing footnote floater
            Element floater = findSubdocFloater(element);

            // Else take the next following floater of subdoctype footnote
            if (floater == null) {
              List<?> results = XMLTools.evaluateXPathDOM(getUpcastDocument().getNamespaceManager(),
                  getUpcastDocument(), element, "following::" + prefix + "floater" + "[@" + prefix
                      + "subdoctype" + "='" + 1 + "'][1]");
              if (results.size() > 0)
                floater = (Element) results.get(0);
            }

            if (floater != null) {
              footnoteGroups.get(id).setTarget(floater);

              // Copy the target's ID to the floater
              getUpcastDocument().setInternalAttribute(floater, "id",
                  UpcastDocument.getInternalAttribute(element, "id"));

              // Keep the raw target ID on the floater
              getUpcastDocument().setInternalAttribute(floater, "rawtarget",
                  UpcastDocument.getInternalAttribute(element, "id"));

              deletedNodes.add(element);
            }
          }
          visitChildren(element);
          break;
        }

        // If an RTF end target, push it to removal
        if (getUpcastDocument().getInternalNodeName(element).equals("endtarget")) {
          String id = UpcastDocument.getInternalAttribute(element, "id");
          if (footnoteGroups.containsKey(id)) {
            deletedNodes.add(element);
          }
          visitChildren(element);
          break;
        }
        visitChildren(node);

        break;
    }

  }

  /**
   * Iterates over the ancestors of an element to find an
   * upcast-internal:floater element with a subdoctype attribute that is equal
   * to 1 (footnote). Returns null if there is none.
   */
  private Element findSubdocFloater(Element element)
  {
    Element findancestor = element;
    while ((findancestor = XMLTools.findNamedAncestor(new QualifiedName(
        "http://www.infinity-loop.de/namespace/2006/upcast-internal", "floater"), findancestor)) != null) {
      if (UpcastDocument.getInternalAttribute(findancestor, "subdoctype").equals("1")) {
        return findancestor;
      }
    }
    return null;
  }
}
