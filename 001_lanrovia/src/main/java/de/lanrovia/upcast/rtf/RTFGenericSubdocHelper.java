/*
 * Builds a subdocument element in the output DOM and routes tree-builder calls made inside it. The
 * constructors that take a type create an element under the parent's current node and make it both
 * currentNode and subDocRoot. Type 0 gets a document element, type 5 a part element with a fresh
 * base style, and any other type the given element or a new floater marked with a subdoctype
 * attribute. setSubdocRootAttribute and setSubdocRootDiffStyle act on that root until finish
 * clears it, while dispatch and tell code 3 push pending content through an RTFPlainParHelper.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RTFGenericSubdocHelper extends RTFBuilderHelper {
    int subDocType = 0;
    Element subDocRoot = null;

    /**
     * This constructor leaves subDocType at 0
     * and creates no subdoc root element.
     */
    public RTFGenericSubdocHelper(RTFBuilderHelper theParent, RTFTreeBuilder theBuilder, Node root) {
        super(theParent, theBuilder, root);
        orig_tableNestingLevel = 0;
    }

    public RTFGenericSubdocHelper(RTFBuilderHelper theParent, RTFTreeBuilder theBuilder, Node root, int subDocType) {
        super(theParent, theBuilder, root);

        constructorMethod(theParent, theBuilder, root, subDocType, null);
    }

    public RTFGenericSubdocHelper(RTFBuilderHelper theParent, RTFTreeBuilder theBuilder, Node root, int subDocType, Element subDocRoot) {
        super(theParent, theBuilder, root);

        constructorMethod(theParent, theBuilder, root, subDocType, subDocRoot);
    }

    private void constructorMethod(RTFBuilderHelper theParent, RTFTreeBuilder theBuilder, Node root, int subDocType, Element subDocRoot) {
        try {
            // The type is stored first because both the switch and the table-nesting check read
            // the field.
            this.subDocType = subDocType;

            Element newElement;

            switch (this.subDocType) {
                case 0:
                    newElement = getDoc().createElementNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", "document");
                    currentNode = currentNode.appendChild(newElement);
                    break;
                case 5:
                    newElement = getDoc().createElementNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", "part");
                    getFilter().getXNode(newElement).setBaseStyle(new RTFStyle(getFilter()));
                    currentNode = currentNode.appendChild(newElement);
                    break;
                default: {
                    // use the given root element or create a new floater
                    if (subDocRoot == null) {
                        newElement = getDoc().createElementNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", "floater");
                    }
                    else {
                        // A supplied root element is appended as it is, so it also gets the
                        // subdoctype attribute.
                        newElement = subDocRoot;
                    }

                    // The type is written as a decimal string; for example, 2 becomes "2".
                    getDoc().setUpcastAttribute(newElement, "subdoctype", Integer.toString(this.subDocType));
                    currentNode = currentNode.appendChild(newElement);
                    break;
                }
            }

            if ((this.subDocType != 16) && (this.subDocType != 17)) {
                // all subdocs except types 16 and 17 reset the table nesting level
                orig_tableNestingLevel = 0;
            }
            // currentNode now refers to the node just appended, so the recorded root is the new or
            // supplied element.
            this.subDocRoot = (Element)currentNode;
        }    
        catch (UpcastException e) {
            // The checked UpcastException is rethrown unchecked with the type in the message,
            // which keeps the constructors free of throws clauses.
            throw new IllegalStateException("could not create subdoc element of type " + subDocType, e);
        }        
    }

    public void setSubdocRootAttribute(String name, String value) {
        getDoc().setUpcastAttribute(subDocRoot, name, value);
    }

    public void setSubdocRootDiffStyle(RTFStyle style) throws UpcastException {
        getFilter().getXNode(subDocRoot).setDiffStyle(style);
    }

    @Override
    public boolean dispatch() {
        return new RTFPlainParHelper(this, getTreeBuilder(), currentNode).dispatch();
    }

    @Override
    public void tell(int code, Object arg0, Object arg1) {
        switch (code) {
            case 3:
                // Code 3 first flushes content under currentNode through a plain-paragraph helper,
                // then finishes the current builder; every other code goes to the superclass.
                new RTFPlainParHelper(this, getTreeBuilder(), currentNode).dispatch();
                getCurrentBuilder().finish();
                break;
            default:
                super.tell(code, arg0, arg1);
                break;
        }
    }

    @Override
    public void finish() {
        if (getSubDocType() == 2) {
        }

        super.finish();
        // The root is cleared after the superclass finishes, so the root setters must be called
        // before finish.
        subDocRoot = null;
    }

    public int getSubDocType() {
        return subDocType;
    }
}
