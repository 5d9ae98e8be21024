package de.lanrovia.util.markup;

import de.lanrovia.upcast.util.namespace.NamespaceManager;

import org.w3c.dom.Document;

/**
 * SAX handler building a document fragment; the DocFragmentSAXHandler under the name the callers use.
 */
public class FragmentBuildingHandler extends DocFragmentSAXHandler {

    public FragmentBuildingHandler(Document doc, NamespaceManager namespaces) {
        super(doc, namespaces);
    }
}
