package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

import java.util.HashMap;

/**
 * Collects a shape's instruction properties into a map from name to string. The enclosing shape
 * destination reads this map when it closes.
 */
public class RTFShpInstDest extends RTFDestination
{

    public int shpleft = 0; // position of the left edge of the shape
    public int shpright = 0; // position of the right edge of the shape
    public int shptop = 0; // position of the top edge of the shape
    public int shpbottom = 0; // position of the bottom edge of the shape

    /**
     * Values are always stored as strings, even for numeric and flag properties.
     */
    protected HashMap<String, Object> parameters = new HashMap<String, Object>();

    public RTFShpInstDest(RtfImporter _aFilter)
    {
        super(_aFilter);
    }

    // token parser
    @Override
    public boolean handleRTFToken(RtfToken rtfToken) throws UpcastException
    {
        RTFSpDest newRTFDest_sp = null;

        switch (rtfToken.getControlWord())
        {

            case 321:
                newRTFDest_sp = new RTFSpDest(getFilter());
                setChildDestination(newRTFDest_sp);
                // The property group is read to its end right here. The child is then cleared, so
                // later tokens come back to this destination.
                newRTFDest_sp.processWholeDestination(rtfToken);
                setChildDestination(null);
                // now store the element's parameters
                if (newRTFDest_sp.getParameter() != null)
                    parameters.put(newRTFDest_sp.getParameter().first().toString(), newRTFDest_sp.getParameter().second().toString()); // copy the property name and value
                return true; // and look for more SP stuff

            case 301:
                // Edges are kept both as int fields and as string parameters; for example, a value
                // of 1440 becomes the entry "1440".
                shpleft = rtfToken.getControlWordValue();
                parameters.put("shpleft", "" + shpleft);
                break;
            case 304:
                shpright = rtfToken.getControlWordValue();
                parameters.put("shpright", "" + shpright);
                break;
            case 302:
                shptop = rtfToken.getControlWordValue();
                parameters.put("shptop", "" + shptop);
                break;
            case 303:
                shpbottom = rtfToken.getControlWordValue();
                parameters.put("shpbottom", "" + shpbottom);
                break;
            case 305:
                parameters.put("shplid", "" + rtfToken.getControlWordValue());
                break;
            case 306: // Reference the z-order of a shape as part of an overall set of shapes.
                parameters.put("shpz", "" + rtfToken.getControlWordValue());
                break;
            case 308: // Position a shape relative to the page.
                // Flag properties carry no value, so only their presence is stored, as "true".
                parameters.put("shpbxpage", "true");
                break;
            case 309: // Position a shape relative to the column.
                parameters.put("shpbxcolumn", "true");
                break;
            case 780: // Position a shape relative to the margin.
                parameters.put("shpbxmargin", "true");
                break;
            case 1040: // Ignore horizontal shape position.
                parameters.put("shpbxignore", "true");
                break;
            case 1041: // Ignore vertical shape position.
                parameters.put("shpbyignore", "true");
                break;
            case 311: // Position a shape relative to the margin.
                parameters.put("shpbymargin", "true");
                break;
            case 310: // Position a shape relative to the page.
                parameters.put("shpbypage", "true");
                break;
            case 312: // Position a shape relative to the paragraph.
                parameters.put("shpbypara", "true");
                break;
            case 313: // Wrapping style.
                parameters.put("shpwr", "" + rtfToken.getControlWordValue());
                break;
            case 314: // Wrapping type to apply to the distance.
                parameters.put("shpwrk", "" + rtfToken.getControlWordValue());
                break;
            case 315:
                parameters.put("shpfblwtxt", "" + rtfToken.getControlWordValue());
                break;

            case 300:
                // Nested shapes, groups and text boxes get their own destinations, each opened
                // with the same token.
                setChildDestination(new RTFShpDest(getFilter()));
                return dispatchRTFToken(rtfToken);

            case 319:
                setChildDestination(new RTFShpGrpDest(getFilter()));
                return dispatchRTFToken(rtfToken);

            case 411:
                setChildDestination(new RTFShpTxtDest(getFilter()));
                return dispatchRTFToken(rtfToken);

            case 320:
                curNestingLevel = 1;
                logNesting(">>");
                // now reset the parameters
                shpleft = 0;
                shpright = 0;
                shptop = 0;
                shpbottom = 0;
                parameters = new HashMap<String, Object>();
                // set the detect flag to true - we are now in a shape block
                getFilter().rtfPictDestHelper.enterShpInstDest();
                break;

            case 4:
                curNestingLevel++;
                break;
            case 5:
                curNestingLevel--;
                if (curNestingLevel < 1)
                {
                    logNesting("<<");
                    // The helper receives the final parameters before this destination ends.
                    getFilter().rtfPictDestHelper.leaveShpInstDest(getConverterParent(), getFilter(), parameters); // set the detect flag to false - this is the end of the shape block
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


    public String getParameter(String _key)
    {
        try
        {
            // A missing key returns null; a present value is trimmed of surrounding blanks.
            return parameters.get(_key).toString().trim();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public HashMap<String, Object> getParameters()
    {
        // Returns the live map, not a copy.
        return parameters;
    }


}
