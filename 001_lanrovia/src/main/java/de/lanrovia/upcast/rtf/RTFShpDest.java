package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * Handles both a single shape and a shape group. The opening token decides which, and
 * shapesubdoctype keeps that choice for the closing steps.
 */
public class RTFShpDest extends RTFDestination
{
    private int shapesubdoctype;
    private RTFShpInstDest myShapeInstruction;
    private RTFShpRsltDest myShapeResult;
    private boolean savedInShape;

    // constructor / entry point
    protected RTFShpDest(RtfImporter _aFilter)
    {
        super(_aFilter);
        shapesubdoctype = 21;
        myShapeInstruction = null;
        myShapeResult = null;
        savedInShape = false;
    }

    // token parser
    @Override
    public boolean handleRTFToken(RtfToken rtfToken) throws UpcastException
    {
        int controlWord = rtfToken.getControlWord();
        rtfToken.getControlWordValue();


        switch (controlWord)
        {
            case 300:
                logNesting(">>");
                shapesubdoctype = 21;
                // The outer within-shape flag is saved, so closing a nested shape restores it
                // instead of clearing it.
                savedInShape = getTreeBuilder().getCurrentBuilderState().isWithinShape();
                if (savedInShape == false)
                {
                    // in any case the shape of a "normal textbox" is an immanent
                    // part of a whole paragraph. If shap resides outside a container,
                    // e.g. is a child of the document root, we have to close the current
                    // paragraph!!!
                    getTreeBuilder().tell(11, new Character('\ue001'));
                }
                // Pending bookmarks and index targets go to the current node before the floater
                // opens, so they are not attached inside the shape.
                getTreeBuilder().getCurrentBuilderState().flushBookmarksAndIndextargetsTo(getTreeBuilder().getCurrentNode());
                getTreeBuilder().getCurrentBuilderState().setWithinShape(true);
                // Opens the floater with the sub-document type; the matching tell(23) on close
                // uses the same type.
                getTreeBuilder().tell(22, "floater", new Integer(shapesubdoctype));
                // we are within a shape
                curNestingLevel = 1;
                // set the detect flag to true - we are now in a shape block
                getFilter().rtfPictDestHelper.enterShpDest();
                try
                {
                    // push a new empty style for our shape
                    RTFStyle tmpStyle = new RTFStyle(getFilter(), null);
                    // Pushed here and popped exactly once when the shape closes.
                    pushStyle(tmpStyle);
                }
                catch (Exception e)
                {
                }
                break;
            case 319:
                logNesting(">>");
                shapesubdoctype = 22;
                savedInShape = getTreeBuilder().getCurrentBuilderState().isWithinShape();
                if (savedInShape == false)
                {
                    // in any case the shape of a "normal textbox" is an immanent
                    // part of a whole paragraph. If shap resides outside a container,
                    // e.g. is a child of the document root, we have to close the current
                    // paragraph!!!
                    getTreeBuilder().tell(11, new Character('\ue001'));
                }
                getTreeBuilder().getCurrentBuilderState().flushBookmarksAndIndextargetsTo(getTreeBuilder().getCurrentNode());
                getTreeBuilder().getCurrentBuilderState().setWithinShape(true);
                getTreeBuilder().tell(22, "floater", new Integer(shapesubdoctype));
                // we are within a shape (group)
                curNestingLevel = 1;
                // set the detect flag to true - we are now in a shapegroup block
                getFilter().rtfPictDestHelper.enterShpGrpDest();
                try
                {
                    // push a new empty style for our shapegroup
                    RTFStyle tmpStyle = new RTFStyle(getFilter(), null);
                    pushStyle(tmpStyle);
                }
                catch (Exception e)
                {
                }
                break;
            case 320:
                RTFShpInstDest newRTFDest_shpinst = new RTFShpInstDest(getFilter());
                setChildDestination(newRTFDest_shpinst);
                // Kept because the close step reads its parameters, so the shape must contain an
                // instruction group before it ends.
                myShapeInstruction = newRTFDest_shpinst;
                return dispatchRTFToken(rtfToken);

            case 318:
                RTFShpRsltDest newRTFDest_shprslt = new RTFShpRsltDest(getFilter());
                setChildDestination(newRTFDest_shprslt);
                myShapeResult = newRTFDest_shprslt;
                return dispatchRTFToken(rtfToken);

            case 4:
                curNestingLevel++;
                break;
            case 5:
                curNestingLevel--;
                if (curNestingLevel < 1)
                {
                    logNesting("<<");
                    switch (shapesubdoctype)
                    {
                        case 21:
                            getFilter().rtfPictDestHelper.leaveShpDest(); // set the detect flag to false - this is the end of the shape block
                            break; // end of shape
                        case 22:
                            getFilter().rtfPictDestHelper.leaveShpGrpDest(); // set the detect flag to false - this is the end of the shapegroup block
                            break; // end of shape group
                    }

                    // transfer the shape parameters from the RTF shape instruction to the shape node, then leave the node
                    getTreeBuilder().tell(47, myShapeInstruction.getParameters());
                    // Order matters: the parameters are transferred while the shape node is still
                    // current, and only then is the node left.
                    getTreeBuilder().tell(23, new Integer(shapesubdoctype));
                    popStyle();
                    // Restoring the saved flag keeps the state of an enclosing shape intact.
                    getTreeBuilder().getCurrentBuilderState().setWithinShape(savedInShape);
                    return false;
                }
                break;
            default:
                if (rtfToken.getIsDestination())
                {
                    RTFDestination newRTFDest = new RTFUnknownDest(getFilter()); // start unknown destinations processing
                    setChildDestination(newRTFDest);
                    return dispatchRTFToken(rtfToken); // ..and it with same token
                }
        }

        return true;
    }
}
