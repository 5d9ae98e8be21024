/*
 * Collects ListOverrideHandler entries from the list table group and answers formatting queries
 * for a list index and level. handleToken creates a handler at each token 628, makes it the active
 * destination and forwards the token to it. The handler is filed under its list style index when
 * the next 628 arrives or the table group closes. On close the style table's applyListFormatting
 * is also called. Most query methods resolve the handler with getList, prefer the override level
 * at the same stack position when it exists, otherwise fall back to the level definition, and
 * return a fixed default or null when no handler is found.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;

import java.util.Hashtable;
import java.util.Stack;

import de.lanrovia.upcast.modules.context.RtfImporter;

/**
 * Table of the list overrides of the document, indexed by list style index.
 */
public class ListTable extends RtfDestination {
    
    protected Stack lists = new Stack(); // ListOverrideHandler
    protected ListOverrideHandler current = null;
    
    /**
     * Keyed by Integer list style index; a later handler with the same index replaces the earlier
     * one.
     */
    private Hashtable listsByIndex = new Hashtable(); // key: Integer, value: ListOverrideHandler
    /**
     * Holds one more than the largest index filed, not the number of entries. After indexes 1 and
     * 4 it is 5 while only two entries exist.
     */
    private long listCount = 0;
    
    public ListTable(RtfImporter ctx) {
        super(ctx);
    }
    
    @Override
    public boolean handleToken(RtfToken token) throws UpcastException {
        switch (token.getCode()) {
        case 4: // group open
            groupDepth++;
            break;
        case 5: // group close
            groupDepth--;
            if (groupDepth == 0) {
                if (current != null) {
                    addList(current);
                    current = null;
                }
                // Runs only after the last handler has been filed, so list formatting sees the
                // whole table.
                getImporter().getStyleTableNative().applyListFormatting();    // don't forget to set the list attributes to styles
                return false;
            }
            else {
                break;
            }
        case 253:
            groupDepth = 1;
            break;
        case 628:
            current = newCurrent();
            setActive(current);
            return dispatchToken(token);
        default:
            if (token.isDestination()) {
                groupDepth++;
                break;
            }
        }
        return true;
    }
    
    private ListOverrideHandler newCurrent() {
        if (current != null) {
            addList(current);
            current = null;
        }
        return new ListOverrideHandler(getImporter(), this);
    }
    
    public ListOverrideHandler getList(int lid) {
        
        ListOverrideHandler lst = null;
        
        // In-range ids are looked up directly and can still give null where no index was filed.
        if ((lid >= 0) && (lid < listCount)) {
            lst = (ListOverrideHandler) listsByIndex.get(new Integer(lid));
        }
        else
        { 
            // Out-of-range ids are logged unless they are 2047, then fall back to entry 1 when
            // listCount exceeds 1. Example: with listCount 5, getList(7) logs and returns the
            // entry at 1, or null if 1 was never filed.
            if ((lid != 2047))
                getLogger().message(-54, new Object[] { getImporter().makePositionString (), new Integer (lid)});
            
            if (listCount > 1)
                lst = (ListOverrideHandler) listsByIndex.get(new Integer(1));
            else
                return null;
        }
        return lst;
    }
    
    public RtfListLevel getLevel(int list, int level) {
        ListOverrideHandler lst = getList(list);
        if (lst != null)
            return lst.getLevel(level);
        else
            return null;
    }
    
    /**
     * Despite its name, returns the numbering type: the override's value unless it is -1,
     * otherwise the definition's, and 23 when no handler is found.
     */
    public int getStartValue(int list, int level) {
        ListOverrideHandler lst = getList(list);
        if (lst != null)
            if ((lst.getOverride (level) != null)&&
                (lst.getOverride (level).getOverrideListLevel() != null)&&
                (lst.getOverride (level).getOverrideListLevel().getNumberType() != -1))
                return lst.getOverride (level).getOverrideListLevel().getNumberType();
            else
                return getLevel(list, level).getNumberType();
        else
            return 23;
    }
    
    /**
     * The override's level text is used only when it is non-null; with no handler the result is
     * null.
     */
    public String getLevelText(int list, int level) {
        ListOverrideHandler lst = getList(list);
        if (lst != null)
            if ((lst.getOverride (level) != null)&&
                (lst.getOverride (level).getOverrideListLevel() != null)&&
                (lst.getOverride (level).getOverrideListLevel().getLevelText() != null))
                return lst.getOverride (level).getOverrideListLevel().getLevelText();
            else
                return getLevel(list, level).getLevelText();
        return null;
    }
    
    /**
     * An exception in either chain, such as a missing font, moves on to the next source and
     * finally to null.
     */
    public String getFontName(int list, int level) {
        ListOverrideHandler lst = getList(list);
        if (lst!=null) {
            if ((lst.getOverride (level) != null)&&
                (lst.getOverride (level).getOverrideListLevel() != null)) {
                try {
                    return lst.getOverride (level).getOverrideListLevel().getFont().getFontName();
                }
                catch (Exception e) { }
            }
            try {
                return getLevel(list, level).getFont().getFontName();
            }
            catch (Exception e) { }
        }
        return null;
    }
    
