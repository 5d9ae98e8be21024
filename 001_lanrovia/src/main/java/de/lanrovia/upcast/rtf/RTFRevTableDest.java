/*
 * Builds a list of author names from a revision table block. Token 339 starts it at nesting level
 * 1, each group opened at level 2 begins a new empty name, and character tokens append to that
 * name. A ';' or a zero value marks the name's end, so it is pushed when that group closes.
 * getAuthorName reads the stack by index in push order, so the first name collected is index 0.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

import java.util.Stack;

public class RTFRevTableDest extends RTFDestination
{
    /**
     * Holds the names in the order found; the stack is only used through push and elementAt.
     */
    private Stack authorList = new Stack();
    protected String currentAuthor = null;
    protected boolean endOfAuthorSeen = false;

    // constructor / entry point
    public RTFRevTableDest(RtfImporter _aFilter)
    {
        super(_aFilter);
    }

    @Override
    public boolean handleRTFToken(RtfToken rtfToken) throws UpcastException
    {
        switch (rtfToken.getControlWord())
        {

            case 339:
                curNestingLevel = 1;
                break;
            case 4:
                curNestingLevel++;
                if (curNestingLevel == 2)
                    currentAuthor = new String();
                break;
            case 5:
                curNestingLevel--;
                // Final close: a name still open because no ';' or zero value arrived is pushed
                // here so it is not lost.
                if (curNestingLevel == 0)
                {
                    if (null != currentAuthor)
                    {
                        authorList.push(currentAuthor);
                        currentAuthor = null;
                    }
                    return false; // end of revision table
                }
                else
                {
                    if (endOfAuthorSeen == true)
                    {
                        endOfAuthorSeen = false;
                        authorList.push(currentAuthor);
                        currentAuthor = null;
                    }
                }
                break;
            case 6:
                // Example: the characters A, b, ';' give currentAuthor "Ab" and set the flag; the
                // ';' itself is not appended because the next check already sees the flag.
                if (((char) rtfToken.getControlWordValue() == ';') || (rtfToken.getControlWordValue() == 0))
                    endOfAuthorSeen = true;

                if (currentAuthor != null && endOfAuthorSeen != true)
                    currentAuthor = currentAuthor.concat("" + (char) rtfToken.getControlWordValue());
                break;
            default:
                if (rtfToken.getIsDestination())
                {
                    RTFDestination newRTFDest = new RTFUnknownDest(getFilter());
                    setChildDestination(newRTFDest); // start unknown destinations processing
                    dispatchRTFToken(rtfToken); // ..and it with same token
                }
        }
        return true;
    }

    public String getAuthorName(int index)
    {
        try
        {
            // An index outside 0 to size-1 makes elementAt throw, which yields "Unknown".
            return (String) authorList.elementAt(index);
        }
        catch (Exception e)
        {
            return "Unknown";
        }
    }

}
