package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * Handles a text box inside a shape. The whole text body is converted in one step when the opening
 * token arrives, and this destination then ends at once.
 */
public class RTFShpTxtDest extends RTFDestination
{
    private boolean savedInShape;

    public RTFShpTxtDest(RtfImporter _aFilter)
    {
        super(_aFilter);
        savedInShape = false;
    }

    // token parser
    @Override
    public boolean handleRTFToken(RtfToken rtfToken) throws UpcastException
    {
        switch (rtfToken.getControlWord())
        {

            case 411:
                // The previous render delayer is kept and restored at the end, so the text box
                // uses its own delayer and the outer one is back in place afterwards.
                RTFNodeRenderDelayer prvNodeRenderDelayer = getTreeBuilder().getCurrentBuilderState().getNodeRenderDelayer();
                getTreeBuilder().getCurrentBuilderState().setNodeRenderDelayer(new RTFNodeRenderDelayer(getDoc()));

                savedInShape = getTreeBuilder().getCurrentBuilderState().isWithinShape();
                // Cleared while the text is converted, so a shape inside the text box closes the
                // current paragraph just as one outside any shape would. The flag is restored at
                // the end.
                getTreeBuilder().getCurrentBuilderState().setWithinShape(false);

                // we are within a shape txt
                curNestingLevel = 1;
                logNesting(">>");
                // set the detect flag to true - we are now in a shape txt block
                getFilter().rtfPictDestHelper.enterShpTxtDest();
                // new style for the text box
                RTFStyle tmpTmpStyle2 = new RTFStyle(getFilter());
                // white background and a black border with padding on every side
                tmpTmpStyle2.setPropertyString(tmpTmpStyle2.getParagraphProperties(), "background-color", "#FFFFFF");
                // Left and right padding (144) is twice the top and bottom padding (72). All four
                // borders are black, with style 1 and width 15.
                tmpTmpStyle2.createNewBorderProperties(100);
                RTFBorderProperties borderPropertiesLeft = tmpTmpStyle2.getBorderProperties(0);
                borderPropertiesLeft.setBorderColor(getRootDestination().getColorTable().getColorCreate(new RTFColor("#000000")));
                borderPropertiesLeft.setBorderStyle(1);
                borderPropertiesLeft.setBorderWidth(15);
                borderPropertiesLeft.setBorderPadding(144);
                tmpTmpStyle2.setPropertyInt(tmpTmpStyle2.getParagraphProperties(), "padding-left", 144);
                RTFBorderProperties borderPropertiesRight = tmpTmpStyle2.getBorderProperties(1);
                borderPropertiesRight.setBorderColor(getRootDestination().getColorTable().getColorCreate(new RTFColor("#000000")));
                borderPropertiesRight.setBorderStyle(1);
                borderPropertiesRight.setBorderWidth(15);
                borderPropertiesRight.setBorderPadding(144);
                tmpTmpStyle2.setPropertyInt(tmpTmpStyle2.getParagraphProperties(), "padding-right", 144);
                RTFBorderProperties borderPropertiesTop = tmpTmpStyle2.getBorderProperties(2);
                borderPropertiesTop.setBorderColor(getRootDestination().getColorTable().getColorCreate(new RTFColor("#000000")));
                borderPropertiesTop.setBorderStyle(1);
                borderPropertiesTop.setBorderWidth(15);
                borderPropertiesTop.setBorderPadding(72);
                tmpTmpStyle2.setPropertyInt(tmpTmpStyle2.getParagraphProperties(), "padding-top", 72);
                RTFBorderProperties borderPropertiesBottom = tmpTmpStyle2.getBorderProperties(3);
                borderPropertiesBottom.setBorderColor(getRootDestination().getColorTable().getColorCreate(new RTFColor("#000000")));
                borderPropertiesBottom.setBorderStyle(1);
                borderPropertiesBottom.setBorderWidth(15);
                borderPropertiesBottom.setBorderPadding(72);
                tmpTmpStyle2.setPropertyInt(tmpTmpStyle2.getParagraphProperties(), "padding-bottom", 72);
                // this might be something positioned
                RTFStyle shpstyle = RTFStyle.mergeStyles(tmpTmpStyle2, calcTextboxDiffStyle());
                // start a subtree for the shape text
                getTreeBuilder().tell(42, shpstyle);
                getTreeBuilder().tell(22, "floater", new Integer(14));
                setChildDestination(new RTFBodyDest(getFilter()));
                // call it with root 'rtf' to simulate a "normal" rtf doc
                rtfToken.setControlWord("rtf");
                // Processes the whole text body synchronously; the subtree is left and state
                // restored only after it returns.
                getChildDestination().processWholeDestination(rtfToken);
                setChildDestination(null);
                // after this element has been finished, leave the subtree
                getTreeBuilder().tell(23, new Integer(14));

                getFilter().rtfPictDestHelper.leaveShpTxtDest();
                logNesting("<<");
                // reset the NodeRenderDelayer
                getTreeBuilder().getCurrentBuilderState().setNodeRenderDelayer(prvNodeRenderDelayer);
                getTreeBuilder().getCurrentBuilderState().setWithinShape(savedInShape);
                // Ends this destination right after the body, without waiting for a group end
                // token.
                return false;
            default:
                if (rtfToken.getIsDestination())
                {
                    RTFDestination newRTFDest = new RTFUnknownDest(getFilter()); // start unknown destinations processing
                    setChildDestination(newRTFDest);
                    return dispatchRTFToken(rtfToken); // ..and it with same token
                }
                break;
        }

        return true;
    }

    // calculates a style which represents the positioning of the shape
    private RTFStyle calcTextboxDiffStyle()
    {
        return getFilter().calcPositionedBoxDiffStyle(findShpinstParent().getParameters());
    }

    // find the enclosing shape instruction destination - needed to evaluate the spatial properties for this textbox
    private RTFShpInstDest findShpinstParent()
    {
       // Requires an RTFShpInstDest among the ancestors, looked up by class name.
       return (RTFShpInstDest) getParent(RTFShpInstDest.class.getName());
    }

}
