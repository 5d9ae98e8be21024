package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

import java.util.Stack;

/**
 * Helper class for catching the attributes for an RTF list table destination.
 */
public class RTFListDest
    extends RTFDestination
{

    /** The list ID. */
    protected int id = 0;

    /** The list template ID. */
    protected int templateId = 0;

    /** whether this is a simple list */
    protected boolean listSimple = false;

    /**
     * restart numbering
     */
    protected boolean restartNumbering = true;

    protected String name;

    /**
     * Stack, holding all list levels
     */
    public Stack listLevels = new Stack();

    
    /**
     * The current list level. The object belongs either to the destination stack
     * or to the listLevels stack. It is referenced in this variable so we don't 
     * have to search the two collections to reach it. 
     */
    protected RTFListLevelDest currentListLevel = new RTFListLevelDest(getFilter(), -1, this);

    /**
     * Creates a new list.
     */
    public RTFListDest(RtfImporter importer)
    {
        super(importer);
    }

    /**
     * Returns the list id.
     *
     * @return The list id.
     */
    public int getListId()
    {
        return id;
    }

    @Override
    public boolean handleRTFToken(RtfToken curToken) throws UpcastException
    {
        switch(curToken.getControlWord())
        {
        case 335:
        	// The ID is registered with the ID manager as not yet used.
        	id = curToken.getControlWordValue();
        	getFilter().getRootDestination().getListIDManager().setID(id, false);
        	break;

        case 336:
        	templateId = curToken.getControlWordValue();
			break;

        case 4:  
            curNestingLevel++;
            break;
            
        case 338:  
            // Only the value 1 sets the flag; any other value clears it.
            listSimple = curToken.getControlWordValue() == 1;
            break;
            
        case 337:  
            restartNumbering = curToken.getControlWordValue() == 1;
            break;
            
        case 334:  
            // The string destination consumes the whole group, so the nesting level is not raised
            // here.
            RTFStringDest destName = new RTFStringDest(this.getFilter());
            destName.processWholeDestination(curToken);
            this.name = destName.getString();
            break;

        case 333:
            // start a new list level and let it handle the token
            currentListLevel = createNewListLevel();
            setChildDestination(currentListLevel);
            return dispatchRTFToken(curToken);

        case 5:
            // if this is the final end brace, then return
            curNestingLevel--;
            
            // Token 4 and any other destination token raise the level, and 5 lowers it. Reaching 0
            // ends the list group.
            if (curNestingLevel == 0)
            {
                // push the last list-listlevel onto list level stack
                if (currentListLevel != null)
                {
                    listLevels.push(currentListLevel);
                    currentListLevel = null;
                }
                
                // fill a simple list up to ten levels with copies of an existing level
				if (listSimple)
				{
				    for (int i = listLevels.size(); i < 10; i++)
                    {
                        // This copies index 1, the first level after the placeholder, or index 0
                        // when only one entry exists. Example: a placeholder plus one level gives
                        // size 2, so eight copies of index 1 bring the list to ten.
                        listLevels.push(((RTFListLevelDest) listLevels.get(Math.min(1, listLevels.size() - 1))).copy());
                    }
				}
                return false;
            }
            break;
            
        default:
            if (curToken.getIsDestination())
            {
                curNestingLevel++;
            }
            break;
        }
        
        return true;
    }
    
    /**
     * Creates a new RTFListLevelDest. 
     */
    private RTFListLevelDest createNewListLevel()
    {
        if (currentListLevel != null)
        {
            listLevels.push(currentListLevel);
            currentListLevel = null;
        }
        return new RTFListLevelDest(getFilter(), listLevels.size(), this);
    }

    /**
     * Returns the list level with a specific level number.
     */
    public RTFListLevelDest getLevel(int level)
    {
        try
        {
            // An index out of range, including a negative one, gives null.
            return (RTFListLevelDest) listLevels.elementAt(level);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            return null;
        }
    }

    @Override
    public String toString()
    {
        return listLevels.toString();
    }

	public boolean isNineLevelList() {
		// Any list not marked simple counts as nine-level.
		return !this.listSimple;
	}

}
