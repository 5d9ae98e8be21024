package de.lanrovia.upcast.treeprocess;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.rtf.RTFStyle;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.style.CSSProperties;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclass of TreeProcessor for processing index and targets.
 */
public class IndexTargetTreeProcessor extends TreeProcessor
{

  /**
   * Constructor.
   *
   * @param pipeline Actual pipeline
   * @param importer Importer module that initialized this tree walker
   * @param upcastDocument Actual UpCast document currently being processed
   */
  public IndexTargetTreeProcessor(Pipeline pipeline, RtfImporter importer, UpcastDocument upcastDocument)
  {
    super(pipeline, importer, upcastDocument);
  }

  /**
   * Visits a tree node. This method is reentrant,
   * so pay attention when adding instance variables!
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
    String name;
    switch (node.getNodeType()) {

    /*
     * ELEMENT
     */
    case Node.ELEMENT_NODE:
      element = (Element) node;
      name = UpcastDocument.getInternalNodeName(element);

      /* =============================================================
       * MATERIAL: TARGETS
       * ============================================================
       */

      if (name.equals("floater") && Integer.parseInt(UpcastDocument.getInternalAttribute(element, "subdoctype")) == 18) {

        // Create document fragment that holds the target source as new inline elements
        DocumentFragment tmpDocFrag;

        tmpDocFrag = this.getDocument().createDocumentFragment();
        applyStyle(element, CSSProperties.translateToName(208));

        
        // iterate over all contained paragraphs, re-link the paragraphs
        Node child;
        while ((child = element.getFirstChild()) != null) {
          if (child.getNodeType() == Node.ELEMENT_NODE) {
            Element paragraph = (Element) child;
            if (this.getUpcastDocument().getInternalNodeName(paragraph).equals("par")) {

              // Remember original RTFStyle to merge afterwards
              RTFStyle orRTFStyle = getPipeline().getMetadataProcessor().getMetadata(paragraph).getInlineStyle();

              // Save the to-be-removed information as RTFStyle and import it in the end as inline element
              RTFStyle RTFStyle = new RTFStyle(getImporter());

              // === COPY RTFStyle FROM PARAGRAPH TO INLINE INFORMATION ===
              if (orRTFStyle != null) {
                Iterator<?> inlineIterator = orRTFStyle.getInlineProperties().keySet().iterator();
                while (inlineIterator.hasNext()) {
                  Object key = inlineIterator.next();
                  RTFStyle.getInlineProperties().put(key, orRTFStyle.getInlineProperties().get(key));
                }
                // === END OF PAR-INLINE COPY ===

                // Write to import info
                if (RTFStyle.getInlineProperties().size() > 0) {
                  Element tmpInline = this.getUpcastDocument().createInternalElement("inline");
                  getPipeline().getMetadataProcessor().getMetadata(tmpInline).setStyle(RTFStyle);
                  try {
                    XMLTools.moveChildren(paragraph, tmpInline);
                    element.removeChild(paragraph);
                  }
                  catch (Exception e) {
                    this.getLogger().detail("exception at #1 in IndexTargetTreeprocessor: " + e.getMessage());
                  }
                  tmpDocFrag.appendChild(tmpInline);
                }

                // Insert without RTFStyle extension
                else {
                  try {
                    XMLTools.moveChildren(paragraph, tmpDocFrag);
                    element.removeChild(paragraph);
                  }
                  catch (Exception e) {
                    this.getLogger().detail("exception at #2 in IndexTargetTreeprocessor: " + e.getMessage());
                  }
                }
              }

              else {
                try {
                  XMLTools.moveChildren(paragraph, tmpDocFrag);
                  element.removeChild(paragraph);
                }
                catch (Exception e) {
                  this.getLogger().detail("exception at #3 in IndexTargetTreeprocessor: " + e.getMessage());
                }
              }

            }

            else {
              tmpDocFrag.appendChild(paragraph);
            }

          }
          else { // non-element children are moved as they are
            tmpDocFrag.appendChild(child);
          }
        }
        element.appendChild(tmpDocFrag);

        break;
      }


      /* =============================================================
       * MATERIAL: INDEX
       * ============================================================
       */

