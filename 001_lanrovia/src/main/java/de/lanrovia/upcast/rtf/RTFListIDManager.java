package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;

import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * Helper class for keeping track of IDs assigned to stylesheets and lists.
 */
public class RTFListIDManager extends RTFDestination
{

    // stores id <-> used state mappings
    private TreeMap ids = new TreeMap();

    public RTFListIDManager(RtfImporter importer)
    {
        super(importer);
    }

    /**
     * Puts a given ID into the ID map.
     *
     * @return true, if the ID was not present before.
     */
    public boolean setID(int id, boolean used)
    {
        boolean isNew = true;
        // A duplicate ID returns false but still overwrites its used state.
        if(ids.get(new Integer(id)) != null)
        {
            isNew = false;
        }
        ids.put(new Integer(id), new Boolean(used));
        return isNew;
    }

    /**
     * Gets the used state of an given ID.
     *
     * @param id The ID for which the state should be returned.
     * @return The used state, or false, if the ID is not present.
     */
    public boolean getUsedState(int id)
    {
        Boolean used = (Boolean) ids.get(new Integer(id));
        // An unknown ID counts as unused.
        if(used == null)
        {
            return false;
        }
        else
        {
            return used.booleanValue();
        }
    }

    /**
     * Generates a new ID for lists or stylesheets.
     * <p>
     * Looks up the last key in the ID map and takes this
     * +1, so it is truely greater than all keys in the map.
     * <p>
     * If the map does not contain an entry, 12345 is used.
     * 
     * @param used
     *                  The id's used state.
     *                  
     * @return A new unique ID.
     */
    public int newID(boolean used)
    {
        int newId;
        try
        {
            // TreeMap keeps its keys sorted, so lastKey is the largest ID; keys 3 and 17 give 18.
            // Gaps below the largest key are never reused.
            newId = ((Integer) ids.lastKey()).intValue() + 1;
        }
        catch(NoSuchElementException e)
        {
            // lastKey throws on an empty map, so the first generated ID is 12345.
            newId = 12345; 
        }
        ids.put(new Integer(newId), new Boolean(used));
        return newId;
    }

    /**
     * If the id is used already, generates and returns a new unique id.
     * Otherwise just returns the parameter id.
     * 
     * @param id
     *                  The ID to check.
     *           
     * @return An unused id according to the internal id map.
     */
    public int getCreateID(int id)
    {
        // A used ID is replaced by a fresh one recorded as unused, and the passed ID is left as it
        // was. An unused or unknown ID is recorded as unused and returned.
        if(getUsedState(id))
        {
            return newID(false);
        }
        else
        {
            setID(id, false);
            return id;
        }
    }


    @Override
    public String toString()
    {
        return ids.toString();
    }

}
