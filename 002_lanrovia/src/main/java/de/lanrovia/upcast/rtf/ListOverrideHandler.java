/*
 * Holds one list entry's identifiers (list index, list style index, override index), a stack of
 * RtfListOverride entries, and per-level "started" flags used while numbering list items.
 * handleToken reads tokens until its group count returns to zero and pushes the current override
 * at each token 624 and again at the end. Level definitions are not stored here: getLevel and
 * getList look them up by listIndex in the importer's native list table on every call. The counter
 * methods read and write the counters kept on those level objects.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;

import java.util.Stack;

import de.lanrovia.upcast.modules.context.RtfImporter;

/**
 * A list override entry; keeps track of the counters of the levels of one list.
 */
public class ListOverrideHandler extends RtfDestination {
    
    protected int overrideIndex = 0;
    protected int listIndex = 0;
    protected int listStyleIndex = 0;

    /**
     * Entries are pushed in arrival order, and getOverride treats the stack position as the level
     * number.
     */
    public Stack overrides = new Stack();        // RtfListOverride;
    private RtfListOverride current;
    protected ListTable listTable = null;
    
    // which list levels have been started
    private boolean started[] = new boolean[12]; 
    
    public ListOverrideHandler(RtfImporter ctx, ListTable listtable) {
        super(ctx);
        
        // Starting with a fresh override means a group with no token 624 still pushes one entry
        // when it closes.
        current = new RtfListOverride(getImporter());
        for (int k=0; k < 10; k++) started[k] = false;
        listTable = listtable;
    }
    
    public int getOverrideIndex() { return overrideIndex; }
    
    public int getListIndex() { return listIndex; }

    /**
     * Returns the same listIndex as getListIndex.
     */
    public int getListId() { return listIndex; }
    
    public int getListStyleIndex() { return listStyleIndex; }
    
    @Override
    public boolean handleToken(RtfToken token) throws UpcastException {
        
        switch (token.getCode()) {
            case 4: // group open
                groupDepth++;
                break;
            case 5: // group close
                groupDepth--;
                if (groupDepth == 0) {
                    // The pending override is pushed before returning false, so the last entry is
                    // never lost.
                    if (current != null) pushCurrent();
                    return false;
                }
                else {
                    break;
                }
            case 335:
                listIndex = token.getValue();
                break;
            case 600:
                listStyleIndex = token.getValue();
                break;
            case 624:
                // pushCurrent files the previous override and returns a new one. That new override
                // becomes the active destination and is handed this same token through
                // dispatchToken.
                current = pushCurrent();
                setActive(current);
                return dispatchToken(token);
            case 625:
                overrideIndex = token.getValue();
                break;
            case 628:
                // ListTable forwards the 628 token that created this handler, so the depth count
                // starts at 1 here.
                groupDepth = 1;
                break; 
            default:
                // Nested destinations only raise the depth, and their contents are ignored until
                // the matching close lowers it. Other unlisted tokens are ignored as well.
                if (token.isDestination()) {
                    groupDepth++;
                    break;
                }
        }
        return true;
    }
    
    private RtfListOverride pushCurrent() {
        if (current != null) {
            overrides.push(current);
            current = null;
        }
        return new RtfListOverride(getImporter());
    }

    /**
     * A level past the stack size, or a negative one, makes elementAt throw
     * ArrayIndexOutOfBoundsException, which is caught, so null is returned.
     */
    public RtfListOverride getOverride(int level) {
        RtfListOverride e = null;
        try {
            e = (RtfListOverride) overrides.elementAt(level);
        }
        catch (ArrayIndexOutOfBoundsException aioobe) { ; }
        return e;
    }
    
    public RtfListLevel getLevel(int level) {
        RtfListLevel e = null;
        try {
            // Any failure along this chain, such as a missing table or list, is caught and yields
            // null.
            e = getImporter().getListTableNative().getList(listIndex).getLevel(level);
        }
        catch(Exception exc) { ; }
        return e;
    } 

    public ListLevelTable getList() {
        ListLevelTable e = null;
        try {
            e = getImporter().getListTableNative().getList(listIndex);
        }
        catch (Exception exc) { ; }
        return e;
    }
    
    /**
     * Levels above 10, or without a definition, report 1.
     */
    public int getLevelStart(int level) {
        if (level<=10 && getLevel(level) != null)
            return getLevel(level).getCurCounter();
        else
            return 1;
    }
    
    public void setLevelStart(int level, int start) {
       if (level<=10 && getLevel(level) != null)
        getLevel(level).setCurCounter(start);
    }
    
    public boolean isLevelStarted(int level) {
        if (level<=10)
            return started[level];
        else
            return true;
    }
    
    public void markStarted(int level) {
        // The first start resets the level's counter through resetLevel before setting the flag,
        // so repeated calls do nothing until incrementLevel clears the flag.
        if ( (level<=10) && (!isLevelStarted(level)) ) {
            resetLevel(level);
            started[level] = true;
        }
    }
    
    /**
     * Example: incrementLevel(0) on a fresh list marks level 0 started (resetting its counter) and
     * adds one to that counter. It then resets and unmarks each deeper level from 1 to 9 that
     * restarts, or that has no definition, because the null lookup throws and is caught.
     */
    public void incrementLevel (int level) {
        int sublevel;
        
        if (level<=10) {
            if (!isLevelStarted(level))                  // First use arrives
                markStarted(level);
            if (getLevel(level) != null)
                getLevel(level).setCurCounter(getLevel(level).getCurCounter() + 1);
        
            // When we are at level 3 and level 4 has restart==true,
            // the counter for level4 must be reset.
            for (sublevel = level + 1; sublevel < 10; sublevel++) {
                try {
                    if (getLevel(sublevel).isRestartLevelCounter()) {
                        resetLevel(sublevel);
                        started[sublevel] = false;
                    }
                }
                catch (Exception e) {
                    resetLevel (sublevel);
                    started[sublevel] = false;
                }
            }
        }
    }
    
    public void resetLevel (int level) {
        if (level<=10) {
            try {
                RtfListOverride lovr = getOverride (level);
                RtfListLevel lev = getLevel (level);
                // An override start wins only when this entry has a positive override index and
                // the override at that stack position has a positive start. Otherwise a restarting
                // level takes its start offset, where 0 means 1 (offset 5 gives 5), and a
                // non-restarting level keeps its counter.
                if ((getOverrideIndex () > 0)&&(lovr!=null)&&(lovr.getStartOverride() > 0))
                    setLevelStart (level, getOverride (level).getStartOverride());
                else {
                    if ((lev!=null)&&(lev.isRestartLevelCounter())) {
                        if (lev.getStartOffset()==0)
                            setLevelStart (level, 1);
                        else
                            setLevelStart (level, lev.getStartOffset());
                    }
                }
            }
            catch (Exception e) { 
                // Any exception during the lookup sets the start to 1.
                setLevelStart (level, 1);
            }
        }
    }
    
    @Override
    public String toString() {
        
        return "{ ls=" + listStyleIndex + "; key=" + listIndex +
        "; lo#=" + overrideIndex +
        ": " + overrides.toString() + 
        "}";
    }
}
