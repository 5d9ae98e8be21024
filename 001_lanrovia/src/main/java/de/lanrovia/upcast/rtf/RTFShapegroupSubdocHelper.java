package de.lanrovia.upcast.rtf;

import org.w3c.dom.Node;

//
// This class implements a destination parser for shapegroups (svg, textbox, etc...)
// These objects are complex and handle subdocuments embedded in themselves, thus
// this class is a generic destination parser for dealing with them.
//
public class RTFShapegroupSubdocHelper extends RTFShapeSubdocHelper
{

    // constructor / entry point
    public RTFShapegroupSubdocHelper(RTFBuilderHelper _builderHelper,
                                     RTFTreeBuilder _treebuilder,
                                     Node _currentNode)
    {
        // Type 22 matches the value RTFShpDest uses for shape groups; otherwise this behaves like
        // RTFShapeSubdocHelper.
        super(_builderHelper, _treebuilder, _currentNode, 22);
    }


}
