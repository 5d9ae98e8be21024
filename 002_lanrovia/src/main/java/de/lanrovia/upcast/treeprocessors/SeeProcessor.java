/*
 * Relocates each internal see element by appending it to its nearest indextarget ancestor; DOM
 * appendChild detaches it from its current place, so it ends up as that ancestor's last child.
 * Nothing happens without a module, and this processor does not descend into head or body
 * elements.
 */
package de.lanrovia.upcast.treeprocessors;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.markup.XMLTools;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SeeProcessor extends TreeProcessor {
  private String internalPrefix = "";

  public SeeProcessor(Pipeline upcast, RtfImporter module, DomHelper styleResolver) {
    super(upcast, module, styleResolver);
    internalPrefix =
        getStyleResolver().getNamespaceContext().getOrAssignPrefix(
            "http://www.infinity-loop.de/namespace/2006/upcast-internal")
            + ":";
  }

  @Override
  protected void processNode(Node node) throws UpcastException {
    if(getModule() == null) {
      return;
    }
    switch(node.getNodeType()) {
      case Node.ELEMENT_NODE:
        Element el = Element.class.cast(node);

        String siname = getStyleResolver().getInternalName(el);

        if(siname.equals("head") || siname.equals("body")) {
          return;
        } else if(siname.equals("see")) {
          List<?> parentList =
              XMLTools
                  .evaluateXPathDOM(getStyleResolver().getNamespaceContext(), node, "ancestor::" + this.internalPrefix + "indextarget" +
                                      "[position()=1]");

          // A see with no indextarget ancestor stays where it is; either way its own children are
          // still visited.
          if(parentList != null && parentList.size() > 0) {
            Node indextarget = (Node)parentList.get(0);
            // insert/append see field in index target
            indextarget.appendChild(node);
          }
        }
        // continue recursing
        this.processChildren(node);
        break;

      default:
        break;
    }
  }
}
