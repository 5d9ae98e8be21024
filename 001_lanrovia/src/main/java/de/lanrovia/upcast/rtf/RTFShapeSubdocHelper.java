package de.lanrovia.upcast.rtf;

import de.lanrovia.common.shape.ShapeParameter;
import de.lanrovia.common.shape.ShapeParameterValues;

import org.w3c.dom.Node;

//
// This class implements a conversion destination  for shapes document objects (svg, textbox, etc...)
// If these objects are complex (that is, handle subdocuments embedded in themselves), they need
// to have sub-documents attached - this class is a generic destination parser for dealing with them.
//
public class RTFShapeSubdocHelper extends RTFGenericSubdocHelper
{

    // constructor / entry point
    public RTFShapeSubdocHelper(RTFBuilderHelper _builderHelper, RTFTreeBuilder _treebuilder, Node _currentNode)
    {
        // Sub-document type 21 is the same value RTFShpDest uses for a single shape; the group
        // subclass passes 22.
        super(_builderHelper, _treebuilder, _currentNode, 21);
    }

    protected RTFShapeSubdocHelper(RTFBuilderHelper _builderHelper, RTFTreeBuilder _treebuilder, Node _currentNode, int _subDocType)
    {
        super(_builderHelper, _treebuilder, _currentNode, _subDocType);
    }

    /**
     * The value is converted to its Upcast form through ShapeParameterValues with an empty
     * default. _value must be non-null, since its string form is taken.
     */
    public void setSubdocRootShapeAttribute(ShapeParameter _attr, Object _value)
    {
        getDoc().setUpcastShapeAttribute(subDocRoot, _attr.getUpcastname(), ShapeParameterValues.getUpcastValue(_value.toString(), _attr, ""));
    }

    /**
     * Stores the value's string form as given, with no conversion of the value and no renaming of
     * the attribute.
     */
    public void setSubdocRootShapeAttributeVerbatim(String _attr, Object _value)
    {
        getDoc().setUpcastShapeAttribute(subDocRoot, _attr, _value.toString());
    }

    // create the node corresponding to this destination. If the tree builder says
    // it can't handle it, return false...
    @Override
    public boolean dispatch()
    {
        // Always accepts, so creating the node never fails here.
        return true;
    }

    // the text node is handled by a plain paragraph helper
    @Override
    public boolean dispatchToTextNode()
    {
        // create the node for the sub-tree and dispatch
        return new RTFPlainParHelper(this, getTreeBuilder(), currentNode).dispatch();
    }

    @Override
    public void finish()
    {
        super.finish();
    }
}