      else if (name.equals("floater") && Integer.parseInt(UpcastDocument.getInternalAttribute(element, "subdoctype")) == 17) {

        String prefix = getUpcastDocument().getNamespaceManager().getPrefix(
            "http://www.infinity-loop.de/namespace/2006/upcast-internal") + ":";

        // Move all nested index subdocs behind this one
        List<?> results = XMLTools.evaluateXPathDOM(
              this.getUpcastDocument().getNamespaceManager(),
              this.getUpcastDocument(), element,
              "descendant::" + prefix + "floater" + "[@" + prefix + "subdoctype" + "='" + 17 + "']");
        Node insertAfter = element;
        for (Iterator<?> iterator = results.iterator(); iterator.hasNext();) {
          Element traverseElement = (Element) iterator.next();
          element.getParentNode().insertBefore(traverseElement, insertAfter.getNextSibling());
          insertAfter = traverseElement;
        }


        // Iterate over all par's from the index document that are not
        // within a nested target subdoc, write new document into this document structure
        DocumentFragment tmpDocFrag = this.getDocument().createDocumentFragment();
        int curIndexLevel = 0;
        results = XMLTools.evaluateXPathDOM(
            this.getUpcastDocument().getNamespaceManager(),
            this.getUpcastDocument(), element,
            "descendant-or-self::" + prefix + "par"
            + "[not(" + "ancestor::" + prefix + "floater" + "[@" + prefix + "subdoctype" + "='" + 18 + "']" + ")]");
       
        Element indexEntryElement = null;
        for (Iterator<?> iterator = results.iterator(); iterator.hasNext();) {
          Element traverseElement = (Element) iterator.next();

          int newIndexLevel = Integer.parseInt(
              getUpcastDocument().getInternalAttribute(traverseElement, "indexlevel"));

          // Remember original RTFStyle to merge afterwards
          RTFStyle orRTFStyle = getPipeline().getMetadataProcessor().getMetadata(traverseElement).getInlineStyle();

          // Save the to-be-removed information as RTFStyle and import it in the end as inline element
          RTFStyle RTFStyle = new RTFStyle(getImporter());

          // Create a new indexentry element on level increase
          if (curIndexLevel < newIndexLevel) {
            curIndexLevel = newIndexLevel;
            indexEntryElement = this.getUpcastDocument().createInternalElement("indexentry");
            tmpDocFrag.appendChild(indexEntryElement);
            getUpcastDocument().setInternalAttribute(indexEntryElement, "indexlevel", Integer.toString(curIndexLevel));
          }

          // Else insert a blank
          else {
            indexEntryElement.appendChild(this.getUpcastDocument().createTextNode(" "));
          }


          // === COPY RTFStyle FROM PARAGRAPH TO INLINE INFORMATION ===
          if (orRTFStyle != null) {
            Iterator<?> inlineIterator = orRTFStyle.getInlineProperties().keySet().iterator();
            while (inlineIterator.hasNext()) {
              Object key = inlineIterator.next();
              RTFStyle.getInlineProperties().put(key, orRTFStyle.getInlineProperties().get(key));
            }
          // === END OF PAR-INLINE COPY ===

            // Write to import info
            if (RTFStyle.getInlineProperties().size() > 0) {
              Element tmpInline = this.getUpcastDocument().createInternalElement("inline");
              getPipeline().getMetadataProcessor().getMetadata(tmpInline).setStyle(RTFStyle);
              try {
                XMLTools.moveChildren(traverseElement, tmpInline);
                element.removeChild(traverseElement);
              }
              catch (Exception e) {
                this.getLogger().detail("exception at #1 in IndexTargetTreeprocessor: " + e.getMessage());
              }
              indexEntryElement.appendChild(tmpInline);
            }

            // Insert without RTFStyle extension
            else {
              try {
                XMLTools.moveChildren(traverseElement, indexEntryElement);
                element.removeChild(traverseElement);
              }
              catch (Exception e) {
                this.getLogger().detail("exception at #2 in IndexTargetTreeprocessor: " + e.getMessage());
              }
            }
          }

          else {
            try {
              XMLTools.moveChildren(traverseElement, indexEntryElement);
              element.removeChild(traverseElement);
            }
            catch (Exception e) {
              this.getLogger().detail("exception at #3 in IndexTargetTreeprocessor: " + e.getMessage());
            }
          }

        } // end of for PARs

        // Keep the nested target subdocs that were not moved with a par behind the new entries
        results = XMLTools.evaluateXPathDOM(
            this.getUpcastDocument().getNamespaceManager(),
            this.getUpcastDocument(), element,
            "descendant::" + prefix + "floater" + "[@" + prefix + "subdoctype" + "='" + 18 + "']"
            + "[not(" + "ancestor::" + prefix + "floater" + "[@" + prefix + "subdoctype" + "='" + 18 + "']" + ")]");
        for (Iterator<?> iterator = results.iterator(); iterator.hasNext();) {
          tmpDocFrag.appendChild((Element) iterator.next());
        }

        // Visit each new index entry before it is inserted into the document
        for (int i = 0; i < tmpDocFrag.getChildNodes().getLength(); i++) {
          visit(tmpDocFrag.getChildNodes().item(i));
        }

        try {
          XMLTools.removeChildren(element);
        }
        catch (Exception e) {
        } // failures to remove the remaining children are ignored

        element.appendChild(tmpDocFrag);

        break;
      }

      visitChildren(node);

      break;

    /*
     * OTHER NODES
     */
    default:
      visitChildren(node);

    }
  }

  /**
   * Applies a given style property recursively to
   * the node and all its descendants.
   *
   * @param innerNode Inner node to be associated with the style property
   * @param style Style property to be associated
   */
  public void applyStyle(Node innerNode, String style) throws UpcastException
  {
    Object key = null;

    RTFStyle paraRTFStyle = getPipeline().getMetadataProcessor().getMetadata(innerNode).getParagraphStyle(), inlineRTFStyle = null;
    if (paraRTFStyle != null)
      paraRTFStyle.applyProperty(paraRTFStyle.getParagraphProperties(), style);
    inlineRTFStyle = getPipeline().getMetadataProcessor().getMetadata(innerNode).getInlineStyle();
    if (inlineRTFStyle != null)
      inlineRTFStyle.applyProperty(inlineRTFStyle.getInlineProperties(), style);

    NodeList childNodeList = innerNode.getChildNodes();
    for (int i = 0; i < childNodeList.getLength(); i++) {
      applyStyle(childNodeList.item(i), style);
    }

  }

}