    /**
     * Returns the level's color string, the override's first when its lookup succeeds.
     */
    public String getAltText(int list, int level) {
        ListOverrideHandler lst = getList(list);
        if (lst!=null) {
            if ((lst.getOverride (level) != null)&&
                (lst.getOverride (level).getOverrideListLevel() != null)) {
                try {
                    return lst.getOverride (level).getOverrideListLevel().getColor();
                }
                catch (Exception e) { }
            }
            try {
                return getLevel(list, level).getColor();
            }
            catch (Exception e) { }
        }
        return null;
    }
    
    /**
     * The size argument is passed straight through, and -1 from the override means unset. Returns
     * -1 when no handler is found.
     */
    public double getLevelValue(int list, int level, int jsutify) {
        ListOverrideHandler lst = getList(list);
        if (lst != null)
            if ((lst.getOverride (level) != null)&&
                (lst.getOverride (level).getOverrideListLevel() != null)&&
                (lst.getOverride (level).getOverrideListLevel().getFontSize(jsutify) != -1))
                return lst.getOverride (level).getOverrideListLevel().getFontSize(jsutify);
            else
                return getLevel(list, level).getFontSize(jsutify);
         else
            return -1;
    }
    
    /**
     * Unlike the size lookup, an existing override level always wins here, even when its value
     * matches the definition.
     */
    public int getAlignment(int list, int level) {
        ListOverrideHandler lst = getList(list);
        if (lst != null)
            if ((lst.getOverride (level) != null)&&
                (lst.getOverride (level).getOverrideListLevel() != null))
                return lst.getOverride (level).getOverrideListLevel().getAlignment();
            else
                return getLevel(list, level).getAlignment();
        else
            return 0; // Left justify
    }
    
    /**
     * Without a handler, levels are treated as restarting.
     */
    public boolean isRestart(int list, int level) {
        ListOverrideHandler lst = getList(list);
        if (lst != null)
            if ((lst.getOverride (level) != null)&&
                (lst.getOverride (level).getOverrideListLevel() != null))
                return lst.getOverride (level).getOverrideListLevel().isRestartLevelCounter();
            else
                return getLevel(list, level).isRestartLevelCounter();
        else
            return true;
    }
    
    public int getLevelJustification(int list, int level) {
        return getAlignment(list, level);
    }

    public int getLevelFollow(int list, int level) {
        return getTabSuffix(list, level);
    }

    public boolean restartsOnParentIncrement(int list, int level) {
        return isRestart(list, level);
    }

    /**
     * The numbering type ("levelnfc") of the level; the override level wins whenever it exists.
     */
    public int getLevelNumberFormat(int list, int level) {
        // Unlike getStartValue, a -1 from the override level is returned as is, and a missing
        // handler gives 0 rather than 23.
        ListOverrideHandler lst = getList(list);
        if (lst != null)
            if ((lst.getOverride (level) != null)&&
                (lst.getOverride (level).getOverrideListLevel() != null))
                return lst.getOverride (level).getOverrideListLevel().getNumberType();
            else
                return getLevel(list, level).getNumberType();
        else
            return 0;
    }

    public ListOverrideHandler getOverride(int lid) {
        // Goes through getList, so out-of-range ids get the same logging and fallback to entry 1.
        return getList(lid);
    }

    /**
     * StyleTable maps 0 to "tab", 2 to "nothing" and anything else to "space"; 1 is returned when
     * no handler is found.
     */
    public int getTabSuffix(int list, int level) {
        ListOverrideHandler lst = getList(list);
        if (lst != null)
            if ((lst.getOverride (level) != null)&&
                (lst.getOverride (level).getOverrideListLevel() != null))
                return lst.getOverride (level).getOverrideListLevel().getLevelFollow();
            else
                return getLevel(list, level).getLevelFollow();
        else
            return 1; // space
    }

    /**
     * Increments the counter of the given level of a list.
     */
    public void incrementLevel(int listindex, int level) {
        // An out-of-range index is redirected by getList to entry 1, whose counter is then
        // incremented.
        ListOverrideHandler lst = getList(listindex);
        if (lst != null) {
            lst.incrementLevel(level);
        }
    }    
    
    /**
     * Returns the level's current counter through getLevelStart, or 0 when no handler is found.
     */
    public int getLevelStyleIndex(int listindex, int level) {
        ListOverrideHandler lst = getList(listindex);
        if (lst != null) {
            return lst.getLevelStart(level);
        }
        return 0;
    }    
    
    protected void addList(ListOverrideHandler lst) {
        int ls = lst.getListStyleIndex();
        // A negative list style index is filed under 0 after message -55, so it can replace an
        // entry already at 0.
        if (ls < 0) {
            ls = 0;
            getLogger().message(-55, new Object[] { getImporter ().makePositionString ()});
        }
        // The sum is taken in long, so an index of Integer.MAX_VALUE gives 2147483648 instead of
        // wrapping negative.
        if (listCount < ((long) ls + 1))
            listCount = (long) ls + 1;
        listsByIndex.put(new Integer(ls), lst);
    }
    
    @Override
    public String toString() { return listsByIndex.toString(); }
}
